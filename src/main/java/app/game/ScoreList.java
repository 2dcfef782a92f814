package app.game;

/**
 * A list of names and scores from the lobby, best first. For the player's own line, selected is its
 * row (or -1 when there is none) and label its rank.
 */
public final class ScoreList {
    /**
     * Rows in use. It is 0 along with the empty arrays below.
     */
    public int count;
    public String[] names = new String[0];
    public int[] scores = new int[0];
    public int selected = -1;
    public String label = "";
}
