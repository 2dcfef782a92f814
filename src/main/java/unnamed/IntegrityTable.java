package unnamed;

/**
 * The entries that each guarded method compares with its own key field (BoardScreen.keyStamp0..7,
 * GameScreen.checkKey14..17, GameCanvas.integrityTokenA and B); a method whose field differs does
 * nothing. Entries 8 to 13 are named by no field.
 */
public final class IntegrityTable {
    /**
     * Twenty entries, indexes 0 to 19. Each guarded method reads its own index, so keep the order.
     */
    public static final int[] keys = {52635, 15640, 13534, 13019, 36007, 33866, 54349, 4514, 0, 0, 0, 0, 0, 0, 1656, 57914, 1656, 38729, 36007, 30634};
}
