package app.game;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built game in MicroEmulator's headless phone, as a player would start it, and reads
 * its state through the class loader that the phone loaded it with. Each start loads the classes
 * anew, so a start after stop() is a restart that keeps only the record store. The game starts as
 * the demo (GameMidlet.secondSet): a test that plays past the first level or needs the score kept
 * turns that flag off by its own call right after the start.
 */
final class Phone {
    /**
     * Game keys use these negative codes. Typed characters are sent as their own char code, so '2'
     * is 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static final File HOME = new File(System.getProperty("user.home"));
    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with an empty record store; extra lines go into its JAD. */
    static Phone fresh(String... jadLines) throws Exception {
        // The headless phone keeps its record store under ~/.microemulator, so deleting it gives a
        // first start.
        deleteTree(new File(HOME, ".microemulator"));
        return start(jadLines);
    }

    static Phone start(String... jadLines) throws Exception {
        // The MIDlet from before, so that during a restart the wait below ignores it.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8"));
        jad.append("FRAMETIME: 20\n");
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        File file = new File("target/test-game.jad");
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        // --rms file keeps the record store on disk, which is what lets a restart read it back.
        Headless.main(new String[] {"--rms", "file", "--quiet", "--propertiesjad", file.getPath(), "app.game.GameMidlet"});
        // Allows up to 20 seconds for a new MIDlet, not the earlier one, to become current.
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first, since a directory must be empty to be deleted. A failed
        // delete is ignored.
        file.delete();
    }

    /** Ends the game the way quitting does, and waits for its loop to stop. */
    void stop() throws Exception {
        if (!destroyed()) {
            // Only a game that is still running is asked to exit.
            call("GameMidlet", "midlet", "exitApp");
        }
        Thread.sleep(200);
    }

    boolean destroyed() throws Exception {
        // Both the canvas thread and the MIDlet's context must be gone.
        return get("GameCanvas", "thread") == null && MIDletBridge.getMIDletContext(this.midlet) == null;
    }

    private Class<?> gameClass(String name) throws ClassNotFoundException {
        // A short name means app.game. Loading through the MIDlet's loader reaches the classes of
        // the current start.
        return Class.forName(name.indexOf('.') < 0 ? "app.game." + name : name, true, this.midlet.getClass().getClassLoader());
    }

    private Field field(String type, String name) throws Exception {
        Field field = gameClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String type, String name) throws Exception {
        // Static fields only, since no instance is passed.
        return field(type, name).get(null);
    }

    int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    boolean is(String type, String name) throws Exception {
        return (Boolean) get(type, name);
    }

    void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls a method with no arguments on the object in a static field. */
    Object call(String type, String name, String method) throws Exception {
        Object target = get(type, name);
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Calls a static method of the game; int arguments are passed as int. */
    Object callStatic(String type, String method, Object... args) throws Exception {
        for (Method m : gameClass(type).getDeclaredMethods()) {
            // The first method with that name and argument count is called. Overloads with the
            // same count are not told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases each key, a few frames apart. */
    void press(int... keys) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            // Each key is held 40 ms, with 120 ms before the next key.
            Thread.sleep(40);
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    /** Types digits, star and hash as phone keys. */
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 seconds, and the error names what was awaited.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // a new scene clears the keys on its first frames
        Thread.sleep(150);
    }

    int state() throws Exception {
        return getInt("GameScreen", "state");
    }

    /** The scene on screen: its id, from the header of GameScreen.sequence. */
    int scene() throws Exception {
        short[] sequence = (short[]) get("GameScreen", "sequence");
        // Before any scene is set the sequence is null, which is reported as -1.
        return sequence == null ? -1 : sequence[0];
    }

    /** Whether the game's current screen is of the class named, GameScreen or BoardScreen. */
    boolean screenIs(String type) throws Exception {
        return get("GameCanvas", "currentScene").getClass().getSimpleName().equals(type);
    }

    /** The label text of the selected row. */
    int selectedLabel() throws Exception {
        short[] sequence = (short[]) get("GameScreen", "sequence");
        // Each row takes four shorts from index 7, label first.
        return sequence[7 + getInt("GameScreen", "sceneIndex") * 4];
    }

    String text(int id) throws Exception {
        Object font = get("GameCanvas", "mainFont");
        return (String) font.getClass().getMethod("getString", int.class).invoke(font, id);
    }

    /** Moves down the current list until the row labelled text id is selected. */
    void select(int textId) throws Exception {
        // Up to 20 DOWNs. Since lists wrap, this reaches any row of a list with up to 21 rows.
        for (int i = 0; i < 20 && selectedLabel() != textId; i++) {
            press(DOWN);
        }
        if (selectedLabel() != textId) {
            throw new AssertionError("no row labelled " + textId + " in scene " + scene());
        }
    }

    /** From the main menu: New game, the name "A", then the board loads. */
    void newGame() throws Exception {
        select(31);
        press(FIRE);
        waitFor("the name entry", () -> scene() == 16);
        // Key 2 types "A", the name.
        type("2");
        press(FIRE);
        waitFor("the board", () -> screenIs("BoardScreen"));
    }

    /** From a first start: English, sound off, then through the splash and title to the main menu. */
    void toMainMenu() throws Exception {
        // A first start opens on the language choice, scene 4, and a restart opens on the sound
        // question, scene 3.
        waitFor("a scene", () -> scene() >= 0 && getInt("GameScreen", "state") == 4 && (scene() == 3 || scene() == 4));
        if (scene() == 4) {
            // FIRE keeps the preselected first row, English.
            press(FIRE);
            waitFor("the sound question", () -> scene() == 3);
        }
        press(FIRE);
        waitFor("the title", () -> state() == 3);
        press(FIRE);
        waitFor("the main menu", () -> state() == 4 && scene() == 0);
    }
}
