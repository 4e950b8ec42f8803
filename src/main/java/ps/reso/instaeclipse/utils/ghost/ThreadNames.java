/*
 * Keeps a process-wide map from thread id to title, loaded from a JSON file on first use. resolve
 * reads the map, and remember hands a trimmed header title to put, which rewrites the whole file
 * on every change. The map is only touched by the synchronized resolve and put, and by load, which
 * runs only under their lock. The file lives in the current Application's files directory, so
 * nothing is read or written until AndroidAppHelper reports an Application. remember walks the
 * activity's views, hence the main-thread rule.
 */
package ps.reso.instaeclipse.utils.ghost;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ps.reso.instaeclipse.utils.core.AtomicFiles;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

/**
 * Thread titles by thread id, as the DM list shows them. The host keeps no such map the module
 * can read, so the title is taken from the open thread's header (the same name the list row
 * shows) and kept in ie_thread_names.json, which DataBackup backs up.
 */
public final class ThreadNames {

    private static final String FILE_NAME = "ie_thread_names.json";

    /**
     * Guarded by the class lock: only the synchronized resolve and put touch it, and load, which
     * they call.
     */
    private static final Map<String, String> names = new HashMap<>();
    /** Set before the first read, so a missing or broken file is read at most once. */
    private static boolean loaded;

    private ThreadNames() {}

    /** The thread's title, or null when it was never seen. Safe from any thread. */
    public static synchronized String resolve(String threadId) {
        if (threadId == null) return null;
        load();
        return names.get(threadId);
    }

    /**
     * Records the title shown in the open thread's header. False while the header or its title
     * is not shown yet, so the caller can try again. Main thread only.
     */
    static boolean remember(Activity activity, String threadId) {
        String pkg = activity.getPackageName();
        // getIdentifier returns 0 when the host has no resource of that name; the checks below
        // turn that into a false result rather than a lookup with id 0.
        int headerId = activity.getResources().getIdentifier("direct_thread_header", "id", pkg);
        int titleId = activity.getResources().getIdentifier("header_title", "id", pkg);
        View header = headerId != 0 ? activity.findViewById(headerId) : null;
        // Looked up inside the thread header: other screens of the activity have their own titles.
        View title = header != null && titleId != 0 ? header.findViewById(titleId) : null;
        CharSequence text = title instanceof TextView ? ((TextView) title).getText() : null;
        // A blank or whitespace-only title counts as not shown yet, so nothing is stored and the
        // caller retries.
        if (text == null || text.toString().trim().isEmpty()) return false;
        // Trimmed, so a later header text that differs only in padding compares equal in put and
        // causes no rewrite.
        put(threadId, text.toString().trim());
        return true;
    }

    private static synchronized void put(String threadId, String title) {
        load();
        // An unchanged title returns before the write, so reopening the same thread does not
        // rewrite the file.
        if (title.equals(names.get(threadId))) return;
        names.put(threadId, title);
        // With no Application yet, the entry stays in memory only until a later put finds the
        // file, since each write serializes the whole map.
        File f = file();
        if (f == null) return;
        try {
            // Each save writes the full map as one JSON object of id to title; a failure is logged
            // and the in-memory entry stays.
            AtomicFiles.write(f, new JSONObject(names).toString());
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadNames) save failed: " + t);
        }
    }

    private static void load() {
        if (loaded) return;
        File f = file();
        // Before the application context exists nothing is marked, and a later call loads.
        if (f == null) return;
        loaded = true;
        // A missing file means nothing was saved yet: the map stays empty and is marked loaded.
        if (!f.isFile()) return;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String id = it.next();
                // optString returns each value as a string instead of throwing on other JSON
                // types. A broken file is logged once and, since loaded is already true, is not
                // read again; the next put overwrites it.
                names.put(id, root.optString(id, ""));
            }
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadNames) load failed: " + t);
        }
    }

    private static File file() {
        Context app = AndroidAppHelper.currentApplication();
        return app == null ? null : new File(app.getFilesDir(), FILE_NAME);
    }
}
