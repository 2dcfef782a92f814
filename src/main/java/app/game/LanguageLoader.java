package app.game;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The lobby form's language: the lobby picks it from the phone's locale, or (lobby mode 3) the
 * code of the language the player chose. The string table /jq/code.dat is loaded into the game's
 * fonts and languageIndex follows it; a language without a table falls back to English.
 */
public final class LanguageLoader {
    /** Loads the language of the phone's locale (microedition.locale, "en-US" gives "EN"). */
    public static void load(MIDlet midlet) {
        String locale = System.getProperty("microedition.locale");
        // Only the first two letters are used, upper-cased. A missing or one-letter locale gives
        // "EN".
        load(midlet, locale == null || locale.length() < 2 ? "EN" : locale.substring(0, 2).toUpperCase());
    }

    /** Loads the language with this code, one of GameScreen.languageCodes. */
    public static void load(MIDlet midlet, String code) {
        // The index is 1-based. When no code matches or its table is missing, it stays 1, the
        // first code.
        int index = 1;
        for (int i = 0; i < GameScreen.languageCodes.length; i++) {
            if (GameScreen.languageCodes[i].equals(code) && exists(midlet, path(code))) {
                index = i + 1;
            }
        }
        GameCanvas.mainFont.load(path(GameScreen.languageCodes[index - 1]));
        // This must follow mainFont.load, because loadFrom takes the table as it is at that
        // moment.
        GameCanvas.numberFont.loadFrom(GameCanvas.mainFont, 114);
        GameCanvas.storyFont.loadFrom(GameCanvas.mainFont, 113);
        GameCanvas.languageIndex = index;
    }

    private static String path(String code) {
        return "/jq/" + code.toLowerCase() + ".dat";
    }

    private static boolean exists(MIDlet midlet, String path) {
        InputStream stream = midlet.getClass().getResourceAsStream(path);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return true;
    }
}
