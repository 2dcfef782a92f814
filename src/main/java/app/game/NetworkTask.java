package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the online lobby at the PCS-Game-Lobby-URI property, on its own thread. The
 * request is a GET with query parameters and the answer is plain text: "OK" and its lines, or
 * "ERR reason". While it runs, GameScreen.inputBlocked is set, the please-wait dialog shows and the
 * right soft key cancels it; then the fields are filled and the screen its caller waits in is set:
 * a message (MainMenuScreen.showDialog), the score list (state 46) or, on the board, the text and
 * ready flag that the board's states -8 and -9 read. Commands: 13 check in, 14 register or log in
 * a name with its PIN, 18 send a score, 11 the list of the selected entry, 12 the list of all
 * worlds, 19 the list of the world in play.
 */
public final class NetworkTask extends Thread {
    /** The lobby form: the PCS-Game-Lobby-URI property is set. */
    public static boolean enabled;
    /** The game runs from the lobby; false once the check-in found no lobby. */
    public static boolean connected;
    /** The player skipped the check-in (cancel, or the lobby refused it): lobby entries are hidden. */
    public static boolean blocked;
    /** The kind of lobby, from the check-in answer. */
    public static int mode;
    /** What name entry asks for: 0 nothing yet, 1 a new name and PIN, 2 the PIN of a known name. */
    public static int state;
    /** A session with a name: scores go to the lobby. */
    public static boolean active;
    /** The lobby ended the session (it no longer knows it): scores stay on the phone. */
    public static boolean done;
    /** 0 not checked in, 1 checked in without a name, 2 with a name, 3 a score was sent. */
    public static int stage;
    /**
     * No request is pending: offline the board shows its own high-score table; after a request,
     * the sent score's list can be asked for, or the list came in.
     */
    public static boolean ready = true;
    /** The best lines of the last list. */
    public static ScoreList topScores = new ScoreList();
    /** The player's own line of the last list (selected 0, label its rank), or empty. */
    public static ScoreList ownScores = new ScoreList();
    /** The rank the last sent score took, drawn before it on the board's list. */
    public static StringBuffer sentRank = new StringBuffer();
    /** The session's name, empty for a guest. */
    public static StringBuffer userName = new StringBuffer();
    /** What the lobby menu shows after "Player:": the name, or the guest text. */
    public static StringBuffer statusText = new StringBuffer();
    /** The text id of the last message shown. */
    public static int messageId;

    /** Text ids: the Cancel soft key, the messages, and the list keys of the three worlds. */
    private static final int CANCEL = 88, UNREACHABLE = 90, CANCELLED = 91, WELCOME = 92, WELCOME_BACK = 93, NAME_SET = 94,
            WRONG_PIN = 95, BAD_NAME = 96, SENT = 97, NO_SCORES = 98, REFUSED = 99, SESSION_OVER = 100, GUEST = 110;
    private static final int[] WORLD_LISTS = {82, 83, 84};
    private static final long TIMEOUT = 20000L;
    /**
     * The property is read once, when the class loads, through GameMidlet.midlet, so the MIDlet
     * must have been constructed before that.
     */
    private static final String URI = GameMidlet.midlet.getAppProperty("PCS-Game-Lobby-URI");
    private static String session = "";
    private static NetworkTask current;

    private final int command;
    private final String address;
    private final int returnScene;
    private final boolean onBoard;
    private HttpConnection connection;
    private volatile boolean dropped;
    private volatile boolean finished;
    private String answer;

    static {
        // A missing or empty property turns the lobby form off.
        enabled = URI != null && URI.length() > 0;
        connected = enabled;
    }

    public NetworkTask(int command, String name, String pin, int points) {
        this.command = command;
        // This is captured at construction: a request from the board leaves the screen to the
        // board, and the others end in a dialog.
        this.onBoard = GameCanvas.currentScene instanceof BoardScreen;
        this.returnScene = GameScreen.sequence == null ? 0 : GameScreen.sequence[0];
        StringBuffer query = new StringBuffer(URI);
        // The command's path follows exactly one slash after the base.
        if (!URI.endsWith("/")) {
            query.append('/');
        }
        switch (command) {
            case 13: {
                StringBuffer saved = GameCanvas.loadPlayerName();
                query.append("checkin?name=");
                encode(query, saved == null ? "" : saved.toString().trim());
                break;
            }
            case 14:
                query.append("name?session=").append(session).append("&name=");
                encode(query, name.trim());
                query.append("&pin=");
                encode(query, pin);
                break;
            case 18:
                query.append("score?session=").append(session).append("&list=").append(worldList());
                query.append("&points=").append(points);
                break;
            // Commands 11, 12 and 19 use this branch. Command 12 sends an empty list value.
            default:
                query.append("scores?session=").append(session).append("&list=");
                if (command == 11) {
                    query.append(GameScreen.selectedList);
                } else if (command == 19) {
                    query.append(worldList());
                }
                break;
        }
        this.address = query.toString();
        // Input is blocked as soon as the task exists, before run starts. current marks the newest
        // task, the one cancelRequest drops.
        GameScreen.inputBlocked = true;
        current = this;
    }

