package unnamed;

import java.io.InputStream;

public class PlayerFactory {
    /**
     * 根据输入流创建Player
     *
     * @param is       输入流
     * @param mimeType MIME类型
     * @return Player实例
     */
    public static MediaPlayer2 createPlayerFromStream(InputStream is, String mimeType) {
        // The stream and MIME type are passed straight to the media cache, which builds the
        // player.
        return MediaCache.cacheStream(is, mimeType);
    }

    /**
     * 根据URL地址创建Player
     *
     * @param url 资源URL
     * @return Player实例
     */
    public static MediaPlayer2 createPlayerFromLocator(String url) {

        // The locator is handed to the media cache without checks.
        return MediaCache.open(url);
    }

    private PlayerFactory() {
    }

}
