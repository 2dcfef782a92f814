/*
 * Checks the game's languages in two ways: by driving the running game through Phone, and by
 * reading the text tables under src/main/resources/jq directly. In the game, the first-start
 * language choice must change the texts, come back after a restart, be changeable from the options
 * and decide the board theme. The tables must keep one-line texts within their pixel limits and
 * match the English table id for id. The phone field is shared with the @After method, which stops
 * whatever game the last start left running.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

public class LanguageIT {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void theFirstChoiceSwitchesTheTextsIsRestoredAndTheOptionsChangeItAndTheBoardTheme() throws Exception {
        // fresh() empties the record store, so the game starts as on a first run and asks for the
        // language in scene 4.
        phone = Phone.fresh();
        phone.waitFor("the language choice", () -> phone.scene() == 4);
        String english = phone.text(31);
        // DOWN then FIRE picks the second row of the language list; the test expects that to set
        // languageIndex 2 and move on to the sound question.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        assertEquals(2, phone.getInt("GameCanvas", "languageIndex"));
        String french = phone.text(31);
        assertNotEquals(english, french);
        phone.stop();

        // start() keeps the record store, so this restart must come up in the language saved by
        // the choice above.
        phone = Phone.start();
        phone.toMainMenu();
        assertEquals("the saved language is used", french, phone.text(31));
        phone.select(35);
        phone.press(Phone.FIRE);
        phone.waitFor("the options", () -> phone.scene() == 2);
        phone.select(41);
        phone.press(Phone.FIRE);
        phone.waitFor("the language choice", () -> phone.scene() == 4);
        phone.select(8);
        phone.press(Phone.FIRE);
        phone.waitFor("back in the options", () -> phone.scene() == 2);
        assertEquals(4, phone.getInt("GameCanvas", "languageIndex"));
        assertNotEquals(french, phone.text(31));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        // A new game after the change loads the board; the test waits for the intro to end, then
        // expects theme 3 and image 69 loaded for that language.
        phone.newGame();
        phone.waitFor("its images", () -> !phone.is("BoardScreen", "introMode"));
        assertEquals(3, phone.getInt("BoardScreen", "themeIndex"));
        assertNotNull("the German theme's images", ((Object[]) phone.get("GameCanvas", "images"))[69]);
    }

    /**
     * Parses id=text lines into a map sorted by id. The text after the first '=' is kept whole, so
     * 31=abc=d maps 31 to abc=d. A line without '=', or one starting with it, is skipped, and a
     * repeated id keeps its last text.
     */
    private static Map<Integer, String> table(String code) throws Exception {
        Map<Integer, String> table = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/resources/jq/" + code + ".dat"))) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                table.put(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1));
            }
        }
        return table;
    }

    /** Texts the code draws on one line, not wrapped: across the screen, and as rows of the 152-pixel lists. */
    @Test
    public void oneLineTextsFitInEveryLanguage() throws Exception {
        // Row 0 holds ids checked against the screen width and row 1 ids checked against the
        // 152-pixel list rows; limits below follows the same order.
        int[][] lines = {{22, 28, 79, 108, 109, 117, 119, 120, 122, 126, 127, 128, 129, 148, 30, 32, 35, 36, 40, 41, 45, 76},
            {1, 2, 5, 6, 7, 8, 9, 17, 18, 19, 20, 31, 32, 33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 51, 52, 76, 80, 82, 83, 84, 85, 89}};
        phone = Phone.fresh();
        phone.waitFor("the language choice", () -> phone.scene() == 4);
        int[] limits = {phone.getInt("GameCanvas", "screenWidth"), 152};
        Object font = phone.get("GameCanvas", "mainFont");
        // Reflection is needed because the font's class comes from the phone's class loader, not
        // the test's.
        Method width = font.getClass().getMethod("textWidth", String.class);
        for (String code : new String[] {"en", "fr", "it", "de", "es"}) {
            Map<Integer, String> table = table(code);
            for (int i = 0; i < 2; i++) {
                // Each group is joined with line breaks and measured in one textWidth call, so a
                // failing assertion prints the whole group; an id missing from the table is
                // appended as null.
                StringBuilder texts = new StringBuilder();
                for (int id : lines[i]) {
                    texts.append(table.get(id)).append('\n');
                }
                assertTrue(code + ": a text is wider than " + limits[i] + ":\n" + texts, (Integer) width.invoke(font, texts.toString()) <= limits[i]);
            }
        }
    }

    @Test
    public void everyTableHasEveryTextOfTheEnglishOne() throws Exception {
        // English is the reference, so ids that only another table has are not checked.
        Map<Integer, String> english = table("en");
        for (String code : new String[] {"fr", "it", "de", "es"}) {
            Map<Integer, String> other = table(code);
            for (Map.Entry<Integer, String> text : english.entrySet()) {
                assertTrue(code + " lacks text " + text.getKey(), other.containsKey(text.getKey()));
                // Both texts must be empty or both non-empty; the containsKey check above ensures
                // get does not return null here.
                assertTrue(code + " text " + text.getKey() + " is empty", !text.getValue().isEmpty() == !other.get(text.getKey()).isEmpty());
                assertEquals(code + " text " + text.getKey() + " keeps the version", text.getValue().contains("%4"), other.get(text.getKey()).contains("%4"));
            }
        }
    }
}
