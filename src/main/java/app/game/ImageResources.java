package app.game;

/** The resource name of each image id, 0 to 82, for GameCanvas.createImage. */
public final class ImageResources {
    public static final String[] imageData = new String[83];

    static {
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = "/img/" + i + ".png";
        }
    }
}
