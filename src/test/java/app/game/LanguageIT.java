package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        phone = Phone.fresh();
        phone.waitFor("the language choice", () -> phone.scene() == 4);
        String english = phone.text(31);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the sound question", () -> phone.scene() == 3);
        assertEquals(2, phone.getInt("GameCanvas", "languageIndex"));
        String french = phone.text(31);
        assertNotEquals(english, french);
        phone.stop();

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
        phone.newGame();
        phone.waitFor("its images", () -> !phone.is("BoardScreen", "introMode"));
        assertEquals(3, phone.getInt("BoardScreen", "themeIndex"));
        assertNotNull("the German theme's images", ((Object[]) phone.get("GameCanvas", "images"))[69]);
    }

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

    @Test
    public void everyTableHasEveryTextOfTheEnglishOne() throws Exception {
        Map<Integer, String> english = table("en");
        for (String code : new String[] {"fr", "it", "de", "es"}) {
            Map<Integer, String> other = table(code);
            for (Map.Entry<Integer, String> text : english.entrySet()) {
                assertTrue(code + " lacks text " + text.getKey(), other.containsKey(text.getKey()));
                assertTrue(code + " text " + text.getKey() + " is empty", !text.getValue().isEmpty() == !other.get(text.getKey()).isEmpty());
                assertEquals(code + " text " + text.getKey() + " keeps the version", text.getValue().contains("%4"), other.get(text.getKey()).contains("%4"));
            }
        }
    }
}
