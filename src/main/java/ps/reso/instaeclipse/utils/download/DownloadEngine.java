package ps.reso.instaeclipse.utils.download;

import android.net.Uri;

import java.util.Locale;

/** Fetches, checks and prepares the media a download asks for. */
public final class DownloadEngine {

    /** The host app's media CDNs. */
    private static final String[] MEDIA_HOST_SUFFIXES = {".cdninstagram.com", ".fbcdn.net"};

    private DownloadEngine() {}

    /** An https URL on one of the host app's media CDNs; null or empty is never allowed. */
    public static boolean isAllowedMediaUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String suffix : MEDIA_HOST_SUFFIXES) {
                if (host.endsWith(suffix)) return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
