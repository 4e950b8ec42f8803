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

/* 'Followers History' — records gained/lost followers between snapshots by diffing
 * the stored {@code id → [username, fullName]} map against the freshly fetched one, keeping a
 * capped, newest-first log. Pure: no hooks, no UI — the caller supplies the two maps and
 * persists the {@link State}. */
public final class FollowersHistory {
    private FollowersHistory() {}

    /** One gained/lost record. {@code type} is {@link #GAINED} or {@link #LOST}; {@code ts} is
     *  the emitting check's timestamp; {@code since} is the previous check's timestamp. */
    public static final class Event {
        public final long ts;
        public final long since;
        public final String type;
        public final String id;
        public final String username;
        public final String fullName;

        public Event(long ts, long since, String type, String id, String username,
                     String fullName) {
            this.ts = ts;
            this.since = since;
            this.type = type;
            this.id = id;
            this.username = username;
            this.fullName = fullName;
        }
    }

    /** Cap on the number of stored events. */
    private static final int MAX_EVENTS = 2000;

    public static final String GAINED = "gained";
    public static final String LOST = "lost";

    /** Diff two follower maps into gained/lost events. Entries are {@code id → [username,
     *  fullName]}; only ids are compared — name-only changes are not events here. */
    public static List<Event> diff(Map<String, String[]> previous, Map<String, String[]> current,
                                   long checkTime, long since) {
        // Lost events come first, then gained, each in map iteration order, and all share
        // checkTime and since. Example: previous {a, b}, current {b, c} gives [lost a, gained c].
        List<Event> out = new ArrayList<>();
        for (Map.Entry<String, String[]> old : previous.entrySet()) {
            if (current.containsKey(old.getKey())) continue;
            out.add(event(checkTime, since, LOST, old.getKey(), old.getValue()));
        }
        for (Map.Entry<String, String[]> cur : current.entrySet()) {
            if (previous.containsKey(cur.getKey())) continue;
            out.add(event(checkTime, since, GAINED, cur.getKey(), cur.getValue()));
        }
        return out;
    }

    /**
     * A null or short info array leaves the missing names null.
     */
    private static Event event(long checkTime, long since, String type, String id, String[] info) {
        return new Event(checkTime, since, type, id,
                info != null && info.length > 0 ? info[0] : null,
                info != null && info.length > 1 ? info[1] : null);
    }

    /** A persisted history: the user snapshot and newest-first events as of {@code lastCheck}. */
    public static final class State {
        public long lastCheck;
        public Map<String, String[]> users = new LinkedHashMap<>();
        public List<Event> events = new ArrayList<>();
    }

    /** The outcome of {@link #apply} — what a check just did to the log. */
    public static final class Result {
        public final boolean first;
        public final int count;
        public final long previousCheck;
        /** Empty on the first check (the snapshot is taken, not reported). */
        public final List<Event> added;
        public final List<Event> all;

        Result(boolean first, int count, long previousCheck,
               List<Event> added, List<Event> all) {
            this.first = first;
            this.count = count;
            this.previousCheck = previousCheck;
            this.added = added;
            this.all = all;
        }
    }

    /** Folds one fetched snapshot into the history: diffs it against the stored users (the
     *  first check only seeds the snapshot — no events for a list that was unknown before),
     *  prepends the new events, caps the log, and advances the snapshot. The
     *  {@code state} is mutated in place; the returned {@link Result} carries what the check
     *  itself produced. */
    public static Result apply(State state, Map<String, String[]> users, long checkTime) {
        // A lastCheck of 0 means never checked. A checkTime of 0 would therefore keep every later
        // check in first-check mode.
        boolean first = state.lastCheck == 0;
        long previousCheck = state.lastCheck;
        List<Event> added = first
                ? new ArrayList<>()
                : diff(state.users, users, checkTime, previousCheck);
        // New events go ahead of the stored ones, which keeps the log newest-first.
        List<Event> all = new ArrayList<>(added);
        all.addAll(state.events);
        while (all.size() > MAX_EVENTS) all.remove(all.size() - 1);
        state.events = all;
        // Copied, so later changes to the caller's map do not alter the stored snapshot.
        state.users = new LinkedHashMap<>(users);
        state.lastCheck = checkTime;
        // count is the size of the fetched snapshot, not the number of events.
        return new Result(first, users.size(), previousCheck, added, all);
    }

