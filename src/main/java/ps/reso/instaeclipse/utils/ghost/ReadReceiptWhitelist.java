package ps.reso.instaeclipse.utils.ghost;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import ps.reso.instaeclipse.utils.core.AtomicFiles;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

/**
 * Per-thread read-receipt allow-list, persisted to a JSON map of
 * threadId -> display name in the app's files directory.
 */
public class ReadReceiptWhitelist {

    private static final String FILE_NAME = "ie_read_receipt_whitelist.json";

    /** threadId -> display name (name may be empty). LinkedHashMap = keeps insertion order for the list UI. */
    private static final Map<String, String> map = new LinkedHashMap<>();
    private static boolean loaded = false;

    private static File file() {
        Context ctx = AndroidAppHelper.currentApplication();
        if (ctx == null) return null;
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /**
     * loaded is set before reading, so a missing or unreadable file is attempted at most once per
     * process. Before the application context exists nothing is marked, and a later call loads.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        File f = file();
        if (f == null) return;
        loaded = true;
        try {
            if (!f.exists()) return;

            int len = (int) f.length();
            byte[] buf = new byte[len];
            try (FileInputStream fis = new FileInputStream(f)) {
                int read = 0;
                // read() may return fewer bytes than asked for, so this loops until the buffer is
                // full or the stream ends.
                while (read < len) {
                    int r = fis.read(buf, read, len - read);
                    if (r <= 0) break;
                    read += r;
                }
            }
            JSONObject root = new JSONObject(new String(buf, StandardCharsets.UTF_8));
            Iterator<String> it = root.keys();
            while (it.hasNext()) {
                String k = it.next();
                // optString turns non-string values into their text and falls back to an empty
                // name.
                map.put(k, root.optString(k, ""));
            }
        } catch (Throwable t) {
            ModuleLog.line("(IE|ReadReceipts) load failed: " + t);
        }
    }

    /**
     * Save failures are only logged. The in-memory map keeps the change either way.
     */
    private static synchronized void persist() {
        try {
            File f = file();
            if (f == null) return;

            JSONObject root = new JSONObject();
            for (Map.Entry<String, String> e : map.entrySet()) {
                root.put(e.getKey(), e.getValue());
            }
            AtomicFiles.write(f, root.toString());
        } catch (Throwable t) {
            ModuleLog.line("(IE|ReadReceipts) save failed: " + t);
        }
    }

    /**
     * Whether this thread may send a read receipt: requires the
     * readReceiptChats flag and the thread to be on the list.
     */
    public static synchronized boolean isAllowed(String threadId) {
        // The flag is checked first, so while it is off the file is never loaded here.
        return FeatureFlags.readReceiptChats && contains(threadId);
    }

    /** Whether a thread is on the whitelist (regardless of the global toggle). */
    public static synchronized boolean isListed(String threadId) {
        return contains(threadId);
    }

    /**
     * Does {@code path} mention any whitelisted thread id as a path segment?
     * Always false when the readReceiptChats flag is off. Loading and the loop
     * run under one lock so a concurrent toggle can't mutate the map mid-iteration.
     */
    public static synchronized boolean pathMentionsAllowed(String path) {
        if (path == null || !FeatureFlags.readReceiptChats) return false;
        ensureLoaded();
        for (String id : map.keySet()) {
            // Slashes are required on both sides. For example, id "12" matches "/t/12/x" but not
            // "/t/123/x" or a path ending "/t/12".
            if (path.contains("/" + id + "/")) return true;
        }
        return false;
    }

    private static synchronized boolean contains(String threadId) {
        // A null or empty id is never listed and does not trigger loading.
        if (threadId == null || threadId.isEmpty()) return false;
        ensureLoaded();
        return map.containsKey(threadId);
    }

    /** Add if absent, remove if present. Returns true if now listed. */
    public static synchronized boolean toggle(String threadId, String name) {
        if (threadId == null || threadId.isEmpty()) return false;
        ensureLoaded();
        boolean nowAllowed;
        if (map.containsKey(threadId)) {
            map.remove(threadId);
            nowAllowed = false;
        } else {
            // A null name is stored as "" so the map never holds null values.
            map.put(threadId, name != null ? name : "");
            nowAllowed = true;
        }
        persist();
        return nowAllowed;
    }

    public static synchronized void set(String threadId, String name, boolean allowed) {
        if (threadId == null || threadId.isEmpty()) return;
        ensureLoaded();
        if (allowed) map.put(threadId, name != null ? name : "");
        else map.remove(threadId);
        persist();
    }

    public static synchronized void remove(String threadId) {
        ensureLoaded();
        // Writes only when an entry was actually removed.
        if (map.remove(threadId) != null) persist();
    }

    /** LinkedHashMap<threadId, name> — insertion order preserved. */
    public static synchronized Map<String, String> all() {
        ensureLoaded();
        // Returns a copy, so callers can iterate without holding the lock.
        return new LinkedHashMap<>(map);
    }

    public static synchronized boolean isEmpty() {
        ensureLoaded();
        return map.isEmpty();
    }
}
