/*
 * Returns the reason a media URL is refused, or null if none applies; the checks run in order, so
 * a URL on an allowed host that carries "user:pass@" is refused for the credentials.
 */
package ps.reso.instaeclipse.utils.download;

import android.net.Uri;

/** Whether a media URL is one the engine will fetch. */
final class MediaUrlPolicy {

    private MediaUrlPolicy() {}

    /** Null when the URL may be fetched, otherwise why not. */
    static String shapeRefusal(String url) {
        if (url == null || url.isEmpty()) return "No media URL";
        if (!DownloadEngine.isAllowedMediaUrl(url)) return "Media URL is not on an allowed media host";
        if (Uri.parse(url).getUserInfo() != null) return "Media URL carries credentials";
        return null;
    }
}
