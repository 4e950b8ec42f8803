/*
 * Lazily builds one shared HiddenThreadStore backed by JSON files in the app's files directory,
 * then forwards hidden-thread queries and updates to it. Every public method calls store() first.
 * Without an application context, reads report nothing hidden or empty maps, and writes return a
 * failed Result. A later call retries building the store. Writes go atomically to the v2 file,
 * while the older file is only read.
 */
package ps.reso.instaeclipse.utils.ghost;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import ps.reso.instaeclipse.utils.core.AtomicFiles;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

/**
 * Thread-list cloaking store.  Delegates to {@link HiddenThreadStore}; this class
 * only supplies the app's file storage and its user-facing failure message.
 */
public class HiddenThreads {
    private static HiddenThreadStore store;

    private static HiddenThreadStore store() {
        // Locking on the class makes concurrent first calls share one store instead of each
        // building its own.
        synchronized (HiddenThreads.class) {
            if (store == null) {
                Context app = AndroidAppHelper.currentApplication();
                // Nothing is cached here, so a call made once the application exists can still
                // build the store.
                if (app == null) return null;
                File folder = app.getFilesDir();
                store = new HiddenThreadStore(new HiddenThreadStore.Storage() {
                    private final File target =
                            new File(folder, "ie_hidden_threads_v2.json");

                    // Reads a state file, rejecting anything over 2 MiB.
                    private String readFile(File file) throws IOException {
                        if (!file.exists()) return null;
                        // 2097152 bytes is 2 × 1024 × 1024; checking length first avoids
                        // allocating a huge buffer.
                        if (file.length() > 2097152L) {
                            throw new IOException("State too large");
                        }
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        // This rechecks the bytes actually read, since the file may have grown
                        // after length() was taken.
                        if (bytes.length > 2097152) {
                            throw new IOException("State too large");
                        }
                        return new String(bytes, StandardCharsets.UTF_8);
                    }

                    @Override public String read() throws IOException {
                        return readFile(target);
                    }

                    @Override public String readLegacy() throws IOException {
                        return readFile(new File(folder, "ie_hidden_threads.json"));
                    }

                    // Only the v2 file is ever written; the legacy file is read but never updated
                    // here.
                    @Override public void write(String json) throws IOException {
                        AtomicFiles.write(target, json);
                    }
                });
            }
            return store;
        }
    }

    public static boolean isHidden(String accountId, String threadId) {
        HiddenThreadStore s = store();
        return s != null && s.isHidden(accountId, threadId);
    }

    public static HiddenThreadStore.Result setHidden(String accountId, String threadId,
                                                     String label, boolean hidden) {
        HiddenThreadStore s = store();
        if (s == null) {
            return new HiddenThreadStore.Result(false, false,
                    "Application storage is unavailable.");
        }
        HiddenThreadStore.Result result = s.setHidden(accountId, threadId, label, hidden);
        // This only logs; the failed Result still reaches the caller unchanged.
        if (!result.success) {
            ModuleLog.line("(IE|HiddenThreads) persistence failed; original state preserved");
        }
        return result;
    }

    public static HiddenThreadStore.Result unhide(String accountId, String threadId) {
        // Routing through setHidden gives unhide the same unavailable-storage result and failure
        // logging.
        return setHidden(accountId, threadId, "", false);
    }

    public static Map<String, String> all(String accountId) {
        HiddenThreadStore s = store();
        return s == null ? Collections.emptyMap() : s.all(accountId);
    }

    /** Entries from the legacy hidden-threads file. */
    public static Map<String, String> legacyEntries() {
        HiddenThreadStore s = store();
        return s == null ? Collections.emptyMap() : s.legacyEntries();
    }

    public static String lastError() {
        HiddenThreadStore s = store();
        // This matches the message setHidden returns when storage is missing, so callers see one
        // consistent reason.
        return s == null ? "Application storage is unavailable." : s.lastError();
    }
}
