/*
 * Drives the game's lobby mode against a local Python lobby server, which startLobby launches on a
 * free port; the lobby URI and main page reach the game as extra JAD lines. Most tests go through
 * checkIn, toLobby and enterName. The check-in ends in a message (state 81) or the loading dialog
 * (state 45), and the welcome leads to the lobby menu (scene 22). Name entry (state 83) ends in a
 * message whose id the tests compare. State is read through Phone's reflection and, for score
 * lists, through fields of NetworkTask's list objects. The @After method stops whichever of game,
 * server process and silent socket exist.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

/** The lobby form against the stand-in lobby (stubs/lobby_server.py), which each test starts. */
public class LobbyIT {
    private Phone phone;
    private Process lobby;
    /**
     * Bound but never accepted on, so the game's check-in request gets no reply and the game stays
     * in its loading dialog.
     */
    private ServerSocket silent;
    private int port;
    /**
     * Volatile because the emulator's message listener writes it from another thread while the
     * test thread polls it.
     */
    private static volatile String shown = "";

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        if (lobby != null) {
            lobby.destroy();
        }
        if (silent != null) {
            silent.close();
        }
    }

    /**
     * Lets the OS pick a port, then closes the socket so the server can bind it; a port taken this
     * way and left unused has nothing listening.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startLobby() throws Exception {
        port = freePort();
        lobby = new ProcessBuilder("python3", "stubs/lobby_server.py", "" + port).redirectErrorStream(true)
                .redirectOutput(new File("target/lobby-stand-in.log")).start();
        // Tries to connect every 50 ms until the server accepts. After the 202nd failed attempt (i
        // = 201, about ten seconds) the last IOException is thrown. The socket is closed at once;
        // it only proves that the server listens.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** One request to the stand-in, as the game makes it; the answer's lines. */
    private String[] get(String request) throws Exception {
        // The delimiter \A makes next() return the whole body, which is then split into lines; an
        // empty body makes next() throw NoSuchElementException.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/" + request).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\n");
        }
    }

    /** Starts the game in its lobby form, answers the sound question and waits for the check-in's end. */
    private void checkIn(int lobbyPort) throws Exception {
        // fresh() clears the record store before each check-in; lobbyPort may be a live server,
        // the silent socket or a port with nothing listening.
        phone = Phone.fresh("PCS-Game-Lobby-URI: http://127.0.0.1:" + lobbyPort + "/", "PCS-Game-Main: lobby.html");
        phone.waitFor("the sound question", () -> phone.state() == 4 && phone.scene() == 3);
        phone.press(Phone.FIRE);
        // Either state ends the wait: 81 once a message is up, 45 while the loading dialog still
        // waits; callers that need a message wait for 81 afterwards.
        phone.waitFor("the lobby's answer", () -> phone.state() == 81 || phone.state() == 45);
    }

    private void toLobby() throws Exception {
        startLobby();
        checkIn(port);
        // The welcome is a message (state 81); FIRE dismisses it and the lobby menu, scene 22,
        // follows.
        phone.waitFor("the welcome", () -> phone.state() == 81);
        phone.press(Phone.FIRE);
        phone.waitFor("the lobby menu", () -> phone.state() == 4 && phone.scene() == 22);
    }

    private String text(String type, String field) throws Exception {
        return phone.get(type, field).toString();
    }

    private int message() throws Exception {
        phone.waitFor("a message", () -> phone.state() == 81);
        // Waits for a message screen, then returns NetworkTask.messageId, the id the tests compare
        // with values from 90 to 97.
        return phone.getInt("NetworkTask", "messageId");
    }

    private Object list(String name, String field) throws Exception {
        // Reads a field of the object held in a static NetworkTask field, such as topScores.count.
        return field(phone.get("NetworkTask", name), field);
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones; setAccessible opens private ones.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Scans the header of GameScreen.sequence, where sequence[5] is the row count and row i's
     * label sits at 7 + 4i. A match sets label to -2, which serves as the found flag. With rows
     * labelled 31, 35 and 17, menuHas(17) hits at i = 2 (sequence[15]) and returns true. Asking
     * for -2 itself always returns true.
     */
    private boolean menuHas(int label) throws Exception {
        short[] scene = (short[]) phone.get("GameScreen", "sequence");
        for (int i = 0; i < scene[5]; i++) {
            label = scene[7 + i * 4] == label ? -2 : label;
        }
        return label == -2;
    }

    /** From row 0 of the lobby menu: types the name and PIN keys and confirms; the message shown. */
    private int enterName(String name, String pin) throws Exception {
        // FIRE on row 0 opens name entry; if the PIN field has focus, UP moves back to the name
        // field before typing. Names are typed as phone-key digits, and the tests expect 234 to
        // show as ADG.
        phone.press(Phone.FIRE);
        phone.waitFor("name entry", () -> phone.state() == 83);
        if (!(Boolean) field(phone.get("MainMenuScreen", "instance"), "firstFieldActive")) {
            phone.press(Phone.UP);
        }
        phone.type(name);
        phone.press(Phone.DOWN);
        phone.type(pin);
        // LEFT_SOFT confirms both fields, and the result arrives as a message.
        phone.press(Phone.LEFT_SOFT);
        return message();
    }

    @Test
    public void checkInShowsTheLoadingDialogAndTheRightSoftKeyCancelsIt() throws Exception {
        // The socket never answers, so the check-in stays on the loading dialog with input blocked
        // until RIGHT_SOFT cancels it. The test then expects message 91, a main menu without row
        // 17 and NetworkTask.blocked set.
        silent = new ServerSocket(0);
        checkIn(silent.getLocalPort());
        assertEquals(45, phone.state());
        assertTrue(phone.is("GameScreen", "inputBlocked"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(91, message());
        phone.press(Phone.FIRE);
        phone.waitFor("the title", () -> phone.state() == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.state() == 4 && phone.scene() == 0);
        assertFalse(menuHas(17));
        assertTrue(phone.is("NetworkTask", "blocked"));
    }

    @Test
    public void nameEntryRegistersRefusesAWrongPinSwitchesFieldsAndBacksOut() throws Exception {
        toLobby();
        assertEquals("Guest", text("NetworkTask", "statusText"));
        phone.press(Phone.FIRE);
        phone.waitFor("name entry", () -> phone.state() == 83);
        phone.press(Phone.LEFT_SOFT);
        // No state change is expected here, so a fixed pause gives a wrong one time to show.
        Thread.sleep(300);
        assertEquals("an empty name cannot be confirmed", 83, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        // Backing out of name entry leads to scene 23, not scene 22, and enterName starts from row
        // 0 of it.
        phone.waitFor("the lobby menu", () -> phone.state() == 4 && phone.scene() == 23);
        // Success is message 94. Afterwards the PIN input is empty and the status shows the typed
        // name.
        assertEquals(94, enterName("234", "12"));
        assertEquals("", text("GameScreen", "pinInput"));
        phone.press(Phone.FIRE);
        phone.waitFor("the lobby menu", () -> phone.state() == 4 && phone.scene() == 22);
        assertEquals("ADG", text("NetworkTask", "statusText"));
        assertTrue(phone.is("NetworkTask", "active"));
        // An empty name with a PIN gives message 95, and the PIN stays in pinInput when name entry
        // reopens.
        assertEquals(95, enterName("", "99"));
        phone.press(Phone.FIRE);
        phone.waitFor("name entry again", () -> phone.state() == 83);
        assertEquals("99", text("GameScreen", "pinInput"));
        // CLEAR, CLEAR and RIGHT_SOFT leave name entry without confirming and return to scene 23.
        phone.press(Phone.CLEAR, Phone.CLEAR, Phone.RIGHT_SOFT);
        phone.waitFor("the lobby menu", () -> phone.state() == 4 && phone.scene() == 23);
    }

    @Test
    public void scoreListsShowTheServersNamesAndScores() throws Exception {
        toLobby();
        String[][] players = {{"Anna", "82", "5000"}, {"Ben", "83", "3000"}};
        for (String[] player : players) {
            String session = get("checkin?name=")[1];
            get("name?session=" + session + "&name=" + player[0] + "&pin=1");
            get("score?session=" + session + "&list=" + player[1] + "&points=" + player[2]);
        }
        // Row 76 opens the list menu (scene 19). Its first row shows world 1's list, which the
        // test expects to hold only Anna's list-82 score. Row 85 shows all lists, with Ben's 3000
        // second after Anna's 5000.
        phone.select(76);
        phone.press(Phone.FIRE);
        phone.waitFor("the list menu", () -> phone.scene() == 19);
        phone.press(Phone.FIRE);
        phone.waitFor("world 1's list", () -> phone.state() == 46);
        assertEquals(1, list("topScores", "count"));
        assertEquals("Anna", ((String[]) list("topScores", "names"))[0]);
        assertEquals(5000, ((int[]) list("topScores", "scores"))[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the list menu", () -> phone.state() == 4 && phone.scene() == 19);
        phone.select(85);
        phone.press(Phone.FIRE);
        phone.waitFor("all lists", () -> phone.state() == 46);
        assertEquals(2, list("topScores", "count"));
        assertEquals("Ben", ((String[]) list("topScores", "names"))[1]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the list menu", () -> phone.state() == 4 && phone.scene() == 19);
    }

    @Test
    public void atGameOverTheScoreIsSentAndTheListShowsThePlayersLine() throws Exception {
        toLobby();
        // Turns the demo flag off so the game keeps the score, as Phone requires for a test that
        // needs it.
        phone.set("GameMidlet", "secondSet", false);
        enterName("234", "12");
        phone.press(Phone.FIRE);
        phone.waitFor("the lobby menu", () -> phone.scene() == 22);
        phone.select(44);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        phone.select(31);
        phone.press(Phone.FIRE);
        // Here New game leads to the board, not to offline name entry. The first wait is for the
        // intro to end with a negative actionCode; then FIRE is pressed until actionCode reaches
        // 0.
        phone.waitFor("the board", () -> phone.screenIs("BoardScreen")
                && !phone.is("BoardScreen", "introMode") && phone.getInt("BoardScreen", "actionCode") < 0);
        for (int i = 0; i < 10 && phone.getInt("BoardScreen", "actionCode") != 0; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the board in play", () -> phone.getInt("BoardScreen", "actionCode") == 0 && !phone.is("BoardScreen", "busy"));
        // The score is set to 4321 with one life and a negative time. FIRE is then pressed up to
        // 30 times until actionCode is -9, and the test expects the question, scene 29.
        phone.set("BoardScreen", "score", 4321);
        phone.set("BoardScreen", "lives", 1);
        phone.set("BoardScreen", "timeLeft", -1);
        for (int i = 0; i < 30 && phone.getInt("BoardScreen", "actionCode") != -9; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the question", () -> phone.scene() == 29);
        // FIRE answers the question. The test expects message 97 and NetworkTask ready, then a
        // list whose first line is ADG with 4321 and a sent rank of 1.
        phone.press(Phone.FIRE);
        phone.waitFor("the answer", () -> phone.is("BoardScreen", "dialogDone") && !phone.is("GameScreen", "inputBlocked"));
        assertEquals(97, phone.getInt("NetworkTask", "messageId"));
        assertTrue(phone.is("NetworkTask", "ready"));
        phone.press(Phone.FIRE);
        phone.waitFor("the list", () -> !phone.is("BoardScreen", "dialogDone") && !phone.is("GameScreen", "inputBlocked"));
        assertEquals("ADG", ((String[]) list("ownScores", "names"))[0]);
        assertEquals(4321, ((int[]) list("ownScores", "scores"))[0]);
        assertEquals("1", text("NetworkTask", "sentRank"));
        phone.press(Phone.FIRE);
        // Compared by identity: the main menu is back once the current scene is the GameScreen
        // instance again.
        phone.waitFor("the main menu", () -> phone.get("GameCanvas", "currentScene") == phone.get("GameScreen", "instance"));
    }

    @Test
    public void theLobbyEntryOpensTheLobbyPageAndQuits() throws Exception {
        // The listener keeps the text of each emulator message; the page request must end with the
        // lobby URI joined with the PCS-Game-Main page.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> shown = text);
        toLobby();
        phone.select(44);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.scene() == 0);
        // Row 80 shows only in lobby mode; choosing it quits the game and opens the page.
        phone.select(80);
        phone.press(Phone.FIRE);
        phone.waitFor("the game to quit", () -> phone.destroyed());
        phone.waitFor("the page request", () -> shown.endsWith("http://127.0.0.1:" + port + "/lobby.html"));
    }

    @Test
    public void withoutTheLobbyPropertyTheGamePlaysOffline() throws Exception {
        // Without the lobby JAD lines, NetworkTask stays disabled, the menu lacks rows 17 and 80,
        // and New game asks for a name offline in scene 16.
        phone = Phone.fresh();
        phone.toMainMenu();
        assertFalse(phone.is("NetworkTask", "enabled"));
        assertFalse(menuHas(17) || menuHas(80));
        phone.select(31);
        phone.press(Phone.FIRE);
        phone.waitFor("the offline name entry", () -> phone.scene() == 16);
    }

    @Test
    public void aLobbyThatIsDownLeavesTheGameOffline() throws Exception {
        // Nothing listens on a fresh free port, so the check-in ends in message 90 and the game
        // stays unconnected.
        checkIn(freePort());
        assertEquals(90, message());
        assertFalse(phone.is("NetworkTask", "connected"));
        phone.press(Phone.FIRE);
        phone.waitFor("the title", () -> phone.state() == 3);
    }

    @Test
    public void aRefusedNameIsAMessageThenNameEntryAgain() throws Exception {
        toLobby();
        // The name 2 with an empty PIN is refused with message 96; FIRE returns to name entry and
        // the status keeps Guest.
        assertEquals(96, enterName("2", ""));
        phone.press(Phone.FIRE);
        phone.waitFor("name entry again", () -> phone.state() == 83);
        assertEquals("Guest", text("NetworkTask", "statusText"));
    }
}
