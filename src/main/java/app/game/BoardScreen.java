/*
 * Runs one level of a match-three board game as a GameState. update advances the logic one tick
 * and paint draws the frame, and both branch on actionCode, which applyAction sets while starting
 * that state's sounds, counters and engine slots. loadLevel reads a level into two 8 by 8 byte
 * grids: tileTypes holds what each cell is and its score marks, and tileFlags holds the gem and
 * its overlays. fillBoard refills them until findMove sees a legal swap. A swap goes through
 * trySwap and the swap animation states; then clearMatches, the clear animation and dropTiles
 * repeat until no match is left, and isLevelDone, findMove and the clock pick the next level, a
 * lost life or more play. Logic marks cells in dirtyCells so paint can redraw only those column
 * spans unless GameCanvas.needRepaint asks for the whole screen, and nearly every method first
 * compares its keyStamp field with IntegrityTable.keys and returns at once on a mismatch.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.IntegrityTable;

public final class BoardScreen
implements GameState {
    /**
     * Counts 0 to 19, once per painted frame of the level-complete and life-lost screens. Text 28
     * is drawn only while it is above 10, so it shows on 9 frames out of every 20.
     */
    private int blinkTimer = 0;
    // eight 10-byte patterns: bounds offset, the two cells to swap, then the two cells that have to match
    private static byte[] matchPatterns = new byte[]{3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1};
    /**
     * Number of ordinary gem kinds, read from the level data. randomTile maps a roll onto kinds 1
     * to gemKindCount, so a value of 5 yields kinds 1 to 5.
     */
    private static int gemKindCount;
    /**
     * Cell edge in pixels, taken in initLevel from the height of the kind-1 gem image; tileHalf is
     * half of it. A cell's screen position is the board origin plus its column or row times
     * tileSize.
     */
    private static int tileSize;
    private static int tileHalf;
    /**
     * Frame of the cursor sprite. paint and drawSwap shift image 8 left by slideOffset image
     * widths under a clip. update advances any value other than 0 and 3 by one per tick, so once
     * started it runs up to 3 and stops there. initLevel and loadLevel reset it to 0, and a gem
     * can be picked up only while it is 0.
     */
    private static int slideOffset;
    /**
     * Cell under the cursor. It changes through setCursor, which keeps the old cell in prevCol and
     * prevRow so that eraseOldCursor can redraw where the sprite was.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCol;
    private static int prevRow;
    /**
     * Set by setCursor, the cursor slide, the bonus action and a full repaint. The next paint in a
     * play state then calls eraseOldCursor and clears the flag.
     */
    private static boolean needRedraw;
    private static int boardCols;
    private static int boardRows;
    public static int boardBottomY;
    /**
     * Third byte of the level data. Its low four bits are how many chances in 128 randomTile gives
     * a kind-10 gem once moveCount is over 25; with those bits at 0, no kind-10 gem is produced.
     */
    private static int difficulty;
    /**
     * Picks the later block of level files (25 is added to the file number) and makes a set end
     * after 5 levels instead of 25. nextLevel sets it when worldIndex runs past world 1.
     */
    public static boolean secondSet;
    public static boolean started = true;
    public static boolean hintMode = false;
    private static boolean pendingMove = false;
    private static boolean selectMode = false;
    private static boolean boardChanged = false;
    /**
     * State read by update and paint. From the code: 0 waits for input, 2 lets gems fall, 3
     * resolves matches, 5 animates a clear, 6 a kept swap, and 7 and 8 a refused swap going out
     * and back. -1 shows story text, -3 the level-complete tally, -4 a lost life and -5 the level
     * intro. -8 is the high score and network dialog, -9 a GameScreen scene shown while a network
     * stage runs, and -69 leaves for GameScreen. It is assigned only in applyAction, so its entry
     * work runs with it.
     */
    public static int actionCode;
    public static int cancelAction;
    /**
     * True while a tip from showTip is on screen. update then only feeds the dialog and clears the
     * flag when GameCanvas.textEndState reaches 2; play logic and board drawing are skipped
     * meanwhile.
     */
    public static boolean busy;
    private static int srcCol;
    private static int srcRow;
    private static int dstCol;
    private static int dstRow;
    /**
     * Idle counter for state 0. applyAction sets it to 120, and paint lowers it once per frame in
     * play states. drawHint shows the hint while it runs from 0 down to -9, then resets it to 120.
     */
    private static int timer;
    private static int boardOriginX;
    private static int boardOriginY;
    /**
     * Top-left cell of the two cells being swapped, taking the smaller column and row of source
     * and target. The other cell is one step right when swapHorizontal is set, else one step down.
     */
    private static int swapCol = 0;
    private static int swapRow = 0;
    private static boolean swapHorizontal;
    /**
     * Flag bytes that drawSwap draws in motion. swapTileB is the gem that ends at swapCol,swapRow
     * and swapTileA the one that ends in the other cell. State 7 exchanges them so that state 8
     * plays the same motion in reverse.
     */
    private static int swapTileA;
    private static int swapTileB;
    /**
     * Frame 0 to 3 of the clear and swap animations. applyAction resets it for states 5 to 8,
     * update raises it by one per tick, and each of those states moves on when it reaches 3.
     * drawSwap moves a gem tileSize*animStep/3 pixels, and drawColumn picks image frames with it.
     */
    private static int animStep;
    /**
     * update raises it to 1 and resets it to 0 in the same pass, so each tick of the falling state
     * runs dropTiles once.
     */
    private static int fallStep;
    /**
     * Image index for each gem kind, looked up with the low five bits of a flag byte; kinds 1 to
     * 5, 10 and 12 have entries other than 0.
     */
    private static int[] tileIcons = new int[]{0, 15, 16, 17, 18, 19, 0, 0, 0, 0, 13, 0, 14};
    private static int msgImageIndex;
    private static int lossTextId;
    /**
     * Per cell [col][row]. The low five bits are the gem kind (0 for none). 0x20 marks a gem just
     * matched or still falling, which cannot be picked up. 0x40 and 0x80 add overlays, drawn with
     * images 58 and 57, that block swapping; clearMatches frees a 0x80 gem in two matches and a
     * 0x40 gem in one.
     */
    private static byte[][] tileFlags;
    /**
     * Second flag grid. clearMatches writes the post-clear board into it and then swaps the two
     * references. After the swap it holds the pre-clear flags, which drawColumn uses in state 5 to
     * animate the removed gems.
     */
    private static byte[][] tileFlagsBuffer;
    /**
     * Per cell [col][row]; 0 means no board cell. Low three bits equal to 1 mark a cell whose gem
     * can fall and swap. Values above 1 hold a gem that stays put, and each match lowers the value
     * by one until it reaches 1; bit 8 chooses image 46 over 9. 0x80 marks a scored cell and 0x20
     * a half-scored one, and markCell sets both. 0x40 and 0x10 are animation bits cleared at the
     * end of state 5.
     */
    private static byte[][] tileTypes;
    /**
     * Indexed by column: the topmost row holding a board cell, or -1 when the
     * column has none. New gems enter the board at this row.
     */
    private static int[] colTopRow;
    /**
     * Bottommost board row per column, or -1 when the column has none. clearMatches removes
     * kind-10 and kind-12 gems that sit on this row.
     */
    private static int[] colBottomRow;
    /**
     * Number of nonzero cell bytes in the loaded level.
     */
    private static int tileCount;
    /**
     * Raised by markCell when a cell first gets its 0x80 mark. A kind-10 penalty on a marked cell
     * lowers it in worlds above 0. randomTile yields kind-10 gems only once it is above 25.
     */
    public static int moveCount;
    /**
     * Cells whose screen image is stale. Logic sets them and drawColumn clears them while
     * redrawing. Cells in a running animation are set again so that the following frames keep
     * drawing them.
     */
    private static boolean[][] dirtyCells;
    /**
     * Request to draw the green cursor frame on the next paint; it is cleared once the frame is
     * drawn.
     */
    private static boolean showCursor;
    /**
     * Score value whose text is in scoreText. A value of -1 makes the next drawScore rebuild the
     * text.
     */
    private static int lastScore = -1;
    /**
     * Pixel width of the score text drawn last time. drawScore clears the wider of the old and new
     * texts, so going from a 30-pixel to a 24-pixel text still clears 30 pixels.
     */
    private static int drawnScore = -1;
    /**
     * Chain counter from 0 to 10. A clear of n cells adds n-2, and a clearMatches pass that clears
     * nothing resets it to 0. Each non-penalty cell in a clear scores comboCount extra points.
     */
    private static int comboCount = 0;
    private StringBuffer scoreText = new StringBuffer();
    /**
     * Time bonus for the finished level, set by nextLevel. shownScore counts up to it on the
     * level-complete screen while the time bar drains.
     */
    private static int targetScore = 0;
    private static int shownScore = 0;
    private StringBuffer titleText = new StringBuffer();
    /**
     * Point text per cell for drawMarks; -1 means nothing to show. clearMatches writes 0, 25, 50
     * or -75 and adds comboCount to the non-negative ones.
     */
    private static byte[][] cellMarks;
    /**
     * Frames left for the rising point texts. clearMatches sets it to 5; drawMarks lowers it and
     * resets cellMarks to -1 when it reaches 0.
     */
    private static int flashTimer;
    private StringBuffer markText = new StringBuffer();
    private static int lastMarkChar = -1;
    private static int markWidth = -1;
    private StringBuffer infoText = new StringBuffer();
    private StringBuffer livesText = new StringBuffer();
    /**
     * Ticks left on the level clock. update lowers it by one per tick in play states once
     * boardChanged is set, and a value below 0 costs a life. timeLimit is the full value, used to
     * scale the bar and the bonus.
     */
    private static int timeLeft;
    private static int timeLimit;
    /**
     * Short countdown lowered once per update. moveCursorAndSelect sets 3 after a step onto a
     * board cell, so a held key repeats slowly. The level-complete and life-lost screens ignore
     * keys while it is above 0.
     */
    private static int settleTimer;
    /**
     * Blink counters for the level intro, state -5. promptSub counts updates up to promptFrame,
     * and noHint toggles each time it gets there. After four toggles, counted in streakFrame,
     * promptFrame drops by one, so the blink speeds up until promptFrame goes below 0 and the part
     * stays shown.
     */
    public static int promptSub = 0;
    public static int promptFrame = 4;
    public static int streakFrame = 0;
    /**
     * Whether drawLevelIntro draws the newest part of the progress image. It blinks during the
     * intro; hintMode makes it steady from the start.
     */
    public static boolean noHint = false;
    /**
     * Score at which addScore gives an extra life; each award raises it by 50000.
     */
    public static int goalScore = 0;
    /**
     * When set, keys on the life-lost and level-complete screens are ignored and text 122 is not
     * drawn. It is cleared before a level loads from the story text or from initLevel.
     */
    public static boolean inputLocked;
    /**
     * True when the tile is at least 22 pixels. It selects the horizontal time bar under the board
     * and a side-aligned score, instead of the vertical bar at the right edge and a centred score
     * on the last line.
     */
    private static boolean largeScreen;
    public static boolean paused = false;
    public static boolean forceLevelDone = false;
    public static boolean forceNoMove = false;
    /**
     * Frames left for the extra-life text 126, which addScore starts at 18. drawPopup lowers it
     * and draws the text one pixel higher each frame.
     */
    private static int flashCounter = 0;
    /**
     * Story text id shown by state -1; subPromptId is the caption drawn above its first page, or
     * -1 for none. Both are taken from the tables at worldIndex*25+levelIndex, or set to fixed ids
     * for game over and set ends.
     */
    private static int promptId = 152;
    private static int subPromptId = 149;
    /**
     * True until the images queued by the constructor have loaded. Meanwhile update keeps loading
     * theme images and paint shows the loading screen; after that, initLevel runs once.
     */
    private static boolean introMode = true;
    public static boolean introFlag;
    public static boolean dialogDone = false;
    public static int bgIndex = 0;
    public static int headerImage = 25;
    public static int bodyImage = 26;
    public static int levelBgImage = 48;
    /**
     * Uses left of the key 131072 action. drawCounterText shows it, and a value above 0 is enough
     * by itself for findMove to report a move.
     */
    public static int bonusCount;
    public StringBuffer counterText = new StringBuffer();
    public static boolean pendingBonus = false;
    public static boolean extraMoveFlag = false;
    public static boolean hintFlag = false;
    public static boolean submitPending;
    /**
     * Zero-based level within the current world: 0 to 24, or 0 to 4 in the second set. nextLevel
     * raises it and wraps it to 0 at a world's end.
     */
    public static int levelIndex = 0;
    public static boolean endFlagA = false;
    public static boolean endFlagB = false;
    public static boolean endFlagC = false;
    /**
     * Farthest world and level reached, kept by recordBest for worlds 0 and 1. exitToMenu passes
     * them to GameScreen.
     */
    public static int worldBestY = 0;
    public static int worldIndex = 0;
    public static int worldBestX = 0;
    /**
     * loseLife lowers it and addScore raises it. At 0, the next key on the life-lost or story
     * screen leads out of the level.
     */
    public static int lives = 3;
    public static int score = 0;
    /**
     * RGB start and end colours of the backdrop gradient used when bgIndex is -1.
     */
    public static final int[] tintFrom = new int[]{178, 0, 29};
    public static final int[] tintTo = new int[]{251, 181, 7};
    /**
     * 16.16 fixed-point colour change per gradient band, plus gradBand, the band height in whole
     * pixels. setupGradient sets all four from the board height.
     */
    public static int gradStepR;
    public static int gradStepG;
    public static int gradStepB;
    public static int gradBand;
    /**
     * Theme chosen from the language during the intro. It indexes the four image id tables below,
     * whose entries for the other themes are freed.
     */
    public static int themeIndex = 1;
    public static int menuSelection = 0;
    private static boolean tutorialFlag = false;
    public int frameCount = 0;
    public static final int[] headerImageIds = new int[]{5, 65, 73, 69, 77};
    public static final int[] bodyImageIds = new int[]{24, 68, 76, 72, 80};
    public static final int[] iconImageIds = new int[]{22, 66, 74, 70, 78};
    public static final int[] altImageIds = new int[]{41, 67, 75, 71, 79};
    /**
     * Backdrop image per group of five levels, indexed by worldIndex*5+levelIndex/5. levelBgTable
     * uses the same index for the story screen.
     */
    public static final int[] bgImageIds = new int[]{0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4};

    static {
        (new int[1])[0] = -1;
    }

    /**
     * Level intro header and body images, one pair per group of five levels, indexed by
     * levelIndex/5.
     */
    public static final int[] headerTable = new int[]{25, 27, 29, 31, 33};
    public static final int[] bodyTable = new int[]{26, 28, 30, 32, 34};
    public static final int[] levelBgTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 55, 56};
    public static final int[] promptTable = new int[]{152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206};
    public static final int[] subPromptTable = new int[]{149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, -1, 150, 150, 150, 150, 150, 150, 150, 150, 150, 151, 151, 151, 151, 151, 150, 150, 149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1};
    /**
     * Story text shown when a world's last level is done, indexed by worldIndex.
     */
    public static final int[] worldPrompts = new int[]{214, 216, -1};
    // one bit per tip; a tip is shown once and its bit is then cleared
    public static int tipMask = 255;
    /**
     * Text id for each tip number that showTip takes, 0 to 7.
     */
    public static final int[] messageIds = new int[]{207, 208, 209, 210, 211, 212, 213, 215};
    /**
     * When false, the score, the bonus counter and the point texts are not drawn.
     */
    public static boolean hudEnabled = true;
    /**
     * Sixteen particle bursts of 32 particles each. Slot s owns entries s*32 to s*32+31 of the
     * five parallel arrays, and particleSlots marks the bursts still alive.
     */
    public boolean[] particleSlots = new boolean[16];
    public int[] particleX = new int[512];
    public int[] particleY = new int[512];
    public int[] particleDX = new int[512];
    public int[] particleDY = new int[512];
    public int[] particleLife = new int[512];
    public int particleTick = 0;
    // expected entries of KeyStampTable.values; each method does nothing when its entry differs
    public static int keyStamp0 = 52635;
    public static int keyStamp1 = 15640;
    public static int keyStamp2 = 13534;
    public static int keyStamp3 = 13019;
    public static int keyStamp4 = 36007;
    public static int keyStamp5 = 33866;
    public static int keyStamp6 = 54349;
    public static int keyStamp7 = 4514;

    /**
     * Marks play as started and queues the image ids listed in /seq.bin for loading, unless they
     * are already loaded. update finishes the loading while introMode is set.
     */
    public BoardScreen() {
        started = true;
        // Play can be paused: the right soft key and hideNotify open the pause menu through
        // GameCanvas.saveState, which needs the restore flag that the menus clear.
        GameCanvas.needsRestore = true;
        short[] sArray = GameCanvas.readShortArray("/seq.bin", 33);
        if (!GameCanvas.areImagesLoaded(sArray)) {
            GameCanvas.loadingScreenActive = true;
            GameCanvas.setImageIds(sArray);
        }
        introMode = true;
    }

    /**
     * Allocates the 8 by 8 grids and the per-column bounds, sizes cells from the gem image and
     * picks the story texts for the level. With started set, it opens the level intro (in
     * hintMode) or the story text, and the end of those screens loads the level. Otherwise it
     * loads the level at once.
     */
    private static void initLevel() {
        if (keyStamp4 != IntegrityTable.keys[4]) {
            return;
        }
        // A 20-pixel gem image gives tileSize 20 and tileHalf 10, and largeScreen stays false
        // because 20 is below 22.
        tileSize = GameCanvas.images[tileIcons[1]].getHeight();
        tileHalf = tileSize >> 1;
        slideOffset = 0;
        settleTimer = 0;
        tileFlagsBuffer = new byte[8][];
        tileFlags = new byte[8][];
        tileTypes = new byte[8][];
        dirtyCells = new boolean[8][];
        cellMarks = new byte[8][];
        colTopRow = new int[8];
        colBottomRow = new int[8];
        for (int n = 0; n < 8; ++n) {
            tileFlagsBuffer[n] = new byte[8];
            tileFlags[n] = new byte[8];
            tileTypes[n] = new byte[8];
            dirtyCells[n] = new boolean[8];
            cellMarks[n] = new byte[8];
        }
        busy = false;
        boardChanged = false;
        endFlagA = false;
        endFlagB = false;
        endFlagC = false;
        largeScreen = tileSize < 22 ? false : true;
        // The tables hold 25 entries per world, so world 1, level 3 reads entry 28.
        promptId = promptTable[worldIndex * 25 + levelIndex];
        subPromptId = subPromptTable[worldIndex * 25 + levelIndex];
        // In the GameMidlet second set, every level after the first uses text 218 with no caption.
        if (levelIndex >= 1 && GameMidlet.secondSet) {
            promptId = 218;
            subPromptId = -1;
        }
        if (started) {
            if (hintMode) {
                BoardScreen.applyAction(-5);
                return;
            }
            BoardScreen.applyAction(-1);
            return;
        }
        inputLocked = false;
        BoardScreen.loadLevel(levelIndex);
        moveCount = 0;
    }

    /**
     * Switches to state n and runs its entry work: sounds, timers, counters, and image or text
     * loads. Most states end by asking for a repaint and setting engine slot 1 to 4. States -69
     * and -9 return before that, and the closing check skips -1, -8 and the case where a tip
     * dialog is open.
     */
    public static void applyAction(int n) {
        if (keyStamp6 != IntegrityTable.keys[6]) {
            return;
        }
        GameCanvas.waitingInput = true;
        actionCode = n;
        // Entering state 0 or any negative state asks for a full repaint.
        if (actionCode <= 0) {
            GameCanvas.needRepaint = true;
        }
        switch (actionCode) {
            case -69: {
                GameScreen.instance.loadFallback();
                GameCanvas.setScene(GameScreen.instance, false);
                return;
            }
            case -9: {
                // While a network session is running, shows waiting text 75 in the fixed dialog
                // box; otherwise it only resets the dialog flags. update and paint take the dialog
                // on from there.
                GameEngine.setSlot(-1, 1);
                GameCanvas.waitingInput = false;
                GameCanvas.needRepaint = true;
                GameScreen.instance.setState(4);
                GameScreen.enterScene(29);
                return;
            }
            case -8: {
                GameEngine.setSlot(-1, 1);
                GameCanvas.waitingInput = false;
                GameCanvas.needRepaint = true;
                if (NetworkTask.active && !NetworkTask.done) {
                    introFlag = true;
                    dialogDone = false;
                    GameScreen.textBuf.setLength(0);
                    GameScreen.textBuf.append(GameCanvas.mainFont.getString(75));
                    GameCanvas.showText(10, 58, 152, 118, GameScreen.textBuf, false, false, false);
                    if (GameScreen.inputBlocked) {
                        GameEngine.setSlot(-1, 0);
                    }
                    break;
                }
                introFlag = false;
                dialogDone = false;
                break;
            }
            case -5: {
                // Restarts the intro blink. In hintMode the progress part is drawn steady and no
                // sound plays.
                promptSub = 0;
                streakFrame = 0;
                promptFrame = hintMode ? -1 : 4;
                noHint = hintMode;
                if (!hintMode) {
                    GameCanvas.soundManager.play(10);
                }
                GameEngine.setSlot(3, 0);
                break;
            }
            case -4: {
                // Both end screens clear hintMode, so the next intro blinks again.
                settleTimer = 0;
                hintMode = false;
                GameCanvas.soundManager.play(9);
                GameEngine.setSlot(3, 0);
                break;
            }
            case -3: {
                settleTimer = 0;
                hintMode = false;
                GameCanvas.soundManager.play(1);
                GameEngine.setSlot(3, 0);
                break;
            }
            case -1: {
                GameCanvas.waitingInput = false;
                // World 1, level 12 reads entry 1*5+12/5 = 7. The other story backdrops are freed
                // before this one loads.
                levelBgImage = levelBgTable[worldIndex * 5 + levelIndex / 5];
                for (int n2 = 0; n2 < levelBgTable.length; ++n2) {
                    if (levelBgTable[n2] == levelBgImage) continue;
                    GameCanvas.images[levelBgTable[n2]] = null;
                }
                GameCanvas.loadImage(levelBgImage);
                int textTop = GameCanvas.images[levelBgImage].getHeight() + 10;
                GameScreen.textBuf.setLength(0);
                GameScreen.textBuf.append(GameCanvas.storyFont.getString(promptId));
                // Lays the story text out below the image, inset by a sixteenth of the screen
                // width on each side and stopping one line above the bottom; a 176-pixel screen
                // gives an 11-pixel inset and a width of 154.
                GameCanvas.showTextWithFont(GameCanvas.storyFont, (GameCanvas.screenWidth >> 4) - 0, textTop, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 4 << 1) + 0, GameCanvas.screenHeight - textTop - GameCanvas.mainFont.lineHeight, GameScreen.textBuf, true, false, true);
                break;
            }
            case 0: {
                // State 0 starts the idle hint timer.
                timer = 120;
                break;
            }
            case 1: {
                GameCanvas.soundManager.play(4);
                showCursor = true;
                break;
            }
            case 2: {
                // Pendingbonus is set when a kind-12 gem is cleared. It adds one use of the key
                // 131072 action, counted in bonusCount.
                if (pendingBonus) {
                    BoardScreen.showTip(0);
                    ++bonusCount;
                    pendingBonus = false;
                }
                // fallStep and pendingMove start the falling loop, which update runs until
                // dropTiles reports the board settled.
                fallStep = 0;
                pendingMove = true;
                timer = 120;
                GameCanvas.needRepaint = true;
                break;
            }
            case 5: {
                // State 5 plays the clear sound, except when the cycle came from a move into an
                // empty cell, which set tutorialFlag.
                if (!tutorialFlag) {
                    GameCanvas.soundManager.play(4);
                }
                tutorialFlag = false;
            }
            // falls through
            case 6: 
            case 7: {
                animStep = 0;
                break;
            }
            case 8: {
                GameCanvas.soundManager.play(5);
                animStep = 0;
                break;
            }
            default:
                break;
        }
        // Skipped for -1 and -8, and while a tip dialog is open.
        if (actionCode != -1 && !busy && actionCode != -8 && GameEngine.getSlot(1) != 4) {
            GameEngine.setSlot(4, 1);
            GameCanvas.needRepaint = true;
        }
    }

    /**
     * Moves the cursor one cell per held direction key with wrap-around, skipping holes. Fire over
     * a movable gem turns on selectMode.
     */
    private static void moveCursorAndSelect() {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        int col = cursorCol;
        int row = cursorRow;
        // Releasing every key clears the delay, so a fresh press moves at once.
        if (GameEngine.keyHeld(65535) == 0) {
            settleTimer = 0;
        }
        // The loop repeats the step while it lands on a hole (type 0). Such a step leaves
        // settleTimer at 0, so the next pass can step again. Pressing right at column 7 wraps to
        // column 0 and, if that is a hole, goes on to column 1.
        do {
            if (GameEngine.keyHeld(1) != 0 && settleTimer == 0) {
                if (--row < 0) {
                    row = boardRows - 1;
                }
                settleTimer = tileTypes[col][row] == 0 ? 0 : 3;
            } else if (GameEngine.keyHeld(2) != 0 && settleTimer == 0) {
                ++row;
                if (row >= boardRows) {
                    row = 0;
                }
                settleTimer = tileTypes[col][row] == 0 ? 0 : 3;
            } else if (GameEngine.keyHeld(4) != 0 && settleTimer == 0) {
                if (--col < 0) {
                    col = boardCols - 1;
                }
                settleTimer = tileTypes[col][row] == 0 ? 0 : 3;
            } else if (GameEngine.keyHeld(8) != 0 && settleTimer == 0) {
                ++col;
                if (col >= boardCols) {
                    col = 0;
                }
                settleTimer = tileTypes[col][row] == 0 ? 0 : 3;
            }
        } while (tileTypes[col][row] == 0);
        if (col != cursorCol || row != cursorRow) {
            BoardScreen.setCursor(col, row);
        }
        // Fire picks only a plain cell whose flags carry none of 0x20, 0x40 or 0x80. An empty
        // plain cell, or a cursor slide in progress, gets a repaint but no selection.
        if (GameEngine.pressedKeys(16) != 0 && (tileTypes[cursorCol][cursorRow] & 7) == 1 && (tileFlags[cursorCol][cursorRow] & 0x40) == 0 && (tileFlags[cursorCol][cursorRow] & 0x80) == 0 && (tileFlags[cursorCol][cursorRow] & 0x20) == 0) {
            if (slideOffset == 0 && tileFlags[cursorCol][cursorRow] != 0) {
                selectMode = true;
            }
            GameCanvas.needRepaint = true;
            GameEngine.clearKeys();
        }
    }

    /**
     * Advances one tick. The intro loading, the tip dialog and the pause menu each return early.
     * Then the pause key, the timers, the particles, the bonus action, the falling loop and swap
     * input run before the per-state switch, so a state change made above is handled by the switch
     * in the same tick.
     */
    public final void update() {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        ++this.frameCount;
        if (introMode) {
            int n;
            // Languages 0 and 1 share theme 0, and language n above 0 uses theme n-1; language 3
            // gives theme 2.
            themeIndex = GameCanvas.languageIndex - (GameCanvas.languageIndex == 0 ? 0 : 1);
            for (n = 0; n < headerImageIds.length; ++n) {
                if (themeIndex == n) continue;
                GameCanvas.images[headerImageIds[n]] = null;
                GameCanvas.images[bodyImageIds[n]] = null;
                GameCanvas.images[iconImageIds[n]] = null;
                GameCanvas.images[altImageIds[n]] = null;
            }
            GameCanvas.loadImage(headerImageIds[themeIndex]);
            GameCanvas.loadImage(bodyImageIds[themeIndex]);
            GameCanvas.loadImage(iconImageIds[themeIndex]);
            GameCanvas.loadImage(altImageIds[themeIndex]);
            try {
                GameCanvas.preloadImages();
            }
            catch (Throwable throwable) {
            }
            // Before a level is played, the intro shows the group of the level just passed,
            // (levelIndex-1)/5, or group 0 for the first level.
            if (levelIndex > 0) {
                headerImage = headerTable[(levelIndex - 1) / 5];
                bodyImage = bodyTable[(levelIndex - 1) / 5];
            } else {
                headerImage = headerTable[0];
                bodyImage = bodyTable[0];
            }
            for (n = 0; n < headerTable.length; ++n) {
                if (headerTable[n] == headerImage) continue;
                GameCanvas.images[headerTable[n]] = null;
            }
            GameCanvas.loadImage(headerImage);
            for (n = 0; n < bodyTable.length; ++n) {
                if (bodyTable[n] == bodyImage) continue;
                GameCanvas.images[bodyTable[n]] = null;
            }
            GameCanvas.loadImage(bodyImage);
            // While images are still loading it returns and tries again next tick. When loading
            // stops, it starts the level if the images are ready and quits the game if not.
            if (!GameCanvas.loadingImages) {
                if (GameCanvas.imagesReady) {
                    GameCanvas.fullRedraw = true;
                    introMode = false;
                    BoardScreen.initLevel();
                    return;
                }
                try {
                    GameCanvas.quitGame();
                }
                catch (Throwable throwable) {
                }
                return;
            }
            return;
        }
        if (busy) {
            try {
                GameCanvas.handleDialogInput();
            }
            catch (Throwable throwable) {
            }
            if (GameCanvas.textEndState == 2) {
                busy = false;
                GameCanvas.needRepaint = true;
                if (GameEngine.getSlot(1) != 4) {
                    GameEngine.setSlot(4, 1);
                    GameCanvas.needRepaint = true;
                }
                GameCanvas.waitingInput = true;
            }
            return;
        }
        if (GameCanvas.inPauseMenu) {
            GameCanvas.needRepaint = true;
            GameScreen.handleSceneTick();
            return;
        }
        if (actionCode != -1 && !busy && actionCode != -8 && actionCode != -9 && GameEngine.getSlot(1) != 4) {
            GameEngine.setSlot(4, 1);
            GameCanvas.needRepaint = true;
        }
        switch (actionCode) {
            case -5: 
            case -4: 
            case -3: {
                if (GameEngine.getSlot(0) == 3) break;
                GameEngine.setSlot(3, 0);
                break;
            }
            default:
                break;
        }
        // The pause key saves state and ends the tick; the story text and score dialogs ignore it.
        if (GameEngine.pressedKeys(262144) != 0 && actionCode != -1 && actionCode != -8 && actionCode != -9) {
            try {
                GameCanvas.saveState();
            }
            catch (Throwable throwable) {
            }
            return;
        }
        if (settleTimer > 0) {
            --settleTimer;
        }
        // The clock runs only in play states, while not paused, and only after the first swap
        // attempt has set boardChanged.
        if (actionCode >= 0 && !paused && boardChanged) {
            --timeLeft;
        }
        // loseLife moves to state -4, so this test cannot fire again on the next tick.
        if (actionCode >= 0 && timeLeft < 0) {
            BoardScreen.loseLife(0);
        }
        this.updateParticles();
        if (slideOffset != 0 && slideOffset != 3) {
            ++slideOffset;
            needRedraw = true;
            GameCanvas.needRepaint = true;
        }
        // The key 131072 action uses one bonus of bonusCount to take the gem off a plain
        // gem cell that is not yet marked. It marks the cell with markCell, and then the refill
        // states run.
        if (GameEngine.pressedKeys(131072) != 0 && actionCode == 0 && !selectMode && bonusCount > 0 && (tileTypes[cursorCol][cursorRow] & 7) == 1 && (tileFlags[cursorCol][cursorRow] & 0x40) == 0 && (tileFlags[cursorCol][cursorRow] & 0x80) == 0 && (tileTypes[cursorCol][cursorRow] & 0x80) == 0) {
            needRedraw = true;
            this.spawnParticles(cursorCol * tileSize + 0, cursorRow * tileSize + 0, 32);
            this.markCell(cursorCol, cursorRow);
            tileFlags[cursorCol][cursorRow] = 0;
            dirtyCells[cursorCol][cursorRow] = true;
            --bonusCount;
            GameCanvas.soundManager.play(7);
            GameCanvas.needRepaint = true;
            BoardScreen.applyAction(5);
            return;
        }
        // The falling loop lets gems drop one cell per tick through dropTiles. When dropTiles
        // returns false the board is settled, and state 3 looks for matches. The cursor can still
        // move meanwhile.
        if (actionCode == 2 || actionCode >= 0 && pendingMove) {
            if (!selectMode) {
                BoardScreen.moveCursorAndSelect();
            }
            if (++fallStep >= 1) {
                if (!this.dropTiles()) {
                    pendingMove = false;
                    BoardScreen.applyAction(3);
                }
                fallStep = 0;
            }
        }
        // With a gem picked up, a direction key tries a swap with the neighbour if that cell is on
        // the board, and fire puts the gem down again.
        if (actionCode >= 0 && selectMode) {
            if (GameEngine.pressedKeys(1) != 0) {
                if (cursorRow > 0) {
                    this.trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
                }
            } else if (GameEngine.pressedKeys(2) != 0) {
                if (cursorRow < boardRows - 1) {
                    this.trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
                }
            } else if (GameEngine.pressedKeys(4) != 0) {
                if (cursorCol > 0) {
                    this.trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
                }
            } else if (GameEngine.pressedKeys(8) != 0) {
                if (cursorCol < boardCols - 1) {
                    this.trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
                }
            } else if (GameEngine.pressedKeys(16) != 0) {
                // Putting the gem down goes through the falling state, which ends in state 3 and
                // rechecks the board.
                selectMode = false;
                BoardScreen.applyAction(2);
                dirtyCells[cursorCol][cursorRow] = true;
            }
        }
        switch (actionCode) {
            case -9: {
                if (GameCanvas.waitingInput) {
                    GameCanvas.waitingInput = false;
                }
                GameScreen.handleSceneTick();
                break;
            }
            // Until dialogDone is set, the prepared text is shown once; with a network session
            // ready, keys 16 or 131072 (mask 131088) jump to cancelAction. After that, a press
            // either starts a NetworkTask 19 and shows the waiting text again, when the network is
            // ready, or goes to cancelAction.
            case -8: {
                if (GameCanvas.waitingInput) {
                    GameCanvas.waitingInput = false;
                }
                if (!GameScreen.inputBlocked && !dialogDone) {
                    if (introFlag) {
                        introFlag = false;
                        GameCanvas.showText(10, 58, 152, 118, GameScreen.textBuf, false, false, false);
                        dialogDone = true;
                        return;
                    }
                    if (!NetworkTask.ready) {
                        GameCanvas.showText(10, 58, 152, 118, GameScreen.textBuf, false, false, false);
                        dialogDone = true;
                        return;
                    }
                    if (GameEngine.getSlot(0) != 3) {
                        GameEngine.setSlot(3, 0);
                        GameCanvas.needRepaint = true;
                    }
                    if (GameEngine.pressedKeys(131088) != 0) {
                        BoardScreen.applyAction(cancelAction);
                        return;
                    }
                    break;
                }
                if (!GameScreen.inputBlocked) {
                    GameCanvas.handleDialogKeys(false, false);
                    if (GameEngine.getSlot(0) != 3) {
                        GameEngine.setSlot(3, 0);
                        GameCanvas.needRepaint = true;
                    }
                } else if (GameEngine.getSlot(0) >= 0) {
                    GameEngine.setSlot(-1, 0);
                    GameCanvas.needRepaint = true;
                }
                if (dialogDone && GameEngine.pressedKeys(131088) != 0) {
                    if (NetworkTask.ready) {
                        new NetworkTask(19, null, null, 0).start();
                        GameScreen.textBuf.setLength(0);
                        GameScreen.textBuf.append(GameCanvas.mainFont.getString(75));
                        GameCanvas.showText(10, 58, 152, 118, GameScreen.textBuf, false, false, false);
                        GameEngine.setSlot(-1, 0);
                        dialogDone = false;
                        return;
                    }
                    BoardScreen.applyAction(cancelAction);
                }
                return;
            }
            case -5: {
                // Fire, keys 16 or 131072, opens the story text if promptId is set; otherwise it
                // loads the level directly.
                if (promptFrame >= 0) {
                    ++promptSub;
                    if (promptSub >= promptFrame) {
                        promptSub = 0;
                        ++streakFrame;
                        if (streakFrame >= 4) {
                            streakFrame = 0;
                            --promptFrame;
                        }
                        noHint = !noHint;
                    }
                } else {
                    noHint = true;
                }
                if (GameEngine.pressedKeys(131088) != 0) {
                    if (promptId != -1) {
                        BoardScreen.applyAction(-1);
                        return;
                    }
                    BoardScreen.loadLevel(levelIndex);
                    return;
                }
                break;
            }
            case -4: {
                // Any key (mask -1) after the settle delay: with no lives left, it ends the game
                // to the menu when play is not started, or else shows game-over text 125. With
                // lives left, the level restarts.
                if (GameEngine.pressedKeys(-1) != 0 && settleTimer == 0) {
                    if (inputLocked) {
                        return;
                    }
                    if (lives <= 0) {
                        if (!started) {
                            if (!GameCanvas.areImagesLoaded(GameScreen.menuImageIds)) {
                                GameCanvas.setImageIds(GameScreen.menuImageIds);
                                GameCanvas.loadingScreenActive = true;
                                GameScreen.loading = true;
                            }
                            if (!GameCanvas.soundManager.playing) {
                                GameCanvas.soundManager.play(0);
                            }
                            BoardScreen.exitToMenu();
                            return;
                        }
                        promptId = 125;
                        subPromptId = -1;
                        BoardScreen.applyAction(-1);
                        return;
                    }
                    BoardScreen.loadLevel(levelIndex);
                    return;
                }
                break;
            }
            case -3: {
                // Counts the time bonus up. Each tick adds 4000000/timeLimit to shownScore and
                // takes 400 from timeLeft, the same share of the bonus, so the counter and the bar
                // drain together. With timeLimit 7200 and half the time left, targetScore is 5000
                // and each step adds 555; once a step would come within 625 (4500000/7200) of the
                // target, the count snaps to it.
                if (shownScore + 4500000 / timeLimit < targetScore) {
                    if (timeLeft - 400 > 0) {
                        timeLeft -= 400;
                    } else {
                        timeLeft = 0;
                    }
                    shownScore += 4000000 / timeLimit;
                } else {
                    timeLeft = 0;
                    shownScore = targetScore;
                }
                if (GameEngine.pressedKeys(-1) != 0 && settleTimer == 0) {
                    if (inputLocked) {
                        return;
                    }
                    if (!started) {
                        if (!GameCanvas.areImagesLoaded(GameScreen.menuImageIds)) {
                            GameCanvas.setImageIds(GameScreen.menuImageIds);
                            GameCanvas.loadingScreenActive = true;
                            GameScreen.loading = true;
                        }
                        if (!GameCanvas.soundManager.playing) {
                            GameCanvas.soundManager.play(0);
                        }
                        BoardScreen.exitToMenu();
                        return;
                    }
                    // A key before the count ends just completes it. After the count, the set end,
                    // every fifth level and the other levels each lead to a different screen.
                    if (shownScore >= targetScore) {
                        if (GameMidlet.secondSet && levelIndex >= 1) {
                            promptId = 218;
                            subPromptId = -1;
                            BoardScreen.applyAction(-1);
                            return;
                        }
                        // levelIndex already points to the next level here, so this holds after
                        // levels 5, 10, 15 and 20, and after a world's end, where it wrapped to 0.
                        // A running network stage 2 or 3 goes to the wait screen; otherwise a new
                        // high score opens the score dialog. Both return to the intro through
                        // cancelAction.
                        if (levelIndex % 5 == 0) {
                            if (NetworkTask.active && !NetworkTask.done && (NetworkTask.stage == 3 || NetworkTask.stage == 2)) {
                                cancelAction = -5;
                                BoardScreen.applyAction(-9);
                                return;
                            }
                            if (BoardScreen.submitScore(score)) {
                                cancelAction = -5;
                                BoardScreen.applyAction(-8);
                                return;
                            }
                        }
                        BoardScreen.applyAction(-5);
                        return;
                    }
                    shownScore = targetScore;
                    return;
                }
                break;
            }
            case -1: {
                try {
                    GameCanvas.handleDialogInput();
                }
                catch (Throwable throwable) {
                }
                // When the story text ends: with no lives left the game ends, to the menu or
                // through a score submit to the fallback scene. After a finished world (endFlagA),
                // the new world's first text is shown; otherwise the level loads.
                if (GameCanvas.textEndState == 2) {
                    if (lives <= 0) {
                        if (!started) {
                            if (!GameCanvas.areImagesLoaded(GameScreen.menuImageIds)) {
                                GameCanvas.setImageIds(GameScreen.menuImageIds);
                                GameCanvas.loadingScreenActive = true;
                                GameScreen.loading = true;
                            }
                            if (!GameCanvas.soundManager.playing) {
                                GameCanvas.soundManager.play(0);
                            }
                            try {
                                GameCanvas.loadProgress();
                            }
                            catch (Throwable throwable) {
                            }
                            GameCanvas.setScene(GameScreen.instance, false);
                            GameScreen.showingMessage = false;
                            return;
                        }
                        if (!GameMidlet.secondSet && NetworkTask.active && !NetworkTask.done && (NetworkTask.stage == 3 || NetworkTask.stage == 2)) {
                            cancelAction = -69;
                            BoardScreen.applyAction(-9);
                            return;
                        }
                        if (!GameMidlet.secondSet && BoardScreen.submitScore(score)) {
                            cancelAction = -69;
                            BoardScreen.applyAction(-8);
                            return;
                        }
                        GameScreen.instance.loadFallback();
                        GameCanvas.setScene(GameScreen.instance, false);
                        return;
                    }
                    if (endFlagA) {
                        endFlagA = false;
                        promptId = promptTable[worldIndex * 25 + levelIndex];
                        subPromptId = subPromptTable[worldIndex * 25 + levelIndex];
                        BoardScreen.applyAction(-1);
                        return;
                    }
                    inputLocked = false;
                    BoardScreen.loadLevel(levelIndex);
                    moveCount = 0;
                    return;
                }
                break;
            }
            case 0: {
                // Keeps engine slot 0 at 133 while waiting for input.
                if (GameEngine.getSlot(0) != 133) {
                    GameEngine.setSlot(133, 0);
                    GameCanvas.needRepaint = true;
                }
                if (timeLeft < 0) {
                    BoardScreen.loseLife(0);
                }
                if (!selectMode) {
                    BoardScreen.moveCursorAndSelect();
                }
                // The GameCanvas cheat flags are each cleared when acted on. One finishes the
                // level, three toggles the clock pause, two forces a no-move result, five runs the
                // clock out, and four adds a bonus use.
                if (GameCanvas.cheatOne) {
                    GameCanvas.cheatOne = false;
                    forceLevelDone = true;
                    BoardScreen.applyAction(3);
                    return;
                }
                if (GameCanvas.cheatThree) {
                    GameCanvas.cheatThree = false;
                    paused = !paused;
                }
                if (GameCanvas.cheatTwo) {
                    GameCanvas.cheatTwo = false;
                    forceNoMove = true;
                    BoardScreen.applyAction(3);
                }
                if (GameCanvas.cheatFive) {
                    GameCanvas.cheatFive = false;
                    timeLeft = -1;
                }
                if (GameCanvas.cheatFour) {
                    BoardScreen.showTip(0);
                    GameCanvas.cheatFour = false;
                    ++bonusCount;
                    GameCanvas.needRepaint = true;
                    return;
                }
                break;
            }
            case 3: {
                // Resolves the board after the gems stop. A clear restarts the clear-and-fall
                // cycle. A move into an empty cell with no clear still gets one fall cycle,
                // without the clear sound. Otherwise the level may be done, the board may have no
                // move left (costing a life), or input resumes.
                if (!selectMode) {
                    BoardScreen.moveCursorAndSelect();
                }
                if (this.clearMatches()) {
                    if (extraMoveFlag) {
                        extraMoveFlag = false;
                    }
                    BoardScreen.applyAction(5);
                    return;
                }
                if (extraMoveFlag) {
                    tutorialFlag = true;
                    extraMoveFlag = false;
                    BoardScreen.applyAction(5);
                    return;
                }
                if (BoardScreen.isLevelDone()) {
                    this.nextLevel();
                    return;
                }
                if (!BoardScreen.findMove()) {
                    BoardScreen.loseLife(1);
                    return;
                }
                BoardScreen.applyAction(0);
                return;
            }
            case 5: {
                if (!selectMode) {
                    BoardScreen.moveCursorAndSelect();
                }
                // After three ticks of the clear animation, the 0x40 and 0x10 animation bits are
                // cleared on every cell and the gems fall.
                if (++animStep >= 3) {
                    for (int row = 0; row < boardRows; ++row) {
                        for (int col = 0; col < boardCols; ++col) {
                            tileTypes[col][row] = (byte) (tileTypes[col][row] & ~0x50);
                        }
                    }
                    BoardScreen.applyAction(2);
                    return;
                }
                break;
            }
            case 6: {
                // A kept swap: after three ticks the cursor follows the picked gem and the board
                // is resolved. A refused swap: state 7 plays the exchange, then swaps the moving
                // images so that state 8 plays it back before the falling state.
                if (++animStep >= 3) {
                    BoardScreen.moveCursorTowardSwap();
                    BoardScreen.applyAction(3);
                    return;
                }
                break;
            }
            case 7: {
                if (++animStep >= 3) {
                    BoardScreen.moveCursorTowardSwap();
                    int n = swapTileA;
                    swapTileA = swapTileB;
                    swapTileB = n;
                    BoardScreen.applyAction(8);
                    return;
                }
                break;
            }
            case 8: {
                if (++animStep >= 3) {
                    BoardScreen.moveCursorTowardSwap();
                    BoardScreen.applyAction(2);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns to GameScreen's menu (state 4, command 9) with the 1-based level, world and best
     * level in GameScreen.values, then reloads saved progress.
     */
    private static void exitToMenu() {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        GameCanvas.setScene(GameScreen.instance, false);
        GameScreen.instance.setState(4);
        GameScreen.instance.runCommand(0, 9);
        GameScreen.values[0] = levelIndex + 1;
        GameScreen.values[3] = worldIndex + 1;
        // values[2] gets worldBestY+1 for the best world and 25 for a world below worldBestX.
        if (GameScreen.values[3] == worldBestX + 1) {
            GameScreen.values[2] = worldBestY + 1;
        } else {
            GameScreen.values[2] = GameScreen.values[3] < worldBestX + 1 ? 25 : worldBestY + 1;
        }
        GameScreen.sceneIndex = menuSelection;
        GameScreen.showingMessage = false;
        try {
            GameCanvas.loadProgress();
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Draws one frame. The full-screen states -1, -5, -8 and -9 draw and return first, and the
     * pause menu or a tip dialog over -1 or -5 draws a black screen with the scene. Otherwise the
     * board is redrawn from dirtyCells, with extra layers for the end screens, hint, cursor,
     * particles and HUD. GameCanvas.needRepaint widens each part to a full redraw.
     */
    public final void paint(Graphics graphics) {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        if (introMode) {
            GameCanvas.drawLoadingScreen(graphics);
            return;
        }
        if (!GameCanvas.inPauseMenu && !busy) {
            if (actionCode == -1) {
                // The story screen repaints only on request, since its text stays still between
                // key presses.
                if (GameCanvas.needRepaint) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(GameCanvas.images[levelBgImage], 0, 0, 20);
                    graphics.drawImage(GameCanvas.images[23], 0, GameCanvas.images[levelBgImage].getHeight(), 20);
                    GameCanvas.drawDialog(graphics);
                    if (subPromptId >= 0 && GameCanvas.pageIndex == 0) {
                        StringBuffer stringBuffer = new StringBuffer(GameCanvas.storyFont.getString(subPromptId));
                        stringBuffer.append(":");
                        GameCanvas.storyFont.drawText(graphics, GameCanvas.dialogLeft, GameCanvas.dialogTop - GameCanvas.storyFont.lineHeight, stringBuffer);
                    }
                }
                return;
            }
            if (actionCode == -5) {
                this.drawLevelIntro(graphics);
                return;
            }
            if (actionCode == -8) {
                if (GameCanvas.needRepaint) {
                    BoardScreen.drawTileBackdrop(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawDirtyCellsAt(graphics);
                    this.drawTimer(graphics);
                    this.drawScore(graphics);
                }
                BoardScreen.drawPanel(graphics);
                if (!GameScreen.inputBlocked && !dialogDone) {
                    if (introFlag) {
                        GameCanvas.needRepaint = true;
                        GameCanvas.drawDialog(graphics);
                        return;
                    }
                    if (NetworkTask.active && !NetworkTask.done) {
                        if (NetworkTask.ready) {
                            MainMenuScreen.paintLobbyList(graphics);
                            return;
                        }
                        if (!dialogDone) {
                            dialogDone = true;
                            GameCanvas.showText(10, 58, 152, 118, GameScreen.textBuf, false, false, false);
                        }
                        GameCanvas.drawDialog(graphics);
                        return;
                    }
                    GameScreen.drawHighScores(graphics);
                    return;
                }
                GameCanvas.drawDialog(graphics);
                return;
            }
            if (actionCode == -9) {
                if (GameCanvas.needRepaint) {
                    BoardScreen.drawTileBackdrop(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawDirtyCellsAt(graphics);
                    this.drawTimer(graphics);
                    this.drawScore(graphics);
                    BoardScreen.drawBandBackdrop(graphics, 0, 0, GameCanvas.screenWidth, boardBottomY);
                }
                GameScreen.renderScene(graphics);
                return;
            }
        } else if (actionCode == -1 || actionCode == -5) {
            if (GameCanvas.needRepaint) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameScreen.showTitle = false;
                GameScreen.renderScene(graphics);
                GameScreen.showTitle = true;
                this.drawStageBanner(graphics);
            }
            return;
        }
        // The idle hint timer counts down once per painted frame. When it reaches 0 in state 0 a
        // sound 3 plays, and drawHint restarts the timer at -10.
        if (actionCode >= 0 && !busy) {
            --timer;
            if (timer == 0 && actionCode == 0 && !GameCanvas.inPauseMenu) {
                GameCanvas.soundManager.play(3);
            }
        }
        // Computed before any drawing, because drawing clears dirtyCells; it tells whether the
        // cursor sprite was drawn over.
        boolean cursorDirty = false;
        if (BoardScreen.isCursorDirtyVisible()) {
            cursorDirty = true;
        }
        // On a full repaint, lastScore -1 and needRedraw make the score and the cursor area draw
        // again.
        if (GameCanvas.needRepaint) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BoardScreen.drawTileBackdrop(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            needRedraw = true;
            lastScore = -1;
            if (actionCode >= 0 && selectMode) {
                showCursor = true;
            }
            GameEngine.drawHud(graphics);
        }
        // During swap animations, drawSwap draws the two moving cells itself. The normal dirty
        // redraw would show both gems already in their new cells.
        if (!GameCanvas.inPauseMenu && !busy && (actionCode == 6 || actionCode == 7 || actionCode == 8)) {
            if (GameCanvas.needRepaint) {
                this.drawDirtyCellsAt(graphics);
                GameCanvas.needRepaint = false;
            }
            this.drawParticles(graphics);
            this.drawSwap(graphics);
            this.drawScore(graphics);
            this.drawCounterText(graphics);
            this.drawTimer(graphics);
            return;
        }
        this.drawDirtyCellsAt(graphics);
        if (!GameCanvas.inPauseMenu && !busy) {
            if (actionCode == -3) {
                GameCanvas.needRepaint = true;
                BoardScreen.drawTileBackdrop(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawDirtyCellsAt(graphics);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int textY;
                // An id of 83 or more is drawn as centred text 129 instead of an image; the score
                // line goes under either.
                if (headerImageIds[themeIndex] < 83) {
                    int imageX = GameCanvas.screenWidth - GameCanvas.images[headerImageIds[themeIndex]].getWidth() >> 1;
                    int imageY = GameCanvas.screenHeight - GameCanvas.images[headerImageIds[themeIndex]].getHeight() >> 1;
                    graphics.drawImage(GameCanvas.images[headerImageIds[themeIndex]], imageX, imageY - 3, 20);
                    textY = imageY + GameCanvas.images[headerImageIds[themeIndex]].getHeight();
                    BoardScreen.drawFramedBar(graphics, 0, textY, GameCanvas.screenWidth, GameCanvas.mainFont.lineHeight << 1);
                } else {
                    int centerX = GameCanvas.screenWidth >> 1;
                    int titleY = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1;
                    titleY += 0;
                    int titleWidth = GameCanvas.mainFont.textWidth(129);
                    GameCanvas.mainFont.drawText(graphics, centerX - (titleWidth >> 1), titleY, 129);
                    textY = titleY + GameCanvas.mainFont.lineHeight;
                }
                GameCanvas.mainFont.textWidth(121);
                this.titleText.setLength(0);
                this.titleText.append(GameCanvas.mainFont.getString(121));
                this.titleText.append('\u00a0');
                this.titleText.append(shownScore);
                int textX = GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(this.titleText.toString()) >> 1;
                GameCanvas.mainFont.drawText(graphics, textX, textY, this.titleText);
                if (this.blinkTimer > 10 && settleTimer <= 0) {
                    GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(28) >> 1, textY + GameCanvas.mainFont.lineHeight, 28);
                }
                ++this.blinkTimer;
                this.blinkTimer %= 20;
                this.drawTimer(graphics);
                BoardScreen.drawPopup(graphics);
            }
            if (actionCode == -4) {
                GameCanvas.needRepaint = true;
                BoardScreen.drawTileBackdrop(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawDirtyCellsAt(graphics);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int n = GameCanvas.screenHeight >> 1;
                n += 0;
                // Same rule as on the level-complete screen: below 83 the loss image is drawn,
                // otherwise text lossTextId.
                if (msgImageIndex < 83) {
                    int n8 = GameCanvas.screenWidth - GameCanvas.images[msgImageIndex].getWidth() >> 1;
                    int n9 = GameCanvas.screenHeight - GameCanvas.images[msgImageIndex].getHeight() >> 1;
                    graphics.drawImage(GameCanvas.images[msgImageIndex], n8, n9 - 3, 20);
                    n = n9 + GameCanvas.images[msgImageIndex].getHeight();
                    BoardScreen.drawFramedBar(graphics, 0, n, GameCanvas.screenWidth, GameCanvas.mainFont.lineHeight << 1);
                } else {
                    GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(lossTextId) >> 1, n - (GameCanvas.mainFont.lineHeight << 1), lossTextId);
                }
                if (!inputLocked) {
                    int n11 = GameCanvas.mainFont.textWidth(122);
                    GameCanvas.mainFont.drawText(graphics, (GameCanvas.screenWidth >> 1) - (n11 >> 1), n, 122);
                }
                if (this.blinkTimer > 10 && settleTimer <= 0) {
                    GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(28) >> 1, n + GameCanvas.mainFont.lineHeight, 28);
                }
                ++this.blinkTimer;
                this.blinkTimer %= 20;
                this.drawScore(graphics);
                this.drawCounterText(graphics);
            }
            // The board hint is drawn before the cursor. The counter hint (hintFlag) is drawn
            // after drawCounterText, which would otherwise paint over it.
            if (!hintFlag && actionCode == 0 && timer <= 0) {
                this.drawHint(graphics);
            }
            // In play states, a moved or overdrawn cursor area is redrawn first, so the sprite
            // leaves no trail.
            if (actionCode >= 0 && (needRedraw || cursorDirty)) {
                if (needRedraw) {
                    needRedraw = false;
                    this.eraseOldCursor(graphics);
                }
                if (selectMode) {
                    showCursor = true;
                }
            }
            if (showCursor) {
                showCursor = false;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(65280);
                graphics.drawRect(cursorCol * tileSize + boardOriginX, cursorRow * tileSize + boardOriginY, tileSize - 1, tileSize - 1);
                graphics.drawRect(cursorCol * tileSize + 1 + boardOriginX, cursorRow * tileSize + 1 + boardOriginY, tileSize - 3, tileSize - 3);
            }
            this.drawParticles(graphics);
            this.drawMarks(graphics);
            this.drawTimer(graphics);
            this.drawScore(graphics);
            this.drawCounterText(graphics);
            if (hintFlag && actionCode == 0 && timer <= 0) {
                this.drawHint(graphics);
            }
            if (actionCode >= 0) {
                int n = cursorCol * tileSize + boardOriginX + tileHalf;
                int n14 = cursorRow * tileSize + boardOriginY + tileHalf;
                // The cursor sprite sits half a tile below and to the right of the cell. That is
                // why eraseOldCursor and isCursorDirtyVisible also cover the right and lower
                // neighbours.
                graphics.setClip(n, n14, GameCanvas.images[8].getWidth(), GameCanvas.images[8].getHeight());
                graphics.drawImage(GameCanvas.images[8], n - slideOffset * GameCanvas.images[8].getWidth(), n14, 20);
            }
            BoardScreen.drawPopup(graphics);
            return;
        }
        // Reached under the pause menu or a tip dialog. The board area gets the band backdrop and
        // the HUD is redrawn, then the dialog or the paused scene goes on top.
        if (GameCanvas.needRepaint) {
            BoardScreen.drawBandBackdrop(graphics, 0, 0, GameCanvas.screenWidth, boardBottomY);
            this.drawTimer(graphics);
            this.drawScore(graphics);
            if (busy) {
                GameCanvas.drawDialog(graphics);
                return;
            }
            if (GameCanvas.inPauseMenu) {
                this.drawStageBanner(graphics);
                GameScreen.showTitle = false;
                GameScreen.renderScene(graphics);
                GameScreen.showTitle = true;
            }
        }
    }

    /**
     * Draws the theme body image near the top, with a lives line and a world-level line under it.
     * paint uses it behind the paused scene.
     */
    private void drawStageBanner(Graphics graphics) {
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return;
        }
        if (GameScreen.showingMessage || GameScreen.transitioning) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int n3 = GameCanvas.screenWidth - GameCanvas.images[bodyImageIds[themeIndex]].getWidth() >> 1;
        graphics.drawImage(GameCanvas.images[bodyImageIds[themeIndex]], n3, 18, 20);
        int n2 = 18 + GameCanvas.images[bodyImageIds[themeIndex]].getHeight();
        this.infoText.setLength(0);
        this.infoText.append(GameCanvas.mainFont.getString(123));
        this.infoText.append('\u00a0');
        this.infoText.append(lives);
        int n4 = GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(this.infoText) >> 1;
        GameCanvas.mainFont.drawText(graphics, n4, n2, this.infoText);
        n2 += GameCanvas.mainFont.lineHeight;
        // Past the set's last level (25, or 5 in the second set), world 0 shows as the next
        // world's level 1, and later worlds hide the level line; endFlagB hides it too.
        int n5 = !secondSet && levelIndex >= 25 || secondSet && levelIndex >= 5 ? 1 : 0;
        this.infoText.setLength(0);
        this.infoText.append(GameCanvas.mainFont.getString(124));
        this.infoText.append('\u00a0');
        if (n5 != 0 && worldIndex < 1) {
            this.infoText.append(worldIndex + 2);
        } else {
            this.infoText.append(worldIndex + 1);
        }
        this.infoText.append('-');
        // On the level-complete screen, levelIndex already points past the finished level, so that
        // zero-based index is the finished level's number.
        int n6 = actionCode == -3 ? levelIndex : levelIndex + 1;
        if (n5 != 0 && worldIndex < 1) {
            n6 = 1;
        }
        this.infoText.append(n6);
        int n7 = GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(this.infoText) >> 1;
        if ((n5 == 0 || worldIndex < 1) && !endFlagB) {
            GameCanvas.mainFont.drawText(graphics, n7, n2, this.infoText);
        }
    }

    /**
     * Covers a rectangle with image 82 tiled from its top-left corner. Without that image, it
     * draws a black line on every second pixel row from the screen top. Tiles run past the bottom
     * and right edges, and the clip trims them.
     */
    private static void drawBandBackdrop(Graphics graphics, int n, int n2, int n3, int n4) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(0);
        int n5 = n + n3;
        int n6 = n2 + n4;
        if (GameCanvas.images[82] == null) {
            for (int n7 = 0; n7 < n6; n7 += 2) {
                graphics.fillRect(0, n7, GameCanvas.screenWidth, 1);
            }
        } else {
            int n8 = n;
            int n9 = GameCanvas.images[82].getWidth();
            int n10 = GameCanvas.images[82].getHeight();
            for (int n11 = n2; n11 <= n6; n11 += n10) {
                while (n8 <= n5) {
                    graphics.drawImage(GameCanvas.images[82], n8, n11, 20);
                    n8 += n9;
                }
                n8 = n;
            }
        }
    }

    /**
     * Black bar with two-colour double lines along its top and bottom edges; the end screens draw
     * their text over it.
     */
    private static void drawFramedBar(Graphics graphics, int n, int n2, int n3, int n4) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(245, 90, 0);
        graphics.drawLine(n, n2, n3, n2);
        graphics.drawLine(n, n2 + n4, n3, n2 + n4);
        graphics.setColor(250, 220, 120);
        graphics.drawLine(n, n2 + 1, n3, n2 + 1);
        graphics.drawLine(n, n2 + n4 - 1, n3, n2 + n4 - 1);
    }

    /**
     * Level intro screen: the header image, the body image revealed in quarters for progress
     * through the current group of five levels, and then the lives and world-level lines.
     */
    private void drawLevelIntro(Graphics graphics) {
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int n = GameCanvas.screenHeight >> 1;
        if (headerImage < 83 && bodyImage < 83 && GameCanvas.images[headerImage] != null) {
            int n3 = GameCanvas.screenWidth - GameCanvas.images[headerImage].getWidth() >> 1;
            int n4 = (GameCanvas.screenHeight - GameCanvas.images[headerImage].getHeight() >> 1) - GameCanvas.mainFont.lineHeight;
            graphics.drawImage(GameCanvas.images[headerImage], n3, n4, 20);
            // Quarter count from the level's place in its group; endFlagA or endFlagB shows the
            // whole image. With levelIndex 3 the count is 2: one quarter is drawn steady, and the
            // second quarter appears while noHint is on.
            int n5 = (levelIndex - 1) % 5;
            if (endFlagB || endFlagA) {
                n5 = 4;
            }
            int n6 = n5 - 1;
            if (n6 > 0) {
                int n8 = GameCanvas.images[bodyImage].getHeight() * n6 / 4;
                graphics.setClip(0, n4, GameCanvas.screenWidth, n8);
                graphics.drawImage(GameCanvas.images[bodyImage], n3, n4, 20);
            }
            if (noHint) {
                int n9 = GameCanvas.images[bodyImage].getHeight() * n5 / 4;
                graphics.setClip(0, n4, GameCanvas.screenWidth, n9);
                graphics.drawImage(GameCanvas.images[bodyImage], n3, n4, 20);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            n = n4 + GameCanvas.images[headerImage].getHeight();
        }
        this.livesText.setLength(0);
        this.livesText.append(GameCanvas.mainFont.getString(123));
        this.livesText.append('\u00a0');
        this.livesText.append(lives);
        int n10 = (GameCanvas.screenWidth >> 1) - (GameCanvas.mainFont.textWidth(this.livesText.toString()) >> 1);
        GameCanvas.mainFont.drawText(graphics, n10, n, this.livesText);
        int n11 = !secondSet && levelIndex >= 25 || secondSet && levelIndex >= 5 ? 1 : 0;
        n += GameCanvas.mainFont.lineHeight;
        this.infoText.setLength(0);
        this.infoText.append(GameCanvas.mainFont.getString(124));
        this.infoText.append('\u00a0');
        if (n11 != 0 && worldIndex < 1) {
            this.infoText.append(worldIndex + 2);
        } else {
            this.infoText.append(worldIndex + 1);
        }
        this.infoText.append("-");
        if (n11 != 0 && worldIndex < 1) {
            this.infoText.append(1);
        } else {
            this.infoText.append(levelIndex + 1);
        }
        int n12 = (GameCanvas.screenWidth >> 1) - (GameCanvas.mainFont.textWidth(this.infoText.toString()) >> 1);
        if ((n11 == 0 || worldIndex < 1) && !endFlagB) {
            GameCanvas.mainFont.drawText(graphics, n12, n, this.infoText);
        }
    }

    /**
     * Repaints a screen rectangle with the level backdrop. Above boardBottomY it draws a 64-pixel
     * tile grid of image bgIndex, or the gradient when bgIndex is -1. Columns reaching
     * boardBottomY get footer image 61 there, and a bgIndex of 83 or more gives solid black. The
     * caller sets the clip.
     */
    private static void drawTileBackdrop(Graphics graphics, int n, int n2, int n3, int n4) {
        if (keyStamp6 != IntegrityTable.keys[6]) {
            return;
        }
        if (bgIndex < 83) {
            int n5;
            if (bgIndex == -1) {
                n5 = n4;
                if (n2 < boardBottomY) {
                    if (n2 + n4 >= boardBottomY) {
                        n5 = boardBottomY - n2;
                    }
                    BoardScreen.drawGradient(graphics, n, n2, n3, n5);
                }
            }
            n5 = n + n3;
            int n6 = n2 + n4;
            // Rounds the rectangle out to 64-pixel steps: x 70 with width 20 gives columns from 64
            // up to 128, which is one tile.
            int n7 = n & ~0x3f;
            int n8 = n2 & ~0x3f;
            int n9 = n5 + 64 - 1 & ~0x3f;
            int n10 = n6 + 64 - 1 & ~0x3f;
            for (int n11 = n7; n11 < n9; n11 += 64) {
                for (int n12 = n8; n12 < n10; n12 += 64) {
                    // Tiles below the board draw only the footer at boardBottomY, and a tile that
                    // reaches boardBottomY gets the footer drawn over its lower part.
                    if (n12 >= boardBottomY) {
                        graphics.drawImage(GameCanvas.images[61], n11, boardBottomY, 20);
                        continue;
                    }
                    if (bgIndex >= 0) {
                        graphics.drawImage(GameCanvas.images[bgIndex], n11, n12, 20);
                    }
                    if (n12 + 64 < boardBottomY) continue;
                    graphics.drawImage(GameCanvas.images[61], n11, boardBottomY, 20);
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws bonusCount in the number font 30 pixels above the screen bottom, but at least 2 below
     * the board. It sits at x 4, or right-aligned when GameEngine.rtl is set.
     */
    private void drawCounterText(Graphics graphics) {
        int n;
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        if (!hudEnabled) {
            return;
        }
        this.counterText.setLength(0);
        this.counterText.append(bonusCount);
        int n2 = GameCanvas.mainFont.textWidth(this.counterText);
        int n3 = GameCanvas.screenWidth - 4 - n2;
        if (!GameEngine.rtl) {
            n3 = 4;
        }
        if ((n = GameCanvas.screenHeight - 30) < boardBottomY + 2) {
            n = boardBottomY + 2;
        }
        graphics.setClip(n3, n, n2, GameCanvas.mainFont.lineHeight);
        GameCanvas.numberFont.drawText(graphics, n3, n, this.counterText);
    }

    /**
     * Draws the score right-aligned at the bottom (left-aligned under rtl), or centred on small
     * screens. The text is rebuilt only when the score changes, and the backdrop under the wider
     * of the old and new widths is repainted first.
     */
    private void drawScore(Graphics graphics) {
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        if (!hudEnabled) {
            return;
        }
        if (lastScore != score) {
            lastScore = score;
            this.scoreText.setLength(0);
            this.scoreText.append(score);
        }
        n2 = 4;
        n3 = 4;
        n5 = (n4 = GameCanvas.mainFont.textWidth(this.scoreText)) > drawnScore ? n4 : drawnScore;
        if (!GameEngine.rtl) {
            n2 = GameCanvas.screenWidth - 4 - n5;
            n3 = GameCanvas.screenWidth - 4 - n4;
        }
        n = GameCanvas.screenHeight - GameCanvas.numberFont.lineHeight;
        // Small screens put the score on the last number-font line. Large ones put it 30 pixels
        // above the bottom, but at least 2 below the board.
        if (!largeScreen) {
            n3 = n2 = GameCanvas.screenWidth - n4 >> 1;
        } else if ((n = GameCanvas.screenHeight - 30) < boardBottomY + 2) {
            n = boardBottomY + 2;
        }
        int n6 = GameCanvas.mainFont.lineHeight;
        graphics.setClip(n2, n, n5, n6);
        BoardScreen.drawTileBackdrop(graphics, n2, n, n5, n6);
        drawnScore = n4;
        GameCanvas.numberFont.drawText(graphics, n3, n, this.scoreText);
    }

    private static void drawPopup(Graphics graphics) {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        if (flashCounter > 0) {
            --flashCounter;
            int n = GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(126) >> 1;
            // The text starts at the screen centre, offset down by flashCounter, so it rises one
            // pixel per frame.
            int n2 = (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1) + flashCounter;
            int n3 = GameCanvas.mainFont.lineHeight;
            int n4 = GameCanvas.mainFont.textWidth(126);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.mainFont.drawText(graphics, n, n2, 126);
            // Converts the text box to board cells and marks the row at its top and the row just
            // past its bottom as dirty, so later frames clean up the text's trail.
            int n5 = (n - boardOriginX) / tileSize;
            int n6 = (n2 - boardOriginY) / tileSize;
            int n7 = n5 + n4 / tileSize + 1;
            int n8 = n6 + n3 / tileSize + 1;
            for (int col = n5; col <= n7; ++col) {
                dirtyCells[col][n6] = true;
                dirtyCells[col][n8] = true;
            }
        }
    }

    /**
     * Draws each cell's point text centred on the cell, flashTimer pixels low so that it rises as
     * the timer drops, and marks the cell dirty to be cleaned next frame. The text width is cached
     * for the last value drawn, so a run of equal values measures it once.
     */
    private void drawMarks(Graphics graphics) {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        if (!hudEnabled) {
            return;
        }
        if (flashTimer > 0) {
            --flashTimer;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int n = 0; n < boardCols; ++n) {
                int n2 = boardOriginX + n * tileSize + (tileSize >> 1);
                int n3 = boardOriginY;
                for (int n4 = 0; n4 < boardRows; ++n4) {
                    byte by;
                    if ((by = cellMarks[n][n4]) != -1) {
                        if (by != lastMarkChar) {
                            lastMarkChar = by;
                            this.markText.setLength(0);
                            this.markText.append(by);
                            markWidth = GameCanvas.mainFont.textWidth(this.markText) >> 1;
                        }
                        GameCanvas.mainFont.drawText(graphics, n2 - markWidth, n3 + flashTimer, this.markText);
                        dirtyCells[n][n4] = true;
                    }
                    n3 += tileSize;
                    // In the last frame the marks are drawn once more and then reset to -1.
                    if (flashTimer != 0) continue;
                    cellMarks[n][n4] = -1;
                }
            }
        }
    }

    /**
     * Redraws the background pattern of one cell. The pattern is laid on the same two-cell grid
     * that drawColumn uses, starting on even columns and rows, so the cell shows the matching
     * part.
     */
    private void drawCellOverlay(Graphics graphics, int col, int row) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        graphics.setClip(boardOriginX + col * tileSize, boardOriginY + row * tileSize, tileSize, tileSize);
        int n = boardOriginX + BoardScreen.alignEven(col) * tileSize;
        int n2 = boardOriginY + BoardScreen.alignEven(row) * tileSize;
        graphics.drawImage(GameCanvas.images[36], n, n2, 20);
    }

    /**
     * Draws one frame of a swap: it erases the old cursor, repaints both cells' background and
     * board marks, then draws the two gems part-way across and the cursor sprite on top.
     */
    private void drawSwap(Graphics graphics) {
        int n;
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return;
        }
        this.eraseOldCursor(graphics);
        // Set so that the next eraseOldCursor clears around the cursor at its present place.
        prevCol = cursorCol;
        prevRow = cursorRow;
        int n2 = swapCol * tileSize + boardOriginX;
        int n3 = swapRow * tileSize + boardOriginY;
        this.drawCellOverlay(graphics, swapCol, swapRow);
        if ((tileTypes[swapCol][swapRow] & 0x80) != 0) {
            graphics.drawImage(GameCanvas.images[10], n2, n3, 20);
        } else if ((tileTypes[swapCol][swapRow] & 0x20) != 0) {
            graphics.drawImage(GameCanvas.images[35], n2, n3, 20);
        }
        if (swapHorizontal) {
            this.drawCellOverlay(graphics, swapCol + 1, swapRow);
            if ((tileTypes[swapCol + 1][swapRow] & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[10], n2 + tileSize, n3, 20);
            } else if ((tileTypes[swapCol + 1][swapRow] & 0x20) != 0) {
                graphics.drawImage(GameCanvas.images[35], n2 + tileSize, n3, 20);
            }
        } else {
            this.drawCellOverlay(graphics, swapCol, swapRow + 1);
            if ((tileTypes[swapCol][swapRow + 1] & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[10], n2, n3 + tileSize, 20);
            } else if ((tileTypes[swapCol][swapRow + 1] & 0x20) != 0) {
                graphics.drawImage(GameCanvas.images[35], n2, n3 + tileSize, 20);
            }
        }
        // The offset at animStep k is tileSize*k/3; with 24-pixel tiles that is 0, 8 and 16, and
        // the state ends at 3. Each gem starts in the other cell and slides toward its own.
        int n4 = tileSize * animStep / 3;
        int n5;
        int n6;
        int n7;
        int n8;
        if (swapHorizontal) {
            n5 = n2 + n4;
            n6 = n2 + tileSize - n4;
            n7 = n3;
            n8 = n3;
            dirtyCells[swapCol + 1][swapRow] = true;
        } else {
            n6 = n2;
            n5 = n2;
            n8 = n3 + n4;
            n7 = n3 + tileSize - n4;
            dirtyCells[swapCol][swapRow + 1] = true;
        }
        dirtyCells[swapCol][swapRow] = true;
        if (swapTileB != 0) {
            graphics.setClip(n6, n7, tileSize, tileSize);
            graphics.drawImage(GameCanvas.images[tileIcons[swapTileB & 0x1F]], n6, n7, 20);
            if ((swapTileB & 0x40) != 0) {
                graphics.drawImage(GameCanvas.images[58], n6, n7, 20);
            } else if ((swapTileB & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[57], n6, n7, 20);
            }
        }
        if (swapTileA != 0) {
            graphics.setClip(n5, n8, tileSize, tileSize);
            graphics.drawImage(GameCanvas.images[tileIcons[swapTileA & 0x1F]], n5, n8, 20);
            if ((swapTileA & 0x40) != 0) {
                graphics.drawImage(GameCanvas.images[58], n5, n8, 20);
            } else if ((swapTileA & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[57], n5, n8, 20);
            }
        }
        int n9;
        // The cursor sprite rides on the gem that left the cursor's cell.
        if (cursorCol == swapCol && cursorRow == swapRow) {
            n9 = n5 + tileHalf;
            n = n8 + tileHalf;
        } else {
            n9 = n6 + tileHalf;
            n = n7 + tileHalf;
        }
        graphics.setClip(n9, n, GameCanvas.images[8].getWidth(), GameCanvas.images[8].getHeight());
        graphics.drawImage(GameCanvas.images[8], n9 - slideOffset * GameCanvas.images[8].getWidth(), n, 20);
    }

    /**
     * Draws the level clock as a bar that shrinks as timeLeft falls, blinking in a warning colour
     * when time is short.
     */
    private void drawTimer(Graphics graphics) {
        int n;
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return;
        }
        boolean bl = false;
        // Blinks the bar while time is short: below 120 in play it flips every 2 ticks, and below
        // 360 every 8 ticks.
        if (timeLeft < 120 && actionCode >= 0) {
            if ((timeLeft >> 1 & 1) != 0) {
                bl = true;
            }
        } else if (timeLeft < 360 && (timeLeft >> 3 & 1) != 0) {
            bl = true;
        }
        if (largeScreen) {
            int n2;
            int n3 = boardBottomY + 6;
            // Large screens draw a horizontal bar n2 pixels long (four segments plus the end cap),
            // whose filled part is n2*timeLeft/timeLimit. Five segments are drawn shifted left by
            // the empty part under a clip, so the bar's end moves left as time drains. With
            // 16-pixel segments and an 8-pixel cap, n2 is 72, and half the time left shifts it 36
            // pixels.
            int n5 = (n2 = GameCanvas.images[59].getWidth() * 4 + GameCanvas.images[39].getWidth()) * timeLeft / timeLimit;
            n = n2 - n5;
            int n6;
            if ((n6 = (GameCanvas.screenWidth - (n2 + GameCanvas.images[40].getHeight()) >> 1) + 0) < 0) {
                n6 = 0;
            }
            int n8 = 59;
            int n9 = 39;
            int n10 = 40;
            // The blinking images are used except on the level-complete screen, where the bar
            // drains during the tally.
            if (bl && actionCode != -3) {
                n8 = 63;
                n9 = 64;
                n10 = 81;
            }
            int n7 = n6 + GameCanvas.images[n10].getWidth() - GameCanvas.images[n8].getWidth();
            graphics.setClip(n7, n3 + 11, GameCanvas.images[59].getWidth() * 5 + GameCanvas.images[39].getWidth(), GameCanvas.images[n10].getHeight());
            BoardScreen.drawTileBackdrop(graphics, n6 + GameCanvas.images[n10].getWidth(), n3 + 11, n2, GameCanvas.images[n10].getHeight());
            for (int i = 0; i < 5; ++i) {
                graphics.drawImage(GameCanvas.images[n8], n7 + i * GameCanvas.images[n8].getWidth() - n, n3 + 11, 20);
            }
            graphics.drawImage(GameCanvas.images[n9], n7 + 5 * GameCanvas.images[n8].getWidth() - n, n3 + 11, 20);
            graphics.setClip(n6, n3, GameCanvas.images[n10].getWidth(), GameCanvas.images[n10].getHeight());
            graphics.drawImage(GameCanvas.images[n10], n6, n3, 20);
            if (actionCode == -3 && shownScore < targetScore) {
                this.spawnParticles(n6 + (GameCanvas.images[n10].getWidth() >> 1) + n5, n3 + 11 - 2, 32);
            }
            this.drawParticles(graphics);
            return;
        }
        // Small screens draw a vertical bar along the right edge, filled from the bottom in
        // proportion to timeLeft, with image 39 at the top of the fill and image 40 at the bottom.
        int n11 = GameCanvas.screenWidth - 2 - (GameCanvas.images[40].getWidth() >> 1);
        int n12;
        int n13 = (n12 = GameCanvas.screenHeight - 15 - GameCanvas.images[40].getHeight()) * timeLeft / timeLimit;
        n = n12 - n13;
        graphics.setClip(GameCanvas.screenWidth - GameCanvas.images[40].getWidth(), 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BoardScreen.drawTileBackdrop(graphics, GameCanvas.screenWidth - GameCanvas.images[40].getWidth(), 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (bl) {
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(7433324);
        }
        graphics.fillRect(n11 + 1, GameCanvas.images[39].getHeight(), 2, n12);
        if (bl) {
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(8420476);
        }
        graphics.fillRect(n11 + 1, GameCanvas.images[39].getHeight() + 2, 1, n12);
        graphics.setColor(15845187);
        graphics.fillRect(n11 + 1, GameCanvas.images[39].getHeight() + n, 1, n13);
        graphics.setColor(11556879);
        graphics.fillRect(n11 + 1 + 1, GameCanvas.images[39].getHeight() + n, 1, n13);
        graphics.setColor(0);
        graphics.fillRect(n11 + 1 + 2, GameCanvas.images[39].getHeight() + n, 1, n13);
        graphics.drawImage(GameCanvas.images[39], GameCanvas.screenWidth - (GameCanvas.images[39].getWidth() >> 1), GameCanvas.images[39].getHeight() + n, 3);
        graphics.drawImage(GameCanvas.images[40], GameCanvas.screenWidth - (GameCanvas.images[39].getWidth() >> 1), GameCanvas.screenHeight - 15 + 2, 33);
    }

    /**
     * Draws one frame of the idle hint, either on the two cells of the move findMove stored or
     * over the bonus counter when hintFlag is set.
     */
    private void drawHint(Graphics graphics) {
        int n;
        int n2;
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        // The hint runs ten frames, timer 0 to -9, then restarts the 120-frame wait and repaints
        // to remove itself.
        if (timer <= -10) {
            timer = 120;
            GameCanvas.needRepaint = true;
            return;
        }
        // Image 11 is shifted left by one cell per frame under a one-cell clip, so frame -timer is
        // shown. The target cell lags three frames and shows nothing until timer reaches -3.
        int n3 = -timer * tileSize;
        int n4 = (-timer - 3) * tileSize;
        // With no board move but a bonus in hand, the hint plays over the counter, telling the
        // player to use the bonus.
        if (hintFlag) {
            int n5 = GameCanvas.mainFont.textWidth(this.counterText);
            n2 = GameCanvas.screenWidth - 4 - n5;
            if (!GameEngine.rtl) {
                n2 = 4;
            }
            if ((n = GameCanvas.screenHeight - 30) < boardBottomY + 2) {
                n = boardBottomY + 2;
            }
            graphics.setClip(n2, n, tileSize, tileSize);
            BoardScreen.drawTileBackdrop(graphics, n2, n, tileSize, tileSize);
            this.drawCounterText(graphics);
            graphics.setClip(n2, n, tileSize, tileSize);
            graphics.drawImage(GameCanvas.images[11], n2 - n3, n, 20);
        } else {
            n2 = boardOriginX + srcCol * tileSize;
            n = boardOriginY + srcRow * tileSize;
            graphics.setClip(n2, n, tileSize, tileSize);
            graphics.drawImage(GameCanvas.images[11], n2 - n3, n, 20);
            dirtyCells[srcCol][srcRow] = true;
            n2 = boardOriginX + dstCol * tileSize;
            n = boardOriginY + dstRow * tileSize;
            graphics.setClip(n2, n, tileSize, tileSize);
            graphics.drawImage(GameCanvas.images[11], n2 - n4, n, 20);
            dirtyCells[dstCol][dstRow] = true;
        }
    }

    /**
     * Repaints the cells under the previous cursor position: that cell and the one below it, in
     * its own column and the column to the right. Where the sprite hung past the board's right or
     * bottom edge, it paints the backdrop instead.
     */
    private void eraseOldCursor(Graphics graphics) {
        if (keyStamp4 != IntegrityTable.keys[4]) {
            return;
        }
        if (prevRow == boardRows - 1) {
            int n = boardOriginX + prevCol * tileSize;
            int n2 = boardOriginY + (prevRow + 1) * tileSize;
            graphics.setClip(n, n2, tileSize * 2, tileHalf);
            BoardScreen.drawTileBackdrop(graphics, n, n2, tileSize * 2, tileHalf);
        }
        if (prevCol == boardCols - 1) {
            int n = boardOriginX + (prevCol + 1) * tileSize;
            int n3 = boardOriginY + prevRow * tileSize;
            graphics.setClip(n, n3, tileSize, tileSize * 2);
            BoardScreen.drawTileBackdrop(graphics, n, n3, tileSize, tileSize * 2);
        } else {
            this.drawColumn(graphics, prevCol + 1, prevRow, BoardScreen.nextIndex(prevRow, boardRows));
        }
        this.drawColumn(graphics, prevCol, prevRow, BoardScreen.nextIndex(prevRow, boardRows));
    }

    /**
     * In each column, one drawColumn call covers the rows from the first to the last dirty cell,
     * clean cells between them included. A full repaint draws every column whole.
     */
    private void drawDirtyCellsAt(Graphics graphics) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        if (GameCanvas.needRepaint) {
            for (int col = 0; col < boardCols; ++col) {
                this.drawColumn(graphics, col, 0, boardRows - 1);
            }
        } else {
            for (int col = 0; col < boardCols; ++col) {
                boolean found = false;
                int first = 0;
                for (int row = 0; row < boardRows; ++row) {
                    if (!dirtyCells[col][row]) continue;
                    found = true;
                    first = row;
                    break;
                }
                if (!found) continue;
                int last = first;
                for (int row = first + 1; row < boardRows; ++row) {
                    if (!dirtyCells[col][row]) continue;
                    last = row;
                }
                this.drawColumn(graphics, col, first, last);
            }
        }
    }

    /**
     * Redraws a run of cells in one column: background pattern, board marks, gems with their
     * overlays, and lock images. It clears dirtyCells as it goes, and cells in an animation set
     * theirs again so that later frames keep drawing them.
     */
    private void drawColumn(Graphics graphics, int col, int firstRow, int lastRow) {
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return;
        }
        int cellX = boardOriginX + col * tileSize;
        int cellY = boardOriginY + firstRow * tileSize;
        int dropOffset = tileSize * fallStep / 1;
        int clipX = cellX;
        int clipY = cellY;
        int clipWidth = tileSize;
        int clipHeight = (lastRow - firstRow + 1) * tileSize;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Odd columns start the pattern one cell left, and rows start on an even row, so the
        // two-cell pattern lines up across columns.
        int patternX = cellX;
        if ((col & 1) != 0) {
            patternX -= tileSize;
        }
        int patternRow = BoardScreen.alignEven(firstRow);
        int patternY = boardOriginY + patternRow * tileSize;
        for (int row = patternRow; row <= lastRow; row += 2) {
            graphics.drawImage(GameCanvas.images[36], patternX, patternY, 20);
            patternY += tileSize << 1;
        }
        // slideX shifts an image left by animStep+1 cells, so under the cell clip the image's part
        // at that offset is shown as the frame.
        int slideX = cellX - (animStep + 1) * tileSize;
        for (int row = firstRow; row <= lastRow; ++row) {
            dirtyCells[col][row] = false;
            if ((tileTypes[col][row] & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[10], cellX, cellY, 20);
            } else if ((tileTypes[col][row] & 0x20) != 0) {
                graphics.drawImage(GameCanvas.images[35], cellX, cellY, 20);
            }
            // Holes show the backdrop instead of the board pattern.
            if (tileTypes[col][row] == 0) {
                graphics.setClip(cellX, cellY, tileSize, tileSize);
                BoardScreen.drawTileBackdrop(graphics, cellX, cellY, tileSize, tileSize);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (tileFlags[col][row] == 0 && !GameCanvas.inPauseMenu && !busy) {
                // In state 5, a cell whose gem was cleared draws its old gem from the pre-clear
                // flags at slideX, or image 7 one cell to the right of that for a penalty cell
                // (0x10). It stays dirty until the state ends.
                if (actionCode == 5 && tileFlagsBuffer[col][row] != 0) {
                    if ((tileTypes[col][row] & 0x10) != 0) {
                        graphics.drawImage(GameCanvas.images[7], slideX + tileSize, cellY, 20);
                        dirtyCells[col][row] = true;
                    } else {
                        graphics.drawImage(GameCanvas.images[tileIcons[tileFlagsBuffer[col][row] & 0x1F]], slideX, cellY + dropOffset, 20);
                        dirtyCells[col][row] = true;
                        if ((tileFlagsBuffer[col][row] & 0x40) != 0) {
                            graphics.drawImage(GameCanvas.images[58], slideX, cellY + dropOffset, 20);
                        } else if ((tileFlagsBuffer[col][row] & 0x80) != 0) {
                            graphics.drawImage(GameCanvas.images[57], slideX, cellY + dropOffset, 20);
                        }
                    }
                }
            } else if (!GameCanvas.inPauseMenu && !busy) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(GameCanvas.images[tileIcons[tileFlags[col][row] & 0x1F]], cellX, cellY, 20);
                if ((tileFlags[col][row] & 0x40) != 0) {
                    graphics.drawImage(GameCanvas.images[58], cellX, cellY, 20);
                } else if ((tileFlags[col][row] & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[57], cellX, cellY, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // A fixed cell that was just hit (0x40) plays the lock image from slideX, held at set
            // places for frames 2 and 3. An unhit fixed cell shows it still. A cell whose last
            // lock level was just removed shows it animated. Bit 8 picks image 46 over 9.
            if ((tileTypes[col][row] & 0x40) != 0 && (tileTypes[col][row] & 7) > 1) {
                int lockX;
                if (animStep == 2) {
                    lockX = cellX - tileSize;
                } else if (animStep == 3) {
                    lockX = cellX;
                } else {
                    lockX = slideX;
                }
                graphics.drawImage(GameCanvas.images[(tileTypes[col][row] & 8) != 0 ? 46 : 9], lockX, cellY, 20);
                dirtyCells[col][row] = true;
            } else if ((tileTypes[col][row] & 0x40) != 0) {
                graphics.drawImage(GameCanvas.images[(tileTypes[col][row] & 8) != 0 ? 46 : 9], slideX, cellY, 20);
                dirtyCells[col][row] = true;
            } else if ((tileTypes[col][row] & 7) > 1) {
                graphics.drawImage(GameCanvas.images[(tileTypes[col][row] & 8) != 0 ? 46 : 9], cellX, cellY, 20);
            }
            cellY += tileSize;
        }
    }

    /**
     * Loads the given level of the current set. It frees and loads the group's images, reads the
     * level data, lays out the board, fills it until a move exists, starts the clock and saves
     * progress. In the GameMidlet second set past the first level, or after endFlagB, it returns
     * to GameScreen instead.
     */
    private static void loadLevel(int level) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        slideOffset = 0;
        if (level >= 1 && GameMidlet.secondSet) {
            try {
                GameCanvas.loadProgress();
            }
            catch (Throwable throwable) {
            }
            GameScreen.instance.loadFallback();
            GameCanvas.setScene(GameScreen.instance, false);
            return;
        }
        if (endFlagB) {
            GameScreen.instance.loadFallback();
            GameCanvas.setScene(GameScreen.instance, false);
            return;
        }
        GameCanvas.needRepaint = true;
        bgIndex = bgImageIds[worldIndex * 5 + levelIndex / 5];
        for (int i = 0; i < bgImageIds.length; ++i) {
            if (bgImageIds[i] != bgIndex && bgImageIds[i] >= 0) {
                GameCanvas.images[bgImageIds[i]] = null;
            }
        }
        if (bgIndex >= 0) {
            GameCanvas.loadImage(bgIndex);
        }
        headerImage = headerTable[levelIndex / 5];
        for (int i = 0; i < headerTable.length; ++i) {
            if (headerTable[i] != headerImage) {
                GameCanvas.images[headerTable[i]] = null;
            }
        }
        GameCanvas.loadImage(headerImage);
        bodyImage = bodyTable[levelIndex / 5];
        for (int i = 0; i < bodyTable.length; ++i) {
            if (bodyTable[i] != bodyImage) {
                GameCanvas.images[bodyTable[i]] = null;
            }
        }
        GameCanvas.loadImage(bodyImage);
        tileCount = 0;
        // Level files are numbered from 1, and the second set adds 25, so level 0 of the second
        // set reads /L26.dat.
        int fileIndex = level + (secondSet ? 25 : 0);
        InputStream stream = GameCanvas.canvas.getClass().getResourceAsStream("/L" + (fileIndex + 1) + ".dat");
        if (stream == null) {
            // no separate level file: skip to the level's entry inside the packed file
            try {
                byte[] skipBuffer = new byte[1024];
                stream = GameCanvas.canvas.getClass().getResourceAsStream("/levels.bin");
                // The packed file starts with 4 bytes and then one 4-byte entry per level. The
                // loop skips by what read actually returned, which can be less than asked.
                for (int remaining = 4 + (fileIndex << 2); remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
                }
                // Big-endian offset of the level's data, counted from the end of its entry; bytes
                // 0,0,1,0 mean 256 bytes.
                int offset = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                for (int remaining = offset; remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
                }
                // Four more bytes are passed, leaving the stream at the level data that the code
                // below reads, as with a separate level file.
                stream.read();
                stream.read();
                stream.read();
                stream.read();
            }
            catch (IOException ioException) {
            }
        }
        try {
            boardCols = 8;
            boardRows = 8;
            // The board area reaches down at least to where the footer image fits at the screen
            // bottom.
            boardBottomY = boardRows * tileSize + 0;
            if (boardBottomY < GameCanvas.screenHeight - GameCanvas.images[61].getHeight()) {
                boardBottomY = GameCanvas.screenHeight - GameCanvas.images[61].getHeight();
            }
            BoardScreen.setupGradient(0, boardBottomY);
            gemKindCount = stream.read();
            // The second byte times 720 ticks, plus 1440 in worlds above 0; a byte of 10 gives
            // 7200, or 8640 in world 1. Even the largest value, 255*720+1440 = 185040, keeps
            // 10000*timeLeft in nextLevel within int range.
            timeLimit = stream.read() * 720;
            if (worldIndex > 0) {
                timeLimit += 1440;
            }
            difficulty = stream.read();
            // Centres the board. Small screens centre it in the width minus 8 pixels, leaving room
            // at the right for the vertical time bar.
            int halfBoardWidth = boardCols * tileSize >> 1;
            if (largeScreen) {
                boardOriginX = (GameCanvas.screenWidth >> 1) - halfBoardWidth + 0;
                boardOriginY = 0;
                if (boardOriginX < 0) {
                    boardOriginX = 0;
                }
                if (boardOriginY < 0) {
                    boardOriginY = 0;
                }
            } else {
                boardOriginX = (GameCanvas.screenWidth - 8 >> 1) - halfBoardWidth + 0;
                boardOriginY = 0;
            }
            // 64 cell bytes follow in row order. A cell with a type above 1, bit 8 or any
            // high-nibble bit shows the matching tip the first time one appears.
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    byte cell;
                    if (((cell = (byte) stream.read()) & 7) > 1) {
                        if ((cell & 8) != 0) {
                            BoardScreen.showTip(5);
                        } else {
                            BoardScreen.showTip(3);
                        }
                    }
                    if ((cell & 0xf0) > 0) {
                        if ((cell & 0x80) != 0) {
                            BoardScreen.showTip(5);
                        } else {
                            BoardScreen.showTip(4);
                        }
                    }
                    // The high nibble goes to the flags and the low nibble to the type; fillBoard
                    // later puts a gem kind into the low five flag bits.
                    tileFlags[col][row] = (byte) (cell & 0xf0);
                    tileTypes[col][row] = (byte) (cell & ~0xf0);
                    if (cell != 0) {
                        ++tileCount;
                    }
                }
            }
            levelIndex = level;
        }
        catch (IOException ioException) {
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception exception) {
            }
        }
        // Starts the cursor at the board centre, stepping right past holes.
        int startCol = boardCols / 2;
        int startRow = boardRows / 2;
        for (; tileTypes[startCol][startRow] == 0; ++startCol) {
        }
        // Called twice so that prevCol and prevRow also point at the start cell, and nothing is
        // erased at the previous level's cursor place.
        BoardScreen.setCursor(startCol, startRow);
        BoardScreen.setCursor(startCol, startRow);
        int attempts = 0;
        moveCount = 0;
        BoardScreen.computeColumnBounds();
        BoardScreen.fillBoard();
        boolean hasMove;
        // The first fill plus up to three refills, four boards in all, are tried for a board with
        // a move.
        for (hasMove = BoardScreen.findMove(); !hasMove && attempts < 3; hasMove = BoardScreen.findMove()) {
            ++attempts;
            BoardScreen.fillBoard();
        }
        if (!hasMove) {
            throw new RuntimeException("Couldn't generate a non-losing level.");
        }
        if (levelIndex == 0 && worldIndex >= 1) {
            BoardScreen.showTip(7);
        }
        BoardScreen.applyAction(0);
        BoardScreen.clearMarks();
        flashTimer = 0;
        flashCounter = 0;
        boardChanged = false;
        GameCanvas.needRepaint = true;
        // The clock is full and boardChanged is false, so the clock stays still until the first
        // swap.
        timeLeft = timeLimit;
        try {
            GameCanvas.saveProgress();
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Fills colTopRow and colBottomRow from tileTypes. It has to run after a level's cells are
     * read and before fillBoard, which keeps kinds 10 and 12 off colBottomRow.
     */
    private static void computeColumnBounds() {
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return;
        }
        for (int col = 0; col < boardCols; ++col) {
            colTopRow[col] = -1;
            colBottomRow[col] = -1;
            for (int row = 0; row < boardRows; ++row) {
                if (tileTypes[col][row] != 0) {
                    colTopRow[col] = row;
                    break;
                }
            }
            for (int row = boardRows - 1; row >= 0; --row) {
                if (tileTypes[col][row] != 0) {
                    colBottomRow[col] = row;
                    break;
                }
            }
        }
    }

    /**
     * Moves the cursor, keeping the old cell for eraseOldCursor and asking for a cursor redraw.
     */
    private static void setCursor(int col, int row) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        needRedraw = true;
        prevRow = cursorRow;
        prevCol = cursorCol;
        cursorRow = row;
        cursorCol = col;
    }

    /**
     * Writes a cell's flag byte and marks the cell dirty; moves and refills go through it so that
     * the screen follows.
     */
    private static void setTile(int col, int row, int value) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        dirtyCells[col][row] = true;
        tileFlags[col][row] = (byte) value;
    }

    /**
     * The level is done when every board cell carries its 0x80 mark; holes are ignored.
     */
    private static boolean isLevelDone() {
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return false;
        }
        // A set forceLevelDone flag counts once as a finished board and is then cleared.
        if (forceLevelDone) {
            forceLevelDone = false;
            return true;
        }
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if ((tileTypes[col][row] & 0x80) == 0 && tileTypes[col][row] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One falling pass, from the bottom row up. Each empty plain cell takes the flag byte of the
     * plain cell above and empties that cell, so a column of gems moves down one cell per pass,
     * and each column's top cell gets a new gem from randomTile when it is empty. A fixed cell
     * above stops the fall.
     */
    private boolean dropTiles() {
        if (keyStamp6 != IntegrityTable.keys[6]) {
            return false;
        }
        boolean gapFound = false;
        boolean tileMoved = false;
        for (int row = boardRows - 1; row >= 1; --row) {
            for (int col = boardCols - 1; col >= 0; --col) {
                if (tileFlags[col][row] == 0 && (tileTypes[col][row] & 7) == 1) {
                    if ((tileTypes[col][row - 1] & 7) == 1) {
                        byte falling;
                        if ((falling = tileFlags[col][row - 1]) == 0) {
                            gapFound = true;
                        } else {
                            tileMoved = true;
                            // A moved gem keeps 0x20 while the cell under it is empty or itself
                            // falling, so it still cannot be picked up; otherwise 0x20 is dropped.
                            // Cells that are not empty plain cells lose 0x20 here too.
                            if (row != boardRows - 1 && tileTypes[col][row + 1] != 0 && (tileFlags[col][row + 1] == 0 || (tileFlags[col][row + 1] & 0x20) != 0)) {
                                falling = (byte) (falling & ~0x20 | 0x20);
                            } else {
                                falling &= ~0x20;
                            }
                        }
                        // A gem falling into the cursor cell drops the current selection.
                        if (col == cursorCol && row == cursorRow && selectMode) {
                            selectMode = false;
                        }
                        BoardScreen.setTile(col, row, falling);
                        BoardScreen.setTile(col, row - 1, 0);
                    }
                } else if ((tileTypes[col][row] & 7) != 0) {
                    tileFlags[col][row] &= ~0x20;
                }
            }
        }
        for (int col = boardCols - 1; col >= 0; --col) {
            if (colTopRow[col] != -1 && (tileTypes[col][colTopRow[col]] & 7) == 1 && tileFlags[col][colTopRow[col]] == 0) {
                BoardScreen.setTile(col, colTopRow[col], BoardScreen.randomTile());
                tileMoved = true;
            }
        }
        // True when the pass met an empty cell under another empty cell and something moved or
        // spawned, so another pass is needed. A single hole is refilled in one pass: the gems
        // above shift down one, a new gem enters at the top, and the pass returns false.
        if (gapFound && tileMoved) {
            return true;
        }
        return false;
    }

    /**
     * Returns a gem flag byte: kind 10 with a difficulty-based chance once moveCount is over 25,
     * kind 12 with a 6 in 128 chance except on world 0 level 0, and otherwise an ordinary kind
     * from 1 to gemKindCount. The top seven bits of a random int give each 0 to 127 roll.
     */
    private static byte randomTile() {
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return 0;
        }
        // A difficulty whose low four bits are 3 gives each new gem a 3 in 128 chance of being
        // kind 10.
        if ((difficulty & 0xf) != 0 && moveCount > 25 && GameCanvas.random.nextInt() >>> 25 < (difficulty & 0xf)) {
            BoardScreen.showTip(6);
            return 10;
        }
        int roll;
        if ((roll = GameCanvas.random.nextInt()) >>> 25 < 6 && (levelIndex >= 1 || worldIndex > 0)) {
            BoardScreen.showTip(1);
            return 12;
        }
        // roll>>>16 is not negative, so the remainder runs 0 to gemKindCount-1; 40000 % 5 + 1
        // gives kind 1.
        return (byte) ((roll >>> 16) % gemKindCount + 1);
    }

    /**
     * Swaps the picked gem with a neighbour when both cells are plain cells free of 0x40 and 0x80.
     * The swap stands (state 6) if either cell now forms a match or the target had no gem.
     * Otherwise the grid is restored at once, and states 7 and 8 show the gems going and coming
     * back. A pair that cannot swap just lets the board fall and be rechecked.
     */
    private void trySwap(int fromCol, int fromRow, int toCol, int toRow) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        boolean intoEmpty = false;
        boardChanged = true;
        // A move into an empty board cell sets extraMoveFlag even without a match, so state 3 runs
        // one fall cycle for it.
        if (tileFlags[toCol][toRow] == 0 && tileTypes[toCol][toRow] != 0) {
            intoEmpty = true;
            extraMoveFlag = true;
        }
        if ((tileTypes[fromCol][fromRow] & 7) == 1 && (tileFlags[fromCol][fromRow] & 0x40) == 0 && (tileFlags[fromCol][fromRow] & 0x80) == 0 && (tileTypes[toCol][toRow] & 7) == 1 && (tileFlags[toCol][toRow] & 0x40) == 0 && (tileFlags[toCol][toRow] & 0x80) == 0) {
            byte moving = tileFlags[fromCol][fromRow];
            BoardScreen.setTile(fromCol, fromRow, tileFlags[toCol][toRow]);
            BoardScreen.setTile(toCol, toRow, moving);
            // The animation runs from the top-left cell of the pair. swapTileB is read after the
            // swap, so it is the gem that ends there.
            swapCol = fromCol < toCol ? fromCol : toCol;
            swapRow = fromRow < toRow ? fromRow : toRow;
            swapTileB = tileFlags[swapCol][swapRow];
            if (fromRow == toRow) {
                swapTileA = tileFlags[swapCol + 1][swapRow];
                swapHorizontal = true;
            } else {
                swapTileA = tileFlags[swapCol][swapRow + 1];
                swapHorizontal = false;
            }
            selectMode = false;
            // isMatchAt also sets 0x20 on a matching cell. A refused swap reverts the grid before
            // the animation starts, while swapTileA and swapTileB still hold the swapped images.
            if (!BoardScreen.isMatchAt(fromCol, fromRow) && !BoardScreen.isMatchAt(toCol, toRow) && !intoEmpty) {
                byte restored = tileFlags[fromCol][fromRow];
                BoardScreen.setTile(fromCol, fromRow, tileFlags[toCol][toRow]);
                BoardScreen.setTile(toCol, toRow, restored);
                BoardScreen.applyAction(7);
                return;
            }
            BoardScreen.applyAction(6);
            return;
        }
        dirtyCells[fromCol][fromRow] = true;
        BoardScreen.applyAction(2);
    }

    /**
     * After a swap animation, the cursor moves to the other cell of the pair, following the picked
     * gem.
     */
    private static void moveCursorTowardSwap() {
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return;
        }
        if (swapHorizontal) {
            if (cursorCol == swapCol) {
                BoardScreen.setCursor(cursorCol + 1, cursorRow);
                return;
            }
            BoardScreen.setCursor(cursorCol - 1, cursorRow);
            return;
        }
        if (cursorRow == swapRow) {
            BoardScreen.setCursor(cursorCol, cursorRow + 1);
            return;
        }
        BoardScreen.setCursor(cursorCol, cursorRow - 1);
    }

    /**
     * Scores a cell. The first time, it sets 0x80 and 0x20 and raises moveCount; an already marked
     * cell only gets particles.
     */
    private void markCell(int col, int row) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        if ((tileTypes[col][row] & 0x80) == 0) {
            ++moveCount;
            tileTypes[col][row] |= 0xa0;
        }
        this.spawnParticles(col * tileSize + 0, row * tileSize + 0, 32);
    }

    /**
     * Removes the matched gems in one pass and scores them. Results go into tileFlagsBuffer while
     * tileFlags stays as it was, so isMatchAt sees the same board for every cell; in an L of two
     * three-gem lines, the corner is still there when the second line is tested. When nothing
     * clears, it returns false and resets comboCount.
     */
    private boolean clearMatches() {
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return false;
        }
        int cleared = 0;
        int matched = 0;
        int points = 0;
        boolean hasGap = false;
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                boolean penalty = false;
                int gem = tileFlags[col][row] & 0x1f;
                // Kind-10 and kind-12 gems on a column's bottom cell are removed without points.
                if (row == colBottomRow[col] && (gem == 10 || gem == 12)) {
                    tileFlagsBuffer[col][row] = 0;
                    dirtyCells[col][row] = true;
                    ++cleared;
                } else if (gem != 0 && BoardScreen.isMatchAt(col, row)) {
                    if ((tileTypes[col][row] & 7) == 1) {
                        boolean locked = false;
                        // Overlay gems stay in place: a 0x40 gem loses its overlay, and a 0x80 gem
                        // drops to 0x40.
                        if ((tileFlags[col][row] & 0x40) != 0) {
                            tileFlagsBuffer[col][row] = (byte) (tileFlags[col][row] & ~0x40);
                            locked = true;
                        } else if ((tileFlags[col][row] & 0x80) != 0) {
                            tileFlagsBuffer[col][row] = (byte) (tileFlags[col][row] & ~0x80);
                            tileFlagsBuffer[col][row] = (byte) (tileFlagsBuffer[col][row] | 0x40);
                            locked = true;
                        } else {
                            tileFlagsBuffer[col][row] = 0;
                        }
                        cellMarks[col][row] = 0;
                        if (locked) {
                            this.spawnParticles(col * tileSize + 0, row * tileSize + 0, 32);
                            dirtyCells[col][row] = true;
                            ++cleared;
                        } else if (gem == 12) {
                            pendingBonus = true;
                            this.markCell(col, row);
                        } else if (gem == 10 && comboCount == 0) {
                            cellMarks[col][row] = -75;
                            points -= 75;
                            penalty = true;
                            this.spawnParticles(col * tileSize + 0, row * tileSize + 0, 32);
                            if ((tileTypes[col][row] & 0x80) != 0 && worldIndex >= 1) {
                                --moveCount;
                            } else {
                                tileTypes[col][row] &= ~0x20;
                            }
                            tileTypes[col][row] &= ~0x80;
                            tileTypes[col][row] |= 0x10;
                        } else if ((tileTypes[col][row] & 0x80) == 0) {
                            // In worlds above 0 a cell needs two matches: the first sets 0x20 for
                            // 25 points, and the second marks it for 50. In world 0 one match
                            // marks it.
                            if (worldIndex >= 1 && (tileTypes[col][row] & 0x20) == 0) {
                                this.spawnParticles(col * tileSize + 0, row * tileSize + 0, 32);
                                tileTypes[col][row] |= 0x20;
                                points += 25;
                                cellMarks[col][row] += 25;
                            } else {
                                this.markCell(col, row);
                                points += 50;
                                cellMarks[col][row] += 50;
                            }
                        } else {
                            this.spawnParticles(col * tileSize + 0, row * tileSize + 0, 32);
                        }
                        ++cleared;
                        if (!penalty) {
                            ++matched;
                        }
                        dirtyCells[col][row] = true;
                    } else {
                        // A fixed cell keeps its gem and loses one level; 0x40 starts the hit
                        // animation and bit 8 is cleared.
                        tileFlagsBuffer[col][row] = tileFlags[col][row];
                        tileTypes[col][row]--;
                        tileTypes[col][row] |= 0x40;
                        tileTypes[col][row] &= ~8;
                        dirtyCells[col][row] = true;
                        ++cleared;
                    }
                } else {
                    // Untouched cells are copied over. A board cell without a gem shows tip 2 when
                    // nothing clears, unless the move went into an empty cell.
                    tileFlagsBuffer[col][row] = tileFlags[col][row];
                    if (gem == 0 && tileTypes[col][row] != 0 && !extraMoveFlag) {
                        hasGap = true;
                    }
                }
            }
        }
        // The swap makes the new board current, and tileFlagsBuffer keeps the old one for the
        // state-5 animation.
        byte[][] swapped = tileFlagsBuffer;
        tileFlagsBuffer = tileFlags;
        tileFlags = swapped;
        if (cleared == 0) {
            comboCount = 0;
            if (hasGap) {
                BoardScreen.showTip(2);
            }
            return false;
        }
        // A clear of n cells adds n-2: three cells on a quiet board give 1, and a following
        // four-cell cascade makes it 4. Three unmarked world-0 gems at combo 1 score 3*50 + 3*1 =
        // 153, and each shows 51.
        comboCount += cleared - 3 + 1;
        if (comboCount > 10) {
            comboCount = 10;
        }
        flashTimer = 5;
        for (int col = 0; col < boardCols; ++col) {
            for (int row = 0; row < boardRows; ++row) {
                if (cellMarks[col][row] >= 0) {
                    cellMarks[col][row] += comboCount;
                }
            }
        }
        BoardScreen.addScore(points + matched * comboCount);
        return true;
    }

    /**
     * Adds points, negative for penalties, and floors the score at 0. Reaching goalScore gives one
     * life, starts the 18-frame popup and raises the goal by 50000; one call gives at most one
     * life.
     */
    public static void addScore(int points) {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        score += points;
        if (score >= goalScore) {
            ++lives;
            flashCounter = 18;
            GameCanvas.needRepaint = true;
            goalScore += 50000;
        }
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Sets every cell's point text to none (-1).
     */
    private static void clearMarks() {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                cellMarks[col][row] = -1;
            }
        }
    }

    /**
     * True when the gem kind at the cell runs three or more along its row or column, counting the
     * cell itself. Only the low five bits are compared, so overlays do not break a run but an
     * empty cell does. Kinds 3,3,3 in columns 2 to 4 give a run of 3 from any of them. A true
     * result also sets 0x20 on that cell.
     */
    private static boolean isMatchAt(int col, int row) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return false;
        }
        int gem;
        if ((gem = tileFlags[col][row] & 0x1f) == 0) {
            return false;
        }
        int rowRun = 0;
        for (int c = col; c >= 0 && (tileFlags[c][row] & 0x1f) == gem; --c) {
            ++rowRun;
        }
        for (int c = col + 1; c < boardCols && (tileFlags[c][row] & 0x1f) == gem; ++c) {
            ++rowRun;
        }
        if (rowRun >= 3) {
            tileFlags[col][row] |= 0x20;
            return true;
        }
        int columnRun = 0;
        for (int r = row; r >= 0 && (tileFlags[col][r] & 0x1f) == gem; --r) {
            ++columnRun;
        }
        for (int r = row + 1; r < boardRows && (tileFlags[col][r] & 0x1f) == gem; ++r) {
            ++columnRun;
        }
        if (columnRun >= 3) {
            tileFlags[col][row] |= 0x20;
            return true;
        }
        return false;
    }

    /**
     * Next index, clamped to the last one: nextIndex(7, 8) is 7.
     */
    private static final int nextIndex(int index, int count) {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return 0;
        }
        if (index >= count - 1) {
            return count - 1;
        }
        return index + 1;
    }

    /**
     * Shows tip text once per tip: the bit is cleared from tipMask, and the dialog pauses the
     * game through busy.
     */
    private static void showTip(int tip) {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        int bit = 1 << tip;
        if ((tipMask & bit) == 0) {
            return;
        }
        tipMask &= ~bit;
        GameScreen.textBuf.setLength(0);
        GameScreen.textBuf.append(GameCanvas.mainFont.getString(messageIds[tip]));
        // The text box has the board's size, capped to the screen, and is centred at the top.
        int boardWidth = boardCols * tileSize;
        int boardHeight = boardRows * tileSize + 0;
        int boxWidth = boardWidth > GameCanvas.screenWidth ? GameCanvas.screenWidth : boardWidth;
        int boxHeight = boardHeight > GameCanvas.screenHeight ? GameCanvas.screenHeight : boardHeight;
        GameCanvas.showText(GameCanvas.screenWidth - boxWidth >> 1, 0, boxWidth + 0, boxHeight, GameScreen.textBuf, false, false, true);
        busy = true;
        GameCanvas.needRepaint = true;
        GameCanvas.waitingInput = false;
    }

    /**
     * Puts a random gem on every board cell, row by row, and clears the flags of holes. A pick
     * that would make three in a row with the two cells to its left, or the two above it, is
     * rejected and redrawn. Earlier cells never hold three in a row, so a run of exactly 2 is the
     * only case to catch.
     */
    private static void fillBoard() {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                dirtyCells[col][row] = true;
                if (tileTypes[col][row] != 0) {
                    while (true) {
                        byte tile;
                        byte gem;
                        // bonus gems are never placed on a column's bottom cell
                        for (gem = (byte) ((tile = BoardScreen.randomTile()) & 0x1f); row == colBottomRow[col] && (gem == 12 || gem == 10); gem = (byte) ((tile = BoardScreen.randomTile()) & 0x1f)) {
                        }
                        if (col >= 2) {
                            int run = 0;
                            for (int c = col - 1; c >= 0 && (tileFlags[c][row] & 0x1f) == gem; --c) {
                                ++run;
                            }
                            if (run == 2) {
                                continue;
                            }
                        }
                        if (row >= 2) {
                            int run = 0;
                            for (int r = row - 1; r >= 0 && (tileFlags[col][r] & 0x1f) == gem; --r) {
                                ++run;
                            }
                            if (run == 2) {
                                continue;
                            }
                        }
                        // Keeps the level's flag bits on this cell and replaces the gem kind of an
                        // earlier fill.
                        tileFlags[col][row] = (byte) (tileFlags[col][row] & ~0x1f | tile);
                        break;
                    }
                } else {
                    tileFlags[col][row] = 0;
                }
            }
        }
    }

    /**
     * Looks for a swap that would make a match, scanning from the bottom row up, and stores it in
     * srcCol and srcRow and dstCol and dstRow for the hint. A horizontal swap into an empty cell
     * also counts. When nothing is found, an unused bonus in bonusCount still lets play go on,
     * with hintFlag set.
     */
    private static boolean findMove() {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return false;
        }
        boolean hasEmptySwap = false;
        hintFlag = false;
        // A pending forceNoMove forces one "no move" result, which costs a life.
        if (forceNoMove) {
            forceNoMove = false;
            return false;
        }
        // The first real match found in this order, bottom row up and left to right within a row,
        // is the one returned.
        for (int row = boardRows - 1; row >= 0; --row) {
            for (int col = 0; col < boardCols; ++col) {
                for (int pattern = 0; pattern < 8; ++pattern) {
                    int base = pattern * 10;
                    // Each pattern is tried as stored and then transposed: the second test swaps
                    // every row and column offset, so one table covers both directions.
                    if (col + matchPatterns[base] < boardCols && row + matchPatterns[base + 1] < boardRows) {
                        int firstCol = col + matchPatterns[base + 2];
                        int firstRow = row + matchPatterns[base + 3];
                        int secondCol = col + matchPatterns[base + 4];
                        int secondRow = row + matchPatterns[base + 5];
                        int thirdCol = col + matchPatterns[base + 6];
                        int thirdRow = row + matchPatterns[base + 7];
                        int fourthCol = col + matchPatterns[base + 8];
                        int fourthRow = row + matchPatterns[base + 9];
                        int gem = tileFlags[firstCol][firstRow] & 0x1f;
                        if ((tileTypes[firstCol][firstRow] & 7) == 1 && (tileFlags[firstCol][firstRow] != 0 || tileFlags[secondCol][secondRow] != 0) && (tileTypes[secondCol][secondRow] & 7) == 1 && (tileFlags[firstCol][firstRow] & 0x40) == 0 && (tileFlags[firstCol][firstRow] & 0x80) == 0 && (tileFlags[secondCol][secondRow] & 0x40) == 0 && (tileFlags[secondCol][secondRow] & 0x80) == 0 && gem == (tileFlags[thirdCol][thirdRow] & 0x1f) && gem == (tileFlags[fourthCol][fourthRow] & 0x1f) && gem != 0) {
                            srcCol = firstCol;
                            srcRow = firstRow;
                            dstCol = secondCol;
                            dstRow = secondRow;
                            return true;
                        }
                        // A swap of a gem into a horizontally adjacent empty cell is kept as a
                        // fallback. A later one overwrites it, and a real match still returns
                        // first.
                        if ((tileFlags[firstCol][firstRow] != 0 ^ tileFlags[secondCol][secondRow] != 0) && (tileTypes[firstCol][firstRow] & 7) == 1 && (tileFlags[firstCol][firstRow] & 0x40) == 0 && (tileFlags[firstCol][firstRow] & 0x80) == 0 && (tileTypes[secondCol][secondRow] & 7) == 1 && (tileFlags[secondCol][secondRow] & 0x40) == 0 && (tileFlags[secondCol][secondRow] & 0x80) == 0 && firstRow == secondRow) {
                            hasEmptySwap = true;
                            srcCol = firstCol;
                            srcRow = firstRow;
                            dstCol = secondCol;
                            dstRow = secondRow;
                        }
                    }
                    if (col + matchPatterns[base + 1] < boardCols && row + matchPatterns[base] < boardRows) {
                        int firstCol = col + matchPatterns[base + 3];
                        int firstRow = row + matchPatterns[base + 2];
                        int secondCol = col + matchPatterns[base + 5];
                        int secondRow = row + matchPatterns[base + 4];
                        int thirdCol = col + matchPatterns[base + 7];
                        int thirdRow = row + matchPatterns[base + 6];
                        int fourthCol = col + matchPatterns[base + 9];
                        int fourthRow = row + matchPatterns[base + 8];
                        int gem = tileFlags[firstCol][firstRow] & 0x1f;
                        if ((tileTypes[firstCol][firstRow] & 7) == 1 && (tileTypes[secondCol][secondRow] & 7) == 1 && (tileFlags[firstCol][firstRow] & 0x40) == 0 && (tileFlags[firstCol][firstRow] & 0x80) == 0 && (tileFlags[secondCol][secondRow] & 0x40) == 0 && (tileFlags[secondCol][secondRow] & 0x80) == 0 && (tileFlags[firstCol][firstRow] != 0 || tileFlags[secondCol][secondRow] != 0) && gem == (tileFlags[thirdCol][thirdRow] & 0x1f) && gem == (tileFlags[fourthCol][fourthRow] & 0x1f) && gem != 0) {
                            srcCol = firstCol;
                            srcRow = firstRow;
                            dstCol = secondCol;
                            dstRow = secondRow;
                            return true;
                        }
                        if ((tileFlags[firstCol][firstRow] != 0 ^ tileFlags[secondCol][secondRow] != 0) && (tileTypes[firstCol][firstRow] & 7) == 1 && (tileFlags[firstCol][firstRow] & 0x40) == 0 && (tileFlags[firstCol][firstRow] & 0x80) == 0 && (tileTypes[secondCol][secondRow] & 7) == 1 && (tileFlags[secondCol][secondRow] & 0x40) == 0 && (tileFlags[secondCol][secondRow] & 0x80) == 0 && firstRow == secondRow) {
                            hasEmptySwap = true;
                            srcCol = firstCol;
                            srcRow = firstRow;
                            dstCol = secondCol;
                            dstRow = secondRow;
                        }
                    }
                }
            }
        }
        if (hasEmptySwap) {
            return true;
        }
        if (bonusCount > 0) {
            hintFlag = true;
            return true;
        }
        return false;
    }

    /**
     * True when the cursor cell, or its right, lower or lower-right neighbour (the cells the
     * cursor sprite overlaps), is dirty; paint then redraws the cursor.
     */
    private static boolean isCursorDirtyVisible() {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return false;
        }
        if (dirtyCells[cursorCol][cursorRow]) {
            return true;
        }
        if (cursorCol < boardCols - 1 && dirtyCells[cursorCol + 1][cursorRow]) {
            return true;
        }
        if (cursorRow < boardRows - 1 && dirtyCells[cursorCol][cursorRow + 1]) {
            return true;
        }
        if (cursorCol < boardCols - 1 && cursorRow < boardRows - 1 && dirtyCells[cursorCol + 1][cursorRow + 1]) {
            return true;
        }
        return false;
    }

    /**
     * Takes a life, saves progress and opens the life-lost screen. Reason 0 is the clock running
     * out, with the theme's altImageIds image, text 127 and sound 6. Reason 1 is no move left,
     * with the iconImageIds image and text 128.
     */
    private static void loseLife(int reason) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        --lives;
        try {
            GameCanvas.saveProgress();
        }
        catch (Throwable throwable) {
        }
        switch (reason) {
            case 0: {
                msgImageIndex = altImageIds[themeIndex];
                lossTextId = 127;
                GameCanvas.soundManager.play(6);
                break;
            }
            case 1: {
                msgImageIndex = iconImageIds[themeIndex];
                lossTextId = 128;
                break;
            }
            default:
                break;
        }
        BoardScreen.applyAction(-4);
    }

    /**
     * Keeps the farthest world and level reached during started play, in worlds 0 and 1 only.
     * Reaching a higher world replaces the level with the new one.
     */
    private static void recordBest(int world, int level) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        if (!started) {
            return;
        }
        if (world >= 2) {
            return;
        }
        if (world > worldBestX) {
            worldBestX = world;
            worldBestY = level;
            return;
        }
        if (world == worldBestX && level > worldBestY) {
            worldBestY = level;
        }
    }

    /**
     * Finishes the level: it records progress, steps to the next level, computes the time bonus
     * and adds it to the score at once, picks the next story text, saves progress and opens the
     * level-complete screen.
     */
    private void nextLevel() {
        if (keyStamp1 != IntegrityTable.keys[1]) {
            return;
        }
        BoardScreen.recordBest(worldIndex, levelIndex);
        if (started) {
            ++levelIndex;
        }
        // The bonus is the share of the clock left, out of 10000: a quarter left gives 2500.
        targetScore = 10000 * timeLeft / timeLimit;
        if (targetScore < 0) {
            targetScore = 0;
        }
        shownScore = 0;
        BoardScreen.addScore(targetScore);
        // At the end of a set, the world's closing text is shown. After world 0, endFlagA queues
        // the next world's first text; after later worlds, endFlagB makes loadLevel go back to the
        // menu. Past world 1, play switches to the second set, back at world 0.
        if (secondSet && levelIndex >= 5 || !secondSet && levelIndex >= 25) {
            promptId = worldPrompts[worldIndex];
            subPromptId = -1;
            if (worldIndex < 1) {
                endFlagA = true;
                endFlagB = false;
            } else {
                endFlagB = true;
            }
            levelIndex = 0;
            ++worldIndex;
            if (worldIndex >= 2) {
                secondSet = worldIndex == 2;
                worldIndex = 0;
            }
        } else {
            promptId = promptTable[worldIndex * 25 + levelIndex];
            subPromptId = subPromptTable[worldIndex * 25 + levelIndex];
        }
        try {
            GameCanvas.saveProgress();
        }
        catch (Throwable throwable) {
        }
        BoardScreen.applyAction(-3);
    }

    /**
     * Rounds down to an even value: 5 gives 4, and 4 stays 4.
     */
    private static int alignEven(int value) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return 0;
        }
        return value & ~1;
    }

    /**
     * Starts a burst of count particles in a free slot, the last free one of the 16; with none
     * free the burst is dropped. Particles start on an 8-wide grid from (x,y), with speeds from -4
     * to 4 and a frame from 0 to 4.
     */
    private void spawnParticles(int x, int y, int count) {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < 16; ++i) {
            if (!this.particleSlots[i]) {
                slot = i;
            }
        }
        if (slot < 0) {
            return;
        }
        this.particleSlots[slot] = true;
        int base = slot * 32;
        for (int i = 0; i < count; ++i) {
            int index = base + i;
            this.particleX[index] = x + (i & 7);
            this.particleY[index] = y + (i >> 3);
            this.particleDX[index] = GameCanvas.random.nextInt() % 5;
            this.particleDY[index] = GameCanvas.random.nextInt() % 5;
            this.particleLife[index] = Math.abs(GameCanvas.random.nextInt() % 5);
        }
    }

    /**
     * Moves each live burst one step with gravity, dy growing by 1 per update, and ages the frames
     * every third update. A burst stays alive while any particle is below frame 5, and a live
     * burst asks for a repaint.
     */
    private void updateParticles() {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        ++this.particleTick;
        if (this.particleTick >= 3) {
            this.particleTick = 0;
        }
        for (int slot = 0; slot < 16; ++slot) {
            if (this.particleSlots[slot]) {
                int base = slot * 32;
                this.particleSlots[slot] = false;
                for (int i = 0; i < 32; ++i) {
                    int index = base + i;
                    this.particleX[index] += this.particleDX[index];
                    this.particleY[index] += this.particleDY[index];
                    this.particleDY[index]++;
                    if (this.particleTick == 0) {
                        this.particleLife[index]++;
                    }
                    if (this.particleLife[index] < 5) {
                        this.particleSlots[slot] = true;
                        GameCanvas.needRepaint = true;
                    }
                }
            }
        }
    }

    /**
     * Draws each live, on-screen particle's frame of image 47 by shifting the image up frame*size
     * under a one-particle clip. Nothing is drawn under the pause menu or a tip dialog.
     */
    private void drawParticles(Graphics graphics) {
        if (keyStamp7 != IntegrityTable.keys[7]) {
            return;
        }
        if (!GameCanvas.inPauseMenu && !busy) {
            int size = GameCanvas.images[47].getWidth();
            for (int slot = 0; slot < 16; ++slot) {
                if (this.particleSlots[slot]) {
                    int base = slot * 32;
                    for (int i = 0; i < 32; ++i) {
                        int index = base + i;
                        int x = this.particleX[index];
                        int y = this.particleY[index];
                        int frame;
                        if ((frame = this.particleLife[index]) < 5 && this.particleX[index] + size > 0 && this.particleX[index] < GameCanvas.screenWidth && this.particleY[index] + size > 0 && this.particleY[index] < GameCanvas.screenHeight) {
                            graphics.setClip(x, y, size, size);
                            graphics.drawImage(GameCanvas.images[47], x, y - frame * size, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records points. With a network session, it also starts NetworkTask 18 and uses the session's
     * name; otherwise it uses the player's name or default text 144. It returns true when the
     * local table took the score or a network submit started, and false in the GameMidlet second
     * set.
     */
    public static boolean submitScore(int points) {
        if (keyStamp6 != IntegrityTable.keys[6]) {
            return false;
        }
        if (GameMidlet.secondSet) {
            return false;
        }
        boolean submitted = false;
        String name;
        if (NetworkTask.active && !NetworkTask.done) {
            name = NetworkTask.userName.toString().trim();
            new NetworkTask(18, null, null, points).start();
            submitted = true;
        } else if (GameCanvas.playerName.length() > 0) {
            name = GameCanvas.playerName.toString();
        } else {
            name = GameCanvas.mainFont.getString(144);
        }
        GameScreen.editRow = GameScreen.insertHighScore(points);
        if (GameScreen.editRow != -1) {
            GameCanvas.highScoreNames[GameScreen.editRow].setLength(0);
            GameCanvas.highScoreNames[GameScreen.editRow].append(name);
            try {
                GameCanvas.saveProgress();
            }
            catch (Throwable throwable) {
            }
            return true;
        }
        return submitted;
    }

    /**
     * Black box with a grey border, in the same 10,58,152,118 rectangle that the score dialogs
     * pass to showText.
     */
    private static void drawPanel(Graphics graphics) {
        if (keyStamp0 != IntegrityTable.keys[0]) {
            return;
        }
        graphics.setClip(10, 58, 152, 118);
        graphics.setColor(0);
        graphics.fillRect(10, 58, 152, 118);
        graphics.setColor(10066329);
        graphics.drawRect(10, 58, 151, 117);
    }

    /**
     * The divisor 1638400 is 25 in 16.16, so each colour step is a 25th of its range and gradBand
     * a 25th of the height, in whole pixels. Red going from 178 to 251 steps by 2.92, and a height
     * of 200 gives 8-pixel bands.
     */
    private static void setupGradient(int top, int bottom) {
        if (keyStamp3 != IntegrityTable.keys[3]) {
            return;
        }
        gradStepR = BoardScreen.fixedDiv(tintTo[0] - tintFrom[0] << 16, 1638400);
        gradStepG = BoardScreen.fixedDiv(tintTo[1] - tintFrom[1] << 16, 1638400);
        gradStepB = BoardScreen.fixedDiv(tintTo[2] - tintFrom[2] << 16, 1638400);
        gradBand = BoardScreen.fixedDiv(bottom - top << 16, 1638400);
        gradBand >>= 16;
    }

    /**
     * Fills from y down to y+height with horizontal bands, starting at the band that holds y and
     * advancing each channel one step per band. Colours use the integer part of the 16.16 values.
     */
    private static void drawGradient(Graphics graphics, int x, int y, int width, int height) {
        if (keyStamp5 != IntegrityTable.keys[5]) {
            return;
        }
        int startRed = tintFrom[0] << 16;
        int startGreen = tintFrom[1] << 16;
        int startBlue = tintFrom[2] << 16;
        int firstBand = y / gradBand;
        int red = startRed + BoardScreen.fixedMul(gradStepR, firstBand << 16);
        int green = startGreen + BoardScreen.fixedMul(gradStepG, firstBand << 16);
        int blue = startBlue + BoardScreen.fixedMul(gradStepB, firstBand << 16);
        for (int bandY = firstBand * gradBand; bandY <= y + height; bandY += gradBand) {
            graphics.setColor(red >> 16, green >> 16, blue >> 16);
            red += gradStepR;
            green += gradStepG;
            blue += gradStepB;
            graphics.fillRect(x, bandY, x + width, gradBand);
        }
    }

    // 16.16 fixed-point multiply
    private static int fixedMul(int a, int b) {
        if (keyStamp2 != IntegrityTable.keys[2]) {
            return 0;
        }
        // 2.5 (163840) times 2 (131072) gives 327680, which is 5.0.
        return (int) ((long) a * b >> 16);
    }

    // 16.16 fixed-point divide
    private static int fixedDiv(int a, int b) {
        if (keyStamp4 != IntegrityTable.keys[4]) {
            return 0;
        }
        // Shifting left by 32 and back by 16 gives (a<<16)/b computed in 64 bits; 73<<16 over
        // 1638400 gives 191365, about 2.92.
        return (int) (((long) a << 32) / b >> 16);
    }
}
