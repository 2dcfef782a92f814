/*
 * Checks single board and save rules by calling the game's own methods, many of them private ones
 * reached by reflection, on cells the test writes itself. One phone serves the whole class:
 * startBoard pages into play once and holds the loop, and stop lets it run again before shutting
 * down. Before each test, plainBoard rewrites every cell in the game's own arrays and resets
 * world, score, goal and combo. lives, levelIndex and the high score table are not reset between
 * tests.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the board and the saves rest on, run by the game's own code on a board set up by
 * hand while the game loop is held (GameCanvas.paused).
 */
public class RulesIT {
    private static Phone phone;
    private byte[][] types;
    private byte[][] gems;

    @BeforeClass
    public static void startBoard() throws Exception {
        phone = Phone.fresh();
        phone.toMainMenu();
        phone.newGame();
        phone.waitFor("the story", () -> !phone.is("BoardScreen", "introMode") && phone.getInt("BoardScreen", "actionCode") == -1);
        // Up to six fire presses go through the story, and then the test waits for action 0.
        for (int i = 0; i < 6 && phone.getInt("BoardScreen", "actionCode") != 0; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the board", () -> phone.getInt("BoardScreen", "actionCode") == 0);
        // The loop is held before any test touches the board, and the 200 ms sleep lets it take up
        // the flag first.
        phone.set("GameCanvas", "paused", true);
        Thread.sleep(200);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.set("GameCanvas", "paused", false);
        phone.stop();
    }

    /** An 8x8 board of gem cells with no line: kinds 1 to 4 in a pattern that never repeats three times. */
    @Before
    public void plainBoard() throws Exception {
        // The game's own arrays are written in place, so its methods see the board set up here.
        types = (byte[][]) phone.get("BoardScreen", "tileTypes");
        gems = (byte[][]) phone.get("BoardScreen", "tileFlags");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                types[col][row] = 1;
                // Row offsets cycle 0, 2, 1, 3 down the rows, so row 0 reads 1 2 3 4 1 2 3 4 and
                // column 0 reads 1 3 2 4 1 3 2 4. No two neighbours match across or down.
                gems[col][row] = (byte) (1 + (col + 2 * (row % 2) + (row / 2) % 2) % 4);
            }
        }
        phone.set("BoardScreen", "worldIndex", 0);
        phone.set("BoardScreen", "score", 0);
        phone.set("BoardScreen", "goalScore", 50000);
        phone.set("BoardScreen", "comboCount", 0);
        phone.callStatic("BoardScreen", "clearMarks");
    }

    private boolean clearMatches() throws Exception {
        // currentScene holds the board object during play, so the private clearMatches can be
        // called on it.
        Object board = phone.get("GameCanvas", "currentScene");
        Method method = board.getClass().getDeclaredMethod("clearMatches");
        method.setAccessible(true);
        boolean cleared = (Boolean) method.invoke(board);
        // tileFlags is read again after the call, so the asserts see the array the board holds
        // afterwards.
        gems = (byte[][]) phone.get("BoardScreen", "tileFlags");
        return cleared;
    }

    private void line(int row, int gem) {
        for (int col = 2; col < 5; col++) {
            // This keeps the top three flag bits of each cell and puts the kind in the low five.
            // Kind 7 is outside the plain board's 1 to 4, so the line is exactly three cells long.
            gems[col][row] = (byte) (gems[col][row] & 0xe0 | gem);
        }
    }

    @Test
    public void aLineOfThreeClearsItsGemsMarksItsCellsAndScores() throws Exception {
        assertFalse("the plain board has no line", clearMatches());
        line(3, 7);
        assertTrue(clearMatches());
        for (int col = 2; col < 5; col++) {
            assertEquals(0, gems[col][3]);
            assertTrue((types[col][3] & 0x80) != 0);
        }
        assertEquals("3 x 50 and a combo of 1 for each gem", 153, phone.getInt("BoardScreen", "score"));
        assertFalse("the board is not done", (Boolean) phone.callStatic("BoardScreen", "isLevelDone"));
    }

    @Test
    public void inTheSecondWorldACellNeedsTwoLinesToBeMarked() throws Exception {
        phone.set("BoardScreen", "worldIndex", 1);
        line(3, 7);
        clearMatches();
        // The 0xa0 mask checks the mark bit and 0x20 together, and 0x20 alone is the half-marked
        // state.
        assertEquals("half marked", 0x20, types[3][3] & 0xa0);
        assertEquals(75 + 3, phone.getInt("BoardScreen", "score"));
    }

    @Test
    public void lockedCellsAndFrozenGemsTakeExtraLines() throws Exception {
        // Type 2 is a lock at its second step. gems[4][3] holds only bit 0x80, which line keeps
        // while adding kind 7, giving 0x87.
        types[2][3] = 2;
        gems[4][3] = (byte) 0x80;
        line(3, 7);
        clearMatches();
        assertEquals("the lock opens one step and keeps its gem", 1, types[2][3] & 7);
        assertEquals(7, gems[2][3] & 0x1f);
        // 0x87 must turn into 0x47: the 0x80 step drops to 0x40 and kind 7 stays. Bit 0x20 is
        // masked out of the check.
        assertEquals("a double frozen gem thaws one step", 0x40 | 7, gems[4][3] & 0xdf);
        assertEquals("its cell is not marked yet", 0, types[4][3] & 0x80);
        assertEquals(0, gems[3][3]);
    }

    @Test
    public void frozenGemsCannotBeSwappedButAnyGemMovesIntoAnEmptyCell() throws Exception {
        Object board = phone.get("GameCanvas", "currentScene");
        Method trySwap = board.getClass().getDeclaredMethod("trySwap", int.class, int.class, int.class, int.class);
        trySwap.setAccessible(true);
        // Bit 0x40 marks the gem frozen, and the swap with its right neighbour must leave it as it
        // was.
        gems[0][0] = (byte) (0x40 | 1);
        trySwap.invoke(board, 0, 0, 1, 0);
        assertEquals("refused", 0x40 | 1, gems[0][0]);
        assertEquals(2, phone.getInt("BoardScreen", "actionCode"));
        byte moving = gems[5][5];
        // Emptying (6, 5) lets the gem from (5, 5) move in, and actionCode then becomes 6 where
        // the refused swap gave 2.
        gems[6][5] = 0;
        trySwap.invoke(board, 5, 5, 6, 5);
        assertEquals(moving, gems[6][5]);
        assertEquals(6, phone.getInt("BoardScreen", "actionCode"));
    }

    @Test
    public void gemsFallIntoGapsAndNewOnesEnterAtTheTop() throws Exception {
        // Column bounds are computed before the gaps are made and before dropTiles runs.
        phone.callStatic("BoardScreen", "computeColumnBounds");
        byte above = gems[2][2];
        // This makes two gaps in column 2. (2,3) must take the gem from (2,2) above it, and the
        // top cell (2,0) must get a new gem.
        gems[2][3] = 0;
        gems[2][0] = 0;
        Object board = phone.get("GameCanvas", "currentScene");
        Method drop = board.getClass().getDeclaredMethod("dropTiles");
        drop.setAccessible(true);
        drop.invoke(board);
        assertEquals(above, gems[2][3] & 0x1f);
        assertTrue("a new gem at the top", (gems[2][0] & 0x1f) != 0);
    }

    @Test
    public void theBoardIsDoneWhenEveryBoardCellIsMarked() throws Exception {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // 0x81 is type 1 with the mark bit set, and (0, 0) gets type 0, which isLevelDone
                // does not require to be marked.
                types[col][row] = (byte) (col == 0 && row == 0 ? 0 : 0x81);
            }
        }
        assertTrue((Boolean) phone.callStatic("BoardScreen", "isLevelDone"));
        // A single unmarked type-1 cell is enough for the board not to be done.
        types[7][7] = 1;
        assertFalse((Boolean) phone.callStatic("BoardScreen", "isLevelDone"));
    }

    @Test
    public void every50000PointsGiveALife() throws Exception {
        // plainBoard left score 0 and goalScore 50000. 49999 stays below the goal, and the next
        // point reaches it, adds a life and raises the goal by 50000.
        phone.set("BoardScreen", "lives", 3);
        phone.callStatic("BoardScreen", "addScore", 49999);
        assertEquals(3, phone.getInt("BoardScreen", "lives"));
        phone.callStatic("BoardScreen", "addScore", 1);
        assertEquals(4, phone.getInt("BoardScreen", "lives"));
        assertEquals(100000, phone.getInt("BoardScreen", "goalScore"));
        phone.callStatic("BoardScreen", "addScore", -80000);
        assertEquals("never below zero", 0, phone.getInt("BoardScreen", "score"));
    }

    @Test
    public void aHighScoreTakesItsRankAndPushesTheRestDown() throws Exception {
        int[] scores = (int[]) phone.get("GameCanvas", "highScores");
        Object[] names = (Object[]) phone.get("GameCanvas", "highScoreNames");
        int[] saved = scores.clone();
        String third = names[2].toString();
        // saved[2] + 1 beats the third entry by one, so it takes index 2 and pushes the old score
        // and name to index 3. A score of 0 gets no rank and returns -1.
        assertEquals(2, phone.callStatic("GameScreen", "insertHighScore", saved[2] + 1));
        assertEquals(saved[2] + 1, scores[2]);
        assertEquals(saved[2], scores[3]);
        assertEquals(third, names[3].toString());
        assertEquals("", names[2].toString());
        assertEquals(-1, phone.callStatic("GameScreen", "insertHighScore", 0));
    }

    @Test
    public void aSaveLoadsBackAsItWasWritten() throws Exception {
        phone.set("BoardScreen", "levelIndex", 7);
        phone.set("BoardScreen", "worldIndex", 1);
        phone.set("BoardScreen", "score", 123456);
        phone.set("BoardScreen", "lives", 2);
        phone.set("BoardScreen", "bonusCount", 3);
        phone.set("GameCanvas", "volume", 2);
        // Values are saved, overwritten with others and loaded back, and each must come back as
        // saved.
        phone.callStatic("GameCanvas", "saveProgress");
        phone.set("BoardScreen", "levelIndex", 0);
        phone.set("BoardScreen", "score", 0);
        phone.set("BoardScreen", "lives", 9);
        phone.set("GameCanvas", "volume", 4);
        phone.callStatic("GameCanvas", "loadProgress");
        assertEquals(7, phone.getInt("BoardScreen", "levelIndex"));
        assertEquals(1, phone.getInt("BoardScreen", "worldIndex"));
        assertEquals(123456, phone.getInt("BoardScreen", "score"));
        assertEquals(2, phone.getInt("BoardScreen", "lives"));
        assertEquals(3, phone.getInt("BoardScreen", "bonusCount"));
        assertEquals(2, phone.getInt("GameCanvas", "volume"));
        // goalScore is not set before loading, and 150000 is the first multiple of 50000 above the
        // loaded score 123456.
        assertEquals("the next extra life", 150000, phone.getInt("BoardScreen", "goalScore"));
    }
}
