package ps.reso.instaeclipse.utils.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class PrefsMerge {
    // per-field merge of two preference snapshots, decided by their stored timestamps

    static final String TS = "__ts_";
    /**
     * TS stamps are read from the local map; IG_TS and APPLIED stamps are read from the incoming
     * map. Every stamp key starts with "__", so a stamp can never pass as a setting.
     */
    static final String IG_TS = "__igts_";
    static final String APPLIED = "__applied_";
    static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
            "lockDirectPasscode", "lockDirectSalt",
            "ie_nonce",
            "pathJustSetLocally"
    ));

    private PrefsMerge() {}

    /** @return true if key is syncable, non-secret setting */
    public static boolean isSharedSetting(String key, Object value) {
        // Rejects null keys, stamp keys and EXCLUDED keys. Only Boolean, Integer and String values
        // pass, so a Long, Float or Set is never shared.
        return key != null
                && !key.startsWith("__")
                && !EXCLUDED.contains(key)
                && (value instanceof Boolean || value instanceof Integer || value instanceof String);
    }

    /** @return true if key is sync timestamp */
    public static boolean isSharedStamp(String key, Object value) {
        return key != null
                && value instanceof Long
                && (key.startsWith(IG_TS) || key.startsWith(APPLIED));
    }

    /**
     * Returns the incoming shared settings that differ from the local ones, except those whose
     * local timestamp is newer than both incoming stamps for that key.
     */
    public static Map<String, Object> select(
            Map<String, ?> incoming, Map<String, ?> local) {
        Map<String, Object> winners = new LinkedHashMap<>();
        if (incoming == null) return winners;
        for (Map.Entry<String, ?> e : incoming.entrySet()) {
            String key = e.getKey();
            Object inc = e.getValue();
            if (!isSharedSetting(key, inc)) continue;
            Object loc = local != null ? local.get(key) : null;
            // Loc is null when local lacks the key, so any non-null incoming value differs.
            if (Objects.equals(loc, inc)) continue; // already matches — skip


            // A missing stamp counts as 0, so an unstamped local value never beats a differing
            // incoming one. Example: locTs 500, IG_TS 400, APPLIED 600 gives incoming, because 500
            // is not above 600.
            long locTs = stamp(local, TS + key);

            // keep ours only if it is newer than both incoming stamps
            if (locTs > stamp(incoming, IG_TS + key)
                    && locTs > stamp(incoming, APPLIED + key)) {
                continue; // ours is newer than theirs
            }
            winners.put(key, inc);
        }
        return winners;
    }

    /**
     * Gives 0 for a null map, an absent key or a non-Long value.
     */
    private static long stamp(Map<String, ?> m, String key) {
        if (m == null) return 0L;
        Object v = m.get(key);
        return v instanceof Long ? (Long) v : 0L;
    }
}
