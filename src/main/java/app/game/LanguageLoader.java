package app.game;

import javax.microedition.midlet.MIDlet;

public final class LanguageLoader {
    public static void load(MIDlet midlet) {
    }

    public static void load(MIDlet midlet, String code) {
    }
}
