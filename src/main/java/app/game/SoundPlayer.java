/*
 * Keeps raw clip bytes and a MIME type for each sound slot and builds MMAPI Players from them on
 * demand. It keeps at most six open players, ordered in a queue from least to most recently used.
 * play keeps a single current clip, and a new request cuts it off only with a strictly higher
 * priority. Stopping, releasing and playing synchronize on one lock object, and the owner
 * AudioState's enabled flag gates play while its playing flag is set and cleared here. init must
 * run first because it allocates the arrays and the lock; stopCurrent and reload do nothing while
 * the lock is null.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public byte[][] soundData;
    public String[] mimeTypes;
    public Player[] players;
    public int[] volumes;
    /**
     * Slot of the clip last started, or -1 when none.
     */
    public int current;
    public int currentPriority;
    private AudioState owner;
    /**
     * Open players with the oldest at index 0 and the most recently played at the end.
     */
    public Vector queue;
    public Object lock;

    public SoundPlayer(AudioState owner) {
        this.owner = owner;
    }
    /**
     * Sizes every per-slot array to numFiles and sets each volume to 100, the top of
     * VolumeControl's 0 to 100 range.
     */
    public final void init(int numFiles, int cacheSize) {
        this.mimeTypes = new String[numFiles];
        this.soundData = new byte[numFiles][];
        this.players = new Player[numFiles];
        this.volumes = new int[numFiles];
        for (int i = 0; i < this.volumes.length; i++)
            this.volumes[i] = 100;
        this.queue = new Vector();
        this.current = -1;
        this.lock = new Object();
    }

    /**
     * Reads the whole stream into memory and stores it without building a player. Any exception
     * while reading gives false.
     */
    public final boolean load(InputStream stream, String mime, int index) {
        try {
            byte[] data = StreamUtil.readAll(stream);
            return store(data, mime, index);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean store(byte[] data, String mime, int index) {
        this.soundData[index] = data;
        this.mimeTypes[index] = mime;
        return true;
    }

    /**
     * Returns null if the Manager cannot build a player; callers store that null as is.
     */
    private static Player createPlayer(InputStream in, String mime) {
        try {
            return Manager.createPlayer(in, mime);
        } catch (Exception ex) {
            return null;
        }
    }

    public final void stopCurrent() {
        if (this.lock != null) {
            synchronized (this.lock) {
                stopAt(this.current);
            }
            return;
        }
        return;
    }

    public final void reload() {
        if (this.lock == null)
            return;
        // All players are closed first; then the first six slots with data get a fresh player
        // from the stored bytes, queued so the cap of six holds. The rest are built when played.
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                release(i);
            }
        }

        // Only slots with stored bytes get a player, and only until the queue holds six.
        for (int i = 0; i < this.players.length; i++) {
            if (this.soundData[i] != null && this.queue.size() < 6) {
                this.players[i] = createPlayer(new ByteArrayInputStream(this.soundData[i]), this.mimeTypes[i]);
                this.queue.addElement(this.players[i]);
            }
        }
    }

    /**
     * Removes the slot's player from the queue, stops and closes it, and clears current if it was
     * this slot. Any exception skips the remaining steps silently, so a failed stop leaves the
     * player open and set.
     */
    private void release(int index) {
        synchronized (this.lock) {
            try {
                this.queue.removeElement(this.players[index]);

                this.players[index].stop();
                this.owner.playing = false;
                this.players[index].close();
                this.players[index] = null;
                if (this.current == index) {
                    this.current = -1;
                }
            } catch (Exception e) {
            }
        }
        return;
    }

    private void stopAt(int id) {
        synchronized (this.lock) {
            stopPlayer(id);
            return;
        }
    }

    public final void stopPlaying() {
        synchronized (this.lock) {
            stopPlayer(this.current);
            return;
        }
    }

    public final void setVolume(int id, int vol) {
        this.volumes[id] = vol;
    }

    private boolean isEnabled() {
        return this.owner.enabled;
    }

    /**
     * Stops the player but keeps it open and queued. current and currentPriority are reset even if
     * stop threw.
     */
    private final void stopPlayer(int id) {
        if (id != -1) {
            try {
                Player player = this.players[id];
                player.stop();
                this.owner.playing = false;
            } catch (Exception ex) {
            }
            current = -1;
            currentPriority = 0;
            return;
        }
        return;
    }

    /**
     * Returns when sound is disabled or the slot has neither a player nor data. For example, with
     * priority 2 playing, another request at 2 is dropped and one at 3 takes over.
     */
    public final void play(int id, int priority) {
        if (!isEnabled() || (this.players[id] == null && this.soundData[id] == null)) {
            return;
        }
        synchronized (this.lock) {
            // A clip that is still running (Player.STARTED) is cut off only by a
            // request of strictly higher priority; equal or lower priorities are dropped.
            if (this.current != -1 && this.players[this.current].getState() == Player.STARTED && this.currentPriority >= priority) {
                return;
            }
            if (this.players[id] == null && this.soundData[id] != null) {
                // at most 6 players are kept; the least recently used one is released
                if (this.queue.size() == 6) {
                    Object oldest = this.queue.elementAt(0);
                    for (int i2 = 0; i2 < this.players.length; i2++) {
                        if (this.players[i2] == oldest) {
                            release(i2);
                            break;
                        }
                    }
                }
                // The new player reads from a fresh stream over the stored bytes, so a slot can be
                // rebuilt after release.
                this.players[id] = createPlayer(new ByteArrayInputStream(this.soundData[id]), this.mimeTypes[id]);
            }
            if (this.current != -1) {
                stopPlayer(this.current);
            }
            this.current = id;
            this.currentPriority = priority;
            try {
                // Moves the player to the end of the queue, marking it most recently used, unless
                // it is already last.
                if (this.queue.size() == 0 || this.queue.elementAt(this.queue.size() - 1) != this.players[id]) {
                    this.queue.removeElement(this.players[id]);
                    this.queue.addElement(this.players[id]);
                }
                try {
                    this.players[id].setLoopCount(1);
                } catch (Exception ex) {
                }
                try {
                    ((VolumeControl) this.players[id].getControl("VolumeControl")).setLevel(this.volumes[id]);
                } catch (Exception ex) {
                }
                // restart from the beginning of the clip
                this.players[id].start();
                this.players[id].stop();
                this.players[id].setMediaTime(0L);
                this.players[id].start();
                this.owner.playing = true;
            } catch (Exception ex) {
                // Any failure while starting clears current and its priority through stopPlaying.
                stopPlaying();
            }
            return;
        }
    }
}
