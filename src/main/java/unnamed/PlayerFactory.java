package unnamed;

import java.io.InputStream;

public class PlayerFactory {
    /**
     * Creates a player from an input stream
     *
     * @param is       the input stream
     * @param mimeType the MIME type
     * @return the player
     */
    public static Player createPlayerFromStream(InputStream is, String mimeType) {
        // The stream and MIME type are passed straight to the media cache, which builds the
        // player.
        return MediaCache.cacheStream(is, mimeType);
    }

    /**
     * Creates a player from a URL
     *
     * @param url the resource URL
     * @return the player
     */
    public static Player createPlayerFromLocator(String url) {

        // The locator is handed to the media cache without checks.
        return MediaCache.open(url);
    }

    private PlayerFactory() {
    }

}
