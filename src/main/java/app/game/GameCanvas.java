/*
 * Runs the game on its own thread, which calls update and then repaint at a fixed frame time.
 * Until assets are ready, update advances a staged load of images, fonts, text and sounds by one
 * step per frame; after that it polls input, swaps in a requested scene and updates it. paint
 * picks one view in a fixed order: error text, splash, message line, loading screen, save error,
 * then the scene with its overlays. Shared static state covers screen size, pause and redraw
 * flags, and progress and player-name records kept in record stores. It also holds the paged
 * dialog layout and an image cache filled from named resources or a packed binary.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.IntegrityTable;

/**
 * Acts as both the canvas and the Runnable of its own loop thread; nearly all state is static so
 * scenes and other classes read and set it directly.
 */
public final class GameCanvas extends GameEngine implements Runnable {
    /**
     * Target milliseconds per frame, read from FRAMETIME; a missing or non-numeric value makes
     * parseInt throw and leaves 83.
     */
    public static int frameTime = 0;
    public static MIDlet midlet = null;
    public static Thread thread = null;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * True when FORCESCREENWIDTH parsed; sizeChanged then leaves screenWidth alone, and the same
     * holds for heightForced with the height.
     */
    public static boolean widthForced;
    public static boolean heightForced;
    public static String appVersion;
    public static String catalogUrl = null;
    public static boolean soundOn = false;
    /**
     * Asks paint to draw the HUD again; paint clears it at the end of a frame unless skipRedraw
     * was set.
     */
    public static boolean needRepaint;
    /**
     * Makes the next paint fill the whole screen black before drawing, then resets itself.
     */
    public static boolean fullRedraw;
    /**
     * Clears the screen like fullRedraw but also keeps needRepaint set after that paint, so the
     * following frame redraws the HUD too.
     */
    public static boolean skipRedraw = false;
    public static boolean inPauseMenu = false;
    public static boolean paused = false;
    public static boolean needsRestore = false;
    public boolean resumePending = false;
    /**
     * awaitingShow and awaitingHide alternate so that each hide and each show is handled once:
     * hideNotify clears awaitingHide and sets awaitingShow, showNotify does the reverse.
     */
    public static boolean awaitingShow = true;
    public static boolean awaitingHide = true;
    /**
     * Values of GameEngine slots 0 and 1 captured by saveState; showNotify writes them back and
     * resets both to -1.
     */
    public static int savedStateA = -1;
    public static int savedStateB = -1;
    public static boolean saveEnabled = true;
    public static boolean pauseMenuRequested = false;
    /**
     * Set by writeRecord when a save fails and cleared when the player presses a key in mask
     * 131088; while set, update and paint show only the error.
     */
    public static boolean saveErrorShown = false;
    /**
     * Once the player has dismissed one save error, later failed writes no longer bring the error
     * screen back.
     */
    public static boolean saveErrorAcked = false;
    public static AudioState soundManager;
    public static Random random;
    /**
     * Digit-code entry state: codeEntryActive is set by the key in mask 128, and enteredCode
     * accumulates the digits typed after it.
     */
    private boolean codeEntryActive;
    private int enteredCode;
    public static boolean showMemory;
    private StringBuffer memoryText = new StringBuffer();
    public static boolean showFps;
    /**
     * Start of the current one-second window used to count frames for the FPS overlay.
     */
    private long fpsWindowStart;
    private int frameCounter;
    /**
     * lastFps is the count from the last finished window; shownFps is the value now held in
     * fpsText, so the text is rebuilt only when the count changes.
     */
    private int lastFps;
    private int shownFps;
    private StringBuffer fpsText = new StringBuffer();
    /**
     * While quitPending is set, update counts quitCountdown down once per frame and calls quitGame
     * once it goes below zero; for example, 2 quits on the third frame.
     */
    public boolean quitPending;
    public int quitCountdown;
    /**
     * setScene stores the request in nextScene; update moves it into currentScene at the start of
     * the next frame, and until then paint draws nextScene.
     */
    public static GameState currentScene;
    public static GameState nextScene;
    public static boolean keepCurrentScene;
    public static Font mainFont;
    public static Font storyFont;
    public static Font numberFont;
    /**
     * Font chosen by the last layoutText call and used by the dialog input and drawing methods.
     */
    private static Font activeFont;
    public static boolean assetsLoaded;
    public static StringBuffer playerName;
    public static long lastHideTime;
    public static boolean wasHidden;
    public static boolean showErrorText;
    public static boolean showSplash;
    public static int messageRow;
    public static String messageText;
    public static boolean showMessage;
    public static boolean cheatOne;
    public static boolean cheatTwo;
    public static boolean cheatThree;
    public static boolean cheatFour;
    public static boolean cheatFive;
    /**
     * Index of the next loading step run by update; steps 0 to 10 make up the load, and steps with
     * no work still advance and move the progress bar.
     */
    public int initStep = 0;
    /**
     * Five high-score names and scores, kept in parallel by index and written to and read from the
     * save record.
     */
    public static StringBuffer[] highScoreNames;
    public static int[] highScores;
    /**
     * Set by loadProgress when the save record could be read; false on a first run, which makes
     * update fill in and save defaults.
     */
    public static boolean saveFound;
    public static int extraCounter;
    public static boolean soundSetting;
    public static int volume;
    public static int languageIndex;
    public static StringBuffer textBuffer;
    /**
     * Offset in textBuffer where the shown page begins, as returned by the font's fitPage for
     * pageIndex.
     */
    private static int pageStart;
    private static int linesPerPage;
    public static int pageIndex;
    public static int textStyle;
    /**
     * Dialog paging state: 0 when more pages follow, 1 on the last page, and 2 once the player has
     * closed the dialog with a key.
     */
    public static int textEndState;
    public static int dialogPadding;
    public static int dialogLeft;
    public static int dialogTop;
    public static int dialogRight;
    /**
     * Indices in images of the icons drawn by drawDialog to show that a next page or a previous
     * page exists.
     */
    public static int nextIconIndex;
    public static int prevIconIndex;
    public static boolean optionsEnabled;
    public static boolean confirmOnSelect;
    public static boolean playClickSound;
    /**
     * Box passed to the last layoutText call; -1 until a dialog has been laid out.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Image cache with 84 slots filled lazily by loadImage; only ids below 83 are ever loaded, and
     * higher ids are skipped everywhere.
     */
    public static Image[] images;
    /**
     * Position in imageIds of the next image that preloadImages loads while the loading screen is
     * active.
     */
    public static int imageLoadIndex;
    public static boolean loadingImages;
    public static boolean imagesReady;
    /**
     * Ids of the images the current screen needs, set through setImageIds and consumed by
     * preloadImages.
     */
    public static short[] imageIds;
    /**
     * RGB colour of the progress bar outline and of the label drawn above it.
     */
    public static int barColor;
    public static boolean loadingScreenActive;
    public static boolean redrawNeeded;
    public static boolean waitingInput;
    // Each method does nothing unless these match the integrity table.
    public static int integrityTokenA = 36007;
    public static int integrityTokenB = 30634;

