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
        phone.waitFor("board state " + code, () -> !phone.is("BoardScreen", "introMode") && action() == code && !phone.is("BoardScreen", "busy"));
    }

    /** Presses fire through story pages until the board is in play. */
    private void toBoard() throws Exception {
        phone.waitFor("the story or intro", () -> !phone.is("BoardScreen", "introMode") && action() < 0);
        for (int i = 0; i < 10 && action() < 0; i++) {
            phone.press(Phone.FIRE);
        }
        waitForAction(0);
    }

    private void newGame() throws Exception {
        phone.toMainMenu();
        phone.select(31);
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.scene() == 16);
        phone.type("2");
        phone.press(Phone.FIRE);
        phone.waitFor("the board", () -> phone.get("GameCanvas", "currentScene").getClass().getSimpleName().equals("BoardScreen"));
    }

    private byte[][] cells(String name) throws Exception {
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
                count += (cell & 0x80) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** Moves the cursor with the arrow keys (the level has no gaps on the way). */
    private void moveCursorTo(int col, int row) throws Exception {
        while (board("cursorCol") != col) {
            phone.press(board("cursorCol") < col ? Phone.RIGHT : Phone.LEFT);
        }
        while (board("cursorRow") != row) {
            phone.press(board("cursorRow") < row ? Phone.DOWN : Phone.UP);
        }
    }

    private static int direction(int fromCol, int fromRow, int toCol, int toRow) {
        return toCol > fromCol ? Phone.RIGHT : toCol < fromCol ? Phone.LEFT : toRow > fromRow ? Phone.DOWN : Phone.UP;
    }

    @Test
    public void newGameAsksTheNameThenPagesTheStoryThenShowsTheBoard() throws Exception {
        phone = Phone.fresh();
        newGame();
        assertEquals("A", phone.get("GameCanvas", "playerName").toString());
        phone.waitFor("the story", () -> !phone.is("BoardScreen", "introMode") && action() == -1);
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
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, board("cursorCol"));
        phone.press(Phone.LEFT);
        assertEquals("the cursor wraps", 7, board("cursorCol"));
        Thread.sleep(300);
        assertEquals("the clock waits for the first swap", board("timeLimit"), board("timeLeft"));

        // a swap that makes no line slides back
        byte[][] before = null;
        for (int row = 0; row < 8 && before == null; row++) {
            for (int col = 0; col < 7 && before == null; col++) {
                byte[][] gems = cells("tileFlags");
                gems[col][row] ^= gems[col + 1][row];
                gems[col + 1][row] ^= gems[col][row];
                gems[col][row] ^= gems[col + 1][row];
                if (!lineAt(gems, col, row) && !lineAt(gems, col + 1, row)) {
                    moveCursorTo(col, row);
                    before = cells("tileFlags");
                    phone.press(Phone.FIRE, Phone.RIGHT);
                }
            }
        }
        phone.waitFor("the slide back", () -> action() == 0);
        assertArrayEquals(before, cells("tileFlags"));
        assertEquals(0, board("score"));
        assertTrue("the clock runs", board("timeLeft") < board("timeLimit"));

        // the move the board found clears a line, marks its cells and scores
        int fromCol = board("srcCol"), fromRow = board("srcRow"), toCol = board("dstCol"), toRow = board("dstRow");
        moveCursorTo(fromCol, fromRow);
        phone.press(Phone.FIRE, direction(fromCol, fromRow, toCol, toRow));
        phone.waitFor("the clear", () -> board("score") > 0);
        assertTrue(marked() >= 3);
        phone.waitFor("the refill", () -> action() == 0);
        for (byte[] column : cells("tileFlags")) {
            for (byte gem : column) {
                assertNotEquals("every cell is refilled", 0, gem & 0x1f);
            }
        }
    }

    private static boolean lineAt(byte[][] gems, int col, int row) {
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
