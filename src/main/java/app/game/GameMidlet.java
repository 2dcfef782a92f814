package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the GameCanvas full screen and runs its thread. The flags are read by
 * the screens: secondSet is the demo limit (one level, then text 218 and back to the menu, no score
 * sent), unlocked marks a bought game and saveDisabled turns the record-store save off. Nothing in
 * the game sets them.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    /** On: the game is not bought, so it runs as the demo; no start, property, save or code turns it off. */
    public static boolean secondSet = true;
    public static boolean unlocked = false;
    public static boolean saveDisabled = false;
    private GameCanvas canvas;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        // The canvas is kept across pauses. The thread is started again on every startApp because
        // pauseApp stops it.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startThread();
    }

    protected void pauseApp() {
        GameCanvas.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopThread();
    }

    public void exitApp() {
        // destroyApp runs first so the game thread is stopped before the MIDlet reports it is
        // gone.
        destroyApp(true);
        notifyDestroyed();
    }
}
