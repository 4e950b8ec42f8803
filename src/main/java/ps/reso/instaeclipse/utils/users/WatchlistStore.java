package ps.reso.instaeclipse.utils.users;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent storage for the watchlist: a per-account index
 * ({@code ie_watchlist_<ownerId>.json}) and one profile file
 * ({@code ie_watch_<ownerId>_<id>.json}) per watched user under the app's
 * private files dir.
 *
 * <p>Also owns the state diff that turns "who did I gain / lose since I last
 * looked" into a pure follower/following set operation.
 */
public final class WatchlistStore {
    /**
     * Hard cap on stored history per profile; once exceeded, the oldest events at the tail are
     * dropped.
     */
    static final int MAX_EVENTS  = 3000;
    /**
     * Cap on index rows; the least recently touched rows at the tail are dropped beyond this.
     */
    static final int MAX_PROFILES = 100;

    public static final String GAINED_FOLLOWER = "gained";
    public static final String LOST_FOLLOWER   = "lost";
    public static final String B_FOLLOWED      = "b_followed";
    public static final String B_UNFOLLOWED    = "b_unfollowed";

    /**
     * In-memory copy of the current account id, shared across threads; it is set before the file
     * write finishes, so it can be ahead of the file.
     */
    private static volatile String lastSelf;

    /** A stored change for the profile and who it happened with. */
    public static final class Event {
        public final long ts;
        /** Timestamp of the previous check. */
        public final long since;
        public final String type;
        public final String id;
        public final String username;
        public final String fullName;

        public Event(long ts, long since, String type, String id,
                     String username, String fullName) {
            this.ts = ts; this.since = since; this.type = type;
            this.id = id; this.username = username; this.fullName = fullName;
        }
    }

    /** Stored snapshot + history of one watched profile. */
    public static final class Profile {
        public String id;
        public String username;
        /**
         * Also the first-check flag for apply, so a real check must never store 0 here.
         */
        public long lastCheck;                       // 0 = never checked
        public Map<String, String[]> followers = new LinkedHashMap<>(); // id -> {u,n}
        public Map<String, String[]> following = new LinkedHashMap<>();
        public List<Event> events = new ArrayList<>();
    }

    /** Index row for one watched profile. */
    public static final class Entry {
        public String id;
        public String username;
        public long added;
        public long lastCheck;
        /**
         * -1 means never checked, which is different from a checked profile with zero users.
         */
        public int followers = -1;
        public int following = -1;
        public int events;
    }

    /** What {@link #apply} detected between two states. */
    public static final class Result {
        public final boolean first;      // first ever check - baseline only
        public final int followers;      // count now
        public final int following;
        public final long previousCheck; // 0 on first check
        public final List<Event> added;  // events found by this check

        Result(boolean first, int followers, int following,
               long previousCheck, List<Event> added) {
            this.first = first; this.followers = followers; this.following = following;
            this.previousCheck = previousCheck; this.added = added;
        }

        /** Filtered view for one of the four categories. */
        public List<Event> of(String type) {
            List<Event> out = new ArrayList<>();
            for (Event e : added) if (type.equals(e.type)) out.add(e);
            return out;
        }
    }

    private WatchlistStore() {}

