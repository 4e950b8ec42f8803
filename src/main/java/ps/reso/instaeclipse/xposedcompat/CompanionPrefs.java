package ps.reso.instaeclipse.xposedcompat;

import java.util.Collections;
import java.util.Map;

/**
 * Single entry point for reading the settings key/value map shipped from the
 * InstaEclipse app.
 *
 * <p>Routes to {@code XSharedPreferences} on legacy Xposed and to
 * {@code getRemotePreferences("instaeclipse_cache")} on libxposed.
 */
public final class CompanionPrefs {

    private CompanionPrefs() {}

    /** Returns the entire settings map; never null. */
    public static Map<String, ?> all() {
        // backend() throws before a backend is installed; that and any backend failure become an
        // empty map.
        try {
            Map<String, ?> map = XposedBridge.backend().companionPrefs();
            return map == null ? Collections.<String, Object>emptyMap() : map;
        } catch (Throwable ignored) {
            return Collections.emptyMap();
        }
    }

    /** Typed reader for string values; returns {@code def} if missing or wrong type. */
    public static String getString(String key, String def) {
        // A key holding another type, such as an Integer, yields def instead of a
        // ClassCastException.
        Object v = all().get(key);
        return v instanceof String ? (String) v : def;
    }
}
