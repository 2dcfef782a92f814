package app.game;

/** A list of names and scores from the lobby; selected is the row of the player's own line, or -1. */
public final class ScoreList {
    public int count;
    public String[] names = new String[0];
    public int[] scores = new int[0];
    public int selected = -1;
    public String label = "";
}
