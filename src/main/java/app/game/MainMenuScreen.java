/*
 * Runs the menu's online features, branching on the shared GameScreen.state. runCommand lets the
 * base class act first and then maps command codes to network requests. Each request is started on
 * its own NetworkTask thread after showLoading puts up the loading dialog; code 10 instead opens a
 * lobby URL and quits. update handles one state per call. Confirming the message dialog leads to
 * name entry, a scene or another state. Name entry edits the shared nameInput and pinInput buffers
 * and submits them, and the score list returns to targetScreen. paint draws the same states, and
 * the static targets are written by showDialog and read later by update.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu and online-score screen, driven by GameScreen.state: 81 is a message dialog, 83 is
 * two-field name entry, 46 is the score list, and 45 is a dialog handled by the base class.
 */
public final class MainMenuScreen extends GameScreen {
    /**
     * Set by each constructor call, so it refers to the most recently built screen.
     */
    public static MainMenuScreen instance;
    /**
     * Where confirming the message dialog leads: 31 opens name entry, any other non-negative value
     * is a scene id, and a negative value defers to targetIndex. Leaving the score list also
     * enters this scene.
     */
    public static int targetScreen;
    /**
     * State to switch to when targetScreen is negative.
     */
    public static int targetIndex;
    /**
     * True while keys edit nameInput and false while they edit pinInput. It starts true and is
     * flipped by the field-switch keys.
     */
    private boolean firstFieldActive;
    /**
     * Flipped every 6 name-entry updates by blinkCounter, and forced on when the field changes so
     * the cursor shows at once.
     */
    private boolean cursorVisible;
    private int blinkCounter;

    public MainMenuScreen() {
        this.firstFieldActive = true;
        this.cursorVisible = false;
        this.blinkCounter = 0;
        MainMenuScreen.instance = this;
    }

    public final void setState(final int stateId) {
        super.setState(stateId);
        // Every state set through this screen clears the restore flag, including the calls made
        // by showLoading and the cancel command.
        GameCanvas.needsRestore = false;
    }

