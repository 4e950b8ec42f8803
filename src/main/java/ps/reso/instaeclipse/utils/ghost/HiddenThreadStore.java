/*
 * Loads the saved state once, on the first call to isHidden, setHidden, all or lastError, and then
 * answers from the per-account maps in memory. setHidden builds the changed state on copies and
 * writes the whole state as JSON through Storage. Only after the write succeeds does it swap the
 * new state into memory. legacyEntries reads the legacy file separately, once. Every public method
 * is synchronized because they all share the maps, the loaded and readFailed flags and lastError.
 */
package ps.reso.instaeclipse.utils.ghost;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hidden chats per account: accountId -> (threadId -> label), kept as
 * {"version":2,"accounts":{...}}. The file I/O comes from {@link Storage}. A state that could not
 * be read is never written over, and a failed write leaves memory and file as they were.
 */
public final class HiddenThreadStore {

    public interface Storage {
        /** The saved state, or null when there is none yet. */
        String read() throws IOException;

        /** The older file, which held thread ids without an account, or null. */
        String readLegacy() throws IOException;

        void write(String json) throws IOException;
    }

    /**
     * Three shapes occur: failure (false, false, message), nothing to do (true, false, null) and
     * saved (true, true, null).
     */
    public static final class Result {
        public final boolean success;
        /** True when the stored state changed, so the inbox needs a refresh. */
        public final boolean changed;
        /** The failure shown to the user, or null. */
        public final String message;

        public Result(boolean success, boolean changed, String message) {
            this.success = success;
            this.changed = changed;
            this.message = message;
        }
    }

    private final Storage storage;
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private Map<String, String> legacy;
    /**
     * Both flags stay set for this store's lifetime, so a failed read is never retried.
     */
    private boolean loaded;
    private boolean readFailed;
    private String lastError;

    public HiddenThreadStore(Storage storage) {
        this.storage = storage;
    }

    /** Asked per inbox row, so it answers from memory after the first read. */
    public synchronized boolean isHidden(String accountId, String threadId) {
        load();
        Map<String, String> hidden = accounts.get(accountId);
        // An unknown account or a null threadId answers false.
        return hidden != null && threadId != null && hidden.containsKey(threadId);
    }

    public synchronized Result setHidden(String accountId, String threadId, String label,
                                         boolean hidden) {
        if (!ConversationIdentity.validId(accountId) || !ConversationIdentity.validId(threadId)) {
            return new Result(false, false, "This chat could not be identified.");
        }
        load();
        if (readFailed) return new Result(false, false, lastError);
        Map<String, String> current = accounts.getOrDefault(accountId, Collections.emptyMap());
        // Hiding a thread that is already hidden succeeds unchanged and keeps its old label;
        // unhiding one that is not hidden does the same.
        if (hidden == current.containsKey(threadId)) return new Result(true, false, null);

        // The change is made on a copy, which replaces the state only once it is saved.
        Map<String, Map<String, String>> next = new HashMap<>(accounts);
        // Only this account's map is rebuilt; other accounts' maps are shared with the old state
        // but never modified.
        Map<String, String> threads = new LinkedHashMap<>(current);
        if (hidden) threads.put(threadId, label != null ? label : "");
        else threads.remove(threadId);
        // Unhiding an account's last thread drops the account key entirely, so the file never
        // holds an empty account.
        if (threads.isEmpty()) next.remove(accountId);
        else next.put(accountId, threads);
        try {
            JSONObject byAccount = new JSONObject();
            for (Map.Entry<String, Map<String, String>> e : next.entrySet()) {
                byAccount.put(e.getKey(), new JSONObject(e.getValue()));
            }
            // The whole state is rewritten each time, not just the changed account.
            storage.write(new JSONObject().put("version", 2).put("accounts", byAccount).toString());
        } catch (Throwable t) {
            lastError = "Hidden chats could not be saved.";
            // accounts has not been touched yet, so memory still matches the last good file.
            return new Result(false, false, lastError);
        }
        accounts.clear();
        accounts.putAll(next);
        // A success clears any earlier save error.
        lastError = null;
        return new Result(true, true, null);
    }

    /** That account's hidden threads (threadId -> label), a copy, never null. */
    public synchronized Map<String, String> all(String accountId) {
        load();
        return new LinkedHashMap<>(accounts.getOrDefault(accountId, Collections.emptyMap()));
    }

    /** Entries of the legacy file. They name no account, so they are reported, never applied. */
    public synchronized Map<String, String> legacyEntries() {
        // Read at most once; after a failure legacy stays empty, and later calls return that
        // without retrying.
        if (legacy == null) {
            legacy = new LinkedHashMap<>();
            try {
                String text = storage.readLegacy();
                if (text != null) legacy.putAll(threads(new JSONObject(text)));
            } catch (Throwable t) {
                lastError = "Older hidden chats could not be read.";
            }
        }
        return new LinkedHashMap<>(legacy);
    }

    /** The message of the last failed read or save, or null. */
    public synchronized String lastError() {
        // Calls load so that a read failure is reported even if nothing else has run yet.
        load();
        return lastError;
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        try {
            String text = storage.read();
            // No saved state is not a failure: the store starts empty and saves are allowed.
            if (text == null) return;
            // A missing or non-object accounts key throws and counts as a failed read; the version
            // field is not checked.
            JSONObject byAccount = new JSONObject(text).getJSONObject("accounts");
            for (Iterator<String> it = byAccount.keys(); it.hasNext(); ) {
                String account = it.next();
                // Invalid account ids are skipped without failing the read, and since saves write
                // only what is in memory, the next save drops them from the file.
                if (!ConversationIdentity.validId(account)) continue;
                Map<String, String> threads = threads(byAccount.getJSONObject(account));
                if (!threads.isEmpty()) accounts.put(account, threads);
            }
        } catch (Throwable t) {
            // Whatever was read is dropped, and setHidden refuses to write over the file.
            accounts.clear();
            readFailed = true;
            lastError = "Hidden chats could not be read; nothing will be saved over them.";
        }
    }

    private static Map<String, String> threads(JSONObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String id = it.next();
            // Only valid thread ids are kept, each with its value read as a string label.
            if (ConversationIdentity.validId(id)) out.put(id, o.optString(id, ""));
        }
        return out;
    }
}