    private static File file(Context ctx, String userId) {
        // One file per userId, in the app's private files directory.
        return new File(ctx.getFilesDir(), "ie_followers_history_" + userId + ".json");
    }

    /** Loads a persisted history; absent or unreadable → a fresh empty state (never null). */
    public static State load(Context ctx, String userId) {
        State s = new State();
        try {
            File f = file(ctx, userId);
            // A missing file gives lastCheck 0, so the next apply only seeds the snapshot.
            if (!f.exists()) return s;
            JSONObject root = new JSONObject(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            s.lastCheck = root.optLong("lastCheck");
            JSONObject u = root.optJSONObject("users");
            if (u != null) {
                for (Iterator<String> it = u.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONArray a = u.optJSONArray(id);
                    // A missing or non-array entry loads as [null, null], and a name saved as
                    // JSON null stays null (optString would read it as the text "null").
                    s.users.put(id, new String[] {a != null && !a.isNull(0) ? a.optString(0) : null,
                            a != null && !a.isNull(1) ? a.optString(1) : null});
                }
            }
            JSONArray ev = root.optJSONArray("events");
            if (ev != null) {
                for (int i = 0; i < ev.length(); i++) {
                    // A non-object entry throws and stops loading. The lastCheck, users and events
                    // read before it are kept in the returned state.
                    JSONObject o = ev.getJSONObject(i);
                    s.events.add(new Event(o.optLong("ts"), o.optLong("since"),
                            o.optString("type"), o.optString("id"),
                            o.optString("u", null), o.optString("n", null)));
                }
            }
        } catch (Throwable ignored) {}
        return s;
    }

    /** Persists atomically (tmp + rename); throws on I/O failure so the caller can warn. */
    public static void save(Context ctx, String userId, State s) throws Exception {
        JSONObject root = new JSONObject();
        root.put("lastCheck", s.lastCheck);
        JSONObject users = new JSONObject();
        for (Map.Entry<String, String[]> e : s.users.entrySet()) {
            JSONArray a = new JSONArray();
            // Element 0 is read without a length check, so every stored array needs at least one
            // element. A null array makes save throw.
            a.put(e.getValue()[0] != null ? e.getValue()[0] : JSONObject.NULL);
            a.put(e.getValue().length > 1 && e.getValue()[1] != null
                    ? e.getValue()[1] : JSONObject.NULL);
            users.put(e.getKey(), a);
        }
        root.put("users", users);
        JSONArray events = new JSONArray();
        for (Event ev : s.events) {
            JSONObject o = new JSONObject();
            o.put("ts", ev.ts);
            o.put("since", ev.since);
            o.put("type", ev.type);
            o.put("id", ev.id);
            // Null names are omitted, and load reads the absent keys back as null.
            if (ev.username != null) o.put("u", ev.username);
            if (ev.fullName != null) o.put("n", ev.fullName);
            events.put(o);
        }
        root.put("events", events);
        File f = file(ctx, userId);
        File tmp = new File(f.getPath() + ".tmp");
        // Writing to the tmp file first means a failed write leaves the previous history file
        // unchanged.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename leaves the tmp file in place and reports the failure as an IOException.
        if (!tmp.renameTo(f)) throw new IOException("rename " + tmp);
    }

    /** Drops the persisted history. */
    public static void clear(Context ctx, String userId) {
        //noinspection ResultOfMethodCallIgnored
        file(ctx, userId).delete();
    }
}
