/*
 * Finds objects reachable from hooked objects by reflection. findContext looks for a Context one
 * step away from an object. findInGraph walks a depth-limited object graph depth first, through
 * map values, collections and the instance fields of app-package classes, and returns the first
 * node a predicate accepts. findMediaInGraph is that walk with an exact Media class-name test, and
 * StoryInfoHook reuses findInGraph for music models. The caller-supplied seen set is the only
 * shared state: it both stops cycles and keeps a node from being searched twice.
 */
package ps.reso.instaeclipse.mods.misc;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ps.reso.instaeclipse.utils.core.SafeReflect;

/**
 * Reads the story an options menu was opened for: the Context and the Media reachable from the
 * hooked menu objects. The menu builders themselves are cached under "MentionButtons" by
 * StoryDownloadHook's lookup of the same story options menu.
 */
final class StoryMentionHook {

    /**
     * Compared with the runtime class name exactly, so a subclass of Media does not match.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";
    /** Depth 0 is the root; depth 4 is still searched, as in StoryLinksHook's link walk. */
    private static final int MAX_DEPTH = 4;

    private StoryMentionHook() {}

    /** A Context reachable from o: itself, a View's, a fragment's getContext(), or a field's. */
    static Context findContext(Object o) {
        if (o == null) return null;
        if (o instanceof Context) return (Context) o;
        if (o instanceof View) return ((View) o).getContext();
        try {
            // Fragments (androidx or framework) answer getContext() while they are attached.
            Method getContext = o.getClass().getMethod("getContext");
            Object c = getContext.invoke(o);
            if (c instanceof Context) return (Context) c;
        } catch (Throwable ignored) {
            // Not a fragment; the fields below may still hold one.
        }
        // Fields are scanned from the concrete class upward, stopping below Object, so a
        // subclass's Context or View field wins over its parent's. Only fields typed as Context or
        // View are read, and a null value just moves on to the next field.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> type = f.getType();
                if (!Context.class.isAssignableFrom(type) && !View.class.isAssignableFrom(type)) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v instanceof Context) return (Context) v;
                    if (v instanceof View) return ((View) v).getContext();
                } catch (Throwable ignored) {
                    // Next field.
                }
            }
        }
        return null;
    }

    /**
     * Depth-first walk for the story's Media through collections and the fields of app classes;
     * seen (an identity set) is shared across calls so no object is searched twice. Null when none.
     */
    static Object findMediaInGraph(Object node, int depth, Set<Object> seen) {
        // Walk depths for reference: the root is 0, a field value or collection item is 1, and so
        // on, so objects at depth 4 are still tested and depth 5 returns null.
        return findInGraph(node, depth, seen, o -> o.getClass().getName().equals(MEDIA));
    }

    /** The same walk for the first object that wanted accepts. */
    static Object findInGraph(Object node, int depth, Set<Object> seen, Predicate<Object> wanted) {
        // The depth test runs before seen.add, so an object first met too deep is not marked and
        // can still be found by a shorter path. An object met within depth is marked even when
        // unwanted, so a later path to it returns null at once.
        if (node == null || depth > MAX_DEPTH || !seen.add(node)) return null;
        // The predicate is tested before the class-name filter, so a wanted object of any class,
        // even a Map or Collection, is returned.
        if (wanted.test(node)) return node;
        // Only a Map's values are walked, never its keys. Each value is walked at depth + 1, like
        // a collection item.
        if (node instanceof Map) node = ((Map<?, ?>) node).values();
        if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                Object found = findInGraph(item, depth + 1, seen, wanted);
                if (found != null) return found;
            }
            return null;
        }
        String cls = node.getClass().getName();
        // Framework and JDK objects end the walk; only the app's own models hold the story.
        if (!cls.startsWith("com.instagram.") && !cls.startsWith("X.")
                && !cls.startsWith("com.facebook.")) return null;
        for (Class<?> c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                // Primitive and String fields cannot hold app objects, so they are skipped. Any
                // failure reading a field only skips that field.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()
                        || f.getType() == String.class) continue;
                try {
                    f.setAccessible(true);
                    Object found = findInGraph(f.get(node), depth + 1, seen, wanted);
                    if (found != null) return found;
                } catch (Throwable ignored) {
                    // Next field.
                }
            }
        }
        return null;
    }
}