    static {
        new StringBuffer();
        random = new Random();
        showFps = false;
        currentScene = null;
        nextScene = null;
        assetsLoaded = false;
        playerName = new StringBuffer();
        lastHideTime = 0;
        wasHidden = false;
        showErrorText = false;
        showSplash = false;
        System.currentTimeMillis();
        messageRow = 0;
        showMessage = false;
        cheatOne = false;
        cheatTwo = false;
        cheatThree = false;
        cheatFour = false;
        cheatFive = false;
        highScoreNames = new StringBuffer[5];
        highScores = new int[5];
        soundSetting = false;
        // Defaults used before a save is read; loadProgress overwrites both.
        volume = 4;
        languageIndex = 1;
        new StringBuffer();
        textBuffer = new StringBuffer();
        textStyle = 4;
        dialogPadding = 4;
        nextIconIndex = 44;
        prevIconIndex = 45;
        optionsEnabled = false;
        confirmOnSelect = false;
        playClickSound = false;
        boxX = -1;
        boxY = -1;
        boxWidth = -1;
        boxHeight = -1;
        images = new Image[84];
        loadingImages = false;
        imagesReady = false;
        imageIds = null;
        barColor = 13408614;
        loadingScreenActive = false;
    }

    /**
     * Sets the engine's canvas reference to this instance, takes the screen size and frame time
     * from JAD properties with fallbacks, and creates the first scene. A menu scene is used when
     * NetworkTask.enabled is set, and a game scene otherwise. The catalog URL is read only when
     * isSupportedDevice returns true.
     */
    public GameCanvas(MIDlet owner) {
        GameCanvas.midlet = owner;
        GameEngine.canvas = this;
        try {
            // getAppProperty gives null for a missing property, and parseInt then throws, so the
            // real canvas width is used instead.
            GameCanvas.screenWidth = Integer.parseInt(owner.getAppProperty("FORCESCREENWIDTH"));
            GameCanvas.widthForced = true;
        } catch (NumberFormatException e) {
            GameCanvas.screenWidth = getWidth();
            GameCanvas.widthForced = false;
        }
        try {
            GameCanvas.screenHeight = Integer.parseInt(owner.getAppProperty("FORCESCREENHEIGHT"));
            GameCanvas.heightForced = true;
        } catch (NumberFormatException e) {
            GameCanvas.heightForced = false;
            GameCanvas.screenHeight = getHeight();
        }
        owner.getAppProperty("MIDlet-Name");
        appVersion = owner.getAppProperty("MIDlet-Version");
        owner.getAppProperty("MIDlet-Vendor");
        String soundPresent = owner.getAppProperty("SOUNDPRESENT");
        if (soundPresent != null) {
            soundPresent.equals("N");
        }
        GameEngine.engineFlag = false;
        try {
            GameCanvas.frameTime = Integer.parseInt(owner.getAppProperty("FRAMETIME"));
        } catch (NumberFormatException e) {
            GameCanvas.frameTime = 83;
        }
        // Each name buffer must exist before loadProgress or initDefaults append to it.
        for (int i = 0; i < highScoreNames.length; i++) {
            highScoreNames[i] = new StringBuffer();
        }
        if (NetworkTask.enabled) {
            currentScene = new MainMenuScreen();
        } else {
            currentScene = new GameScreen();
        }
        if (!isSupportedDevice()) {
            catalogUrl = null;
        } else {
            catalogUrl = GameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL");
        }
    }

