/*
 * Keeps a copy of the companion cache in the Xposed framework's remote preferences. start()
 * registers a change listener on the cache and a service listener. When a framework service binds,
 * the whole cache is copied across and the remote handle is published. From then on, each local
 * change is replayed key by key. The handle is cleared when the service dies, which silences the
 * listener until the next bind.
 */
package ps.reso.instaeclipse.utils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.Map;
import java.util.Set;

public final class RemotePrefsMirror {

    private static final String TAG = "IE|RemotePrefs";

    private static final String GROUP = "instaeclipse_cache";

    /**
     * Held in a static field because SharedPreferences keeps its listeners only weakly. A null
     * key, which the platform reports after a clear, triggers a full copy instead of a single key.
     * Failures are logged, not thrown.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener ON_CHANGE =
            (prefs, key) -> {
                SharedPreferences target = RemotePrefsMirror.remote;
                if (target == null) return;
                try {
                    if (key == null) {
                        copyAll(prefs, target);
                    } else {
                        copyKey(prefs, target, key);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "mirror " + key + ": " + t);
                }
            };

    private static SharedPreferences local;

    // Read cross-thread.
    private static volatile SharedPreferences remote;
    private RemotePrefsMirror() {}

    /** Mirrors the companion cache into the framework's remote preferences once a service binds. */
    public static synchronized void start(Context context) {
        // Repeated calls return here, so both listeners are registered once per process.
        if (local != null) return;
        local = CommonUtils.companionCache(context);
        local.registerOnSharedPreferenceChangeListener(ON_CHANGE);

        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override public void onServiceBind(XposedService service) {
                try {
                    SharedPreferences prefs = service.getRemotePreferences(GROUP);
                    copyAll(local, prefs); // framework ends up with the full picture
                    // Published only after the full copy, so the listener stays inert until the
                    // target holds the whole cache.
                    remote = prefs;
                    Log.i(TAG, "connected to " + service.getFrameworkName()
                            + " " + service.getFrameworkVersion()
                            + " (API " + service.getApiVersion() + "), mirrored "
                            + local.getAll().size() + " values");
                } catch (Throwable t) {
                    Log.w(TAG, "remote preferences unavailable: " + t);
                }
            }
            @Override public void onServiceDied(XposedService service) {
                // With the handle cleared, later local changes are dropped until a new bind copies
                // everything again.
                remote = null;
            }
        });
    }

    public static boolean isConnected() {
        return remote != null;
    }

    private static void copyAll(SharedPreferences src, SharedPreferences dst) {
        SharedPreferences.Editor editor = dst.edit();
        // Clearing first drops keys the target has but the source lacks, making the target an
        // exact copy rather than a union.
        editor.clear();
        for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
            put(editor, entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private static void copyKey(SharedPreferences src, SharedPreferences dst, String key) {
        SharedPreferences.Editor editor = dst.edit();
        Object value = src.getAll().get(key);
        // A key absent from the source means it was removed there, so the removal is mirrored.
        if (value == null) editor.remove(key);
        else put(editor, key, value);
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
    }
}
