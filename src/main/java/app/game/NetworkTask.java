package app.game;

public final class NetworkTask extends Thread {
    public static boolean enabled;
    public static boolean connected;
    public static boolean blocked;
    public static int mode;
    public static int state;
    public static boolean active;
    public static boolean done;
    public static int stage;
    public static boolean ready;
    public static ScoreList topScores = new ScoreList();
    public static ScoreList recentScores = new ScoreList();
    public static StringBuffer selectedName = new StringBuffer();
    public static StringBuffer userName = new StringBuffer();
    public static StringBuffer statusText = new StringBuffer();
    public static int messageId;

    public NetworkTask(int command, String name, String second, int arg) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void cancelRequest() {
    }
}