    /**
     * Synchronized, so two calls cannot both see no thread and start two loops.
     */
    public final synchronized void startThread() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing the reference ends run after its current pass, because the loop checks thread on
     * each iteration.
     */
    public static synchronized void stopThread() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        thread = null;
    }

    /**
     * Each pass handles a pending resume, then runs update and paints unless paused, then sleeps
     * for what remains of the frame. Exceptions from update and from painting are swallowed so
     * that one failing frame does not stop the loop.
     */
    public final void run() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        try {
            while (thread != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // Set by showNotify: the sounds are reloaded and the loop waits 100 ms before the
                // first frame after a resume, then asks for the HUD to be redrawn.
                if (this.resumePending) {
                    if (soundManager != null) {
                        soundManager.reload();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    this.resumePending = false;
                    needRepaint = true;
                }
                if (!paused) {
                    GameCanvas self = this;
                    try {
                        self.update();
                    } catch (Throwable t) {
                    }
                    try {
                        repaint();
                        serviceRepaints();
                    } catch (Exception e) {
                    }
                }
                // Sleeps for the unused part of the frame, but never less than 20 ms. With
                // frameTime 83, a 30 ms frame sleeps 53 ms, while a 70 ms frame sleeps 20 ms
                // instead of 13.
                int max = Math.max(20, (int) (GameCanvas.frameTime - (System.currentTimeMillis() - currentTimeMillis)));
                if (max > 0) {
                    try {
                        Thread.sleep(max);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sound is stopped on every hide, but the rest runs once per hide because of awaitingHide. It
     * records the time, pauses the loop, captures the slots through saveState, marks a full
     * redraw, drops held keys and arms showNotify.
     */
    public final void hideNotify() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (soundManager != null) {
            soundManager.stopCurrent();
        }
        if (!awaitingHide) {
            return;
        }
        awaitingHide = false;
        lastHideTime = System.currentTimeMillis();
        wasHidden = true;
        paused = true;
        try {
            saveState();
        } catch (Throwable t) {
        }
        needRepaint = true;
        fullRedraw = true;
        GameEngine.clearKeys();
        awaitingShow = true;
    }

    /**
     * Always captures slots 0 and 1. If the pause menu is already open nothing else changes; if
     * needsRestore is false only a repaint is asked for; otherwise it opens the pause menu, clears
     * the soft keys and requests the menu.
     */
    public static void saveState() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        savedStateA = GameEngine.getSlot(0);
        savedStateB = GameEngine.getSlot(1);
        if (inPauseMenu) {
            return;
        }
        if (!needsRestore) {
            needRepaint = true;
            return;
        }
        inPauseMenu = true;
        GameEngine.clearSoftKeys();
        pauseMenuRequested = true;
        needRepaint = true;
    }

    /**
     * Puts the captured slot values back and closes the pause menu with a full redraw; unlike
     * showNotify, it leaves savedStateA and savedStateB as they are.
     */
    public static void restoreState() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        GameEngine.setSlot(savedStateA, 0);
        GameEngine.setSlot(savedStateB, 1);
        inPauseMenu = false;
        needRepaint = true;
        fullRedraw = true;
        GameEngine.clearKeys();
    }

    /**
     * Runs once per show because of awaitingShow; it unpauses, forces a full redraw, drops held
     * keys and sets resumePending so that run reloads sounds before the next frame.
     */
    public final void showNotify() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (!awaitingShow) {
            return;
        }
        awaitingShow = false;
        paused = false;
        needRepaint = true;
        fullRedraw = true;
        GameEngine.clearKeys();
        // The slots are restored only if a restore was needed or saveState had opened the pause
        // menu; -1 marks the saved values as used.
        if (needsRestore || inPauseMenu) {
            GameEngine.setSlot(savedStateA, 0);
            GameEngine.setSlot(savedStateB, 1);
            savedStateA = -1;
            savedStateB = -1;
        }
        this.resumePending = true;
        awaitingHide = true;
    }

    /**
     * Synchronized on this like update, so a frame is never drawn while an update is half done.
     * Each early return shows only that one view, so their order sets priority.
     */
    public final synchronized void paint(Graphics graphics) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (showErrorText) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            mainFont.wrapWidth = screenWidth;
            mainFont.linesLimit = 10;
            // Centres entry 14 of mainFont near the bottom. With height 208 and line height 12, y
            // is 208 - 15 - 24 - 1 = 168.
            mainFont.draw(graphics, (screenWidth - mainFont.textWidth(14)) / 2, ((screenHeight - 15) - (mainFont.lineHeight * 2)) - 1, 14, 0);
            return;
        }
        if (showSplash) {
            GameScreen.renderScene(graphics);
            drawHud(graphics);
            mainFont.draw(graphics, 27, 65, 75, -1, 0);
            return;
        }
        if (showMessage) {
            graphics.setColor(0);
            // Blanks only the one text row at messageRow and draws messageText over it, leaving
            // the rest of the screen untouched.
            graphics.fillRect(0, messageRow * mainFont.lineHeight, screenWidth, mainFont.lineHeight);
            mainFont.draw(graphics, 0, messageRow * mainFont.lineHeight, screenWidth, messageText, 0);
            return;
        }
        if (!assetsLoaded) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Image 42 is the backdrop that loading step 0 loads; it is drawn only once it exists.
            if (images[42] != null) {
                graphics.drawImage(images[42], (screenWidth - images[42].getWidth()) >> 1, (screenHeight - images[42].getHeight()) >> 1, 20);
            }
            // With no image list, or a list of 11 ids or fewer, the bar follows initStep out of
            // the 11 steps; a longer list lets drawLoadingScreen show per-image progress.
            if (imageIds == null || imageIds.length <= 11) {
                drawProgressBar(graphics, 11, initStep);
                return;
            } else {
                drawLoadingScreen(graphics);
                return;
            }
        }
        if (saveErrorShown) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            mainFont.wrapWidth = screenWidth;
            // Slot 0 is set to 3 and slot 1 to -1 on every paint of the error, so the screen keeps
            // that pair while it is shown.
            GameEngine.setSlot(3, 0);
            GameEngine.setSlot(-1, 1);
            drawHud(graphics);
            // Text starts one sixteenth of the width in; on a 176-pixel screen that is x 11 with a
            // wrap width of 165.
            mainFont.wrapWidth = screenWidth - (screenWidth >> 4);
            mainFont.linesLimit = 10;
            mainFont.draw(graphics, screenWidth >> 4, 20, 86, 0);
            return;
        }
        if (fullRedraw || skipRedraw) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needRepaint = true;
            fullRedraw = false;
        }
        // While a scene change is pending, the new scene is painted in place of the current one,
        // and the HUD is drawn only over the current scene.
        if (currentScene != null) {
            if (nextScene == null) {
                currentScene.paint(graphics);
                if (!loadingScreenActive) {
                    mainFont.wrapWidth = screenWidth;
                    drawHud(graphics);
                }
            } else {
                nextScene.paint(graphics);
            }
        }
        if (showFps) {
            drawFps(graphics);
        }
        if (showMemory) {
            drawMemory(graphics);
        }
        // Drawn last so that the HUD sits above the FPS and memory overlays whenever a repaint was
        // requested.
        if (needRepaint && !loadingScreenActive) {
            mainFont.wrapWidth = screenWidth;
            drawHud(graphics);
        }
        // Leaving needRepaint set here means the frame after a skipRedraw redraws the HUD again.
        if (skipRedraw) {
            skipRedraw = false;
            return;
        }
        needRepaint = false;
    }

    /**
     * Called once per update, so it counts logic frames rather than paints. When a window passes
     * one second, that count becomes lastFps and counting restarts from zero without counting the
     * current frame; 12 updates in the window give 12.
     */
    private void updateFps() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (System.currentTimeMillis() - this.fpsWindowStart > 1000) {
            this.fpsWindowStart = System.currentTimeMillis();
            this.lastFps = this.frameCounter;
            this.frameCounter = 0;
            return;
        }
        this.frameCounter++;
    }

    /**
     * Blacks out a box at the top left exactly as wide as the number and one line high, then draws
     * the count on it.
     */
    private void drawFps(Graphics graphics) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (this.shownFps != this.lastFps) {
            this.shownFps = this.lastFps;
            this.fpsText.setLength(0);
            this.fpsText.append(this.lastFps);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textWidth = mainFont.textWidth(this.fpsText);
        graphics.setColor(0);
        graphics.fillRect(0, 0, textWidth, mainFont.lineHeight);
        mainFont.drawText(graphics, 0, 0, this.fpsText);
    }

    /**
     * Shows free heap in bytes at the top right, again on a black box the width of the number.
     */
    private void drawMemory(Graphics graphics) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        this.memoryText.setLength(0);
        this.memoryText.append((int) Runtime.getRuntime().freeMemory());
        int textWidth = mainFont.textWidth(this.memoryText);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - textWidth, 0, textWidth, mainFont.lineHeight);
        mainFont.drawText(graphics, screenWidth - textWidth, 0, this.memoryText);
    }

    // Key mask 128 starts a code entry; the following digit keys build a four-digit code.
    private void handleCheatCode() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        // The key in mask 128 restarts entry at zero; digit keys in mask 130880 count only while
        // entry is active.
        if ((GameEngine.pressedKeys(128) != 0)) {
            this.codeEntryActive = true;
            this.enteredCode = 0;
            return;
        }
        if (!(this.codeEntryActive && GameEngine.pressedKeys(130880) != 0)) {
            return;
        }
        // Each digit moves the code one decimal place left, and entry ends once the value reaches
        // 1000. Keys 2, 0, 0, 5 give 2, 20, 200 and 2005, which toggles the FPS overlay. A leading
        // 0 adds a key: 0, 2, 0, 0, 5 gives 0, 2, 20, 200, 2005.
        this.enteredCode = (this.enteredCode * 10) + GameEngine.keyValue();
        if (this.enteredCode < 1000) {
            return;
        }
        // Entry ends at any value of 1000 or more, whether or not it matches one of the codes
        // below; at most one of the separate checks can match.
        this.codeEntryActive = false;
        if (this.enteredCode == 2005) {
            showFps = !showFps;
        }
        if (this.enteredCode == 2006) {
            showMemory = !showMemory;
        }
        if (this.enteredCode == 2007) {
            System.gc();
        }
        if (this.enteredCode == 2008) {
            cheatOne = true;
        }
        if (this.enteredCode == 2009) {
            cheatTwo = true;
        }
        if (this.enteredCode == 2010) {
            cheatThree = true;
        }
        if (this.enteredCode == 2011) {
            cheatFour = true;
        }
        if (this.enteredCode == 2012) {
            BoardScreen.addScore(10000);
        }
        if (this.enteredCode == 2013) {
            cheatFive = true;
        }
        if (this.enteredCode == 2014) {
            // Code 2014 sets the world best values to 1 and 24 and saves them right away; a save
            // failure is ignored here.
            BoardScreen.worldBestX = 1;
            BoardScreen.worldBestY = 24;
            try {
                saveProgress();
            } catch (Throwable t) {
            }
        }
        if (this.enteredCode == 3000) {
            try {
                clearPlayerName();
            } catch (Throwable t) {
            }
        }
        if (this.enteredCode == 2015) {
            BoardScreen.secondSet = true;
            BoardScreen.levelIndex = 0;
            BoardScreen.worldIndex = 0;
        }
        if (this.enteredCode == 2016) {
            BoardScreen.hudEnabled = !BoardScreen.hudEnabled;
        }
    }

    /**
     * Stops every sound, then asks the midlet to exit; soundManager is created in loading step 4
     * and is used here without a null check.
     */
    public static void quitGame() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        soundManager.stopAll();
        ((GameMidlet) midlet).exitApp();
    }

    /**
     * Has two phases: while assets are not loaded it runs one loading step per call and returns,
     * and afterwards it handles input, quitting, the save error and scenes.
     */
    private synchronized void update() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (!assetsLoaded) {
            // During loading preloadImages loads one image per call, so once step 2 sets the menu
            // list, its images load one per frame alongside the later steps.
            loadingScreenActive = true;
            try {
                preloadImages();
            } catch (Throwable t) {
            }
            switch (initStep) {
                case 0:
                    // Step 0 loads the backdrop first so that paint can show it during the rest of
                    // the load.
                    loadImage(42);
                    break;
                case 1:
                    try {
                        // Progress is read before any text is loaded because the saved
                        // languageIndex chooses the text file below.
                        loadProgress();
                    } catch (Throwable t) {
                    }
                    mainFont = new Font(37, "/jq/mainfont.font");
                    numberFont = new Font(60, "/jq/numbers.font");
                    storyFont = new Font(38, "/jq/storyFont.font");
                    boolean usedDefaults = false;
                    // On a first run English text is loaded before initDefaults, whose default
                    // names come from mainFont entries, and the defaults are then saved at once.
                    if (!saveFound) {
                        mainFont.load("/jq/en.dat");
                        numberFont.loadFrom(mainFont, 114);
                        storyFont.loadFrom(mainFont, 113);
                        usedDefaults = true;
                        try {
                            initDefaults();
                        } catch (Throwable t) {
                        }
                        try {
                            saveProgress();
                        } catch (Throwable t) {
                        }
                    }
                    if (!usedDefaults) {
                        // Indices 0 and 1 both load English; any value outside 0 to 5 loads no
                        // text file at all.
                        switch (languageIndex) {
                            case 0:
                            case 1:
                                mainFont.load("/jq/en.dat");
                                break;
                            case 2:
                                mainFont.load("/jq/fr.dat");
                                break;
                            case 3:
                                mainFont.load("/jq/it.dat");
                                break;
                            case 4:
                                mainFont.load("/jq/de.dat");
                                break;
                            case 5:
                                mainFont.load("/jq/es.dat");
                                break;
                        }
                    }
                    // numberFont and storyFont take their data from mainFont entries 114 and 113,
                    // so mainFont must already hold its text.
                    numberFont.loadFrom(mainFont, 114);
                    storyFont.loadFrom(mainFont, 113);
                    break;
                case 2:
                    // Entries 31 and 32 of /seq.bin hold the splash and menu image id lists; the
                    // menu list becomes the preload target.
                    GameScreen.splashImageIds = readShortArray("/seq.bin", 31);
                    GameScreen.menuImageIds = readShortArray("/seq.bin", 32);
                    setImageIds(GameScreen.menuImageIds);
                    break;
                case 4:
                    // Opens one sound slot per entry in AudioState.soundFiles and loads each file
                    // into the slot with the same index.
                    soundManager = new AudioState();
                    soundManager.open(AudioState.soundFiles.length);
                    for (int i = 0; i < AudioState.soundFiles.length; i++) {
                        soundManager.load(i, AudioState.soundFiles[i]);
                    }
                    break;
                case 10:
                    // Step 10 ends loading; initStep still increments, but this branch is never
                    // entered again.
                    assetsLoaded = true;
                    loadingScreenActive = false;
                    break;
            }
            initStep++;
            return;
        }
        GameEngine.pollInput();
        // A pending quit blocks scene updates and everything else until quitGame is called.
        if (this.quitPending) {
            this.quitCountdown--;
            if (this.quitCountdown < 0) {
                try {
                    quitGame();
                    return;
                } catch (Throwable t) {
                    return;
                }
            } else {
                return;
            }
        } else if (saveErrorShown) {
            // While the save error is shown, only the dismiss keys in mask 131088 are handled;
            // dismissing it also stops later save errors from showing.
            if ((GameEngine.pressedKeys(131088) != 0)) {
                saveErrorShown = false;
                saveErrorAcked = true;
                GameEngine.clearSoftKeys();
                needRepaint = true;
                return;
            }
            return;
        } else {
            // The swap happens before handleCheatCode and the scene update, so a scene requested
            // during the last frame gets its first update in this one.
            if (nextScene != null) {
                if (keepCurrentScene) {
                    keepCurrentScene = false;
                } else {
                    currentScene = null;
                }
                currentScene = nextScene;
                nextScene = null;
                needRepaint = true;
            }
            try {
                handleCheatCode();
            } catch (Throwable t) {
            }
            if (!(currentScene == null || nextScene != null)) {
                currentScene.update();
            }
            try {
                updateFps();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Only records the request; update switches scenes at the start of the next frame. The gc call
     * runs while the old scene can still be freed.
     */
    public static void setScene(GameState scene, boolean keepCurrent) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        keepCurrentScene = keepCurrent;
        nextScene = scene;
        System.gc();
    }

    /**
     * Returns 0 without writing unless the board has started and neither saveEnabled nor
     * GameMidlet.saveDisabled blocks saving. Otherwise the result is writeRecord's: 0 on success,
     * or -1 or -2 on failure.
     */
    public static int saveProgress() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return 0;
        }
        int result = 0;
        if (!BoardScreen.started) {
            return 0;
        }
        if (!saveEnabled) {
            return 0;
        }
        if (GameMidlet.saveDisabled) {
            return 0;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order is the record format: loadProgress reads the same sequence, so a
            // field added or moved here must change there too. secondSet is stored twice, as a
            // boolean and as an int.
            dataOutputStream.writeInt(soundOn ? 1 : 0);
            dataOutputStream.writeInt(languageIndex);
            dataOutputStream.writeInt(volume);
            dataOutputStream.writeInt(BoardScreen.levelIndex);
            dataOutputStream.writeInt(BoardScreen.worldIndex);
            dataOutputStream.writeBoolean(BoardScreen.secondSet);
            dataOutputStream.writeInt(BoardScreen.worldBestY);
            dataOutputStream.writeInt(BoardScreen.worldBestX);
            dataOutputStream.writeInt(BoardScreen.score);
            dataOutputStream.writeInt(BoardScreen.lives);
            dataOutputStream.writeInt(BoardScreen.tipMask);
            dataOutputStream.writeInt(BoardScreen.secondSet ? 1 : 0);
            dataOutputStream.writeInt(BoardScreen.bonusCount);
            for (int i = 0; i < 5; i++) {
                dataOutputStream.writeInt(highScores[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOutputStream.writeUTF(highScoreNames[i].toString());
            }
            dataOutputStream.writeUTF(playerName.toString());
            result = writeRecord("save.dat", byteArrayOutputStream);
        } catch (IOException e) {
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Fills settings, board progress, high scores and the player name from record 1 of save.dat.
     * When saving is disabled or no record exists, it sets defaults instead and saveFound stays
     * false. If a read fails partway, the fields already read keep their new values and the rest
     * are unchanged.
     */
    public static void loadProgress() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (GameMidlet.saveDisabled) {
            soundOn = false;
            languageIndex = 0;
            volume = 4;
            BoardScreen.levelIndex = 0;
            BoardScreen.worldBestY = 0;
            BoardScreen.worldIndex = 0;
            BoardScreen.worldBestX = 0;
            BoardScreen.score = 0;
            BoardScreen.goalScore = 50000;
            BoardScreen.lives = 5;
            BoardScreen.secondSet = false;
            BoardScreen.bonusCount = 0;
            return;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = readRecord("save.dat");
            saveFound = byteArrayInputStream != null;
            if (saveFound) {
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                soundOn = dataInputStream.readInt() != 0;
                languageIndex = dataInputStream.readInt();
                volume = dataInputStream.readInt();
                BoardScreen.levelIndex = dataInputStream.readInt();
                BoardScreen.worldIndex = dataInputStream.readInt();
                BoardScreen.secondSet = dataInputStream.readBoolean();
                BoardScreen.worldBestY = dataInputStream.readInt();
                BoardScreen.worldBestX = dataInputStream.readInt();
                BoardScreen.score = dataInputStream.readInt();
                BoardScreen.lives = dataInputStream.readInt();
                // Rounds the score up to a multiple of 50000 to get the next goal: 73000 gives
                // 100000, 100000 stays 100000, and 0 gives 0.
                BoardScreen.goalScore = BoardScreen.score % 50000 != 0 ? ((BoardScreen.score / 50000) + 1) * 50000 : (BoardScreen.score / 50000) * 50000;
                BoardScreen.tipMask = dataInputStream.readInt();
                // This int comes later in the record than the boolean read above, so it decides
                // the final secondSet value.
                BoardScreen.secondSet = dataInputStream.readInt() != 0;
                BoardScreen.bonusCount = dataInputStream.readInt();
                for (int i = 0; i < 5; i++) {
                    highScores[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i].setLength(0);
                    highScoreNames[i].append(dataInputStream.readUTF());
                }
                playerName.setLength(0);
                playerName.append(dataInputStream.readUTF());
            } else {
                soundOn = false;
                languageIndex = 0;
                volume = 4;
                BoardScreen.levelIndex = 0;
                BoardScreen.worldBestY = 0;
                BoardScreen.worldIndex = 0;
                BoardScreen.worldBestX = 0;
                BoardScreen.score = 0;
                BoardScreen.goalScore = 50000;
                BoardScreen.lives = 5;
                BoardScreen.secondSet = false;
                BoardScreen.bonusCount = 0;
            }
        } catch (IOException e) {
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Opens the store, creating it if absent, and reads record 1. A store that was just created
     * has no record 1, so getRecord throws and the result is null. The stream is returned only if
     * both the read and the close succeeded; other Errors are rethrown after the store is closed.
     */
    public static ByteArrayInputStream readRecord(String name) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return null;
        }
        RecordStore recordStore = null;
        boolean loaded = false;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                loaded = true;
            } catch (Exception e) {
            }
        } catch (RecordStoreException e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        } catch (Throwable t) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            throw t;
        }
        if (!loaded) {
            return null;
        }
        return byteArrayInputStream;
    }

    /**
     * Overwrites record 1 of the named store and returns 0 on success or a negative code on
     * failure. Any failure shows the save error screen unless the player has already dismissed
     * one, and sets slot 0 to 3.
     */
    public static int writeRecord(String name, ByteArrayOutputStream data) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return 0;
        }
        RecordStore recordStore = null;
        int result = 0;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.setRecord(1, data.toByteArray(), 0, data.size());
        } catch (InvalidRecordIDException e) {
            // The record does not exist yet, so it is added instead.
            try {
                int addRecord = recordStore.addRecord(data.toByteArray(), 0, data.size());
                // A freshly added record must get id 1, because readRecord and later writes use
                // only that id; any other id counts as failure.
                if (addRecord != 1) {
                    result = -1;
                }
            } catch (Exception addError) {
                result = -2;
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        System.gc();
        if (result != 0 && !saveErrorAcked) {
            GameEngine.setSlot(3, 0);
            saveErrorShown = true;
        }
        return result;
    }

    /**
     * Joins byte pairs low byte first into shorts, so bytes 0x34, 0x12 give 0x1234; an odd
     * trailing byte is ignored.
     */
    public static short[] readShortArray(String path, int index) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return null;
        }
        byte[] bytes = readResourceBytes(path, index);
        short[] values = new short[(bytes.length >> 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((bytes[i << 1] & 255) | ((bytes[(i << 1) + 1] & 255) << 8));
        }
        return values;
    }

    // The resource starts with a table of entry offsets; each entry is a length-prefixed block.
    private static byte[] readResourceBytes(String path, int index) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return null;
        }
        byte[] data = null;
        byte[] buffer = new byte[4096];
        InputStream inputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(path);
            // Skips the 4-byte header and then 4 bytes per earlier entry to reach this entry's
            // offset word; index 31 skips 128 bytes.
            int toSkip = 4 + (index << 2);
            while (toSkip > 0) {
                toSkip -= inputStream.read(buffer, 0, toSkip < buffer.length ? toSkip : buffer.length);
            }
            // Offset and length are big-endian, and the offset is counted from just past the
            // offset word itself, because the skip starts from that point in the stream.
            int offset = ((inputStream.read() & 255) << 24) | ((inputStream.read() & 255) << 16) | ((inputStream.read() & 255) << 8) | (inputStream.read() & 255);
            toSkip = offset;
            while (toSkip > 0) {
                toSkip -= inputStream.read(buffer, 0, toSkip < buffer.length ? toSkip : buffer.length);
            }
            int length = ((inputStream.read() & 255) << 24) | ((inputStream.read() & 255) << 16) | ((inputStream.read() & 255) << 8) | (inputStream.read() & 255);
            int count = 1;
            byte[] result = new byte[length];
            int position = 0;
            // read may return fewer bytes than asked, so it loops until the block is full or the
            // stream reports end.
            while (position < result.length && count > 0) {
                count = inputStream.read(result, position, result.length - position);
                position += count;
            }
            data = result;
            System.gc();
        } catch (Exception e) {
            data = null;
            System.gc();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    System.gc();
                }
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * Returns the name stored in pcsname, or null when there is no record. If the record holds no
     * readable string, the buffer created before the read is returned empty.
     */
    public static StringBuffer loadPlayerName() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return null;
        }
        StringBuffer stringBuffer = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = readRecord("pcsname");
            if (byteArrayInputStream != null) {
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                stringBuffer = new StringBuffer();
                stringBuffer.append(dataInputStream.readUTF());
            }
        } catch (IOException e) {
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return stringBuffer;
    }

    /**
     * Overwrites the stored name with an empty string.
     */
    private static void clearPlayerName() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF("");
            writeRecord("pcsname", byteArrayOutputStream);
        } catch (IOException e) {
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A null argument writes an empty record; loadPlayerName then fails to read a string from it
     * and returns an empty buffer.
     */
    public static void savePlayerName(StringBuffer stringBuffer) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (stringBuffer != null) {
                dataOutputStream.writeUTF(stringBuffer.toString());
            }
            writeRecord("pcsname", byteArrayOutputStream);
        } catch (IOException e) {
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sets first-run values. It runs after loadProgress's no-save defaults, so its 3 lives replace
     * their 5. Names come from mainFont entries 103 to 107 and 144, so the text must be loaded
     * first.
     */
    private static void initDefaults() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        BoardScreen.lives = 3;
        BoardScreen.score = 0;
        BoardScreen.goalScore = 50000;
        highScores[0] = 10000;
        highScores[1] = 8000;
        highScores[2] = 5000;
        highScores[3] = 2000;
        highScores[4] = 1000;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 15; j++) {
                highScoreNames[i].setLength(0);
            }
        }
        highScoreNames[0].append(mainFont.getString(103));
        highScoreNames[1].append(mainFont.getString(104));
        highScoreNames[2].append(mainFont.getString(105));
        highScoreNames[3].append(mainFont.getString(106));
        highScoreNames[4].append(mainFont.getString(107));
        playerName.setLength(0);
        playerName.append(mainFont.getString(144));
    }

    /**
     * Lays out a dialog in mainFont with alignment style 4.
     */
    public static void showText(int x, int y, int width, int height, StringBuffer text, boolean withOptions, boolean confirm, boolean clickSound) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        layoutText(mainFont, x, y, width, height, text, withOptions, confirm, clickSound, 4);
    }

    /**
     * Same as showText but with a caller-chosen font.
     */
    public static void showTextWithFont(Font font, int x, int y, int width, int height, StringBuffer text, boolean withOptions, boolean confirm, boolean clickSound) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        layoutText(font, x, y, width, height, text, withOptions, confirm, clickSound, 4);
    }

    /**
     * Same as showText but with a caller-chosen alignment style, which drawDialog applies to the
     * font.
     */
    public static void showTextPaged(int x, int y, int width, int height, StringBuffer text, boolean withOptions, boolean confirm, boolean clickSound, int style) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        layoutText(mainFont, x, y, width, height, text, withOptions, confirm, clickSound, style);
    }

    /**
     * Copies the text into textBuffer, resets to the first page and works out the box geometry,
     * then sets slots 0 and 1 according to whether more pages follow.
     */
    private static void layoutText(Font font, int x, int y, int width, int height, StringBuffer text, boolean withOptions, boolean confirm, boolean clickSound, int style) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        activeFont = font;
        // The copy is skipped when the caller passes textBuffer itself, which would otherwise be
        // emptied before it was read.
        if (text != textBuffer) {
            textBuffer.setLength(0);
            textBuffer.append(text.toString());
        }
        pageStart = 0;
        pageIndex = 0;
        textStyle = style;
        confirmOnSelect = confirm;
        playClickSound = clickSound;
        optionsEnabled = withOptions;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        // With options on, the local confirm is dropped so that slot 1 is not set to 0 below;
        // confirmOnSelect still keeps the caller's value.
        if (optionsEnabled) {
            confirm = false;
        }
        dialogLeft = x + dialogPadding;
        dialogRight = (x + width) - dialogPadding;
        activeFont.wrapWidth = dialogRight;
        // Example: y 10, width 156, height 100, padding 4 and line height 12 give left 14, right
        // 162, (100 - 8) / 12 = 7 lines, and a top of 10 + (100 - 84) / 2 = 18.
        linesPerPage = (height - (dialogPadding * 2)) / activeFont.lineHeight;
        dialogTop = y + ((height - (linesPerPage * activeFont.lineHeight)) >> 1);
        activeFont.linesLimit = linesPerPage;
        // fitPage returning -1 for page 1 means the text fits on the first page, so the dialog
        // starts on its last page.
        if (activeFont.fitPage(dialogLeft, textBuffer, pageIndex + 1) == -1) {
            textEndState = 1;
        } else {
            textEndState = 0;
        }
        // Both slots are cleared first. With more pages, slot 0 becomes 47 when clickSound is set
        // and slot 1 becomes 145 when options are on. On a single page options are turned off and
        // slot 0 becomes 3.
        GameEngine.setSlot(-1, 1);
        GameEngine.setSlot(-1, 0);
        if (textEndState == 0) {
            if (clickSound) {
                GameEngine.setSlot(47, 0);
            }
            if (optionsEnabled) {
                GameEngine.setSlot(145, 1);
            }
        } else {
            optionsEnabled = false;
            if (clickSound) {
                GameEngine.setSlot(3, 0);
            }
        }
        if (confirm) {
            GameEngine.setSlot(0, 1);
        }
        needRepaint = true;
    }

    /**
     * Handles dialog keys with both the soft key and the fire key allowed to turn pages.
     */
    public static void handleDialogInput() {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        handleDialogKeys(true, true);
    }

    /**
     * Must follow a layoutText call, since it uses activeFont and the stored geometry. The soft
     * key, fire key or mask 2 turns forward unless on the last page. Mask 131088 closes on the
     * last page, and mask 262144 closes early when options are on. Mask 1 turns back.
     */
    public static void handleDialogKeys(boolean withSoftKey, boolean withFireKey) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        activeFont.setParam(4, appVersion);
        activeFont.wrapWidth = dialogRight;
        activeFont.linesLimit = linesPerPage;
        if (((withSoftKey && GameEngine.pressedKeys(131072) != 0) || (withFireKey && GameEngine.pressedKeys(16) != 0) || GameEngine.pressedKeys(2) != 0) && textEndState != 1) {
            needRepaint = true;
            pageIndex++;
            // The page start comes from fitPage for the new index, and a second call checks
            // whether yet another page follows.
            pageStart = activeFont.fitPage(dialogLeft, textBuffer, pageIndex);
            if (activeFont.fitPage(dialogLeft, textBuffer, pageIndex + 1) == -1) {
                textEndState = 1;
                if (withSoftKey) {
                    GameEngine.setSlot(3, 0);
                }
                if (optionsEnabled) {
                    GameEngine.setSlot(-1, 1);
                    return;
                }
                return;
            }
            textEndState = 0;
            if (withSoftKey) {
                GameEngine.setSlot(47, 0);
            }
            if (optionsEnabled) {
                GameEngine.setSlot(145, 1);
            }
        } else if ((GameEngine.pressedKeys(131088) != 0 && textEndState == 1) || (optionsEnabled && textEndState != 1 && GameEngine.pressedKeys(262144) != 0)) {
            textEndState = 2;
        } else if (GameEngine.pressedKeys(1) != 0 && pageIndex > 0) {
            needRepaint = true;
            textEndState = 0;
            if (withSoftKey) {
                GameEngine.setSlot(47, 0);
            }
            if (optionsEnabled) {
                GameEngine.setSlot(145, 1);
            }
            pageIndex--;
            pageStart = activeFont.fitPage(dialogLeft, textBuffer, pageIndex);
        }
    }

    /**
     * Temporarily applies the dialog style, wrap width and line limit to activeFont, draws the
     * current page, then restores the wrap width and alignment; the line limit is left as set.
     */
    public static void drawDialog(Graphics graphics) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        int savedWrapWidth = activeFont.wrapWidth;
        int savedAlignMode = activeFont.alignMode;
        activeFont.alignMode = textStyle;
        activeFont.wrapWidth = dialogRight;
        activeFont.linesLimit = linesPerPage;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textX = dialogLeft;
        // Alignment bit 1 moves the start x to the middle of the box: left 14 and right 162 give
        // 14 + 74 = 88.
        if ((activeFont.alignMode & 1) != 0) {
            textX += (dialogRight - dialogLeft) >> 1;
        }
        activeFont.draw(graphics, textX, dialogTop, textBuffer, pageStart);
        // The next-page icon sits just below the last text line at the right edge, and the
        // previous-page icon sits above the first line.
        if (textEndState != 1 && images[nextIconIndex] != null) {
            graphics.drawImage(images[nextIconIndex], ((dialogRight + dialogPadding) - images[nextIconIndex].getWidth()) + 0, (dialogTop + (activeFont.lineHeight * linesPerPage)) + 0, 20);
        }
        if (pageIndex > 0 && images[prevIconIndex] != null) {
            graphics.drawImage(images[prevIconIndex], ((dialogRight + dialogPadding) - images[prevIconIndex].getWidth()) + 0, (dialogTop - dialogPadding) - 0, 20);
        }
        activeFont.wrapWidth = savedWrapWidth;
        activeFont.alignMode = savedAlignMode;
    }

    /**
     * Creates image i on first use and caches it; later calls and ids of 83 or more do nothing.
     */
    public static void loadImage(int i) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (i < 83) {
            if (images[i] == null) {
                images[i] = createImage(i);
            }
        }
    }

    /**
     * Only records the list and resets progress; preloadImages does the loading over later calls.
     */
    public static void setImageIds(short[] ids) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        imageIds = ids;
        imagesReady = false;
        imageLoadIndex = 0;
        loadingImages = true;
    }

    /**
     * True when every id below 83 in the list already has a cached image; ids of 83 or more are
     * treated as loaded.
     */
    public static boolean areImagesLoaded(short[] ids) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return false;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 83 && images[ids[i]] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without the loading screen it loads every missing image in one call. With the loading screen
     * it loads one image per call, and finishing the list also ends the loading screen. Any
     * exception stops preloading and leaves imagesReady false.
     */
    public static void preloadImages() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (imageIds == null) {
            return;
        }
        if (!loadingImages) {
            return;
        }
        try {
            if (!loadingScreenActive) {
                for (int i = 0; i < imageIds.length; i++) {
                    if (imageIds[i] < 83) {
                        if (images[imageIds[i]] == null) {
                            loadImage(imageIds[i]);
                        }
                    }
                }
                loadingImages = false;
                imagesReady = true;
            } else {
                if (imageIds[imageLoadIndex] < 83) {
                    if (images[imageIds[imageLoadIndex]] == null) {
                        loadImage(imageIds[imageLoadIndex]);
                    }
                }
                imageLoadIndex++;
                if (imageLoadIndex >= imageIds.length) {
                    loadingImages = false;
                    imagesReady = true;
                    loadingScreenActive = false;
                }
            }
        } catch (Exception e) {
            loadingImages = false;
            imagesReady = false;
        }
    }

    public static void drawLoadingScreen(Graphics graphics) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        if (!loadingScreenActive) {
            return;
        }
        // Clears the slots if either is set, so that none stays active during loading.
        if ((GameEngine.getSlot(0) != -1) || (GameEngine.getSlot(1) != -1)) {
            GameEngine.clearSoftKeys();
        }
        if (images[42] != null) {
            graphics.drawImage(images[42], (screenWidth - images[42].getWidth()) >> 1, (screenHeight - images[42].getHeight()) >> 1, 20);
        }
        // Progress is the number of list entries processed out of the list length.
        drawProgressBar(graphics, imageIds.length, imageLoadIndex);
    }

    /**
     * Draws a 100-pixel bar centred near the bottom, filled in proportion to done / total: 4 of 11
     * fills 36 columns. The label from mainFont entry 117 is drawn above it once the font exists.
     */
    private static void drawProgressBar(Graphics graphics, int total, int done) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return;
        }
        int barY = screenHeight - 15;
        int barX = (screenWidth - 100) >> 1;
        int filled = (100 * done) / total;
        graphics.setColor(0);
        graphics.fillRect(barX - 2, barY, 103, 6);
        graphics.setColor(barColor);
        graphics.drawRect(barX - 2, barY, 103, 6);
        if (mainFont != null) {
            mainFont.drawText(graphics, (screenWidth >> 1) - (mainFont.textWidth(117) >> 1), barY - mainFont.lineHeight - 1, 117);
        }
        for (int x = barX; x < barX + filled; x++) {
            // Colour depends on the absolute x of the column, each part capped at 255; column 50
            // is (150, 71, 65).
            graphics.setColor(Math.min(100 + x, 255), Math.min(21 + x, 255), Math.min(15 + x, 255));
            graphics.drawLine(x, barY + 2, x, barY + 4);
        }
    }

    /**
     * Tries the image resource named in ImageResources first; if that throws, it reads entry index of
     * /img.bin instead, and returns null if both fail.
     */
    private static Image createImage(int index) {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return null;
        }
        try {
            return Image.createImage(ImageResources.imageNames[index]);
        } catch (Exception e) {
            try {
                byte[] bytes = readResourceBytes("/img.bin", index);
                return Image.createImage(bytes, 0, bytes.length);
            } catch (Exception inner) {
                return null;
            }
        }
    }

    /**
     * Updates only the dimensions that were not forced by JAD properties, so forced sizes stay
     * fixed.
     */
    public final void sizeChanged(int width, int height) {
        if (integrityTokenA != IntegrityTable.keys[18]) {
            return;
        }
        if (!widthForced) {
            screenWidth = width;
        }
        if (!heightForced) {
            screenHeight = height;
        }
    }

    /**
     * Returns false only when the microedition.platform property starts with the prefix given
     * here. A missing property makes startsWith throw on null, which is caught, so the result
     * stays true.
     */
    private static boolean isSupportedDevice() {
        if (integrityTokenB != IntegrityTable.keys[19]) {
            return false;
        }
        boolean supported = true;
        try {
            if (System.getProperty("microedition.platform").startsWith("Nokia6600/3")) {
                supported = false;
            } else {
                supported = true;
            }
        } catch (NullPointerException | IllegalArgumentException e) {
        }
        return supported;
    }
}
