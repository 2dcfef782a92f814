/*
 * Runs the front-end menu screens: the splash steps, the title screen, the scripted menu scenes,
 * code and name entry, and high-score name entry. A scene is a short array read from "/seq.bin" by
 * enterScene and then passed through filterEntries. It holds a 7-short header followed by 4-short
 * entries, and most methods index into it directly. update dispatches on state, and in state 4 it
 * calls stepFrame, which reads keys and hands chosen entries to runCommand. runCommand pushes and
 * pops scene ids on resumeStack and calls enterScene or setState, while paint draws whatever the
 * current state needs. Nearly all data is static and shared, and the constructor stores the object
 * in instance so that static code can reach the instance methods; the first update call runs
 * showInitialScene.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.IntegrityTable;

public class GameScreen implements GameState {
   /**
    * Throttle for held keys: a move or value change sets it to 3 and stepFrame lowers it by one
    * each frame, so a held key repeats only every few frames.
    */
   public static int cooldown;
   public static boolean promptShown;
   /**
    * Set by the constructor; the static methods call setState, moveSelection and stepFrame through
    * it, so a GameScreen must be built before any of them run.
    */
   public static GameScreen instance;
   public static boolean loading;
   public static boolean firstRun;
   /**
    * Holds (image index, fill colour) pairs for the splash steps: paint reads step*2 as the image
    * and step*2+1 as the colour, and update ends the splash after length>>1 steps, here 2.
    */
   public static final int[] dialogColors;
   public int step;
   public static boolean transitioning;
   public static boolean wipeVisible;
   /**
    * Start time for the splash and title timeouts and for scene 3's ten-second auto-advance;
    * stepFrame moves it forward by the time the app was hidden.
    */
   private static long stepStartTime;
   /**
    * Index of the highlighted entry in sequence; setState cases 70 and 71 also read it to find
    * which entry was chosen.
    */
   public static int sceneIndex;
   /**
    * Index of the first entry drawn in the visible list window; it is kept so that sceneIndex
    * stays inside the window.
    */
   public static int scrollTop;
   /**
    * Current scene. Header shorts: [0] the id pushed on resumeStack, [1] type, [2] title text id,
    * [3] and [4] soft-key slots, [5] entry count, [6] first selected row. Each entry at 7+i*4
    * holds a label text id, a command or flag, an argument or value group, and a display
    * condition.
    */
   public static short[] sequence;
   public static int textId;
   public static boolean stepDone;
   /**
    * Scene ids to return to, with resumeTop as the index of the top entry and -1 meaning empty; it
    * holds five ids at most.
    */
   public static int[] resumeStack;
   public static int resumeTop;
   /**
    * Scratch text: the shortened network status for scene 22 and the title-79 list row, and also
    * the number text for value rows.
    */
   private static final StringBuffer shortText;
   public static int state;
   public static StringBuffer pinInput;
   public static StringBuffer nameInput;
   public static StringBuffer codeInput;
   public static boolean codeError;
   /**
    * Countdown, in frames, for how long the wrong-code message stays up; it is reset to 15 each
    * time the message clears.
    */
   public static int errorTimer;
   /**
    * Frames left in which pressing the same key again counts as a repeat; when it drops below 0,
    * lastHeld is cleared.
    */
   public static int inputHold;
   /**
    * Indexed by the digit key 0 to 9; each row lists the characters cycled by repeated presses and
    * ends with the digit itself. This table adds accented letters, and plainKeyChars is used in
    * inputMode 2.
    */
   private static final char[][] accentedKeyChars;
   private static final char[][] plainKeyChars;
   /**
    * Indexed by languageIndex minus one, so it matches the five language files that setState case
    * 71 can load.
    */
   public static final String[] languageCodes;
   public static short[] splashImageIds;
   public static short[] menuImageIds;
   private static boolean blinkPhase;
   private static int blinkCount;
   public static boolean showingMessage;
   public static boolean hasPendingText;
   public static int pendingTextId;
   public static int spareCounter;
   public static boolean inputBlocked;
   public static int selectedList;
   public static final StringBuffer textBuf;
   // Adjustable menu values, stored as (value, min, max) triplets.
   public static int[] values;
   public static boolean languageChanged;
   public static int editRow;
   public static boolean showTitle;
   public static boolean nameConfirmed;
   public boolean started = false;
   public static String emptyString;
   /**
    * Frame numbers for the arrow sprite strip; frameIndex walks through it once per stepFrame.
    */
   public static final int[] frameOrder;
   public static int frameIndex;
   /**
    * Pixel offsets applied to the arrow clips and images in drawSceneContent; shakeB positions the
    * background patch repainted under each arrow.
    */
   public static int shakeA;
   public static int shakeB;
   public static int lastHeld;
   /**
    * Position within the current key's character list, so repeated presses move to the next
    * character.
    */
   public static int cursorInText;
   public static int maxChars;
   /**
    * 0 uses the accented table with multi-tap, 2 uses the plain table, and 1 always takes a key's
    * last character with no repeat tracking.
    */
   public static int inputMode;
   /**
    * Size in pixels of each wipe square, from 0 to 44; wipeOpen says whether the squares are
    * growing or shrinking.
    */
   public static int wipeOffset;
   public static int wipeColor;
   public static boolean wipeOpen;
   /**
    * Every method except the constructor compares one of these with the same-indexed entry of
    * IntegrityTable.keys and does nothing, or returns null, 0 or false, when they differ.
    */
   public static int checkKey14 = 1656;
   public static int checkKey15 = 57914;
   public static int checkKey16 = 1656;
   public static int checkKey17 = 38729;

   static {
      promptShown = false;
      loading = true;
      firstRun = true;
      dialogColors = new int[]{12, 16777215, 20, 16777215};
      transitioning = false;
      wipeVisible = false;
      stepStartTime = 0L;
      stepDone = false;
      resumeStack = new int[5];
      resumeTop = -1;
      shortText = new StringBuffer();
      pinInput = new StringBuffer(10);
      nameInput = new StringBuffer(5);
      codeInput = new StringBuffer(5);
      codeError = false;
      errorTimer = 15;
      inputHold = -1;
      accentedKeyChars = new char[][]{{'_', '0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3'}, {'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7'}, {'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
      plainKeyChars = new char[][]{{'_', '0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'}, {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'}, {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
      languageCodes = new String[]{"EN", "FR", "IT", "DE", "ES"};
      blinkPhase = false;
      blinkCount = 0;
      showingMessage = false;
      hasPendingText = false;
      inputBlocked = false;
      textBuf = new StringBuffer();
      values = new int[12];
      languageChanged = false;
      showTitle = true;
      emptyString = "";
      frameOrder = new int[]{0, 1, 2, 3, 4, 5};
      lastHeld = -1;
      cursorInText = -1;
      maxChars = 5;
      inputMode = 0;
      wipeOffset = 0;
      wipeColor = 0;
      wipeOpen = true;
   }

   /**
    * Stores this object in instance; the local array built here is not read afterwards.
    */
   public GameScreen() {
      String[] waitTexts = {"Please Wait", "Patientez", "Attendere Prego", "Bitte warten", "Espera por favor"};
      instance = this;
   }

   /**
    * Sets up the first screen. setState(4) resets the stack and enters scene 0. On the first run,
    * volume triplet 2 (values 6 to 8) is set to value 4 within 0..4, and the scene from
    * startSceneId replaces scene 0. Later calls reload the menu images through loadFallback.
    */
   public final void showInitialScene() {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      this.setState(4);
      if (firstRun) {
         values[6] = 4;
         values[7] = 0;
         values[8] = 4;
         firstRun = false;
         enterScene(startSceneId());
         return;
      }
      this.loadFallback();
   }

   // Keeps only the entries whose display condition holds; entries start at 7, four shorts each.
   private static short[] filterEntries(short[] entries) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return null;
      }
      short count;
      // count comes from header short [5]; kept starts equal to it and loses one for each hidden
      // entry, and it becomes the new count.
      int kept = count = entries[5];
      int offset = 7;

      for (int index = 0; index < count; ++index) {
         short condition = entries[offset + 3];
         short label = entries[7 + index * 4 + 0];
         // Condition 0 means always shown, so such entries stay untouched and are kept.
         if (condition != 0) {
            boolean show = false;
            switch (condition) {
            // Shown once progress exists past the first level and world or in the second set.
            // Label 20 is hidden again at the very start of the second set.
            case 1:
               if (BoardScreen.levelIndex != 0 || BoardScreen.worldIndex != 0 || BoardScreen.secondSet) {
                  show = true;
                  if (label == 20 && BoardScreen.secondSet && BoardScreen.levelIndex == 0 && BoardScreen.worldIndex == 0) {
                     show = false;
                  }
               }
               break;
            case 2:
               if (BoardScreen.levelIndex == 0 && BoardScreen.worldIndex == 0 && !BoardScreen.secondSet) {
                  show = true;
               }
               break;
            // Conditions 3 to 7 need a connected, unblocked NetworkTask and are hidden when
            // GameMidlet.unlocked is true. Conditions 4 to 7 also need one NetworkTask.mode each
            // and set pendingTextId as a side effect of the check.
            case 3:
               if (NetworkTask.connected && !NetworkTask.blocked) {
                  show = true;
                  if (GameMidlet.unlocked) {
                     show = false;
                  }
               }
               break;
            case 4:
               if (NetworkTask.connected && !NetworkTask.blocked && NetworkTask.mode == 1) {
                  pendingTextId = 18;
                  show = true;
                  if (GameMidlet.unlocked) {
                     show = false;
                  }
               }
               break;
            case 5:
               if (NetworkTask.connected && !NetworkTask.blocked && NetworkTask.mode == 2) {
                  pendingTextId = 25;
                  show = true;
                  if (GameMidlet.unlocked) {
                     show = false;
                  }
               }
               break;
            case 6:
               if (NetworkTask.connected && !NetworkTask.blocked && NetworkTask.mode == 3) {
                  pendingTextId = 26;
                  show = true;
                  if (GameMidlet.unlocked) {
                     show = false;
                  }
               }
               break;
            case 7:
               if (NetworkTask.connected && !NetworkTask.blocked && NetworkTask.mode == 4) {
                  pendingTextId = 17;
                  show = true;
                  if (GameMidlet.unlocked) {
                     show = false;
                  }
               }
               break;
            case 8:
               if (GameCanvas.catalogUrl != null) {
                  show = true;
               }
               break;
            // Shown when offline or in mode 3, and always shown when unlocked.
            case 10:
               if (!NetworkTask.connected) {
                  show = true;
               } else if (NetworkTask.connected && NetworkTask.mode == 3) {
                  show = true;
               }

               if (GameMidlet.unlocked) {
                  show = true;
               }
               break;
            case 11:
               if (BoardScreen.worldBestY > 0 || BoardScreen.worldBestX > 0) {
                  show = true;
               }
               break;
            case 12:
               show = true;
               break;
            case 14:
               show = true;
               if (GameMidlet.unlocked) {
                  show = false;
               }
               break;
            // Shown when offline or blocked, and always shown when unlocked.
            case 15:
               if (!NetworkTask.connected || NetworkTask.blocked) {
                  show = true;
               }

               if (GameMidlet.unlocked) {
                  show = true;
               }
               break;
            case 16:
               if (BoardScreen.secondSet && BoardScreen.levelIndex == 0 && BoardScreen.worldIndex == 0) {
                  show = true;
               }
               break;
            case 17:
               if (BoardScreen.started) {
                  show = true;
               }
               break;
            case 18:
               if (!BoardScreen.started) {
                  show = true;
               }
               break;
            // Conditions with no case, such as 9 or 13, leave show false, so the entry is dropped.
            default:
               break;
            }

            // A passing entry has its condition cleared to 0 in the input array itself; the copy
            // loop below treats condition 0 as "keep".
            if (show) {
               entries[offset + 3] = 0;
            } else {
               --kept;
            }
         }

         offset += 4;
      }

      short[] result;
      // Builds a smaller array. For example, with 3 entries and the second one hidden, kept is 2
      // and the result is 15 shorts long: the header is copied with [5] set to 2, and entries 0
      // and 2 land at offsets 7 and 11.
      if (kept != count) {
         result = new short[7 + kept * 4];
         System.arraycopy(entries, 0, result, 0, 7);
         result[5] = (short) kept;
         int from = 7;
         int to = 7;

         for (int index = 0; index < count; ++index) {
            if (entries[from + 3] == 0) {
               System.arraycopy(entries, from, result, to, 4);
               to += 4;
            }

            from += 4;
         }
      } else {
         // When nothing was hidden, the same array is returned, with conditions already cleared.
         result = entries;
      }

      return result;
   }

   /**
    * Enters a scene. It loads and filters the record, patches it for network mode and sound, picks
    * the first selectable row and scroll, shows the text for the scene type, and clears keys so
    * the key that caused the change does not act in the new scene.
    */
   public static void enterScene(int sceneId) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      GameCanvas.needRepaint = true;
      wipeVisible = false;
      // A negative id only marks the screen for repaint and leaves the current scene in place.
      if (sceneId < 0) {
         return;
      }
      // Scene 3 restarts the timer behind stepFrame's ten-second auto-advance and lays out text
      // 140 in the box below header image 62.
      if (sceneId == 3) {
         stepStartTime = System.currentTimeMillis();
         GameCanvas.wasHidden = false;
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(140));
         GameCanvas.showTextPaged(38, 76 + (((GameCanvas.images[62].getHeight() - 50 >> 2) + (GameCanvas.images[62].getHeight() - 50 >> 3)) + 0), GameCanvas.images[62].getWidth() - 50, GameCanvas.images[62].getHeight() - 50, textBuf, false, false, false, 1);
      }

      // Scene 16 goes straight to a new game (setState 33) when unlocked or online and unblocked,
      // so its record is never loaded in those cases.
      if (sceneId == 16) {
         if (GameMidlet.unlocked) {
            instance.setState(33);
            return;
         }

         if (NetworkTask.connected && !NetworkTask.blocked && sceneId == 16) {
            instance.setState(33);
            return;
         }
      }

      // Resets the arrow animation, the shake offset and the key throttle for the new scene.
      frameIndex = 0;
      shakeA = 0;
      cooldown = 0;
      // Record sceneId of "/seq.bin" is loaded and then reduced by filterEntries to the entries
      // whose conditions hold now.
      sequence = filterEntries(GameCanvas.readShortArray("/seq.bin", sceneId));
      // For example, a status of "ABCDEFGHI" becomes "ABCDEF...", which keeps the row narrow in
      // the list.
      if (sceneId == 22) {
         shortText.setLength(0);
         shortText.append(NetworkTask.statusText.toString());
         if (shortText.length() > 6) {
            shortText.setLength(6);
            shortText.append("...");
         }
      }

      // Online patches: in mode 2, scene 19 opens on row 5, and scene 29 swaps its title text to
      // 101 in mode 2 or 102 in mode 3.
      if (NetworkTask.connected && !NetworkTask.blocked) {
         if (sceneId == 19 && NetworkTask.mode == 2) {
            sequence[6] = 5;
         }

         if (sceneId == 29) {
            GameCanvas.needsRestore = false;
            switch (NetworkTask.mode) {
            case 2:
               sequence[2] = 101;
               break;
            case 3:
               sequence[2] = 102;
               break;
            default:
               break;
            }
         }
      }

      short count = sequence[5];

      // Label 2 on any entry is rewritten to 1 when sound is off; runCommand case 2 swaps the same
      // label between 1 and 2 later.
      for (int index = 0; index < count; ++index) {
         int offset = 7 + index * 4 + 0;
         if (sequence[offset] == 2) {
            sequence[offset] = (short) (GameCanvas.soundManager.enabled ? 2 : 1);
         }
      }

      // values[6] is the volume value shown on the volume row, so it shows 0 while sound is off.
      if (!GameCanvas.soundManager.enabled) {
         values[6] = 0;
      } else {
         values[6] = GameCanvas.volume;
      }

      sceneIndex = sequence[6];

      // Skips rows flagged 8, which cannot be selected. If every later row is flagged, sceneIndex
      // ends at the entry count.
      while (sceneIndex < sequence[5] && checkFlag(sceneIndex, 8)) {
         ++sceneIndex;
      }

      scrollTop = 0;
      // Scrolls until the first row is inside the window. For example, a line height of 20 gives
      // 110/24 = 4 visible rows; with row 5, scrollTop rises to 2, since 5-2 = 3 is below 4.
      if (NetworkTask.connected && !NetworkTask.blocked && sceneId == 19 && NetworkTask.mode == 2) {
         int visibleRows = 110 / (GameCanvas.mainFont.lineHeight + 4);

         while (sceneIndex - scrollTop >= visibleRows) {
            ++scrollTop;
         }
      }

      // Scene 3 preselects row 1 or 0 from soundOn. Scene 9 fills triplet 0 (level, from 1 up to
      // 25 or worldBestY+1) and triplet 1 (world, from 1 up to worldBestX+1).
      if (sceneId == 3) {
         if (GameCanvas.soundOn) {
            sceneIndex = 1;
         } else {
            sceneIndex = 0;
         }
      } else if (sceneId == 9) {
         values[0] = 1;
         values[1] = 1;
         values[2] = BoardScreen.worldBestX > 0 ? 25 : BoardScreen.worldBestY + 1;
         values[3] = 1;
         values[4] = 1;
         values[5] = BoardScreen.worldBestX + 1;
      }

      textId = sequence[2];
      stepDone = false;
      GameCanvas.redrawNeeded = true;
      GameCanvas.needRepaint = true;
      short type;
      // Type 4 changes the font's alignMode and leaves it changed for later drawing.
      if ((type = sequence[1]) == 4) {
         GameCanvas.mainFont.alignMode = 6;
      }

      // Type 1 shows the first entry's label as a full dialog. stepDone is set so stepFrame does
      // not reset the soft keys.
      if (type == 1) {
         stepDone = true;
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(sequence[7]));
         GameCanvas.showText(8, 25, GameCanvas.screenWidth - 16, (GameCanvas.screenHeight >> 2) * 3, textBuf, false, true, true);
      } else if (type == 2) {
         hasPendingText = true;
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(textId));
         if (GameCanvas.currentScene != instance) {
            GameCanvas.showTextPaged(4 - GameCanvas.dialogPadding, 75, GameCanvas.screenWidth - 8 + (GameCanvas.dialogPadding << 1), GameCanvas.screenHeight - 75, textBuf, false, false, false, 1);
         } else {
            GameCanvas.showTextPaged(38, 76, GameCanvas.images[62].getWidth() - 50, GameCanvas.images[62].getHeight() - 50, textBuf, false, false, false, 1);
         }
      } else if (type == 6) {
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(textId));
         GameCanvas.showTextPaged(13, 51, GameCanvas.images[62].getWidth(), GameCanvas.images[62].getHeight(), textBuf, false, false, false, 1);
      }

      // If the first row is a value row whose min equals its max, there is nothing to adjust, so
      // the selection moves down.
      if (checkFlag(sceneIndex, 9)) {
         int valueIndex = sequence[7 + sceneIndex * 4 + 2] * 3;
         if (values[valueIndex + 1] == values[valueIndex + 2]) {
            instance.moveSelection(2);
         }
      }

      GameEngine.clearKeys();
   }

   /**
    * Records the new state and runs its setup. needsRestore starts true and most cases clear it;
    * ids without a case (such as 12 or 45, which update treats specially) only record the state.
    * Keys are cleared first, so a press cannot carry into the new state.
    */
   public void setState(int stateId) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      state = stateId;
      GameCanvas.needsRestore = true;
      GameEngine.clearKeys();
      switch (stateId) {
      // Splash: step 0 and a new timer. If the splash images are not all loaded, they are queued
      // and loading makes update preload them before the splash counts time.
      case 1:
         step = 0;
         stepStartTime = System.currentTimeMillis();
         GameCanvas.needsRestore = false;
         if (!GameCanvas.areImagesLoaded(splashImageIds)) {
            GameCanvas.setImageIds(splashImageIds);
            loading = true;
         }
         return;
      case 3:
         stepStartTime = System.currentTimeMillis();
         GameCanvas.needsRestore = false;
         GameCanvas.soundManager.play(8);
         return;
      // Main menu: empties the resume stack and enters scene 0.
      case 4:
         GameCanvas.needsRestore = false;
         resumeTop = -1;
         enterScene(0);
         return;
      case 6:
         GameCanvas.needsRestore = false;

         // Any error from quitting is swallowed and the state stays 6.
         try {
            GameCanvas.quitGame();
            return;
         } catch (Throwable error) {
            return;
         }
      // New game: resets world, level, score, goal, lives, set and bonuses, turns saving on,
      // saves, then swaps to a fresh BoardScreen and starts sound 1. A failed save does not stop
      // the game from starting.
      case 33:
         GameCanvas.needsRestore = false;
         BoardScreen.worldIndex = 0;
         BoardScreen.levelIndex = 0;
         BoardScreen.score = 0;
         BoardScreen.goalScore = 50000;
         BoardScreen.lives = 3;
         BoardScreen.secondSet = false;
         BoardScreen.bonusCount = 0;
         BoardScreen.tipMask = 255;
         BoardScreen.started = true;
         GameCanvas.saveEnabled = true;
         BoardScreen.hintMode = false;

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         GameCanvas.redrawNeeded = true;
         GameCanvas.setScene(new BoardScreen(), true);
         GameCanvas.soundManager.stopCurrent();
         GameCanvas.soundManager.play(1);
         return;
      // Continue: loads saved progress, gives 3 lives if none remain, and starts BoardScreen with
      // hintMode on.
      case 52:
         try {
            GameCanvas.loadProgress();
         } catch (Throwable error) {
         }

         GameCanvas.needsRestore = false;
         GameCanvas.redrawNeeded = true;
         GameCanvas.saveEnabled = true;
         if (BoardScreen.lives <= 0) {
            BoardScreen.lives = 3;
         }

         BoardScreen.hintMode = true;
         BoardScreen.started = true;
         GameCanvas.setScene(new BoardScreen(), true);
         GameCanvas.soundManager.stopCurrent();
         GameCanvas.soundManager.play(1);
         return;
      // Sound choice from the selected entry: label 18 turns sound on, anything else turns it off,
      // and both flags are saved.
      case 70: {
         GameCanvas.needsRestore = false;
         int offset = 7 + sceneIndex * 4;
         short choice = sequence[offset + 0];
         GameCanvas.soundManager.setVolume(GameCanvas.volume);
         GameCanvas.soundManager.enabled = choice == 18;
         GameCanvas.soundOn = choice == 18;

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         if (choice == 18) {
            GameCanvas.soundManager.play(4);
         }

         // Locked and online: when NetworkTask is ready, this object is cast to MainMenuScreen to
         // show loading and a task with code 13 starts, so that path needs the instance to be that
         // subclass. Otherwise the menu opens on scene 22; unlocked or offline goes to the splash.
         if (!GameMidlet.unlocked && NetworkTask.connected) {
            if (NetworkTask.isReady()) {
               ((MainMenuScreen) this).showLoading();
               (new NetworkTask(13, (String) null, (String) null, 0)).start();
            } else {
               this.setState(4);
               enterScene(22);
            }
         } else {
            this.setState(1);
         }

         GameCanvas.needRepaint = true;
         return;
      }
      // Language choice: entry labels 5 to 9 load a language file and set languageIndex from 1 to
      // 5, which indexes languageCodes after subtracting one. Other labels leave the language as
      // it was.
      case 71: {
         GameCanvas.needsRestore = false;
         int offset = 7 + sceneIndex * 4 + 0;

         switch (sequence[offset]) {
            case 5:
               GameCanvas.mainFont.load("/jq/en.dat");
               GameCanvas.languageIndex = 1;
               break;
            case 6:
               GameCanvas.mainFont.load("/jq/fr.dat");
               GameCanvas.languageIndex = 2;
               break;
            case 7:
               GameCanvas.mainFont.load("/jq/it.dat");
               GameCanvas.languageIndex = 3;
               break;
            case 8:
               GameCanvas.mainFont.load("/jq/de.dat");
               GameCanvas.languageIndex = 4;
               break;
            case 9:
               GameCanvas.mainFont.load("/jq/es.dat");
               GameCanvas.languageIndex = 5;
               break;
            default:
               break;
         }

         if (NetworkTask.connected && NetworkTask.mode == 3) {
            LanguageLoader.load(GameCanvas.midlet, languageCodes[GameCanvas.languageIndex - 1]);
         }

         // The number and story fonts are rebuilt from the newly loaded main font, so they switch
         // language too.
         GameCanvas.numberFont.loadFrom(GameCanvas.mainFont, 114);
         GameCanvas.storyFont.loadFrom(GameCanvas.mainFont, 113);
         // The state is set directly, not through setState, so the resume stack survives and the
         // scene on top can be returned to.
         state = 4;

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         if (resumeTop >= 0) {
            enterScene(resumeStack[resumeTop]);
            --resumeTop;
         } else {
            enterScene(3);
         }

         GameCanvas.needRepaint = true;
         return;
      }
      // High-score name entry starts with an empty name and the left soft key set to slot 3.
      case 73:
         GameCanvas.needsRestore = false;
         GameEngine.clearKeys();
         GameEngine.setSlot(3, 0);
         nameInput.setLength(0);
         nameConfirmed = false;
         return;
      // Prompt state: lays out text 14 inside header image 62, or uses the full screen if that
      // image is missing. promptShown stays false until paint has drawn the dialog once.
      case 74: {
         GameEngine.clearKeys();
         GameCanvas.needRepaint = true;
         GameCanvas.needsRestore = false;
         promptShown = false;
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(14));
         int width = GameCanvas.screenWidth;
         int height = GameCanvas.screenHeight;
         if (GameCanvas.images[62] != null) {
            width = GameCanvas.images[62].getWidth();
            height = GameCanvas.images[62].getHeight();
         }

         GameCanvas.showText(38, 76, width - 50, height - 50, textBuf, false, false, false);
         return;
      }
      default:
         return;
      }
   }

   /**
    * Called each frame. It runs showInitialScene on the first call, finishes any pending image
    * loading, handles a language change, and then advances the current state.
    */
   public void update() {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return;
      }
      if (!this.started) {
         this.showInitialScene();
         this.started = true;
      }
      GameCanvas.redrawNeeded = true;
      // While loading, only preloading runs. When loading ends with the images ready, the timers
      // restart so time spent loading does not count; if they are not ready, the game quits.
      if (loading) {
         try {
            GameCanvas.preloadImages();
         } catch (Throwable error) {
         }
         if (!GameCanvas.loadingImages) {
            if (GameCanvas.imagesReady) {
               loading = false;
               // States 12 and 45 keep stepDone, so their soft-key setup is not redone.
               if (state != 12 && state != 45) {
                  stepDone = false;
               }

               if (state == 1 || state == 3) {
                  stepStartTime = System.currentTimeMillis();
               }

               GameCanvas.needRepaint = true;
               return;
            }

            try {
               GameCanvas.quitGame();
            } catch (Throwable error) {
               return;
            }
         }
         return;
      }

      // After a language change the menu is reset; modes 2 and 3 open scene 24, and other modes
      // run runCommand 18, which has no case and does nothing.
      if (languageChanged) {
         languageChanged = false;
         instance.setState(4);
         switch (NetworkTask.mode) {
            case 2:
            case 3:
               enterScene(24);
               break;
            default:
               instance.runCommand(18, -1);
               break;
         }
      }

      switch (state) {
         // Each keypress or two seconds advances one splash step; after both steps the title state
         // begins.
         case 1:
            if (GameEngine.pressedKeys(-1) != 0 || System.currentTimeMillis() - stepStartTime >= 2000L) {
               ++step;
               if (step >= dialogColors.length >> 1) {
                  this.setState(3);
                  return;
               }

               stepStartTime = System.currentTimeMillis();
            }
            return;
         // After ten seconds, or on a keypress, the title gives way to the menu; loadFallback
         // already switches to state 4.
         case 3:
            if (System.currentTimeMillis() - stepStartTime >= 10000L) {
               this.loadFallback();
            }

            if (GameEngine.pressedKeys(-1) != 0) {
               this.loadFallback();
               this.setState(4);
            }
            return;
         case 4:
            this.stepFrame();
            return;
         case 73:
            this.updateNameEntry();
            return;
         // Once paint has shown the prompt, command 16 runs, which returns at once.
         case 74:
            if (promptShown) {
               this.runCommand(16, -1);
            }
            return;
         default:
            return;
      }
   }

   /**
    * Runs a scene command. Menu entries supply command and arg from their [1] and [2] shorts, and
    * type 2 scenes use the first or second entry.
    */
   public void runCommand(int command, int arg) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      switch (command) {
      // Opens scene arg. The current scene id is pushed so Back can return to it, except when that
      // id is 1.
      case 0:
         if (sequence[0] != 1) {
            ++resumeTop;
            resumeStack[resumeTop] = sequence[0];
         }

         enterScene(arg);
         return;
      case 1:
         this.setState(arg);
         return;
      // Toggles sound. The selected entry's label flips between 1 and 2 to match, and the new
      // setting is saved.
      case 2:
         if (GameCanvas.soundManager != null) {
            int offset = 7 + sceneIndex * 4 + 0;
            if (GameCanvas.soundManager.enabled) {
               GameCanvas.soundManager.stopCurrent();
               GameCanvas.soundManager.enabled = false;
               sequence[offset] = 1;
            } else {
               GameCanvas.soundManager.enabled = true;
               GameCanvas.soundManager.stopCurrent();
               GameCanvas.soundManager.play(4);
               sequence[offset] = 2;
            }

            GameCanvas.soundSetting = GameCanvas.soundManager.enabled;
            GameCanvas.soundOn = GameCanvas.soundSetting;

            try {
               GameCanvas.saveProgress();
            } catch (Throwable error) {
            }

            GameCanvas.needRepaint = true;
         }
         return;
      case 4:
         try {
            GameCanvas.restoreState();
         } catch (Throwable error) {
         }

         GameCanvas.needsRestore = true;
         return;
      // Restores state, saves, reloads progress if no game has started, then returns to this
      // screen's menu.
      case 5:
         try {
            GameCanvas.restoreState();
         } catch (Throwable error) {
         }

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         if (!BoardScreen.started) {
            try {
               GameCanvas.loadProgress();
            } catch (Throwable error) {
            }
         }

         instance.loadFallback();
         GameCanvas.setScene(instance, false);
         return;
      // Shows text arg with the app version as parameter 4. Outside the pause menu a wipe opens
      // first, and drawWipe shows the text once it is full.
      case 6:
         showingMessage = true;
         textBuf.setLength(0);
         textBuf.append(GameCanvas.mainFont.getString(arg));
         GameCanvas.mainFont.setParam(4, GameCanvas.appVersion);
         if (!GameCanvas.inPauseMenu) {
         }

         GameCanvas.showText(8, 25, GameCanvas.screenWidth - 16, 160, textBuf, false, true, true);
         if (!GameCanvas.inPauseMenu) {
            startWipeIn(0);
         }
         return;
      case 16:
         return;
      // A result of 2 from openUrl quits the game; any other result returns to the menu.
      case 20:
         if (GameEngine.openUrl(GameCanvas.catalogUrl) == 2) {
            GameCanvas.needsRestore = false;

            try {
               GameCanvas.quitGame();
            } catch (Throwable error) {
               return;
            }
         } else {
            this.setState(4);
         }
         return;
      // Goes back arg levels, with 0 counting as 1. For example, arg 2 with resumeTop 3 enters
      // resumeStack[2] and leaves resumeTop at 1. If the stack is too shallow, the main menu is
      // loaded.
      case 21: {
         int popCount = arg == 0 ? 1 : arg;
         int depth = popCount - 1;
         if (resumeTop >= depth) {
            enterScene(resumeStack[resumeTop - depth]);
            resumeTop -= popCount;
            return;
         }

         this.loadFallback();
         return;
      }
      // arg 1 submits the score: success applies action -8, and failure or declining applies
      // BoardScreen.cancelAction.
      case 22:
         BoardScreen.submitPending = arg == 1;
         if (BoardScreen.submitPending) {
            if (BoardScreen.submitScore(BoardScreen.score)) {
               BoardScreen.applyAction(-8);
               return;
            }

            BoardScreen.applyAction(BoardScreen.cancelAction);
            return;
         }

         BoardScreen.applyAction(BoardScreen.cancelAction);
         return;
      default:
         return;
      }
   }

   /**
    * True when entry index exists and its command/flag short equals expectedValue. Flag 8 marks
    * rows that cannot be selected, and flag 9 marks value rows.
    */
   public static boolean checkFlag(int index, int expectedValue) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return false;
      }
      if (index < sequence[5] && sequence[7 + index * 4 + 1] == expectedValue) {
         return true;
      }
      return false;
   }

   /**
    * Like checkFlag but tests the argument short; stepFrame uses value 2 to find the volume row.
    */
   private static boolean checkAlt(int index, int expectedValue) {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return false;
      }
      if (index < sequence[5] && sequence[7 + index * 4 + 2] == expectedValue) {
         return true;
      }
      return false;
   }

   /**
    * Per-frame menu logic for state 4. It sets soft keys once per scene, runs an open message,
    * animates, handles Back and type-specific input, adjusts values, moves the selection, and runs
    * the chosen entry.
    */
   public final void stepFrame() {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      // Runs once after each enterScene or finished wipe-out. The left soft key is hidden (-1) on
      // a value row when the scene id is 2 or 7; otherwise header [3] is used, and [4] always sets
      // the right key.
      if (!stepDone) {
         stepDone = true;
         GameEngine.clearKeys();
         if (sequence[0] != 2 && sequence[0] != 7 || !checkFlag(sceneIndex, 9)) {
            GameEngine.setSlot(sequence[3], 0);
         } else {
            GameEngine.setSlot(-1, 0);
         }

         GameEngine.setSlot(sequence[4], 1);
      }

      GameCanvas.redrawNeeded = false;
      // While a message is open, only dialog input runs, and nothing runs during a wipe.
      if (showingMessage) {
         if (transitioning) {
            return;
         }

         try {
            GameCanvas.handleDialogInput();
         } catch (Throwable error) {
         }

         // Closing the message returns to the scene's starting row and restores its soft keys.
         // Outside the pause menu, a closing wipe runs first.
         if (GameCanvas.textEndState == 2 || GameEngine.pressedKeys(262144) != 0) {
            if (GameCanvas.inPauseMenu) {
               showingMessage = false;
            }

            sceneIndex = sequence[6];
            scrollTop = sceneIndex;
            GameEngine.clearKeys();
            GameEngine.setSlot(sequence[3], 0);
            GameEngine.setSlot(sequence[4], 1);
            GameCanvas.needRepaint = true;
            if (!GameCanvas.inPauseMenu) {
               startWipeOut(0);
            }
         }

         return;
      }
      // Advances the arrow animation by one frame and wraps it after six frames.
      ++frameIndex;
      if (frameIndex >= frameOrder.length) {
         frameIndex = 0;
      }
      short type = sequence[1];
      if (GameEngine.pressedKeys(262144) != 0 && !inputBlocked) {
         // getSlot(1) reads the right soft-key label. 0 means Back and 19 runs the command held
         // in the first entry.
         switch (GameEngine.getSlot(1)) {
         case 0:
            if (14 == sequence[0]) {
               codeError = false;
            }
            // Back returns to the scene on top of the stack. With an empty stack, only type 5
            // scenes return to the menu; other types ignore it.
            if (resumeTop >= 0) {
               enterScene(resumeStack[resumeTop]);
               --resumeTop;
               return;
            }
            if (type == 5) {
               this.loadFallback();
            }
            return;
         case 19:
            if (type == 2) {
               hasPendingText = false;
               this.runCommand(sequence[8], sequence[9]);
            }
            return;
         default:
            break;
         }
      }
      // Type 1 scenes go back to the stacked scene once the paged text reports end state 2.
      if (type == 1) {
         try {
            GameCanvas.handleDialogInput();
         } catch (Throwable error) {
         }

         if (GameCanvas.textEndState == 2) {
            enterScene(resumeStack[resumeTop]);
            --resumeTop;
         }

         return;
      }
      // Code entry: the left soft key appears only while input is non-empty, the cursor blinks
      // every six frames, and the repeat window counts down. Input is limited to 10 characters,
      // using the plain table in network modes 1 to 3.
      if (type == 6) {
         if (GameEngine.getSlot(0) != 3) {
            if (codeInput.length() > 0) {
               GameEngine.setSlot(3, 0);
               GameCanvas.needRepaint = true;
            }
         } else if (codeInput.length() <= 0) {
            GameEngine.setSlot(-1, 0);
            GameCanvas.needRepaint = true;
         }

         ++blinkCount;
         if (blinkCount == 6) {
            blinkCount = 0;
            blinkPhase = !blinkPhase;
         }

         if (inputHold >= 0) {
            --inputHold;
            if (inputHold < 0) {
               lastHeld = -1;
            }
         }

         maxChars = 10;
         if (NetworkTask.mode != 2 && NetworkTask.mode != 1 && NetworkTask.mode != 3) {
            inputMode = 0;
         } else {
            inputMode = 2;
         }

         // While the wrong-code message is shown, typing is ignored for 15 frames.
         if (codeError) {
            --errorTimer;
            if (errorTimer <= 0) {
               GameCanvas.needRepaint = true;
               codeError = false;
               errorTimer = 15;
            }

            return;
         }

         handleTextInput(codeInput);
      } else if (type == 2) {
         GameCanvas.handleDialogKeys(false, false);
      }

      // Adjusts a value row in type 0 or 5 scenes. Mask 12 covers both adjust keys; bit 4 lowers
      // the value and the other key raises it, with clamping to the triplet's min and max. For
      // example, 4 in 0..4 raised becomes 5, is clamped back to 4, and changed turns false so no
      // click plays.
      if (GameEngine.keyHeld(12) != 0 && cooldown == 0 && (type == 5 || type == 0) && checkFlag(sceneIndex, 9)) {
         cooldown = 3;
         int valueIndex = sequence[7 + sceneIndex * 4 + 2] * 3;
         boolean changed = true;
         if (GameEngine.keyHeld(4) != 0) {
            --values[valueIndex];
            if (values[valueIndex] < values[valueIndex + 1]) {
               values[valueIndex] = values[valueIndex + 1];
               changed = false;
            }
         } else {
            ++values[valueIndex];
            if (values[valueIndex] > values[valueIndex + 2]) {
               values[valueIndex] = values[valueIndex + 2];
               changed = false;
            }
         }

         // Changing the world (triplet 1 at values[3]) resets the level cap. The newest unlocked
         // world allows levels up to worldBestY+1 and earlier worlds allow 25. For example, with
         // worldBestX 1 and worldBestY 4, world 2 caps the level at 5 and a level of 9 drops to 5.
         if (sequence[1] == 5) {
            if (valueIndex == 3) {
               if (values[valueIndex] == BoardScreen.worldBestX + 1) {
                  values[2] = BoardScreen.worldBestY + 1;
                  if (values[0] > values[2]) {
                     values[0] = values[2];
                  }
               } else {
                  values[2] = values[valueIndex] < BoardScreen.worldBestX + 1 ? 25 : BoardScreen.worldBestY + 1;
                  if (values[0] > values[2]) {
                     values[0] = values[2];
                  }
               }
            }

            GameCanvas.needRepaint = true;
         }

         // The volume row applies its value at once: above 0 it sets and enables volume, 0 turns
         // sound off; the result is saved, and a click plays only if the value moved.
         if (checkAlt(sceneIndex, 2) && GameCanvas.soundManager != null) {
            int level;
            if ((level = values[valueIndex]) > 0) {
               GameCanvas.soundManager.enabled = true;
               GameCanvas.soundManager.setVolume(level);
               GameCanvas.volume = level;
               GameCanvas.soundSetting = true;
               GameCanvas.soundOn = true;
            } else {
               GameCanvas.soundManager.enabled = false;
               GameCanvas.soundSetting = false;
               GameCanvas.soundOn = false;
            }

            try {
               GameCanvas.saveProgress();
            } catch (Throwable error) {
            }

            if (changed) {
               GameCanvas.soundManager.stopCurrent();
               GameCanvas.soundManager.play(4);
            }
         }

         GameCanvas.needRepaint = true;
      }

      if (cooldown > 0) {
         --cooldown;
      }

      // keyHeld(1) moves up and keyHeld(2) moves down, but only in list scenes (types 0 and 5).
      // The throttle is reset even in other types.
      if (GameEngine.keyHeld(1) != 0 && !inputBlocked && cooldown == 0) {
         if (type == 0 || type == 5) {
            this.moveSelection(1);
         }

         cooldown = 3;
      }

      if (GameEngine.keyHeld(2) != 0 && !inputBlocked && cooldown == 0) {
         if (type == 0 || type == 5) {
            this.moveSelection(2);
         }

         cooldown = 3;
      }

      // On confirm, a left soft key of 116 returns to the menu, type 2 runs the second entry's
      // command, and code entry submits only when mask 131072 is among the pressed keys.
      if (GameEngine.pressedKeys(268566544) != 0 && !inputBlocked) {
         if (GameEngine.getSlot(0) == 116) {
            this.loadFallback();
         } else {
            if (type == 2) {
               hasPendingText = false;
               this.runCommand(sequence[12], sequence[13]);
               return;
            }

            if (type == 6 && GameEngine.pressedKeys(131072) != 0) {
               this.handleEnter();
            }
         }
      }

      // While the app was hidden, scene 3's timer is pushed forward by the hidden time, so the
      // ten-second auto-advance does not count it.
      if (GameCanvas.wasHidden && sequence[0] == 3) {
         long now = System.currentTimeMillis();
         stepStartTime += now - GameCanvas.lastHideTime;
         GameCanvas.wasHidden = false;
      }

      // Selection fires on key 16, on scene 3 timing out, or on mask 131072 while the left soft
      // key is slot 3.
      if (GameEngine.pressedKeys(16) != 0 && !inputBlocked || sequence[0] == 3 && System.currentTimeMillis() - stepStartTime >= 10000L
            || GameEngine.pressedKeys(131072) != 0 && !inputBlocked && GameEngine.getSlot(0) == 3) {
         // Scene 3 timing out applies the sound setting and then follows the same
         // network-or-splash path as setState case 70.
         if (sequence[0] == 3 && System.currentTimeMillis() - stepStartTime >= 10000L) {
            GameCanvas.soundManager.setVolume(GameCanvas.volume);
            GameCanvas.soundManager.enabled = GameCanvas.soundOn;

            try {
               GameCanvas.saveProgress();
            } catch (Throwable error) {
            }

            if (GameCanvas.soundOn) {
               GameCanvas.soundManager.play(4);
            }

            if (!GameMidlet.unlocked && NetworkTask.connected) {
               if (NetworkTask.isReady()) {
                  ((MainMenuScreen) this).showLoading();
                  (new NetworkTask(13, (String) null, (String) null, 0)).start();
               } else {
                  this.setState(4);
                  enterScene(22);
               }
            } else {
               this.setState(1);
            }

            GameCanvas.needRepaint = true;
            return;
         }

         if (GameEngine.getSlot(0) == 116) {
            this.loadFallback();
            return;
         }

         // Level select starts a practice board from the chosen values. For example, level 3 and
         // world 2 give levelIndex 2 and worldIndex 1. started is cleared after the scene swap and
         // saving is turned off.
         if (sequence[1] == 5) {
            int level = values[0];
            int world = values[3];
            BoardScreen.worldIndex = world - 1;
            BoardScreen.levelIndex = level - 1;
            BoardScreen.bonusCount = 0;
            BoardScreen.score = 0;
            BoardScreen.lives = 3;
            BoardScreen.goalScore = 50000;
            BoardScreen.secondSet = false;
            BoardScreen.menuSelection = sceneIndex;
            GameCanvas.redrawNeeded = true;
            BoardScreen.tipMask = 0;
            GameCanvas.setScene(new BoardScreen(), true);
            BoardScreen.started = false;
            GameCanvas.saveEnabled = false;
            return;
         }

         if (type == 6) {
            if (GameEngine.pressedKeys(4096) == 0) {
               this.handleEnter();
               return;
            }
         } else {
            if (type == 2) {
               hasPendingText = false;
            }

            // Runs the selected entry's command with its argument.
            int offset = 7 + sceneIndex * 4;
            this.runCommand(sequence[offset + 1], sequence[offset + 2]);
         }
      }
   }

   /**
    * Puts a score into the table and returns the row used, or -1 if it did not place. The scan
    * keeps the lowest index whose score is strictly smaller. For example, {500,300,100} with 300
    * gives row 2: row 2 is overwritten, its name is cleared for entry, and the table is saved.
    * Ties stay above the new score.
    */
   public static int insertHighScore(int score) {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return 0;
      }
      int position = GameCanvas.highScores.length;

      for (int index = GameCanvas.highScores.length - 1; index >= 0; --index) {
         if (score > GameCanvas.highScores[index]) {
            position = index;
         }
      }

      if (position <= GameCanvas.highScores.length - 1) {
         for (int index = GameCanvas.highScores.length - 1; index > position; --index) {
            GameCanvas.highScores[index] = GameCanvas.highScores[index - 1];
            GameCanvas.highScoreNames[index].setLength(0);
            GameCanvas.highScoreNames[index].append(GameCanvas.highScoreNames[index - 1].toString());
         }

         GameCanvas.highScores[position] = score;
         GameCanvas.highScoreNames[position].setLength(0);

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         return position;
      }

      return -1;
   }

   /**
    * Draws the current state; while loading, only the loading screen is drawn.
    */
   public void paint(Graphics graphics) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      if (loading) {
         GameCanvas.drawLoadingScreen(graphics);
         return;
      }
      if (GameCanvas.needRepaint) {
         drawBackground(graphics);
      }

      switch (state) {
         // Splash step: fill colour and image come from the dialogColors pair, with the image
         // centred and text 28 centred on the bottom line.
         case 1: {
            graphics.setColor(dialogColors[(step << 1) + 1]);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Image image = GameCanvas.images[dialogColors[step << 1]];
            graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth() >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, 20);
            int textWidth = GameCanvas.mainFont.textWidth(28);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight - 2, 28);
            return;
         }
         // Title: a black screen with the background, and texts 28 and 119 centred on the last two
         // lines over a black band.
         case 3: {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.images[42].getWidth();
            GameCanvas.images[42].getHeight();
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBackground(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, GameCanvas.screenHeight - (GameCanvas.mainFont.lineHeight << 1), GameCanvas.screenWidth, GameCanvas.mainFont.lineHeight);
            GameCanvas.mainFont.alignMode = 2;
            int textWidth = GameCanvas.mainFont.textWidth(28);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight - (GameCanvas.mainFont.lineHeight << 1), 28);
            int hintWidth = GameCanvas.mainFont.textWidth(119);
            GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - hintWidth >> 1, GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight, 119);
            return;
         }
         case 4:
            drawSceneContent(graphics);
            GameEngine.drawHud(graphics);
            return;
         case 73:
            drawHighScores(graphics);
            return;
         // promptShown is set only after the dialog is drawn, so update runs its follow-up only
         // after the prompt has been seen.
         case 74:
            drawBackground(graphics);
            drawHeader(graphics);
            GameCanvas.drawDialog(graphics);
            promptShown = true;
            break;
         default:
            break;
      }
   }

   /**
    * Uses background image 6 when present, adding the header in the menu state; otherwise it fills
    * the screen with a solid colour.
    */
   public static void drawBackground(Graphics graphics) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      if (GameCanvas.images[6] != null) {
         graphics.drawImage(GameCanvas.images[6], 0, 0, 20);
         if (state == 4) {
            drawHeader(graphics);
         }
      } else {
         graphics.setColor(13133870);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
   }

   public static void drawHeader(Graphics graphics) {
      if (checkKey14 != IntegrityTable.keys[14]) {
         return;
      }
      if (GameCanvas.images[62] != null) {
         graphics.drawImage(GameCanvas.images[62], 13, 51, 20);
      }
   }

   // Shortens the text until it fits, appending the suffix each time.
   public static StringBuffer trimText(StringBuffer buffer, int maxWidth, StringBuffer suffix) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return null;
      }
      int length = buffer.length();
      StringBuffer result = buffer;
      while (GameCanvas.mainFont.textWidth(result) > maxWidth) {
         result = buffer;
         --length;
         buffer.setLength(length);
         result.append((Object) suffix);
      }

      return result;
   }

   /**
    * Wraps the string suffix in a StringBuffer and uses the version above.
    */
   public static StringBuffer trimText(StringBuffer buffer, int maxWidth, String suffix) {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return null;
      }
      return trimText(buffer, maxWidth, new StringBuffer(suffix));
   }

   /**
    * Draws the high-score panel at (10,58), 152 by 118. Stripes at rows 62+position*22+2 shade
    * every other line, and row p sits at 62+(p+2)*11, so row 0 is at 84 under title 22 at 62.
    * During name entry, editRow blinks a frame and a cursor block, and shows the name being typed.
    */
   public static void drawHighScores(Graphics graphics) {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return;
      }
      graphics.setColor(0);
      graphics.fillRect(10, 58, 152, 118);
      graphics.setColor(6174210);

      for (int position = 1; position < GameCanvas.highScores.length - 1; ++position) {
         graphics.fillRect(10, 62 + position * 2 * 11 + 2, 152, 11);
      }

      StringBuffer rankBuf = new StringBuffer();
      StringBuffer nameBuf = new StringBuffer();
      StringBuffer scoreBuf = new StringBuffer();
      ++blinkCount;
      if (blinkCount == 6) {
         blinkCount = 0;
         blinkPhase = !blinkPhase;
      }
      for (int position = 0; position < GameCanvas.highScores.length; ++position) {
         int rowY = 62 + (position + 2) * 11;
         nameBuf.setLength(0);
         if (state == 73 && position == editRow && blinkPhase) {
            graphics.setColor(9043968);
            graphics.drawRect(20, rowY, 142, 11);
         }

         if (state == 73 && position == editRow) {
            nameBuf.append(nameInput.toString());
         } else {
            nameBuf.append(GameCanvas.highScoreNames[position].toString());
         }

         scoreBuf.setLength(0);
         scoreBuf.append(GameCanvas.highScores[position]);
         rankBuf.setLength(0);
         rankBuf.append(position + 1);
         int spaceWidth = GameCanvas.mainFont.textWidth("\u00a0");
         int nameStartX = 20 + GameCanvas.mainFont.textWidth(rankBuf) + spaceWidth;
         // The name is cut with "..." so it fits between the rank text and the score, which is
         // right-aligned to x 152.
         nameBuf = trimText(nameBuf, 152 - GameCanvas.mainFont.textWidth(scoreBuf) - nameStartX, "...");
         GameCanvas.mainFont.drawText(graphics, 20, rowY + 0, rankBuf);
         if (state == 73 && position == editRow && blinkPhase) {
            graphics.setColor(9043968);
            graphics.fillRect(152 - GameCanvas.mainFont.textWidth(scoreBuf) - 10, rowY, 5, 11);
         }

         GameCanvas.mainFont.drawText(graphics, 20 + GameCanvas.mainFont.textWidth(rankBuf) + spaceWidth, rowY + 0, nameBuf);
         GameCanvas.mainFont.drawText(graphics, 152 - GameCanvas.mainFont.textWidth(scoreBuf), rowY + 0, scoreBuf);
      }
      graphics.setColor(10066329);
      graphics.drawRect(10, 58, 151, 117);
      GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(22) >> 1, 62, 22);
   }

   /**
    * Draws the scene body by type; types without a case draw the selectable list with arrows,
    * value controls, title and scroll bar.
    */
   public static void drawSceneContent(Graphics graphics) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      if (wipeVisible) {
         drawWipe(graphics);
      }

      short type = sequence[1];
      switch (type) {
      case 1:
         if (transitioning) {
            return;
         }

         GameCanvas.drawDialog(graphics);
         return;
      case 2: {
         // Type 2 text wider than the screen uses the paged dialog; shorter text is wrapped,
         // centred and drawn at the middle of the screen.
         if (GameCanvas.mainFont.textWidth(textId) > GameCanvas.screenWidth) {
            GameCanvas.drawDialog(graphics);
            return;
         }

         int[] lines = GameCanvas.mainFont.wrap(textId, GameCanvas.screenWidth, 1, 0);
         int lineCount = lines[0];
         GameCanvas.mainFont.alignMode = 1;
         GameCanvas.mainFont.drawText(graphics, (GameCanvas.screenWidth >> 1) + 0, (GameCanvas.screenHeight - lineCount * GameCanvas.mainFont.lineHeight >> 1) + 0, textId);
         GameCanvas.mainFont.alignMode = 4;
         return;
      }
      case 3:
         drawHighScores(graphics);
         return;
      case 6:
         drawNameEntryPrompt(graphics);
         return;
      default:
         if (showingMessage) {
            if (transitioning) {
               return;
            }

            GameCanvas.mainFont.setParam(4, GameCanvas.appVersion);
            GameCanvas.drawDialog(graphics);
            return;
         }

         // Arrows are drawn only when image 14 exists and the scene type is not 4.
         if (GameCanvas.images[14] != null && sequence[1] != 4) {
            if (checkFlag(sceneIndex, 9)) {
               int valueIndex = sequence[7 + sceneIndex * 4 + 2] * 3;
               int width = GameCanvas.images[21].getWidth() / 2;
               int height = GameCanvas.images[21].getHeight() / 2;
               // Row y centres the image in the selected row. For example, a line height of 14
               // gives rows 18 high, so row 2 with scrollTop 0 is centred at 80+36+9.
               int y = 80 + (sceneIndex - scrollTop) * (GameCanvas.mainFont.lineHeight + 4) + (GameCanvas.mainFont.lineHeight + 4 >> 1) - (height >> 1);
               if (sequence[0] == 7 || sequence[0] == 8 && GameCanvas.inPauseMenu) {
                  y += 0;
               }

               // When this screen is current, the background is repainted under each arrow before
               // drawing so the previous frame is erased.
               if (GameCanvas.currentScene == instance) {
                  graphics.setClip(48 - shakeB, y, width, height);
                  drawBackground(graphics);
               }

               // Left half-arrow only while the value is above min, right half-arrow only while
               // below max; each half of image 21 is shown through a clip that is half its width.
               if (values[valueIndex] > values[valueIndex + 1]) {
                  graphics.setClip(48 - shakeA, y, width, height);
                  graphics.drawImage(GameCanvas.images[21], 48 - width - shakeA, y, 20);
               }

               if (GameCanvas.currentScene == instance) {
                  graphics.setClip(124 + shakeB, y, width, height);
                  drawBackground(graphics);
               }

               if (values[valueIndex] < values[valueIndex + 2]) {
                  graphics.setClip(124 + shakeA, y, width, height);
                  graphics.drawImage(GameCanvas.images[21], 124 + shakeA, y, 20);
               }
            } else {
               // Image 14 is a horizontal strip of square frames as wide as they are tall, and the
               // frame number times size shifts the strip under the clip. The arrows sit 4 pixels
               // outside the label, which is centred at x 86 (10+152/2).
               int labelWidth = GameCanvas.mainFont.textWidth(sequence[7 + sceneIndex * 4 + 0]);
               int size = GameCanvas.images[14].getHeight();
               int x;
               if (textId == 79 && sceneIndex == scrollTop) {
                  x = 86 - (GameCanvas.mainFont.textWidth(shortText) + GameCanvas.mainFont.textWidth(115) + GameCanvas.mainFont.spacing >> 1) - size - 4;
               } else {
                  x = 86 - (labelWidth >> 1) - size - 4;
               }

               int y = 80 + (sceneIndex - scrollTop) * (GameCanvas.mainFont.lineHeight + 4) + (GameCanvas.mainFont.lineHeight + 4 >> 1) - (size >> 1);
               if (sequence[0] == 7 || sequence[0] == 8 && GameCanvas.inPauseMenu) {
                  y += 0;
               }

               if (GameCanvas.currentScene == instance) {
                  graphics.setClip(x, y + shakeB, size, size);
                  drawBackground(graphics);
               }

               graphics.setClip(x, y + shakeA, size, size);
               graphics.drawImage(GameCanvas.images[14], x - frameOrder[frameIndex] * size, y + shakeA, 20);
               int arrowX;
               if (textId == 79 && sceneIndex == scrollTop) {
                  arrowX = 86 + (GameCanvas.mainFont.textWidth(shortText) + GameCanvas.mainFont.textWidth(115) + GameCanvas.mainFont.spacing >> 1) + 4;
               } else {
                  arrowX = 86 + (labelWidth >> 1) + 4;
               }

               if (GameCanvas.currentScene == instance) {
                  graphics.setClip(arrowX, y + shakeB, size, size);
                  drawBackground(graphics);
               }

               graphics.setClip(arrowX, y + shakeA, size, size);
               // The right arrow plays the frames in reverse: frameIndex*5%6 gives 0,5,4,3,2,1 for
               // indexes 0 to 5.
               graphics.drawImage(GameCanvas.images[14], arrowX - frameOrder[frameIndex * (frameOrder.length - 1) % frameOrder.length] * size, y + shakeA, 20);
            }
         }

         // Title and rows are drawn only on a full repaint; arrow frames above are drawn every
         // frame.
         if (GameCanvas.needRepaint) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.mainFont.wrapWidth = GameCanvas.screenWidth;
            if (textId != -1 && showTitle) {
               int titleWidth = GameCanvas.mainFont.textWidth(textId);
               GameCanvas.mainFont.drawText(graphics, (GameCanvas.screenWidth - titleWidth >> 1) + 0, 55, textId);
            }

            int visibleRows = 110 / (GameCanvas.mainFont.lineHeight + 4);
            short count = sequence[5];
            int rowY = 80;
            if (sequence[0] == 7 || sequence[0] == 8 && GameCanvas.inPauseMenu) {
               rowY += 0;
            }

            // The list is clipped to the visible rows. For example, 3 entries with a line height
            // of 14 give 54 pixels, and longer lists give visibleRows*18.
            int listHeight = count < visibleRows ? count * (GameCanvas.mainFont.lineHeight + 4) : visibleRows * (GameCanvas.mainFont.lineHeight + 4);
            graphics.setClip(10, 80, 152, listHeight);

            // Each row shows one of three things: the title-79 first row as text 115 followed by
            // shortText, a value row as its current number, or a label with a positive text id.
            for (int sceneIdx = scrollTop; sceneIdx < count && sceneIdx < scrollTop + visibleRows; ++sceneIdx) {
               int optIdx;
               if ((optIdx = 7 + sceneIdx * 4 + 0) >= 0) {
                  int itemWidth = 0;
                  if (textId == 79 && sceneIdx == scrollTop) {
                     itemWidth = GameCanvas.mainFont.textWidth(shortText) + GameCanvas.mainFont.textWidth(115) + GameCanvas.mainFont.spacing;
                  } else if (sequence[optIdx] > 0) {
                     itemWidth = GameCanvas.mainFont.textWidth(sequence[optIdx]);
                  }

                  if (textId == 79 && sceneIdx == scrollTop) {
                     int prefixWidth = GameCanvas.mainFont.textWidth(115);
                     int textX = 10 + (152 - itemWidth >> 1);
                     GameCanvas.mainFont.drawText(graphics, textX, rowY + 2, 115);
                     GameCanvas.mainFont.drawText(graphics, textX + prefixWidth + GameCanvas.mainFont.spacing, rowY + 2, shortText);
                  } else if (checkFlag(sceneIdx, 9)) {
                     shortText.setLength(0);
                     int valueIndex = sequence[7 + sceneIdx * 4 + 2] * 3;
                     shortText.append(values[valueIndex]);
                     int valueWidth = GameCanvas.mainFont.textWidth(shortText);
                     GameCanvas.mainFont.drawText(graphics, 10 + (152 - valueWidth >> 1), rowY + 2, shortText);
                  } else if (sequence[optIdx] > 0) {
                     int labelWidth = GameCanvas.mainFont.textWidth(sequence[optIdx]);
                     GameCanvas.mainFont.drawText(graphics, 10 + (152 - labelWidth >> 1), rowY + 2, sequence[optIdx]);
                  }
               }

               rowY += GameCanvas.mainFont.lineHeight + 4;
            }

            if (sequence[0] == 3) {
               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.drawDialog(graphics);
            }

            // Scroll bar: thumb step is (listHeight-4)/count. For example, listHeight 108 with 8
            // entries gives 13, so the thumb is 13*visibleRows high plus the remainder and moves
            // 13 pixels per scroll step.
            if (scrollTop > 0 || count > scrollTop + visibleRows) {
               if (!GameCanvas.inPauseMenu) {
               }

               graphics.setClip(166, 80, 8, listHeight);
               graphics.setColor(0);
               graphics.fillRect(166, 80, 7, listHeight - 1);
               graphics.setColor(10053171);
               graphics.drawRect(166, 80, 7, listHeight - 1);
               int barHeight = (listHeight - 4) / count;
               int barExtra = (listHeight - 4) % count;
               graphics.fillRect(168, 82 + scrollTop * barHeight + 0, 4, barHeight * visibleRows + barExtra);
            }
         }

         return;
      }
   }

   /**
    * direction 1 moves up and 2 moves down, wrapping at both ends and keeping scrollTop in view.
    * For example, going up from row 0 of 8 with 6 visible rows selects row 7 with scrollTop 2.
    */
   public final void moveSelection(int direction) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      int visibleRows = 110 / (GameCanvas.mainFont.lineHeight + 4);
      short count = sequence[5];

      if (direction == 1) {
         --sceneIndex;
         if (sceneIndex < 0) {
            sceneIndex = count - 1;
            if (sceneIndex >= visibleRows) {
               scrollTop = sceneIndex - (visibleRows - 1);
            }
         } else if (sceneIndex < scrollTop) {
            --scrollTop;
         }

         // Moving up also scrolls flagged-8 rows just above into view, so headers above the
         // selection stay visible.
         for (int i = sceneIndex - 1; i >= 0 && i < scrollTop && checkFlag(i, 8); --i) {
            --scrollTop;
         }
      } else if (direction == 2) {
         ++sceneIndex;
         if (sceneIndex >= count) {
            sceneIndex = 0;
            scrollTop = sceneIndex;
         }

         if (sceneIndex >= scrollTop + visibleRows) {
            ++scrollTop;
         }
      }

      // Recurses in the same direction past rows that cannot be selected and value rows whose min
      // equals max.
      if (checkFlag(sceneIndex, 8)) {
         this.moveSelection(direction);
      }

      if (checkFlag(sceneIndex, 9)) {
         int valueIndex = sequence[7 + sceneIndex * 4 + 2] * 3;
         if (values[valueIndex + 1] == values[valueIndex + 2]) {
            this.moveSelection(direction);
         }
      }

      // Left soft key is hidden on value rows in scenes with id 2 or 7, matching the rule in
      // stepFrame.
      if (sequence[0] != 2 && sequence[0] != 7 || !checkFlag(sceneIndex, 9)) {
         GameEngine.setSlot(sequence[3], 0);
      } else {
         GameEngine.setSlot(-1, 0);
      }

      GameCanvas.needRepaint = true;
   }

   /**
    * Returns to the main menu and, if the menu images are not all loaded, queues them and shows
    * the loading screen until update finishes preloading.
    */
   public final void loadFallback() {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return;
      }
      GameCanvas.needRepaint = true;
      this.setState(4);
      if (!GameCanvas.areImagesLoaded(menuImageIds)) {
         GameCanvas.setImageIds(menuImageIds);
         GameCanvas.loadingScreenActive = true;
         loading = true;
      }
   }

   /**
    * Reads one frame of typing into buffer. Mask 4456448 deletes the last character, and mask
    * 8388608 ends the repeat chain. readChar gives a digit key, and pressing the same key again
    * within inputHold frames counts as a repeat. Non-empty input sets the right soft key to slot
    * 219.
    */
   public static void handleTextInput(StringBuffer buffer) {
      if (checkKey14 != IntegrityTable.keys[14]) {
         return;
      }
      if (GameEngine.pressedKeys(4456448) != 0 && !inputBlocked) {
         if (buffer.length() >= 1) {
            buffer.setLength(buffer.length() - 1);
            if (buffer.length() == 0) {
               GameEngine.setSlot(0, 1);
               GameCanvas.needRepaint = true;
            }
         }

         lastHeld = -1;
      }

      if (GameEngine.pressedKeys(8388608) != 0) {
         lastHeld = -1;
      }

      int key;
      if ((key = GameEngine.readChar()) != -1) {
         boolean repeat = false;
         if (inputMode != 1) {
            if (key == lastHeld) {
               repeat = true;
            }

            inputHold = 10;
            System.currentTimeMillis();
            lastHeld = key;
         }

         applyKey(buffer, key, repeat);
      }

      if (buffer.length() > 0) {
         GameEngine.setSlot(219, 1);
         GameCanvas.needRepaint = true;
      }

   }

   // Multi-tap entry: repeated presses of the same key cycle through its characters.
   public static void applyKey(StringBuffer buffer, int key, boolean repeat) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      char[] keyChars;
      if (inputMode == 2) {
         keyChars = plainKeyChars[key];
      } else {
         keyChars = accentedKeyChars[key];
      }

      if (inputMode == 1) {
         cursorInText = keyChars.length - 1;
      } else if (repeat) {
         ++cursorInText;
         if (cursorInText >= keyChars.length) {
            cursorInText = 0;
         }
      } else {
         cursorInText = 0;
      }

      char c = keyChars[cursorInText];
      if (repeat && buffer.length() >= 1) {
         buffer.setCharAt(buffer.length() - 1, c);
         return;
      }
      if (buffer.length() < maxChars) {
         buffer.append(c);
         return;
      }
      lastHeld = -1;
   }

   /**
    * Chooses the first scene: 4 when ready and no language is set yet, and 3 otherwise. Online,
    * mode 3 reloads the chosen language and other modes call LanguageLoader.load without one,
    * leaving ready false unless unlocked.
    */
   public static int startSceneId() {
      if (checkKey14 != IntegrityTable.keys[14]) {
         return 0;
      }
      boolean ready = false;
      if (NetworkTask.connected) {
         if (NetworkTask.mode == 3) {
            if (GameCanvas.languageIndex != 0) {
               LanguageLoader.load(GameCanvas.midlet, languageCodes[GameCanvas.languageIndex - 1]);
            }

            ready = true;
         } else {
            LanguageLoader.load(GameCanvas.midlet);
         }
      } else {
         ready = true;
      }

      if (GameMidlet.unlocked) {
         ready = true;
      }

      if (ready) {
         if (GameCanvas.languageIndex == 0) {
            return 4;
         }
         return 3;
      }
      return 3;
   }

   /**
    * Submits the typed code for the current scene: scene 14 checks a code and scene 16 takes a
    * player name.
    */
   public final void handleEnter() {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      switch (sequence[0]) {
      case 14:
         // The fixed code string starts the second set at worldIndex 2 with saving on. Any other
         // non-empty code is cleared and shows the error message.
         if (codeInput.toString().compareTo("EMMA") == 0) {
            BoardScreen.secondSet = true;
            BoardScreen.levelIndex = 0;
            BoardScreen.worldIndex = 2;
            GameCanvas.redrawNeeded = true;
            GameCanvas.saveEnabled = true;
            BoardScreen.hintMode = false;
            BoardScreen.started = true;
            GameEngine.clearKeys();
            GameCanvas.soundManager.stopCurrent();
            GameCanvas.setScene(new BoardScreen(), true);
            codeInput.setLength(0);

            try {
               GameCanvas.saveProgress();
               return;
            } catch (Throwable error) {
               return;
            }
         }

         if (codeInput.length() > 0) {
            codeInput.setLength(0);
            codeError = true;
            GameEngine.setSlot(0, 1);
            GameCanvas.needRepaint = true;
            return;
         }
         break;
      // A non-empty entry becomes playerName and starts a new game; empty input does nothing.
      case 16:
         if (codeInput.length() > 0) {
            GameCanvas.playerName.setLength(0);
            GameCanvas.playerName.append((Object) codeInput);
            codeInput.setLength(0);
            this.setState(33);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the code entry: title dialog, an error line under the box, the centred input, and a
    * blinking cursor block placed just after the centred text at half the screen width plus half
    * the text width.
    */
   public static void drawNameEntryPrompt(Graphics graphics) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      if (textId != -1 && showTitle) {
         GameCanvas.dialogTop += 0;
         GameCanvas.drawDialog(graphics);
         GameCanvas.dialogTop -= 0;
      }

      int boxY = (GameCanvas.screenHeight >> 1) + 0;
      if (codeError) {
         int messageWidth = GameCanvas.mainFont.textWidth(148);
         int messageY = boxY + GameCanvas.mainFont.lineHeight + 6;
         GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - messageWidth >> 1, messageY, 148);
      }

      int boxHeight = GameCanvas.mainFont.lineHeight + 0;
      graphics.setColor(0);
      graphics.fillRect(4, boxY, GameCanvas.screenWidth - 8, boxHeight);
      graphics.setColor(9043968);
      graphics.drawRect(3, boxY - 1, GameCanvas.screenWidth - 8 + 1, boxHeight + 1);
      int inputWidth = GameCanvas.mainFont.textWidth(codeInput);
      GameCanvas.mainFont.drawText(graphics, GameCanvas.screenWidth - inputWidth >> 1, boxY + 0, codeInput);
      int cursorOffset = GameCanvas.mainFont.textWidth(codeInput);
      int cursorY = boxY + 0;
      if (blinkPhase) {
         graphics.fillRect((GameCanvas.screenWidth >> 1) + (cursorOffset >> 1), cursorY, 5, GameCanvas.mainFont.lineHeight);
      }

   }

   /**
    * Draws the menu body or an open message, but nothing while a pause menu request is pending.
    */
   public static void renderScene(Graphics graphics) {
      if (checkKey15 != IntegrityTable.keys[15]) {
         return;
      }
      if (GameCanvas.pauseMenuRequested) {
         return;
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (showingMessage) {
         GameCanvas.drawDialog(graphics);
         return;
      }
      drawSceneContent(graphics);
   }

   /**
    * A pause request resets the stack and opens the pause menu, scene 7, in place of a normal frame.
    */
   public static void handleSceneTick() {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return;
      }
      if (GameCanvas.pauseMenuRequested) {
         GameEngine.clearKeys();
         resumeTop = -1;
         enterScene(7);
         GameCanvas.pauseMenuRequested = false;
         GameCanvas.needRepaint = true;
         return;
      }
      instance.stepFrame();
   }

   /**
    * High-score name entry, run each frame in state 73. Confirming an empty name stores default
    * text 144; confirming a typed name stores it trimmed. In both cases the table is saved,
    * editRow becomes -1 and the menu returns.
    */
   private void updateNameEntry() {
      if (checkKey14 != IntegrityTable.keys[14]) {
         return;
      }
      GameCanvas.redrawNeeded = true;
      GameCanvas.needRepaint = true;
      if (nameInput.length() <= 0 && GameEngine.pressedKeys(131072) != 0 && nameInput.length() == 0) {
         nameConfirmed = true;
         GameCanvas.highScoreNames[editRow].setLength(0);
         GameCanvas.highScoreNames[editRow].append(GameCanvas.mainFont.getString(144));

         try {
            GameCanvas.saveProgress();
         } catch (Throwable error) {
         }

         editRow = -1;
         this.loadFallback();
      }

      if (!nameConfirmed && editRow != -1) {
         if (inputHold >= 0) {
            --inputHold;
            if (inputHold < 0) {
               lastHeld = -1;
            }
         }

         handleTextInput(nameInput);
         if (nameInput.length() > 0) {
            GameEngine.setSlot(3, 0);
            GameEngine.setSlot(0, 1);
         } else {
            GameEngine.clearKeys();
            GameEngine.setSlot(3, 0);
         }

         if (GameEngine.pressedKeys(268566528) != 0 && nameInput.length() != 0) {
            nameConfirmed = true;
            GameCanvas.highScoreNames[editRow].setLength(0);
            GameCanvas.highScoreNames[editRow].append(nameInput.toString().trim());

            try {
               GameCanvas.saveProgress();
            } catch (Throwable error) {
            }

            editRow = -1;
            this.loadFallback();
         }
      }

   }

   /**
    * Starts a wipe that grows squares from 0 to 44 pixels, 4 per paint, so it takes 11 paints.
    * Keys are cleared and stepFrame waits while transitioning.
    */
   public static void startWipeIn(int color) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      wipeOpen = true;
      transitioning = true;
      wipeVisible = true;
      wipeOffset = 0;
      wipeColor = color;
      GameEngine.clearKeys();
   }

   /**
    * Starts the closing wipe, which shrinks squares from 44 to 0; drawWipe repaints the background
    * under them each frame.
    */
   public static void startWipeOut(int color) {
      if (checkKey16 != IntegrityTable.keys[16]) {
         return;
      }
      wipeOpen = false;
      transitioning = true;
      wipeVisible = true;
      wipeOffset = 44;
      wipeColor = color;
      GameEngine.clearKeys();
   }

   /**
    * Advances and draws the wipe as a grid of 44-pixel tiles with a centred square in each. For
    * example, offset 20 starts squares at 12, 56, 100 and so on.
    */
   public static void drawWipe(Graphics graphics) {
      if (checkKey17 != IntegrityTable.keys[17]) {
         return;
      }
      if (transitioning) {
         wipeOffset += wipeOpen ? 4 : -4;
      }

      int start = 44 - wipeOffset >> 1;
      int y = start;
      if (!wipeOpen) {
         drawBackground(graphics);
      }

      graphics.setColor(wipeColor);

      for (; y < GameCanvas.screenHeight; y += 44) {
         for (int x = start + 0; x < GameCanvas.screenWidth; x += 44) {
            graphics.fillRect(x, y, wipeOffset, wipeOffset);
         }
      }

      // At the end, the wipe-in keeps the screen covered, marks the message shown, and lays out
      // the saved dialog text. The wipe-out clears the message and resets stepDone so the soft
      // keys are set again.
      if (wipeOffset >= 44 || wipeOffset <= 0) {
         wipeOffset = wipeOpen ? 44 : 0;
         wipeVisible = wipeOpen;
         showingMessage = wipeOpen;
         GameCanvas.needRepaint = true;
         if (showingMessage && transitioning) {
            GameCanvas.showTextPaged(GameCanvas.boxX, GameCanvas.boxY, GameCanvas.boxWidth, GameCanvas.boxHeight, GameCanvas.textBuffer, GameCanvas.optionsEnabled, GameCanvas.confirmOnSelect, GameCanvas.playClickSound, GameCanvas.textStyle);
         } else if (transitioning) {
            stepDone = false;
         }

         transitioning = false;
      }
   }
}
