/*
 * Finds the image or GIF attached to a comment, resolves the commenter's and the post owner's
 * usernames, and downloads the media. trackCommentSheet must be installed first: its hook latches
 * the media id and Media object of the comments sheet being opened into two volatile fields, which
 * names later falls back on. urls and firstOfType each do a bounded breadth-first reflection walk
 * over an object graph, limited by depth, by a visited-object count, and to classes named "X." or
 * "com.instagram.". download either saves a single URL on a background thread or passes several
 * URLs to the post download dialog.
 */
package ps.reso.instaeclipse.mods.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Static-only utility; the sheet fields below are shared between the hook thread and later
 * callers, hence volatile.
 */
public final class CommentMedia {

    private static final String MEDIA         = "com.instagram.feed.media.Media";
    private static final String SESSION       = "com.instagram.common.session.UserSession";
    // The post the comments sheet belongs to, captured from the sheet fragment's
    // arguments (media_id) — used to resolve the POST author, not the commenter.
    private static volatile String sheetMediaId;

    /** Fallback — Media object whose comment sheet was opened (for post-author resolution). */
    private static volatile WeakReference<Object> sheetMedia = new WeakReference<>(null);

    private CommentMedia() {
    }

    // ============================================================
    // The comment's image/GIF urls — scan every comment object's subtree.
    // ============================================================

