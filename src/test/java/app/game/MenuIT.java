/*
 * Drives the main menu and the screens it opens through Phone, each test starting from an empty
 * record store. The tests cover list wrapping and scrolling, value rows held within their range,
 * and sound and volume kept across a restart. They also count the sound players left open, page
 * through help, and look for the version in the about text. Further tests cover the catalog entry
 * that needs the UNITYGAMECATALOGURL JAD line, quitting, and the star codes that toggle the
 * frame-rate and memory overlays. The phone field is shared with the @After method, which stops
 * the game last started.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuIT {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The options' row values; the tests read index 6 as the volume, which after the restart below
     * equals the saved volume 2.
     */
    private int[] values() throws Exception {
        return (int[]) phone.get("GameScreen", "values");
    }

    @Test
    public void listsWrapScrollSelectGoBackAndValueRowsStayInTheirLimits() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        // New game (31) is the first row and Quit (39) the last. UP wraps to 39 and scrolls the
        // list; DOWN wraps back and resets scrollTop to 0.
        assertEquals(31, phone.selectedLabel());
        phone.press(Phone.UP);
        assertEquals("up from the first row wraps to the last", 39, phone.selectedLabel());
        assertTrue("the long list scrolled to show it", phone.getInt("GameScreen", "scrollTop") > 0);
        phone.press(Phone.DOWN);
        assertEquals(31, phone.selectedLabel());
        assertEquals(0, phone.getInt("GameScreen", "scrollTop"));

        // LEFT_SOFT on row 22 opens the high scores (scene 10), and RIGHT_SOFT returns to the main
        // menu.
        phone.select(22);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the high scores", () -> phone.scene() == 10);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);

        phone.select(35);
        phone.press(Phone.FIRE);
        phone.waitFor("the options", () -> phone.scene() == 2);
        phone.press(Phone.DOWN);
        assertEquals("the label row is skipped", 2, phone.getInt("GameScreen", "sceneIndex"));
        assertEquals("a value row has no left soft key", -1, phone.callStatic("GameEngine", "getSlot", 0));
        // Six presses each way exceed the range 0 to 4, so the value must stop at the ends rather
        // than wrap: LEFT ends at 0, RIGHT at 4.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.LEFT);
        }
        assertEquals(0, values()[6]);
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(4, values()[6]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("back in the main menu", () -> phone.scene() == 0);
    }

    @Test
    public void soundAndVolumeAreSavedAndComeBackAfterARestart() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.select(35);
        phone.press(Phone.FIRE);
        phone.waitFor("the options", () -> phone.scene() == 2);
        // Row label 1 means sound off and 2 sound on; FIRE on the row toggles it and sets
        // GameCanvas.soundOn.
        assertEquals("sound is off", 1, phone.selectedLabel());
        phone.press(Phone.FIRE);
        phone.waitFor("sound on", () -> phone.selectedLabel() == 2);
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
        Object canvas = phone.get("GameEngine", "canvas");
        // hideNotify then showNotify act as a pause and resume; resumePending clearing marks the
        // sounds as loaded again.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        phone.waitFor("the sounds reloaded", () -> !canvas.getClass().getField("resumePending").getBoolean(canvas));
        Object sound = phone.get("GameCanvas", "soundManager");
        // Sound 10 is played, then the open players are counted in the players array of the
        // manager's private player object. The test expects sound 10's slot filled and exactly six
        // open.
        sound.getClass().getMethod("play", int.class).invoke(sound, 10);
        Field player = sound.getClass().getDeclaredField("player");
        player.setAccessible(true);
        Object[] players = (Object[]) player.getType().getField("players").get(player.get(sound));
        int open = 0;
        for (Object p : players) {
            open += p != null ? 1 : 0;
        }
        assertTrue("the last sound plays", players[10] != null);
        assertEquals("no more than six players stay open", 6, open);
        // DOWN moves to the volume row, and two RIGHT presses are expected to give volume 2.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.getInt("GameCanvas", "volume"));
        phone.stop();

        phone = Phone.start();
        // After the restart, the saved sound answer is preselected as row 18, and the options show
        // sound on and volume 2 again.
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        assertEquals("the saved answer is preselected", 18, phone.selectedLabel());
        phone.press(Phone.FIRE);
        phone.waitFor("the title", () -> phone.state() == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.select(35);
        phone.press(Phone.FIRE);
        phone.waitFor("the options", () -> phone.scene() == 2);
        assertEquals(2, phone.selectedLabel());
        assertEquals(2, values()[6]);
    }

    @Test
    public void helpAndAboutPageForwardAndBackAndAboutShowsTheVersion() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.select(36);
        phone.press(Phone.FIRE);
        phone.waitFor("the help text", () -> phone.scene() == 5);
        assertEquals(0, phone.getInt("GameCanvas", "pageIndex"));
        // DOWN and UP step the help text's pageIndex by one page.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameCanvas", "pageIndex"));
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("GameCanvas", "pageIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);

        phone.select(37);
        phone.press(Phone.FIRE);
        phone.waitFor("the about text", () -> phone.is("GameScreen", "showingMessage") && !phone.is("GameScreen", "transitioning"));
        Object font = phone.get("GameCanvas", "mainFont");
        // expand is private to the font class; it turns textBuffer into the text as displayed,
        // which must carry the version.
        Method expand = font.getClass().getDeclaredMethod("expand", String.class);
        expand.setAccessible(true);
        String shown = (String) expand.invoke(font, phone.get("GameCanvas", "textBuffer").toString());
        assertTrue(shown, shown.contains("Version 1.0.0"));
    }

    @Test
    public void moreGamesShowsOnlyWithTheCatalogUrlAndOpensIt() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        // Without the JAD line the menu lacks row 38. With it, choosing 38 makes the emulator
        // report the catalog URL, which the message listener catches.
        assertFalse(labels().contains(38));
        phone.stop();

        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        phone = Phone.start("UNITYGAMECATALOGURL: http://127.0.0.1:9/catalog");
        phone.toMainMenu();
        phone.select(38);
        phone.press(Phone.FIRE);
        phone.waitFor("the catalog to open", () -> messages.toString().contains("http://127.0.0.1:9/catalog"));
    }

    @Test
    public void quitFromTheMenuEndsTheMidlet() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.select(39);
        phone.press(Phone.FIRE);
        // Quit first asks a question (scene 12); FIRE confirms and the MIDlet is destroyed.
        phone.waitFor("the question", () -> phone.scene() == 12);
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> phone.destroyed());
    }

    @Test
    public void starCodesShowTheFrameRateAndTheFreeMemory() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.select(36);
        phone.press(Phone.FIRE);
        phone.waitFor("the help text", () -> phone.scene() == 5);
        // Star codes are typed as phone keys on the help screen: *2005 toggles showFps on and then
        // off again, and *2006 turns showMemory on.
        phone.type("*2005");
        assertTrue(phone.is("GameCanvas", "showFps"));
        phone.type("*2006");
        assertTrue(phone.is("GameCanvas", "showMemory"));
        phone.type("*2005");
        assertFalse(phone.is("GameCanvas", "showFps"));
    }

    /**
     * Collects each row's label id from the header of GameScreen.sequence: sequence[5] rows, with
     * row i's label at 7 + 4i.
     */
    private List<Integer> labels() throws Exception {
        short[] sequence = (short[]) phone.get("GameScreen", "sequence");
        List<Integer> labels = new java.util.ArrayList<>();
        for (int i = 0; i < sequence[5]; i++) {
            labels.add((int) sequence[7 + i * 4]);
        }
        return labels;
    }
}
