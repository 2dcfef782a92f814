package app.game;

/**
 * The game's sounds, played through a SoundPlayer. Id 0 is the music, 1 and 3 to 10 are effects;
 * enabled is the sound setting and playing tells that a sound is playing.
 */
public final class AudioState {
    /**
     * The index is the sound id. Index 2 has no file, so load leaves that slot empty.
     */
    public static final String[] soundFiles = {"/snd/0.wav", "/snd/1.wav", null, "/snd/3.wav", "/snd/4.wav", "/snd/5.wav", "/snd/6.wav", "/snd/7.wav", "/snd/8.wav", "/snd/9.wav", "/snd/10.wav"};
    public boolean enabled = false;
    public boolean playing = false;
    private final SoundPlayer player = new SoundPlayer(this);

    /** Makes room for count sounds. */
    public void open(int count) {
        this.player.init(count, count);
    }

    /** Loads the sound in resource name into slot index; a null name leaves the slot empty. */
    public void load(int index, String name) {
        if (name != null) {
            // The slot is the same as the sound id, so play(id) and setVolume(i, ...) address the
            // sound loaded at that index.
            this.player.load(getClass().getResourceAsStream(name), "audio/x-wav", index);
        }
    }

    /** Starts sound id; the music gives way to any effect. */
    public void play(int id) {
        this.player.play(id, id == 0 ? 0 : 1);
    }

    /** Sets the volume level, 0 to 4, of every sound. */
    public void setVolume(int level) {
        for (int i = 0; i < soundFiles.length; i++) {
            // Levels 0 to 4 become 0 to 100 in steps of 25; level 3 gives 75.
            this.player.setVolume(i, level * 25);
        }
    }

    public void stopCurrent() {
        this.player.stopCurrent();
    }

    public void reload() {
        this.player.reload();
    }

    public void stopAll() {
        this.player.stopPlaying();
    }
}