    /**
     * The base class handles the command first, then the codes below add their own effects.
     * Unknown codes do nothing more.
     */
    public final void runCommand(final int command, final int arg) {
        super.runCommand(command, arg);
        switch (command) {
            case 10: {
                // The URL is the two application properties joined with no separator between them.
                final StringBuffer sb = new StringBuffer();
                sb.append(GameMidlet.midlet.getAppProperty("PCS-Game-Lobby-URI"));
                sb.append(GameMidlet.midlet.getAppProperty("PCS-Game-Main"));
                GameEngine.openUrl(sb.toString());
                // If quitGame throws anything it is caught and the method just returns.
                try {
                    GameCanvas.quitGame();
                    break;
                }
                catch (Throwable t) {
                    return;
                }
            }
            case 11: {
                // The list for row r is the row's label, sequence[7 + 4r]. For example, row 2 gives
                // index 15. sequence[0] is pushed as the screen to return to.
                GameScreen.selectedList = GameScreen.sequence[7 + GameScreen.sceneIndex * 4 + 0];
                // Push onto the resume stack, which is empty while resumeTop is -1.
                ++GameScreen.resumeTop;
                GameScreen.resumeStack[GameScreen.resumeTop] = GameScreen.sequence[0];
                // The loading dialog is set up before the request thread is started, so state 45
                // is already in place when the request begins.
                this.showLoading();
                new NetworkTask(command, null, null, arg).start();
                return;
            }
            case 12: {
                this.showLoading();
                new NetworkTask(command, null, null, 0).start();
                return;
            }
            case 14: {
                this.showLoading();
                // Sends both typed fields as strings, the same request the confirm key sends from
                // name entry.
                new NetworkTask(command, GameScreen.nameInput.toString(), GameScreen.pinInput.toString(), 0).start();
                return;
            }
            case 15: {
                // Cancels the pending request and returns to state 1; setState also clears the
                // restore flag.
                NetworkTask.cancelRequest();
                this.setState(1);
                return;
            }
            case 17: {
                GameCanvas.needRepaint = true;
                // State is written directly rather than through setState, so
                // GameCanvas.needsRestore keeps its current value here.
                GameScreen.state = arg;
                GameEngine.clearKeys();
                GameEngine.setSlot(0, 1);
                return;
            }
            case 18: {
                this.showLoading();
                // The request's numeric argument is GameCanvas.extraCounter instead of the
                // command's arg.
                new NetworkTask(command, null, null, GameCanvas.extraCounter).start();
                return;
            }
            case 19: {
                this.showLoading();
                new NetworkTask(command, null, null, 0).start();
                // Keys are cleared after the thread starts, so a key still held does not act on
                // the loading dialog.
                GameEngine.clearKeys();
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The caller fills GameScreen.textBuf before calling, because this lays out whatever text is
     * in it. popCount entries are dropped from the resume stack first. For example, resumeTop 2
     * with popCount 1 leaves 1.
     */
    public static void showDialog(final int targetIndex, final int targetScreen, final int popCount) {
        GameScreen.resumeTop -= popCount;
        GameCanvas.fullRedraw = true;
        // The text area uses image 62's size if it is loaded, or else the screen's size, minus 50
        // on each axis. For example, a 240 by 320 screen passes 190 and 270, with the box placed
        // at 38, 76.
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        if (GameCanvas.images[62] != null) {
            width = GameCanvas.images[62].getWidth();
            height = GameCanvas.images[62].getHeight();
        }
        GameCanvas.showText(38, 76, width - 50, height - 50, GameScreen.textBuf, false, false, false);
        GameScreen.state = 81;
        MainMenuScreen.targetScreen = targetScreen;
        MainMenuScreen.targetIndex = targetIndex;
        GameEngine.setSlot(3, 0);
        GameCanvas.needRepaint = true;
        // skipRedraw stops paint from drawing the loading dialog in state 45. The message dialog
        // in state 81 is painted without checking this flag.
        GameCanvas.skipRedraw = true;
    }

    /**
     * Sets state 45 through setState, which clears the restore flag, and fills textBuf with font
     * string 75 using the same layout as showDialog. It does not touch the resume stack or the
     * dialog targets.
     */
    public final void showLoading() {
        this.setState(45);
        GameScreen.textBuf.setLength(0);
        GameScreen.textBuf.append(GameCanvas.mainFont.getString(75));
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        if (GameCanvas.images[62] != null) {
            width = GameCanvas.images[62].getWidth();
            height = GameCanvas.images[62].getHeight();
        }
        GameCanvas.showText(38, 76, width - 50, height - 50, GameScreen.textBuf, false, false, false);
        // Clearing keys keeps a press that led here from acting on the loading dialog.
        GameEngine.clearKeys();
        GameCanvas.needRepaint = true;
    }

    public final void update() {
        // The initial scene is shown only on the first update call, guarded by the base class's
        // started flag.
        if (!this.started) {
            this.showInitialScene();
            this.started = true;
        }
        if (GameScreen.state == 81) {
            // Dialog keys are processed first; then the mask 131088 decides whether the dialog was
            // confirmed.
            GameCanvas.handleDialogKeys(false, false);
            if (GameEngine.pressedKeys(131088) != 0) {
                // After confirming, target 31 opens name entry, a non-negative target loads that
                // screen, and a negative target sets state targetIndex.
                if (MainMenuScreen.targetScreen == 31) {
                    GameCanvas.needRepaint = true;
                    GameCanvas.skipRedraw = true;
                    GameScreen.state = 83;
                    GameEngine.clearKeys();
                    GameEngine.setSlot(0, 1);
                    return;
                }
                if (MainMenuScreen.targetScreen >= 0) {
                    GameScreen.state = 4;
                    GameScreen.enterScene(MainMenuScreen.targetScreen);
                    GameCanvas.needRepaint = true;
                    GameCanvas.skipRedraw = true;
                    return;
                }
                // Only this branch goes through setState and so clears the restore flag. The other
                // two branches write state directly.
                this.setState(MainMenuScreen.targetIndex);
            }
        }
        else if (GameScreen.state == 83) {
            // Slot 0 shows 3 while the name has text and -1 once it is empty. It is rewritten, and
            // a repaint requested, only when that changes.
            if (GameEngine.getSlot(0) != 3) {
                if (GameScreen.nameInput.length() > 0) {
                    GameEngine.setSlot(3, 0);
                    GameCanvas.needRepaint = true;
                }
            }
            else if (GameScreen.nameInput.length() <= 0) {
                GameEngine.setSlot(-1, 0);
                GameCanvas.needRepaint = true;
            }
            // This key leaves name entry for scene 23 only while slot 1 holds 0. The field switch
            // below sets 0 when the newly active field is empty, and 219 when it has text.
            if (GameEngine.pressedKeys(262144) != 0 && !GameScreen.inputBlocked && GameEngine.getSlot(1) == 0) {
                this.setState(4);
                GameScreen.enterScene(23);
                return;
            }
            // toggles the text cursor every 6 frames
            ++this.blinkCounter;
            if (this.blinkCounter == 6) {
                this.blinkCounter = 0;
                this.cursorVisible = !this.cursorVisible;
            }
            // inputHold counts down once per update; when it drops below zero, lastHeld is reset
            // to -1.
            if (GameScreen.inputHold >= 0) {
                --GameScreen.inputHold;
                if (GameScreen.inputHold < 0) {
                    GameScreen.lastHeld = -1;
                }
            }
            // The name allows 15 characters and the pin 10. The name's input mode is 2 while
            // NetworkTask.state is 1, 2 or 3, and 0 otherwise; the pin always uses mode 1.
            if (this.firstFieldActive) {
                GameScreen.maxChars = 15;
                if (NetworkTask.state == 2 || NetworkTask.state == 1 || NetworkTask.state == 3) {
                    GameScreen.inputMode = 2;
                }
                else {
                    GameScreen.inputMode = 0;
                }
                GameScreen.handleTextInput(GameScreen.nameInput);
            }
            else {
                GameScreen.maxChars = 10;
                GameScreen.inputMode = 1;
                GameScreen.handleTextInput(GameScreen.pinInput);
            }
            // Submitting needs a non-empty name, but the pin may be empty. It starts request 14,
            // the same as runCommand's code 14.
            if (GameEngine.pressedKeys(268566528) != 0 && !GameScreen.inputBlocked && GameScreen.nameInput.length() > 0) {
                this.showLoading();
                new NetworkTask(14, GameScreen.nameInput.toString(), GameScreen.pinInput.toString(), 0).start();
            }
            // Switching fields is disabled while NetworkTask.state is 3, which is also when
            // paintNameInput hides the second field.
            if (GameEngine.pressedKeys(3145728) != 0 && !GameScreen.inputBlocked && NetworkTask.state != 3) {
                this.firstFieldActive = !this.firstFieldActive;
                this.cursorVisible = true;
                this.blinkCounter = 0;
                GameCanvas.needRepaint = true;
                // Slot 1 is set to 219 if the newly active field has text and to 0 if it is empty.
                // It is written only when it differs.
                if (this.firstFieldActive) {
                    if (GameScreen.nameInput.length() > 0) {
                        if (GameEngine.getSlot(1) != 219) {
                            GameEngine.setSlot(219, 1);
                        }
                    }
                    else if (GameEngine.getSlot(1) != 0) {
                        GameEngine.setSlot(0, 1);
                    }
                }
                else if (GameScreen.pinInput.length() > 0) {
                    if (GameEngine.getSlot(1) != 219) {
                        GameEngine.setSlot(219, 1);
                    }
                }
                else if (GameEngine.getSlot(1) != 0) {
                    GameEngine.setSlot(0, 1);
                }
            }
        }
        else if (GameScreen.state == 45) {
            super.update();
        }
        else if (GameScreen.state == 46) {
            // The score list keeps slot 0 at 3, and its key mask 268570624 enters targetScreen in
            // state 4.
            if (GameEngine.getSlot(0) != 3) {
                GameEngine.setSlot(3, 0);
                GameCanvas.needRepaint = true;
            }
            if (GameEngine.pressedKeys(268570624) != 0 && !GameScreen.inputBlocked) {
                GameScreen.state = 4;
                GameScreen.enterScene(MainMenuScreen.targetScreen);
            }
        }
        else {
            // All other states use the base update; in state 4 the key mask 131072 acts as back.
            super.update();
            if (GameScreen.state == 4 && GameEngine.pressedKeys(131072) != 0) {
                // Back pops the screen stack only when the stack is not empty (resumeTop >= 0).
                if (GameEngine.getSlot(0) == 0 && GameScreen.resumeTop >= 0) {
                    GameScreen.enterScene(GameScreen.resumeStack[GameScreen.resumeTop]);
                    --GameScreen.resumeTop;
                }
                // Slot 1 is read after enterScene may have run. If it holds 19, one more entry is
                // dropped without being entered. For example, with resumeTop 1, slot 0 at 0 and
                // slot 1 at 19, scene resumeStack[1] is entered and resumeTop ends at -1.
                if (GameEngine.getSlot(1) == 19) {
                    --GameScreen.resumeTop;
                }
            }
        }
    }

    /**
     * The base class paints first, and each state then draws its layer on top.
     */
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        if (GameScreen.state == 81) {
            GameScreen.drawBackground(graphics);
            GameScreen.drawHeader(graphics);
            GameCanvas.drawDialog(graphics);
        }
        else if (GameScreen.state == 43) {
            // The network message at y 50 starts at the same x as the centred string 79, using
            // string 79's width, so it is left-aligned with it rather than centred on its own.
            final int textWidth = GameCanvas.mainFont.textWidth(79);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth >> 1, 30, 79);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth >> 1, 50, NetworkTask.messageId);
        }
        else if (GameScreen.state == 83) {
            this.paintNameInput(graphics);
        }
        else if (GameScreen.state == 46) {
            GameScreen.drawBackground(graphics);
            GameScreen.drawHeader(graphics);
            paintLobbyList(graphics);
        }
        else if (GameScreen.state == 45 && !GameCanvas.paused && !GameCanvas.skipRedraw) {
            GameScreen.drawBackground(graphics);
            GameScreen.drawHeader(graphics);
            GameCanvas.drawDialog(graphics);
        }
    }