    /**
     * Pure set diff between two {@code id -> {u,n}} maps (no file I/O, no
     * clock). Each changed id becomes one
     * event: {@code goneType} when present in {@code previous} but not
     * {@code current}, {@code newType} for the reverse.
     */
    public static List<Event> diff(Map<String, String[]> previous,
                                   Map<String, String[]> current,
                                   long now, long prevTs, String goneType, String newType) {
        List<Event> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : current.entrySet()) {
            if (!previous.containsKey(e.getKey())) {
                out.add(event(now, prevTs, newType, e.getKey(), e.getValue()));
            }
        }
        for (Map.Entry<String, String[]> e : previous.entrySet()) {
            if (!current.containsKey(e.getKey())) {
                out.add(event(now, prevTs, goneType, e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /**
     * Missing slots in un become null rather than failing, so entries stored without names still
     * produce events.
     */
    private static Event event(long now, long prevTs, String type, String id, String[] un) {
        return new Event(now, prevTs, type, id,
                        un != null && un.length > 0 ? un[0] : null,
                        un != null && un.length > 1 ? un[1] : null);
    }

    /**
     * Applies freshly fetched lists to {@code p}: computes the four event
     * types against the stored state (skipped entirely on the very first
     * check - that only sets the baseline), prepends them to the history, caps
     * the history, and advances the stored snapshot to the fetched lists.
     * Mutates {@code p}; the caller persists it.
     */
    public static Result apply(Profile p, Map<String, String[]> curFollowers,
                               Map<String, String[]> curFollowing, long now) {
        // lastCheck 0 means there is no baseline to compare with, so every fetched user would
        // otherwise count as new.
        boolean first = p.lastCheck == 0;
        long prevTs = p.lastCheck;
        List<Event> found = new ArrayList<>();
        if (!first) {
            found.addAll(diff(p.following, curFollowing, now, prevTs,
                    B_UNFOLLOWED, B_FOLLOWED));
            found.addAll(diff(p.followers, curFollowers, now, prevTs,
                    LOST_FOLLOWER, GAINED_FOLLOWER));
        }
        // New events go ahead of the old ones so the history stays newest first.
        List<Event> merged = new ArrayList<>(found);
        merged.addAll(p.events);
        while (merged.size() > MAX_EVENTS) merged.remove(merged.size() - 1);
        p.events = merged;
        // Copies are stored so later changes to the caller's maps do not alter the snapshot.
        p.followers = new LinkedHashMap<>(curFollowers);
        p.following = new LinkedHashMap<>(curFollowing);
        p.lastCheck = now;
        return new Result(first, curFollowers.size(), curFollowing.size(),
                prevTs, found);
    }

    /** Adds/refreshes a watchlist row in the index (no IO). */
    public static void touch(List<Entry> index, Profile p, long now) {
        Entry e = find(index, p.id);
        if (e == null) {
            e = new Entry(); e.id = p.id; e.added = now;
        } else {
            index.remove(e);
        }
        if (p.username != null) e.username = p.username;
        e.lastCheck = p.lastCheck;
        e.followers = p.lastCheck > 0 ? p.followers.size() : -1;
        e.following = p.lastCheck > 0 ? p.following.size() : -1;
        e.events = p.events.size();
        index.add(0, e);
        while (index.size() > MAX_PROFILES) index.remove(index.size() - 1);
    }

    /**
     * Every row in index must have a non-null id. This returns null when no row matches.
     */
    public static Entry find(List<Entry> index, String id) {
        for (Entry e : index) if (e.id.equals(id)) return e;
        return null;
    }

    private static File indexFile(Context ctx, String ownerId) {
        return new File(ctx.getFilesDir(), "ie_watchlist_" + ownerId + ".json");
    }

    private static File profileFile(Context ctx, String ownerId, String id) {
        return new File(ctx.getFilesDir(), "ie_watch_" + ownerId + "_" + id + ".json");
    }

    private static File selfFile(Context ctx) {
        return new File(ctx.getFilesDir(), "ie_watchlist_self");
    }

    /**
     * Remembers the current account's id and persists it in the background
     * when it changes.
     */
    public static void setSelf(Context ctx, String ownerId) {
        // Repeated calls with the same id do no I/O, which keeps this cheap to call often.
        if (ownerId == null || ownerId.equals(lastSelf)) return;
        lastSelf = ownerId;
        // The write runs off the caller's thread, and any failure is discarded. Writers take the
        // store's lock and write only a still-current id, so an older account never lands last.
        new Thread(() -> {
            synchronized (WatchlistStore.class) {
                try { if (ownerId.equals(lastSelf)) write(selfFile(ctx), ownerId); } catch (Throwable ignored) {}
            }
        }).start();
    }

    public static String self(Context ctx) {
        if (lastSelf != null) return lastSelf;
        try {
            File f = selfFile(ctx);
            if (f.exists()) {
                lastSelf = new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (Throwable ignored) {}
        // An empty or whitespace-only file counts as no account.
        return (lastSelf == null || lastSelf.isEmpty()) ? null : lastSelf;
    }

    /** Loads the account's index; missing/corrupt => empty list. */
    public static synchronized List<Entry> loadIndex(Context ctx, String ownerId) {
        List<Entry> out = new ArrayList<>();
        try {
            File f = indexFile(ctx, ownerId);
            if (!f.exists()) return out;
            JSONArray a = new JSONObject(read(f)).optJSONArray("profiles");
            if (a == null) return out;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Entry e = new Entry();
                e.id = o.optString("id");
                e.username = o.optString("u", null);
                e.added = o.optLong("added");
                e.lastCheck = o.optLong("last");
                e.followers = o.optInt("fc", -1);
                e.following = o.optInt("gc", -1);
                e.events = o.optInt("ev");
                if (!e.id.isEmpty()) out.add(e);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Short keys u, last, fc, gc and ev must match loadIndex.
     */
    public static synchronized void saveIndex(Context ctx, String ownerId, List<Entry> index)
            throws Exception {
        JSONArray a = new JSONArray();
        for (Entry e : index) {
            JSONObject o = new JSONObject();
            o.put("id", e.id);
            if (e.username != null) o.put("u", e.username);
            o.put("added", e.added);
            o.put("last", e.lastCheck);
            o.put("fc", e.followers);
            o.put("gc", e.following);
            o.put("ev", e.events);
            a.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("profiles", a);
        write(indexFile(ctx, ownerId), root.toString());
    }

    /**
     * Adds a profile to the watchlist (or refreshes its username).
     */
    public static synchronized void add(Context ctx, String ownerId, String id,
                                        String username) {
        try {
            List<Entry> index = loadIndex(ctx, ownerId);
            Entry e = find(index, id);
            if (e != null) {
                if (username != null && !username.equals(e.username)) {
                    e.username = username;
                    saveIndex(ctx, ownerId, index);
                }
                return;
            }
            e = new Entry();
            e.id = id;
            e.username = username;
            e.added = System.currentTimeMillis();
            index.add(0, e);
            while (index.size() > MAX_PROFILES) index.remove(index.size() - 1);
            saveIndex(ctx, ownerId, index);
        } catch (Throwable ignored) {}
    }

    /** Removes a profile and its file from the watchlist. */
    public static synchronized void remove(Context ctx, String ownerId, String id) {
        try {
            List<Entry> index = loadIndex(ctx, ownerId);
            Entry e = find(index, id);
            if (e != null) {
                index.remove(e);
                saveIndex(ctx, ownerId, index);
            }
        } catch (Throwable ignored) {}
        // The profile file is deleted even if the id was not in the index or the index write
        // failed.
        profileFile(ctx, ownerId, id).delete();
    }

    /** Loads one profile file; missing/corrupt => empty snapshot. */
    public static synchronized Profile loadProfile(Context ctx, String ownerId, String id) {
        Profile p = new Profile();
        p.id = id;
        try {
            File f = profileFile(ctx, ownerId, id);
            if (!f.exists()) return p;
            JSONObject root = new JSONObject(read(f));
            p.username = root.optString("u", null);
            p.lastCheck = root.optLong("last");
            readUsers(root.optJSONObject("followers"), p.followers);
            readUsers(root.optJSONObject("following"), p.following);
            JSONArray ev = root.optJSONArray("events");
            if (ev != null) {
                for (int i = 0; i < ev.length(); i++) {
                    JSONObject o = ev.getJSONObject(i);
                    p.events.add(new Event(o.optLong("ts"), o.optLong("since"),
                            o.optString("type"), o.optString("id"),
                            o.optString("u", null), o.optString("n", null)));
                }
            }
        } catch (Throwable ignored) {}
        return p;
    }

    public static synchronized void saveProfile(Context ctx, String ownerId, Profile p)
            throws Exception {
        JSONArray ev = new JSONArray();
        for (Event e : p.events) {
            JSONObject o = new JSONObject();
            o.put("ts", e.ts); o.put("since", e.since); o.put("type", e.type);
            o.put("id", e.id);
            if (e.username != null) o.put("u", e.username);
            if (e.fullName != null) o.put("n", e.fullName);
            ev.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("id", p.id);
        if (p.username != null) root.put("u", p.username);
        root.put("last", p.lastCheck);
        root.put("followers", writeUsers(p.followers));
        root.put("following", writeUsers(p.following));
        root.put("events", ev);
        write(profileFile(ctx, ownerId, p.id), root.toString());
    }

    private static void readUsers(JSONObject o, Map<String, String[]> dst) {
        if (o == null) return;
        Iterator<String> ks = o.keys();
        while (ks.hasNext()) {
            String id = ks.next();
            JSONArray un = o.optJSONArray(id);
            // Every id gets a two-slot array, {username, full name}, even when the stored array is
            // missing; a name written as JSON null reads back as null, not the text "null".
            dst.put(id, new String[]{un != null && !un.isNull(0) ? un.optString(0) : null,
                    un != null && !un.isNull(1) ? un.optString(1) : null});
        }
    }

    /**
     * Every id is written as a two-element array with JSON null for absent names, the shape
     * readUsers expects.
     */
    private static JSONObject writeUsers(Map<String, String[]> src) throws Exception {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String[]> e : src.entrySet()) {
            JSONArray un = new JSONArray();
            String[] v = e.getValue();
            un.put(v != null && v.length > 0 && v[0] != null ? v[0] : JSONObject.NULL);
            un.put(v != null && v.length > 1 && v[1] != null ? v[1] : JSONObject.NULL);
            o.put(e.getKey(), un);
        }
        return o;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Atomic replace via temp file + rename. */
    private static void write(File f, String content) throws Exception {
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) throw new IOException("rename " + tmp);
    }
}
