/*
 * Memoises DexKit method and class searches per process. findMethod and findClass turn a query
 * into a byte key with key(), look it up in their map, and run the search through run() only on a
 * miss, so a failed or null search is cached as an empty result. A query whose key cannot be built
 * runs every time and is never cached.
 */
package ps.reso.instaeclipse.utils.core;

import com.google.flatbuffers.FlatBufferBuilder;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.base.BaseQuery;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodDataList;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Several hooks ask DexKit the same question; each distinct query runs once per process. A query
 * is known by its serialized form, taken when it is asked, since matchers change in place. Results
 * are never null, and without a bridge (DexKit failed to load) every answer is empty.
 */
public final class DexKitQueryCache {

    /**
     * ByteBuffer equality compares the remaining bytes, so two separately built but identical
     * queries share one entry.
     */
    private static final Map<ByteBuffer, MethodDataList> METHODS = new ConcurrentHashMap<>();
    private static final Map<ByteBuffer, List<ClassData>> CLASSES = new ConcurrentHashMap<>();

    private DexKitQueryCache() {}

    public static MethodDataList findMethod(DexKitBridge bridge, FindMethod query) {
        if (bridge == null) return new MethodDataList();
        ByteBuffer key = key(query);
        // Without a key the result cannot be shared, so the query runs uncached; failures still
        // yield an empty list.
        if (key == null) return run(() -> bridge.findMethod(query), new MethodDataList());
        // Callers get their own copy, so one caller's edits don't reach the next.
        return new MethodDataList(METHODS.computeIfAbsent(key,
                k -> run(() -> bridge.findMethod(query), new MethodDataList())));
    }

    public static List<ClassData> findClass(DexKitBridge bridge, FindClass query) {
        if (bridge == null) return new ArrayList<>();
        ByteBuffer key = key(query);
        // The result is copied both before caching and on every return, so neither the bridge's
        // list nor the cached one is handed out.
        if (key == null) return run(() -> new ArrayList<>(bridge.findClass(query)), new ArrayList<>());
        return new ArrayList<>(CLASSES.computeIfAbsent(key,
                k -> run(() -> new ArrayList<>(bridge.findClass(query)), new ArrayList<>())));
    }

    private interface Search<T> { T run(); }

    private static <T> T run(Search<T> search, T empty) {
        try {
            T result = search.run();
            // A null from the bridge becomes the empty default, which keeps results non-null.
            return result != null ? result : empty;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) ⚠️ DexKit query failed: " + t);
            return empty;
        }
    }

    /** The query's own FlatBuffers encoding, the form DexKit sends to its native side. */
    private static ByteBuffer key(BaseQuery query) {
        try {
            // Reaches the query's FlatBuffers build step through the static method named
            // access$innerBuild; if it cannot be found, key returns null and every query goes
            // uncached.
            Method build = BaseQuery.class.getDeclaredMethod("access$innerBuild",
                    BaseQuery.class, FlatBufferBuilder.class);
            FlatBufferBuilder fbb = new FlatBufferBuilder();
            // sizedByteArray copies just the used bytes, so the key no longer depends on the
            // builder or on later in-place edits to the query's matchers.
            fbb.finish((int) build.invoke(null, query, fbb));
            return ByteBuffer.wrap(fbb.sizedByteArray());
        } catch (Throwable t) {
            return null;
        }
    }
}
