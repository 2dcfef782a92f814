package app.game;

/** The resource name of each image id, 0 to 82, for GameCanvas.createImage. */
public final class ImageResources {
    public static final String[] imageNames = new String[83];

    static {
        for (int i = 0; i < imageNames.length; i++) {
            // Id i names "/img/i.png", so id 62 is "/img/62.png".
            imageNames[i] = "/img/" + i + ".png";
        }
    }
}
