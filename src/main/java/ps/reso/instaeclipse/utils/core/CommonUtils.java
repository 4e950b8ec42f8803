/*
 * Lists the host packages served and opens the companion's settings cache under a fixed file name,
 * in whichever mode the running Android accepts.
 */
package ps.reso.instaeclipse.utils.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

public final class CommonUtils {

    /** The host packages the module serves. */
    public static final List<String> SUPPORTED_PACKAGES =
            Collections.singletonList("com.instagram.android");

    private CommonUtils() {}

    /**
     * The companion's settings cache, which the module reads from the host: world-readable where
     * the framework allows it (legacy XSharedPreferences), otherwise private (the libxposed backend
     * reads RemotePrefsMirror's copy instead).
     */
    @SuppressWarnings("deprecation")
    public static SharedPreferences companionCache(Context context) {
        try {
            // Android throws SecurityException for MODE_WORLD_READABLE in apps targeting API 24 or
            // later, so private mode is the fallback; both calls open the same
            // "instaeclipse_cache" file.
            return context.getSharedPreferences("instaeclipse_cache", Context.MODE_WORLD_READABLE);
        } catch (SecurityException notAllowed) {
            return context.getSharedPreferences("instaeclipse_cache", Context.MODE_PRIVATE);
        }
    }
}
