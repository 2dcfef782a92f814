/*
 * Plays the game end to end through a Phone helper: tests press keys, type digit strings, pick
 * menu entries, and read or set fields of game classes by class and field name, then wait on
 * conditions over those fields. Each test makes its own phone with Phone.fresh and keeps it in the
 * shared field so that stop can shut it down afterwards, even after a failure. Most tests first
 * reach a playable board with newGame and then toBoard, which pages through the story with fire
 * until actionCode is 0. The cell helpers take copies of the 8x8 arrays, indexed by column then
 * row, so later play cannot change a snapshot.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayIT {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // JUnit makes a new instance for each test, so phone is still null here if the test failed
        // before Phone.fresh returned.
        if (phone != null) {
            phone.stop();
        }
    }

    private int board(String name) throws Exception {
        return phone.getInt("BoardScreen", name);
    }

    private int action() throws Exception {
        return board("actionCode");
    }

    private void waitForAction(int code) throws Exception {
        // The description string is built once, when waitForAction is called, so the message
        // handed to waitFor shows actionCode, promptId and levelIndex as they were at the start of
        // the wait. Ready means the intro is over, the code matches and busy is clear.
        phone.waitFor("board state " + code + " " + action() + " " + board("promptId") + " " + board("levelIndex"), () -> !phone.is("BoardScreen", "introMode") && action() == code && !phone.is("BoardScreen", "busy"));
    }

    /** Presses fire through story pages until the board is in play. */
    private void toBoard() throws Exception {
        // This first waits for a negative action code with the intro over, so that the presses
        // below land on a story page and not on the intro.
        phone.waitFor("the story or intro", () -> !phone.is("BoardScreen", "introMode") && action() < 0);
        // There are at most 12 presses, 100 ms apart, and pressing stops once the code is no
        // longer negative and busy is clear. waitForAction then insists on code 0.
        for (int i = 0; i < 12 && (action() < 0 || phone.is("BoardScreen", "busy")); i++) {
            phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        waitForAction(0);
    }

    private void newGame() throws Exception {
        phone.toMainMenu();
        phone.newGame();
    }

    private byte[][] cells(String name) throws Exception {
        // Each of the 8 columns is cloned, so the snapshot keeps its values while the game goes on
        // changing its own arrays. assertArrayEquals later compares two such snapshots cell by
        // cell.
        byte[][] cells = (byte[][]) phone.get("BoardScreen", name);
        byte[][] copy = new byte[8][];
        for (int i = 0; i < 8; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }

    private int marked() throws Exception {
        int count = 0;
        for (byte[] column : cells("tileTypes")) {
            for (byte cell : column) {
                // The top bit of a tile type marks a cell. The byte is widened to a negative int
                // when that bit is set, but the & with 0x80 still isolates it.
                count += (cell & 0x80) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** Moves the cursor with the arrow keys (the level has no gaps on the way). */
    private void moveCursorTo(int col, int row) throws Exception {
        // The cursor steps one column per press toward the target and then one row. Each press is
        // read back, so the loop ends on the exact cell.
        while (board("cursorCol") != col) {
            phone.press(board("cursorCol") < col ? Phone.RIGHT : Phone.LEFT);
        }
        while (board("cursorRow") != row) {
            phone.press(board("cursorRow") < row ? Phone.DOWN : Phone.UP);
        }
    }

    private static int direction(int fromCol, int fromRow, int toCol, int toRow) {
        // For neighbour cells only one axis differs. For example, from (2,3) to (2,4) the columns
        // match and the row grows, which gives DOWN.
        return toCol > fromCol ? Phone.RIGHT : toCol < fromCol ? Phone.LEFT : toRow > fromRow ? Phone.DOWN : Phone.UP;
    }

    @Test
    public void newGameAsksTheNameThenPagesTheStoryThenShowsTheBoard() throws Exception {
        phone = Phone.fresh();
        newGame();
        assertEquals("A", phone.get("GameCanvas", "playerName").toString());
        phone.waitFor("the story", () -> !phone.is("BoardScreen", "introMode") && action() == -1);
        // DOWN and UP move the story one page forward and one page back.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameCanvas", "pageIndex"));
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("GameCanvas", "pageIndex"));
        toBoard();
        assertEquals(0, board("levelIndex"));
        assertEquals(3, board("lives"));
    }

    @Test
    public void swapsSlideBackOrClearMarkAndScoreAndTheClockStartsAtTheFirstSwap() throws Exception {
        phone = Phone.fresh();
        newGame();
        toBoard();
        // Four LEFT presses reach column 0, so the cursor starts in column 4. The fifth press
        // wraps it to column 7.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, board("cursorCol"));
        phone.press(Phone.LEFT);
        assertEquals("the cursor wraps", 7, board("cursorCol"));
        Thread.sleep(300);
        // After 300 ms timeLeft still equals timeLimit, which shows the countdown has not begun.
        assertEquals("the clock waits for the first swap", board("timeLimit"), board("timeLeft"));

        // a swap that makes no line slides back
        byte[][] before = null;
        // This tries each horizontal pair from the top left and stops at the first one whose swap
        // would make no line of three through either cell.
        for (int row = 0; row < 8 && before == null; row++) {
            for (int col = 0; col < 7 && before == null; col++) {
                byte[][] gems = cells("tileFlags");
                // These three XORs swap the two neighbouring cells of the copy in place. The cells
                // are distinct, so no temporary is needed, and the board itself is untouched.
                gems[col][row] ^= gems[col + 1][row];
                gems[col + 1][row] ^= gems[col][row];
                gems[col][row] ^= gems[col + 1][row];
                if (!lineAt(gems, col, row) && !lineAt(gems, col + 1, row)) {
                    moveCursorTo(col, row);
                    // The snapshot is taken just before the real swap and is what the board must
                    // look like after sliding back.
                    before = cells("tileFlags");
                    // Fire picks up the gem under the cursor, and RIGHT swaps it with its
                    // neighbour at col + 1.
                    phone.press(Phone.FIRE, Phone.RIGHT);
                }
            }
        }
        phone.waitFor("the slide back", () -> action() == 0);
        assertArrayEquals(before, cells("tileFlags"));
        assertEquals(0, board("score"));
        // The swap that slid back has already started the clock, even though it scored nothing.
        assertTrue("the clock runs", board("timeLeft") < board("timeLimit"));

        // the move the board found clears a line, marks its cells and scores
        int fromCol = board("srcCol"), fromRow = board("srcRow"), toCol = board("dstCol"), toRow = board("dstRow");
        moveCursorTo(fromCol, fromRow);
        phone.press(Phone.FIRE, direction(fromCol, fromRow, toCol, toRow));
        phone.waitFor("the clear", () -> board("score") > 0);
        // A line is at least three cells long, so a clear marks at least three cells.
        assertTrue(marked() >= 3);
        phone.waitFor("the refill", () -> action() == 0);
        for (byte[] column : cells("tileFlags")) {
            for (byte gem : column) {
                // The low five bits hold the gem kind, and 0 there would be an empty cell.
                assertNotEquals("every cell is refilled", 0, gem & 0x1f);
            }
        }
    }

    /** Plays through the level-end screens, pressing fire once the bonus is counted, until the board is back or the menu shows. */
    private void finishLevel() throws Exception {
        // This types the code and then waits for action code -3 and for shownScore to count up to
        // targetScore. It presses nothing itself, so callers press fire to go on.
        phone.type("*2008");
        phone.waitFor("the level end", () -> action() == -3);
        phone.waitFor("the time bonus", () -> board("shownScore") == board("targetScore"));
    }

    private void pressUntil(String what, Phone.Condition condition) throws Exception {
        // Fire is pressed at most 12 times, 100 ms apart, and pressing stops as soon as the
        // condition holds. waitFor then makes the final wait, so a slow screen still passes.
        for (int i = 0; i < 12 && !condition.holds(); i++) {
            phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        phone.waitFor(what, condition);
    }

    @Test
    public void aMarkedBoardCountsTheBonusThenGoesOnToTheNextLevelAndWorld() throws Exception {
        phone = Phone.fresh();
        // secondSet is cleared on GameMidlet before the game starts, and the worlds and prompts
        // checked below follow from that.
        phone.set("GameMidlet", "secondSet", false);
        newGame();
        toBoard();
        // A best level of 5 is set while level 0 is finished, to check that finishing a lower
        // level leaves it alone.
        phone.set("BoardScreen", "worldBestY", 5);
        finishLevel();
        assertEquals(10000, board("targetScore"));
        assertEquals(1, board("levelIndex"));
        assertEquals("a lower level keeps the best level", 5, board("worldBestY"));
        // forceNoMove is set before the next level fills, and it must be cleared by the time play
        // starts.
        phone.set("BoardScreen", "forceNoMove", true);
        phone.press(Phone.FIRE);
        phone.waitFor("the level intro", () -> action() == -5);
        toBoard();
        assertEquals(1, board("levelIndex"));
        assertFalse("the first fill counted as having no move", phone.is("BoardScreen", "forceNoMove"));
        byte[][] types = cells("tileTypes");
        byte[][] gems = cells("tileFlags");
        int kinds = board("gemKindCount");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                int gem = gems[col][row] & 0x1f;
                // Each gem in a cell of nonzero type must be a kind from 1 to gemKindCount, or one
                // of the values 10 and 12.
                assertTrue("gem " + gem + " after the refill", types[col][row] == 0 || gem >= 1 && gem <= kinds || gem == 10 || gem == 12);
            }
        }

        // The best is now in world 1 while level 24 is finished. Finishing it moves on to world 1
        // without keeping the finished level as the best.
        phone.set("BoardScreen", "worldBestX", 1);
        phone.set("BoardScreen", "worldBestY", 0);
        phone.set("BoardScreen", "levelIndex", 24);
        finishLevel();
        assertEquals("a level of an earlier world is not the best", 0, board("worldBestY"));
        assertEquals(1, board("worldIndex"));
        // Fire is pressed until the text with promptId 214 shows.
        pressUntil("the next world's text", () -> action() == -1 && board("promptId") == 214);

        // This is level 24 again, now in world 1, so finishing it ends that world.
        phone.set("BoardScreen", "levelIndex", 24);
        toBoard();
        finishLevel();
        assertTrue("after the second world comes the second set", phone.is("BoardScreen", "secondSet"));
        pressUntil("the last world's text", () -> action() == -1 && board("promptId") == 216);
        pressUntil("the menu", () -> phone.screenIs("GameScreen"));
        // Scene 0 is the main menu. From there, select(34) and fire start the second set, which
        // must open at level 0.
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.select(34);
        phone.press(Phone.FIRE);
        phone.waitFor("the second set", () -> phone.screenIs("BoardScreen"));
        toBoard();
        assertTrue(phone.is("BoardScreen", "secondSet"));
        assertEquals(0, board("levelIndex"));
    }

    @Test
    public void livesGoOnTimeOutAndWithNoMovesAndTheEndPutsTheScoreInTheTable() throws Exception {
        phone = Phone.fresh();
        phone.set("GameMidlet", "secondSet", false);
        newGame();
        toBoard();
        // After each code the test waits for action -4, a lost life, and lossTextId tells which
        // loss it was. pressUntil then goes back to play at action 0.
        phone.type("*2013");
        phone.waitFor("a lost life", () -> action() == -4);
        assertEquals(2, board("lives"));
        assertEquals("time is up", 127, board("lossTextId"));
        pressUntil("the same level again", () -> action() == 0);
        phone.type("*2009");
        phone.waitFor("a lost life", () -> action() == -4);
        assertEquals("no more moves", 128, board("lossTextId"));
        pressUntil("the same level again", () -> action() == 0);
        phone.type("*2012");
        phone.type("*2013");
        // The wait also requires lives to reach 0, because two codes were typed in a row.
        phone.waitFor("the last life lost", () -> action() == -4 && board("lives") == 0);
        pressUntil("the game over text", () -> action() == -1 && board("promptId") == 125);
        pressUntil("the table", () -> action() == -8);
        // The pause gives the table screen time to show before dialogDone is read.
        Thread.sleep(300);
        assertFalse("the table shows, not a text", phone.is("BoardScreen", "dialogDone"));
        assertEquals("the score goes under the one it does not beat", 10000, ((int[]) phone.get("GameCanvas", "highScores"))[1]);
        assertEquals("with the player's name", "A", ((Object[]) phone.get("GameCanvas", "highScoreNames"))[1].toString());
        pressUntil("the menu", () -> phone.screenIs("GameScreen"));
    }

    @Test
    public void continueResumesTheSavedGameAfterARestart() throws Exception {
        phone = Phone.fresh();
        phone.set("GameMidlet", "secondSet", false);
        newGame();
        toBoard();
        finishLevel();
        // The next level must be in play before the phone stops, so that level 1 is what the
        // restart brings back.
        pressUntil("the next level", () -> action() == 0 && !phone.is("BoardScreen", "introMode"));
        phone.stop();
        // Phone.start is used in place of Phone.fresh, and the asserts below check that level 1
        // and the name A come back after the stop.
        phone = Phone.start();
        phone.set("GameMidlet", "secondSet", false);
        phone.toMainMenu();
        phone.select(20);
        phone.press(Phone.FIRE);
        phone.waitFor("the level intro", () -> !phone.is("BoardScreen", "introMode") && action() == -5);
        toBoard();
        assertEquals(1, board("levelIndex"));
        assertEquals("A", phone.get("GameCanvas", "playerName").toString());
    }

    @Test
    public void levelSelectOffersWhatWasReachedAndPracticeSavesNothing() throws Exception {
        phone = Phone.fresh();
        phone.set("GameMidlet", "secondSet", false);
        phone.toMainMenu();
        // A code is typed at the main menu before the entries are chosen. The level select below
        // then offers two worlds and level 25 in world 2.
        phone.type("*2014");
        phone.select(35);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.select(32);
        phone.press(Phone.FIRE);
        phone.waitFor("the level select", () -> phone.scene() == 9);
        // values is read once and checked again after later presses, so the test needs the screen
        // to update this same array in place.
        int[] values = (int[]) phone.get("GameScreen", "values");
        assertEquals("worlds 1 to 2", 2, values[5]);
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, values[3]);
        assertEquals("the best level reached in world 2", 25, values[2]);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, values[0]);
        phone.press(Phone.FIRE);
        // Practice opens straight onto the board at action 0 with started false. After it, the
        // stored level and best come back.
        phone.waitFor("the practice board", () -> !phone.is("BoardScreen", "introMode") && action() == 0);
        assertEquals(2, board("levelIndex"));
        assertFalse(phone.is("BoardScreen", "started"));
        finishLevel();
        phone.press(Phone.FIRE);
        phone.waitFor("back in level select", () -> phone.screenIs("GameScreen") && phone.scene() == 9);
        assertEquals("the saved level is back", 0, board("levelIndex"));
        assertEquals(1, board("worldBestX"));
    }

    @Test
    public void theLeftSoftKeySpendsACreditToClearTheGemUnderTheCursor() throws Exception {
        phone = Phone.fresh();
        newGame();
        toBoard();
        phone.type("*2011");
        // The code brings up a tip, seen as busy. Fire dismisses it, and the board returns to
        // action 0 holding one credit.
        phone.waitFor("the credit tip", () -> phone.is("BoardScreen", "busy"));
        phone.press(Phone.FIRE);
        waitForAction(0);
        assertEquals(1, board("bonusCount"));
        int col = board("cursorCol"), row = board("cursorRow");
        phone.press(Phone.LEFT_SOFT);
        // col and row were read before the press, and fresh copies are read until that cell's mark
        // bit is set.
        phone.waitFor("the cell marked", () -> (cells("tileTypes")[col][row] & 0x80) != 0);
        assertEquals(0, board("bonusCount"));
        phone.type("*2011");
        // Typing the same code again, with 300 ms to react, must not raise busy a second time.
        Thread.sleep(300);
        assertFalse("a tip shows once", phone.is("BoardScreen", "busy"));
    }

    @Test
    public void theCodeOpensTheSecondSetAndAnotherCodeShowsTheError() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.select(33);
        phone.press(Phone.FIRE);
        phone.waitFor("the code entry", () -> phone.scene() == 14);
        phone.press(Phone.FIRE);
        // Fire on an empty input leaves codeError false. A wrong code sets it and empties the
        // input, and the error then goes by itself.
        assertFalse("an empty code does nothing", phone.is("GameScreen", "codeError"));
        phone.type("2");
        phone.press(Phone.FIRE);
        assertTrue(phone.is("GameScreen", "codeError"));
        assertEquals("", phone.get("GameScreen", "codeInput").toString());
        phone.waitFor("the error to go", () -> !phone.is("GameScreen", "codeError"));
        phone.type("33#6#6#2");
        assertEquals("EMMA", phone.get("GameScreen", "codeInput").toString());
        phone.press(Phone.FIRE);
        phone.waitFor("the second set", () -> phone.screenIs("BoardScreen"));
        assertTrue(phone.is("BoardScreen", "secondSet"));
        // A correct code goes straight to the board in the second set, with worldIndex 2.
        assertEquals(2, board("worldIndex"));
    }

    @Test
    public void theRightSoftKeyOrHidingPausesAndTheMainMenuEntrySavesAndLeaves() throws Exception {
        phone = Phone.fresh();
        newGame();
        toBoard();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.is("GameCanvas", "inPauseMenu") && phone.scene() == 7);
        phone.press(Phone.FIRE);
        phone.waitFor("play again", () -> !phone.is("GameCanvas", "inPauseMenu"));
        Object canvas = phone.get("GameEngine", "canvas");
        // hideNotify and showNotify are called by reflection on the engine's canvas, and that
        // alone must bring up the pause menu.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        phone.waitFor("the pause menu", () -> phone.is("GameCanvas", "inPauseMenu") && phone.scene() == 7);
        // select(44) with fire must lead from the pause menu to the main menu at scene 0.
        phone.select(44);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.screenIs("GameScreen") && phone.scene() == 0);
    }

    @Test
    public void playCodesPauseTheClockToggleTheScoresSetTheSecondSetAndForgetTheName() throws Exception {
        phone = Phone.fresh();
        newGame();
        toBoard();
        phone.type("*2010");
        // Each code's effect is checked right after typing it, with no wait, so the test relies on
        // it being visible when type returns.
        assertTrue(phone.is("BoardScreen", "paused"));
        phone.type("*2016");
        assertFalse(phone.is("BoardScreen", "hudEnabled"));
        phone.type("*2015");
        assertTrue(phone.is("BoardScreen", "secondSet"));
        // A name is saved directly, and after the code loadPlayerName must give an empty name.
        phone.callStatic("GameCanvas", "savePlayerName", new StringBuffer("Zed"));
        phone.type("*3000");
        assertEquals("", phone.callStatic("GameCanvas", "loadPlayerName").toString());
    }

    @Test
    public void theDemoPlaysOneLevelThenShowsItsEndAndSendsNoScore() throws Exception {
        phone = Phone.fresh();
        newGame();
        toBoard();
        // The code is typed on the board before the level is finished, and the test then expects
        // the demo's end text, promptId 218, in place of the next level.
        phone.type("*2012");
        finishLevel();
        pressUntil("the demo's end", () -> action() == -1 && board("promptId") == 218);
        pressUntil("the menu", () -> phone.screenIs("GameScreen"));
        assertEquals(10000, ((int[]) phone.get("GameCanvas", "highScores"))[0]);

        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.newGame();
        toBoard();
        phone.type("*2012");
        // With one life left, the next loss ends the game at once.
        phone.set("BoardScreen", "lives", 1);
        phone.type("*2013");
        phone.waitFor("the last life lost", () -> action() == -4 && board("lives") == 0);
        pressUntil("the menu", () -> phone.screenIs("GameScreen"));
        // Entry 1 still holding 8000 shows that the demo game added nothing to the table.
        assertEquals("no table entry", 8000, ((int[]) phone.get("GameCanvas", "highScores"))[1]);
    }

    private static boolean lineAt(byte[][] gems, int col, int row) {
        // Counts the run of the same kind through (col, row) across and down, the cell included,
        // within the 8x8 bounds. For example, equal kinds at col - 1 and col + 1 give across = 3
        // and true. Only the low five bits are compared, so flag bits do not break a run.
        int gem = gems[col][row] & 0x1f;
        int across = 1, down = 1;
        for (int c = col - 1; c >= 0 && (gems[c][row] & 0x1f) == gem; c--) {
            across++;
        }
        for (int c = col + 1; c < 8 && (gems[c][row] & 0x1f) == gem; c++) {
            across++;
        }
        for (int r = row - 1; r >= 0 && (gems[col][r] & 0x1f) == gem; r--) {
            down++;
        }
        for (int r = row + 1; r < 8 && (gems[col][r] & 0x1f) == gem; r++) {
            down++;
        }
        return across >= 3 || down >= 3;
    }
}