    /** True when the game has not checked in yet and no request runs. */
    public static boolean isReady() {
        return current == null && stage == 0;
    }

    /** Drops the request in flight without a message; its caller moves on by itself. */
    public static void cancelRequest() {
        NetworkTask task = current;
        if (task != null) {
            task.dropped = true;
            // With dropped set, run returns without finish, so no message, screen or field
            // changes.
            task.end(null);
        }
        current = null;
        GameScreen.inputBlocked = false;
    }

    public void run() {
        // fetch runs on a second thread so this one can watch the cancel key and the deadline
        // while the connection blocks.
        new Thread() {
            public void run() {
                NetworkTask.this.end(fetch());
            }
        }.start();
        // Waits for the answer; the right soft key cancels, and a lobby that does not answer times out.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        boolean cancelled = false;
        while (!this.finished) {
            // 262144 is the right soft key. cancelled is only true when this call ended the wait;
            // if the answer came first, the answer is used.
            if (GameEngine.pressedKeys(262144) != 0 || GameEngine.keyHeld(262144) != 0) {
                cancelled = end(null);
            } else if (System.currentTimeMillis() > deadline) {
                // A timeout leaves the answer null, which finish reports as unreachable, not
                // cancelled.
                end(null);
            } else {
                // The label is set on every pass; setSlot only repaints when it changes.
                GameEngine.setSlot(CANCEL, 1);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
        }
        synchronized (GameEngine.canvas) {
            if (this.dropped) {
                // A dropped check-in counts as skipping the lobby.
                blocked = blocked || this.command == 13;
                // The label is only cleared while it is still Cancel, so a label set since then
                // stays.
                if (GameEngine.getSlot(1) == CANCEL) {
                    GameEngine.setSlot(-1, 1);
                }
                return;
            }
            current = null;
            GameScreen.inputBlocked = false;
            GameEngine.setSlot(-1, 1);
            finish(cancelled);
        }
    }

    /** Talks to the lobby: the answer's text, or null when there was none. */
    private String fetch() {
        HttpConnection http = null;
        try {
            http = (HttpConnection) Connector.open(this.address);
            // This is locked with end. If the wait has already ended, the connection is not kept
            // and finally closes it. Otherwise end can close it to stop a blocked read.
            synchronized (this) {
                if (this.finished) {
                    return null;
                }
                this.connection = http;
            }
            http.setRequestMethod(HttpConnection.GET);
            // Any status other than 200 is treated as no answer and reads as unreachable.
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream in = http.openInputStream();
            return new String(StreamUtil.readAll(in), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            close(http);
        }
    }

    /** Ends the wait once: keeps the answer (null for none), closes the connection; false if it had ended. */
    private synchronized boolean end(String text) {
        // end is called from the fetch thread, the waiting loop and cancelRequest. Only the first
        // call counts, so an answer after a cancel or timeout is thrown away.
        if (this.finished) {
            return false;
        }
        this.answer = text;
        this.finished = true;
        close(this.connection);
        return true;
    }

    private static void close(HttpConnection http) {
        if (http != null) {
            try {
                http.close();
            } catch (IOException e) {
            }
        }
    }

    /** Fills the fields from the answer and shows where the caller ends. */
    private void finish(boolean cancelled) {
        String[] lines = split(this.answer);
        boolean ok = lines.length > 0 && lines[0].equals("OK");
        // A null answer gives no lines, so unreachable. An empty or unknown answer gives one line,
        // so refused. The ERR lines below refine this.
        int failure = cancelled ? CANCELLED : lines.length == 0 ? UNREACHABLE : REFUSED;
        if (!ok && lines.length > 0) {
            if (lines[0].equals("ERR pin")) {
                failure = WRONG_PIN;
            } else if (lines[0].equals("ERR name")) {
                failure = BAD_NAME;
            } else if (lines[0].equals("ERR session")) {
                failure = SESSION_OVER;
                // After "ERR session", later scores stay on the phone.
                done = true;
            }
        }
        switch (this.command) {
            case 13:
                // A usable check-in needs four lines: OK, session, mode and name.
                if (!ok || lines.length < 4) {
                    // the game goes on offline: message, then the splash
                    if (failure == UNREACHABLE) {
                        // Only an unreachable lobby turns the lobby off; any other failure hides
                        // the lobby entries instead.
                        connected = false;
                    } else {
                        blocked = true;
                    }
                    message(failure, null);
                    MainMenuScreen.showDialog(1, -1, 0);
                    return;
                }
                session = lines[1];
                mode = parse(lines[2]);
                named(lines[3]);
                message(userName.length() > 0 ? WELCOME_BACK : WELCOME, userName.length() > 0 ? userName.toString() : null);
                MainMenuScreen.showDialog(0, 22, 0);
                return;
            case 14:
                if (!ok || lines.length < 2) {
                    message(failure, null);
                    MainMenuScreen.showDialog(0, failure == UNREACHABLE || failure == SESSION_OVER ? 23 : 31, 0);
                    return;
                }
                named(lines[1]);
                GameCanvas.savePlayerName(userName);
                GameScreen.pinInput.setLength(0);
                message(NAME_SET, userName.toString());
                MainMenuScreen.showDialog(0, 22, 0);
                return;
            case 18:
                // ready is only set when the lobby returned the rank line.
                ready = ok && lines.length > 1;
                if (ready) {
                    stage = 3;
                    sentRank.setLength(0);
                    sentRank.append(lines[1]);
                    message(SENT, lines[1]);
                } else {
                    message(failure, null);
                }
                // On the board, the board's states read ready and the message text themselves.
                if (!this.onBoard) {
                    MainMenuScreen.showDialog(0, this.returnScene, 0);
                }
                return;
            default:
                ready = ok;
                if (ok) {
                    fill(lines);
                    // An OK answer with no list lines counts as no scores and leaves ready false.
                    if (topScores.count == 0) {
                        ready = false;
                        message(NO_SCORES, null);
                    }
                } else {
                    message(failure, null);
                }
                if (this.onBoard) {
                    return;
                }
                int pop = this.command == 11 ? 1 : 0;
                if (!ok) {
                    MainMenuScreen.showDialog(0, this.returnScene, pop);
                    return;
                }
                // the list (or its "no scores" text) shows until confirm returns to the list menu
                MainMenuScreen.targetScreen = this.returnScene;
                GameScreen.resumeTop -= pop;
                GameCanvas.showText(38, 76, GameCanvas.images[62].getWidth() - 50, GameCanvas.images[62].getHeight() - 50, GameScreen.textBuf, false, false, false);
                GameScreen.state = 46;
                GameCanvas.fullRedraw = true;
                GameCanvas.needRepaint = true;
                return;
        }
    }

    /** Takes the session's name (empty for a guest) into the fields that show and use it. */
    private static void named(String name) {
        userName.setLength(0);
        userName.append(name);
        statusText.setLength(0);
        statusText.append(name.length() > 0 ? name : GameCanvas.mainFont.getString(GUEST));
        // An empty name is a guest: no session name, and stage and state 1.
        active = name.length() > 0;
        done = false;
        stage = active ? 2 : 1;
        state = active ? 2 : 1;
        if (active) {
            GameScreen.nameInput.setLength(0);
            GameScreen.nameInput.append(name);
        }
    }

    /** Reads the list lines "name TAB points" and the player's "me TAB rank TAB name TAB points". */
    private static void fill(String[] lines) {
        ScoreList top = new ScoreList();
        ScoreList own = new ScoreList();
        top.names = new String[lines.length];
        top.scores = new int[lines.length];
        for (int i = 1; i < lines.length; i++) {
            String[] cells = split(lines[i], '\t');
            if (cells.length == 2) {
                top.names[top.count] = cells[0];
                top.scores[top.count++] = parse(cells[1]);
            } else if (cells.length == 4 && cells[0].equals("me")) {
                own.label = cells[1];
                own.names = new String[] {cells[2]};
                own.scores = new int[] {parse(cells[3])};
                own.count = 1;
                own.selected = 0;
            }
        }
        // The new lists only replace the old ones once every line is read.
        topScores = top;
        ownScores = own;
    }

    /** Puts text id (and a value after it) in the dialog text. */
    private static void message(int id, String value) {
        messageId = id;
        GameScreen.textBuf.setLength(0);
        GameScreen.textBuf.append(GameCanvas.mainFont.getString(id));
        if (value != null) {
            // A value follows the text after one space, such as the name after WELCOME_BACK.
            GameScreen.textBuf.append(' ').append(value);
        }
    }

    /** The list key of the world in play. */
    private static int worldList() {
        // worldIndex is clamped to 0 to 2, so -1 gives 82 and 5 gives 84.
        return WORLD_LISTS[Math.min(Math.max(BoardScreen.worldIndex, 0), WORLD_LISTS.length - 1)];
    }

    private static void encode(StringBuffer out, String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 255;
                // Letters, digits, '_', '-' and '.' are kept. Every other UTF-8 byte becomes %XX:
                // a space gives "%20" and "é" gives "%C3%A9".
                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '_' || b == '-' || b == '.') {
                    out.append((char) b);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (IOException e) {
        }
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // A non-numeric field counts as 0.
            return 0;
        }
    }

    private static String[] split(String text) {
        return text == null ? new String[0] : split(text, '\n');
    }

    /**
     * Every piece is trimmed, which also drops a '\r'. "a\n\nb" gives three pieces with an empty
     * middle one. A text without the separator gives one piece.
     */
    private static String[] split(String text, char separator) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        parts.addElement(text.substring(start).trim());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