    /**
     * Draws nothing while input is blocked. Each score row is drawn at y = 62 + (j + 2) * 11, so
     * row 0 is at 84. The rank is at x 14, the name follows after one no-break space, and the
     * score's right edge sits at x 158.
     */
    public static void paintLobbyList(final Graphics graphics) {
        if (!GameScreen.inputBlocked) {
            if (NetworkTask.topScores.count > 0) {
                GameCanvas.mainFont.wrapWidth = GameCanvas.screenWidth;
                graphics.setColor(0);
                graphics.fillRect(10, 58, 152, 118);
                graphics.setColor(6174210);
                // Stripes at y 86, 108 and 130, each 11 high, shade alternate rows starting with
                // row 0, offset 2 px below the text line.
                for (int i = 1; i <= 3; ++i) {
                    graphics.fillRect(10, 62 + i * 2 * 11 + 2, 152, 11);
                }
                StringBuffer sb = new StringBuffer();
                final StringBuffer sb2 = new StringBuffer();
                final StringBuffer sb3 = new StringBuffer();
                for (int j = 0; j < NetworkTask.topScores.count; ++j) {
                    sb2.setLength(0);
                    sb2.append(j + 1);
                    sb.setLength(0);
                    final int score = NetworkTask.topScores.scores[j];
                    sb.append(NetworkTask.topScores.names[j]);
                    sb3.setLength(0);
                    sb3.append(score);
                    final int spaceWidth = GameCanvas.mainFont.textWidth("\u00a0");
                    final int nameX = 14 + GameCanvas.mainFont.textWidth(sb2) + spaceWidth;
                    // The name gets the space between nameX and the score. For example, a rank 6
                    // px wide and a space 3 px wide give nameX 23; a score 30 px wide then leaves
                    // 158 - 30 - 23 = 105 px before "..." trimming.
                    sb = GameScreen.trimText(sb, 158 - GameCanvas.mainFont.textWidth(sb3) - nameX, "...");
                    GameCanvas.mainFont.drawText(graphics, 14, 62 + (j + 2) * 11 + 0, sb2);
                    GameCanvas.mainFont.drawText(graphics, 14 + GameCanvas.mainFont.textWidth(sb2) + spaceWidth, 62 + (j + 2) * 11 + 0, sb);
                    GameCanvas.mainFont.drawText(graphics, 158 - GameCanvas.mainFont.textWidth(sb3), 62 + (j + 2) * 11 + 0, sb3);
                }
                // The player's own entry is drawn on its own line at y 159. On the board screen
                // it shows the sent score's rank and the live score instead of the stored ones.
                if (NetworkTask.ownScores.count != 0 && NetworkTask.ownScores.selected != -1) {
                    sb2.setLength(0);
                    sb2.append(NetworkTask.ownScores.label);
                    sb.setLength(0);
                    final int score2 = NetworkTask.ownScores.scores[NetworkTask.ownScores.selected];
                    sb.append(NetworkTask.ownScores.names[NetworkTask.ownScores.selected]);
                    sb3.setLength(0);
                    sb3.append(score2);
                    if (GameCanvas.currentScene instanceof BoardScreen) {
                        sb2.setLength(0);
                        sb2.append(NetworkTask.sentRank);
                        sb3.setLength(0);
                        sb3.append(BoardScreen.score);
                    }
                    final int spaceWidth2 = GameCanvas.mainFont.textWidth("\u00a0");
                    final int nameX2 = 14 + GameCanvas.mainFont.textWidth(sb2) + spaceWidth2;
                    final StringBuffer truncate2 = GameScreen.trimText(sb, 158 - GameCanvas.mainFont.textWidth(sb3) - nameX2, "...");
                    // Font string 109 is centred at y 150 as the label above the player's own
                    // line.
                    GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(109) >> 1, 150, 109);
                    GameCanvas.mainFont.drawText(graphics, 14, 159, sb2);
                    GameCanvas.mainFont.drawText(graphics, 14 + GameCanvas.mainFont.textWidth(sb2) + spaceWidth2, 159, truncate2);
                    GameCanvas.mainFont.drawText(graphics, 158 - GameCanvas.mainFont.textWidth(sb3), 159, sb3);
                }
            }
            else if (!(GameCanvas.currentScene instanceof BoardScreen)) {
                GameCanvas.drawDialog(graphics);
                return;
            }
            graphics.setColor(10066329);
            // drawRect covers width + 1 by height + 1 pixels, so 151 by 117 outlines exactly the
            // 152 by 118 area filled above.
            graphics.drawRect(10, 58, 151, 117);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(120) >> 1, 62, 120);
        }
    }

    /**
     * Draws title string 108 at y 54 and label 78 at y 80, with the name box just below it at y 80
     * + lineHeight + 6. The pin label 81 and its box follow the same pattern at y 130. Both boxes
     * are at x 4 and are screenWidth - 8 wide.
     */
    private void paintNameInput(final Graphics graphics) {
        final int firstFieldY = 80 + GameCanvas.mainFont.lineHeight + 6;
        final int secondFieldY = 130 + GameCanvas.mainFont.lineHeight + 6;
        final int boxWidth = GameCanvas.screenWidth - 8;
        graphics.setColor(0);
        graphics.fillRect(4, firstFieldY + 0, boxWidth, GameCanvas.mainFont.lineHeight);
        graphics.setColor(9043968);
        graphics.drawRect(4, firstFieldY + 0, boxWidth, GameCanvas.mainFont.lineHeight);
        final int textWidth = GameCanvas.mainFont.textWidth(108);
        GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth >> 1, 54, 108);
        final int textWidth2 = GameCanvas.mainFont.textWidth(78);
        GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth2 >> 1, 80, 78);
        int textWidth3 = GameCanvas.mainFont.textWidth(GameScreen.nameInput);
        final StringBuffer sb = new StringBuffer();
        sb.append(GameScreen.nameInput.toString());
        // drops leading characters behind "..." until the name fits in the box
        int cutIndex = 1;
        // The extra 5 is the cursor width. Each pass drops one more leading character: "..." plus
        // the text from index 1, then from index 2, and so on. A name that already fits is drawn
        // unchanged.
        while (textWidth3 + 5 > boxWidth - 1) {
            sb.setLength(0);
            sb.append("...");
            sb.append(GameScreen.nameInput.toString().substring(cutIndex, GameScreen.nameInput.length()));
            textWidth3 = GameCanvas.mainFont.textWidth(sb);
            ++cutIndex;
        }
        GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth3 >> 1, firstFieldY, sb);
        // The second field is hidden while NetworkTask.state is 3, matching the disabled field
        // switch in update.
        if (NetworkTask.state != 3) {
            graphics.setColor(0);
            graphics.fillRect(4, secondFieldY + 0, boxWidth, GameCanvas.mainFont.lineHeight);
            graphics.setColor(9043968);
            graphics.drawRect(4, secondFieldY + 0, boxWidth, GameCanvas.mainFont.lineHeight);
            final int textWidth4 = GameCanvas.mainFont.textWidth(81);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth4 >> 1, 130, 81);
            final int textWidth5 = GameCanvas.mainFont.textWidth(GameScreen.pinInput);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth5 >> 1, secondFieldY, GameScreen.pinInput);
        }
        int cursorTextWidth;
        int cursorY;
        if (this.firstFieldActive) {
            cursorTextWidth = GameCanvas.mainFont.textWidth(sb);
            cursorY = firstFieldY;
        }
        else {
            cursorTextWidth = GameCanvas.mainFont.textWidth(GameScreen.pinInput);
            cursorY = secondFieldY;
        }
        if (this.cursorVisible) {
            // Text is centred, so the cursor goes at its right edge: half the screen plus half the
            // text width. The width used is that of the trimmed name.
            graphics.fillRect((GameCanvas.screenWidth >> 1) + (cursorTextWidth >> 1), cursorY, 5, GameCanvas.mainFont.lineHeight);
        }
    }
}
