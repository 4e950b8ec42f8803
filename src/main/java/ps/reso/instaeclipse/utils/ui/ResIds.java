package ps.reso.instaeclipse.utils.ui;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves resources by name, cached, in-process.
 *
 * <p>Misses (0) are cached too; a lookup without a context returns 0 and is not cached.
 */
public final class ResIds {

    private ResIds() {}

    /**
     * Separate maps per namespace, so the same name as an id and as a drawable never share a cache
     * entry.
     */
    private static final ConcurrentHashMap<String, Integer> IDS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> DRAWABLES =
            new ConcurrentHashMap<>();

    /** {@code Resources.getIdentifier} for the {@code id} namespace, memoised. */
    public static int id(Context ctx, String name) {
        return resolve(IDS, ctx, name, "id");
    }

    /** {@code Resources.getIdentifier} for the {@code drawable} namespace, memoised. */
    public static int drawable(Context ctx, String name) {
        return resolve(DRAWABLES, ctx, name, "drawable");
    }

    private static int resolve(ConcurrentHashMap<String, Integer> cache, Context ctx,
                               String name, String type) {
        Integer cached = cache.get(name);
        // A cached 0 counts as a hit, so a name missing once is never looked up again in this
        // process.
        if (cached != null) return cached;
        // Without a context nothing is cached, so a later call that has a context still gets a
        // real lookup.
        if (ctx == null) return 0;
        int resId = 0;
        try {
            resId = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        } catch (Throwable ignored) {
        }
        // A lookup that throws is stored as 0, the same as a miss.
        cache.put(name, resId);
        return resId;
    }
}
