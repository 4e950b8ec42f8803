/*
 * Receives preference pushes from other processes through call() and folds them into the companion
 * cache. Only shared settings and sync stamps survive filtering. PrefsMerge.select then weighs
 * each setting against the stored value and its local timestamp. The winners are written in one
 * commit, and the caller gets back how many settings were written.
 */
package ps.reso.instaeclipse.utils.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PrefsSyncProvider extends ContentProvider {

    public static final String AUTHORITY = "ps.reso.instaeclipse.prefsync";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    public static final String METHOD_PUSH = "push";

    public static final String RESULT_UPDATED = "updated";

    /** Bound on entries we accept in one push. */
    private static final int MAX_ENTRIES = 2000;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_PUSH.equals(method) || extras == null) return null;
        if (IpcSecurity.supportedCallerPackage(getContext(), Binder.getCallingUid()) == null) {
            throw new SecurityException("caller is not a supported Instagram package");
        }
        // A push larger than MAX_ENTRIES is rejected whole with null, before any key is read.
        if (extras.size() > MAX_ENTRIES) return null; // oversized push

        // keep only shared settings and sync stamps
        Map<String, Object> snapshot = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Stamps are kept only so select can compare them. They are never written, because
            // isSharedSetting rejects every key starting with two underscores.
            if (PrefsMerge.isSharedSetting(key, value)
                    || PrefsMerge.isSharedStamp(key, value)) {
                snapshot.put(key, value);
            }
        }

        int applied;
        // The class lock makes read, merge and write one step across concurrent binder calls, so
        // two pushes cannot both merge against the same stale snapshot. Example: local __ts_x 50
        // against incoming __igts_x 40 and __applied_x 60 gives 50 not above 60, so the incoming x
        // wins.
        synchronized (PrefsSyncProvider.class) {
            SharedPreferences companion =
                    CommonUtils.companionCache(getContext());
            Map<String, ?> local = companion.getAll();
            Map<String, Object> winners = PrefsMerge.select(snapshot, local);
            applied = winners.size();
            if (applied > 0) {
                SharedPreferences.Editor editor = companion.edit();
                for (Map.Entry<String, Object> e : winners.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                    else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                    else if (v instanceof String) editor.putString(e.getKey(), (String) v);
                }
                // commit() blocks until the write finishes, so the count returned below describes
                // data already stored.
                editor.commit(); // commit(), not apply()
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESULT_UPDATED, applied);
        return result;
    }

    /**
     * Only call() is served; the table operations return null or zero.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