    public static List<String> urls(Context ctx, Object commentHint) {
        // Only a Giphy URL is ever added to out, so a failed search returns an empty list, never
        // null.
        List<String> out = new ArrayList<>();
        if (commentHint == null) return out;
        try {
            // Identity-based set, so cycles end and objects that are equal but distinct are still
            // each visited once.
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[]{commentHint, 0});
            // The walk stops after 400 distinct objects even if the queue still holds entries.
            while (!queue.isEmpty() && seen.size() < 400) {
                Object[] entry = queue.poll();
                Object o = entry[0];
                int depth = (int) entry[1];
                // Null field values and already-visited objects are dropped here rather than at
                // enqueue time.
                if (o == null || !seen.add(o)) continue;

                Class<?> c = o.getClass();
                String name = c.getName();
                // A Media is never expanded further: its URLs are returned if any exist, otherwise
                // the walk moves on to other branches.
                if (name.equals(MEDIA)) {
                    List<String> all = FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, o);
                    if (all != null && !all.isEmpty()) return all;
                    continue;
                }
                // This check runs before the depth and package filters, so a Giphy object is still
                // read at depth 5. If no URL is found, it is expanded like any other object.
                if (name.toLowerCase().contains("giphy")) {
                    String g = giphyUrl(o);
                    if (g != null) {
                        out.add(g);
                        return out;
                    }
                }
                // Depth 5 objects are inspected but their children are not queued, which caps the
                // walk at five hops from the hint.
                if (depth >= 5) continue;
                // Unlike firstOfType, there is no List handling, so JDK collections are not
                // entered.
                if (!name.startsWith("X.") && !name.startsWith("com.instagram.")) {
                    continue;
                }

                // Walks the superclass chain as well, so inherited instance fields are also
                // queued; statics, primitives and Strings cannot hold nested objects worth
                // visiting.
                for (Class<?> cc = c; cc != null && cc != Object.class; cc = cc.getSuperclass()) {
                    for (Field f : SafeReflect.fields(cc)) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        Class<?> ft = f.getType();
                        if (ft.isPrimitive() || ft == String.class) continue;
                        try {
                            f.setAccessible(true);
                            queue.add(new Object[]{f.get(o), depth + 1});
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Getters reach values that fields alone may not expose. Only public,
                // zero-argument instance methods returning Media, or a schema type whose name
                // mentions Comment, Giphy or MediaInfo, are invoked.
                for (Method m : SafeReflect.publicMethods(c)) {
                    if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                    String rt = m.getReturnType().getName();
                    if (rt.equals(MEDIA) || (rt.startsWith("com.instagram.api.schemas.")
                            && (rt.contains("Comment") || rt.contains("Giphy") || rt.contains("MediaInfo")))) {
                        try {
                            queue.add(new Object[]{m.invoke(o), depth + 1});
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any unexpected failure is logged and whatever was collected (normally nothing) is
            // returned.
            ModuleLog.line("(IE|CommentMedia) ⚠️ " + t);
        }
        return out;
    }

    /**
     * Best-effort URL read from a Giphy schema object — try {@code getUrl()} on
     * the object itself, then on any nested schema values.
     */
    private static String giphyUrl(Object giphy) {
        try {
            // First pass: getUrl() on the object itself, accepted only when it returns a String
            // starting with "http".
            for (Method m : SafeReflect.publicMethods(giphy.getClass())) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                        || m.getReturnType() != String.class) continue;
                if (!m.getName().equals("getUrl")) continue;
                Object v = m.invoke(giphy);
                if (v instanceof String && ((String) v).startsWith("http")) return (String) v;
            }
            // Second pass goes exactly one level down: each schema-typed child gets the same
            // getUrl() check, but grandchildren are not searched.
            for (Method m : SafeReflect.publicMethods(giphy.getClass())) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                if (!m.getReturnType().getName().startsWith("com.instagram.api.schemas.")) continue;
                Object child = m.invoke(giphy);
                // Skips null children and getters that return the object itself.
                if (child == null || child == giphy) continue;
                for (Method cm : SafeReflect.publicMethods(child.getClass())) {
                    if (cm.getParameterCount() != 0 || cm.getReturnType() != String.class) continue;
                    if (!cm.getName().equals("getUrl")) continue;
                    Object v = cm.invoke(child);
                    if (v instanceof String && ((String) v).startsWith("http")) return (String) v;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ============================================================
    // The post's owner username and the commenter's username.
    // ============================================================

    /**
     * Reads the media id from a sheet fragment's arguments: a value under a key
     * containing {@code media_id} wins, otherwise the first id-shaped value.
     */
    private static String mediaIdFromArgs(Object fragment) {
        try {
            Field f = null;
            // mArguments may be declared on a superclass, so the chain is climbed until the field
            // is found.
            for (Class<?> c = fragment.getClass(); c != null && f == null; c = c.getSuperclass()) {
                try { f = c.getDeclaredField("mArguments"); } catch (NoSuchFieldException ignored) {}
            }
            if (f == null) return null;
            f.setAccessible(true);
            Bundle args = (Bundle) f.get(fragment);
            if (args == null) return null;
            String fallback = null;
            // Example: "media_id"→"123_456" returns at once, because the key contains media_id and
            // the value matches digits with an optional _digits part. An unrelated key holding
            // "1234567_89" becomes the fallback only if no media_id key qualifies. "12345_6" never
            // qualifies as a fallback because it has fewer than six leading digits.
            for (String key : args.keySet()) {
                Object v = args.get(key);
                if (!(v instanceof String)) continue;
                String s = (String) v;
                // Prefer a key that literally names the media id.
                if (key.toLowerCase(Locale.ROOT).contains("media_id")
                        && s.matches("[0-9]+(_[0-9]+)?")) return s;
                // Only the first id-shaped value seen is kept, so bundle iteration order decides
                // among several candidates.
                if (fallback == null && s.matches("[0-9]{6,}_[0-9]+")) fallback = s;
            }
            return fallback;
        } catch (Throwable ignored) { return null; }
    }

    /** Hooks the comments sheet's onViewCreated to latch the open post Media. */
    public static void trackCommentSheet(DexKitBridge dex, ClassLoader cl) {
        try {
            // Locates the sheet fragment class by a string literal unique to its code, because its
            // name is not stable.
            for (MethodData md : DexKitQueryCache.findMethod(dex, FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings("Failed to ingest comments close signal")))) {
                // onViewCreated must be declared directly on the matched class. Otherwise
                // getDeclaredMethod throws, the catch logs it, and no hook is installed.
                Method m = cl.loadClass(md.getClassName()).getDeclaredMethod("onViewCreated", View.class, Bundle.class);
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        // The Media is searched for up to three hops from the fragment instance.
                        Object media = firstOfType(p.thisObject, MEDIA, 3, null);
                        // Overwritten on every sheet open, even with null. The weak reference
                        // keeps the latched Media from being held alive after the sheet is gone.
                        sheetMedia = new WeakReference<>(media); // fallback capture (most recent)
                        // Derive the id from the fragment arguments at the same moment the Media is captured.
                        sheetMediaId = mediaIdFromArgs(p.thisObject);
                        ModuleLog.line("(IE|CommentMedia) sheet media=" + (media != null) + " id=" + sheetMediaId);
                    }
                });
                // Only the first DexKit match is hooked; remaining matches are ignored.
                return;
            }
        } catch (Throwable t) {
            ModuleLog.line("(IE|CommentMedia) sheet hook: " + t);
        }
    }

    /**
     * @return {commenterUsername, ownerUsername}; either may be null. The owner is
     * looked up in MediaCache by post id, then in the given objects by id prefix,
     * then taken from the last opened comments sheet's Media.
     */
    public static String[] names(Object presentation, String postId, Object... fallbackMedia) {
        // Without an explicit id, the id latched by the most recent sheet open is used; it may
        // itself be null.
        if (postId == null) postId = sheetMediaId; // feed sheet: adapter hierarchy rarely surfaces the id
        String owner = null, commenter = null;
        try {
            // The commenter is the first User within two hops of the presentation object.
            Object commenterUser = firstOfType(presentation, "com.instagram.user.model.User", 2, null);
            if (commenterUser != null) commenter = UserUtils.callUsernameGetter(commenterUser);

            // Example: "123_456" gives a short id of "123"; an id with no underscore stays
            // unchanged.
            String postShort = postId != null ? postId.split("_")[0] : null;

            Object session = null;
            // The session comes from the first fallback object that yields one within three hops;
            // later objects are skipped once it is found.
            for (Object mv : fallbackMedia) {
                if (session != null || mv == null) continue;
                session = firstOfType(mv, SESSION, 3, null);
            }
            // 1. MediaCache.get(fullId), then the short id.
            if (session != null && postId != null) {
                // Any reflection failure in this block jumps to the outer catch, so steps 2 and 3
                // are skipped and owner stays null.
                Class<?> cacheCls = session.getClass().getClassLoader().loadClass("com.instagram.feed.media.MediaCache");
                Object cache = cacheCls.getMethod("getInstance", session.getClass()).invoke(null, session);
                Method cacheGet = cacheCls.getMethod("get", String.class);
                Object found = cacheGet.invoke(cache, postId);
                // The short-id retry is skipped when the id had no suffix, since it would repeat
                // the same lookup.
                if (found == null && !postId.equals(postShort)) {
                    found = cacheGet.invoke(cache, postShort); // short-id fallback
                }
                if (found != null) {
                    owner = FeedVideoDownloadHook.extractUsernameFromMediaObject(found);
                }
            }
            // 2. A Media in the given objects that carries the post id.
            for (Object mv : fallbackMedia) {
                // Step 2 runs only while no owner has been found and a short id exists to filter
                // by.
                if (owner != null || postShort == null) break;
                if (mv == null) continue;
                // A Media up to four hops away is accepted only if one of its own String fields
                // starts with the short id.
                Object postMedia = firstOfType(mv, MEDIA, 4, postShort);
                if (postMedia != null) {
                    owner = FeedVideoDownloadHook.extractUsernameFromMediaObject(postMedia);
                }
            }
            // 3. The Media captured from the last opened comments sheet.
            if (owner == null && sheetMedia.get() != null) {
                owner = FeedVideoDownloadHook.extractUsernameFromMediaObject(sheetMedia.get());
            }
            if (owner == null) {
                ModuleLog.line("(IE|CommentMedia) post author not found for " + postId
                        + " session=" + (session != null));
            }
        } catch (Throwable t) {
            ModuleLog.line("(IE|CommentMedia) names: " + t);
        }
        return new String[]{commenter, owner};
    }

    /** First instance of {@code targetName} in {@code root}'s reference graph (BFS, bounded). */
    private static Object firstOfType(Object root, String targetName, int maxDepth, String idPrefix) {
        // Breadth-first order means the first match returned is the one with the fewest hops from
        // root.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{root, 0});
        // Caps the search at 3000 distinct objects to bound the cost on large graphs.
        while (!queue.isEmpty() && seen.size() < 3000) {
            Object[] entry = queue.poll();
            Object o = entry[0];
            int depth = (int) entry[1];
            if (o == null || !seen.add(o)) continue;

            Class<?> c = o.getClass();
            // The target test runs before the depth limit, so an object at exactly maxDepth can
            // still match.
            if (c.getName().equals(targetName)) {
                // when an id prefix is given, only accept an object carrying it
                if (idPrefix != null && !hasStringPrefix(o, idPrefix)) continue;
                return o;             // first match = nearest to the root
            }
            // Lists are expanded whatever their class name (which the package filter below would
            // reject), but only while depth is below maxDepth.
            if (o instanceof List) {
                if (depth < maxDepth) for (Object e : (List<?>) o) queue.add(new Object[]{e, depth + 1});
                continue;
            }
            if (depth >= maxDepth) continue;

            String name = c.getName();
            if (!name.startsWith("X.") && !name.startsWith("com.instagram.")) continue;

            // instance fields only — skip statics, primitives, strings and heavy refs
            for (Class<?> cc = c; cc != null && cc != Object.class; cc = cc.getSuperclass()) {
                for (Field f : SafeReflect.fields(cc)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Class<?> ft = f.getType();
                    if (ft.isPrimitive() || ft == String.class) continue;
                    if (Context.class.isAssignableFrom(ft) || View.class.isAssignableFrom(ft)) continue;
                    try {
                        f.setAccessible(true);
                        queue.add(new Object[]{f.get(o), depth + 1});
                    } catch (Throwable ignored) { }
                }
            }
        }
        return null;
    }

    /** True when some instance String field of the object (or its superclasses) starts with {@code prefix}. */
    private static boolean hasStringPrefix(Object root, String prefix) {
        // Only String fields held directly on the object and its superclasses are checked; nested
        // objects are not searched.
        for (Class<?> c = root.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(root);
                    if (v instanceof String && ((String) v).startsWith(prefix)) return true;
                } catch (Throwable ignored) { }
            }
        }
        return false;
    }

    // ============================================================
    // Download — a single image/GIF directly, several → the download dialog.
    // ============================================================

    public static void download(Context ctx, List<String> urls, String owner, String user, String code) {
        // "0" stands in for an unknown owner in both the file name and the dialog call.
        if (owner == null) owner = "0";
        // Exactly one URL is saved directly; any other count, including zero, goes to the dialog.
        if (urls.size() == 1) {
            String u = urls.get(0);
            boolean gif = isGif(u);
            // Example: user "ann", code "abc", owner null and a non-GIF URL give
            // ann_comment_photo_abc_0_ followed by a yyyyMMdd_HHmmss stamp and ".jpg".
            String file = (user == null ? "unknown" : user) + "_comment_" + (gif ? "gif" : "photo")
                    + "_" + (code == null ? "unknown" : code) + "_" + owner + "_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + (gif ? ".gif" : ".jpg");
            IeToast.makeText(ctx, I18n.t(ctx, R.string.ig_comment_gif_downloading), Toast.LENGTH_SHORT).show();
            // The toast is shown on the caller's thread; the network save runs on a fresh thread
            // so it cannot block the caller, and its failures are only logged.
            new Thread(() -> {
                try {
                    FeedVideoDownloadHook.downloadAndSave(ctx, u, file, false, "comment");
                } catch (Throwable t) {
                    ModuleLog.line("(IE|CommentMedia) download: " + t);
                }
            }).start();
        } else {
            FeedVideoDownloadHook.showPostDownloadDialog(ctx, urls, "comment", owner, 0);
        }
    }

    /**
     * Giphy URLs count as GIFs whatever their extension.
     */
    private static boolean isGif(String url) {
        String low = url.toLowerCase(Locale.ROOT);
        int q = low.indexOf('?');
        // Drops the query string so "a.gif?w=1" still matches the extension check. The giphy.com
        // test still uses the full lowercased URL.
        String path = q >= 0 ? low.substring(0, q) : low;
        return low.contains("giphy.com") || path.endsWith(".gif");
    }
}
