/*
 * Adds a menu entry to the story options list when the current story's Media carries links, and
 * copies or lists those links when the entry is tapped. install first resolves parameterless
 * List-returning Media getters, from the cache or a DexKit string search. It then hooks the menu
 * builders to append a label that depends on the link count, and hooks click dispatchers to catch
 * taps whose title matches that label. Both hooks find the Media by walking the hooked object and
 * its arguments, and linksOf walks the getters' results by reflection for http(s) strings. The
 * static getter list is shared state that install fills before registering either hook, and all UI
 * work is posted to the main thread.
 */
package ps.reso.instaeclipse.mods.misc;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.StoryDownloadHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Story link enumeration and copying.
 *
 * <p>Adds a "Copy story link(s)" entry to the story-options menu (same
 * builder hook as {@link StoryDownloadHook}) and handles its click by
 * copying the single link or listing all of them in a dialog.
 */
public class StoryLinksHook {

    /**
     * Strings used to find the parameterless {@code Media} getters that
     * return the story's link lists. Cached as {@code StoryLinkGetters}.
     */
    private static final String[] KEYS = {
            "story_link_stickers",
            "story_cta"};

    /**
     * Shared by both hooks and linksOf; holds either the cached list or at most one getter per
     * key, in KEYS order.
     */
    private static final List<Method> getters = new ArrayList<>();
    /**
     * Clicks are handled inside a before-hook, so the copy or dialog is posted here and runs on
     * the main looper after the hooked call has returned null.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void install(DexKitBridge bridge, ClassLoader classLoader) {
        resolveGetters(bridge, classLoader);
        // With no getters, linksOf could only return an empty list and no entry would ever appear,
        // so neither hook is installed.
        if (getters.isEmpty()) {
            ModuleLog.line("(IE|StoryLinks) ❌ link getters not found");
            return;
        }
        installButtonHook(bridge, classLoader);
        installClickHook(bridge, classLoader);
        FeatureStatusTracker.setHooked("StoryLinks");
    }

    private static void resolveGetters(DexKitBridge bridge, ClassLoader classLoader) {
        if (DexKitCache.isCacheValid()) {
            List<Method> cached = DexKitCache.loadMethods("StoryLinkGetters", classLoader);
            // A null or empty cached list falls through to the DexKit search below.
            if (cached != null && !cached.isEmpty()) {
                // Getters found by search may be non-public, so reflective invoke needs access
                // enabled.
                for (Method m : cached) m.setAccessible(true);
                getters.addAll(cached);
                return;
            }
        }
        for (String key : KEYS) {
            try {
                // Matches Media methods with no parameters whose body uses exactly this string
                // constant.
                MethodDataList methods = DexKitQueryCache.findMethod(bridge, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass("com.instagram.feed.media.Media")
                                .paramCount(0)
                                .usingEqStrings(List.of(key))));
                for (MethodData data : methods) {
                    // The static initializer can reference the same string but is not a getter.
                    if (data.getName().equals("<clinit>")) continue;
                    Method m = data.getMethodInstance(classLoader);
                    // Only the first List-returning match per key is kept; the break below stops
                    // after it.
                    if (!List.class.isAssignableFrom(m.getReturnType())) continue;
                    m.setAccessible(true);
                    getters.add(m);
                    break;
                }
            } catch (Throwable t) {
                // A failing key is logged and the search continues with the next key.
                ModuleLog.line("(IE|StoryLinks) getter " + key + ": " + t);
            }
        }
        if (!getters.isEmpty()) {
            // Saved only when something was found, so an empty result is searched again on the
            // next start.
            DexKitCache.saveMethods("StoryLinkGetters", getters);
        }
    }

    // ===============================================================
    // Story-options menu entry (same builder hook as StoryDownloadHook)
    // ===============================================================

    private void installButtonHook(DexKitBridge bridge, ClassLoader classLoader) {
        List<Method> builders = null;
        if (DexKitCache.isCacheValid()) {
            // Reuses the builder list StoryDownloadHook caches under this key for the same menu.
            builders = DexKitCache.loadMethods("MentionButtons", classLoader);
        }
        // Falls back to methods using that playback string, narrowed by StoryDownloadHook's
        // builder filter.
        if (builders == null || builders.isEmpty()) {
            try {
                MethodDataList found = DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .usingStrings("[INTERNAL] Pause Playback")));
                builders = new ArrayList<>(StoryDownloadHook.storyOptionBuilders(found, classLoader));
            } catch (Throwable t) {
                ModuleLog.line("(IE|StoryLinks) ❌ builder DexKit: " + t);
            }
        }
        if (builders == null || builders.isEmpty()) {
            ModuleLog.line("(IE|StoryLinks) ❌ builder not found");
            return;
        }

        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                try {
                    if (!FeatureFlags.storyLinks) return;
                    // The builder's result is the array of menu labels; this hook replaces it with
                    // a longer copy.
                    CharSequence[] items = (CharSequence[]) param.getResult();
                    if (items == null) return;
                    List<String> links = null;
                    Object media = findMedia(param);
                    if (media != null) links = linksOf(media);
                    if (links == null) links = Collections.emptyList();
                    // No Media or no links leaves the menu unchanged.
                    if (links.isEmpty()) return;
                    // One link gives the single-copy string; three links give the list title
                    // followed by " (3)".
                    String label = label(links.size());
                    for (CharSequence item : items) {
                        // Keeps repeated calls from adding a second copy of the label.
                        if (label.contentEquals(item)) return; // entry already present
                    }
                    CharSequence[] grown = new CharSequence[items.length + 1];
                    System.arraycopy(items, 0, grown, 0, items.length);
                    grown[items.length] = label;
                    param.setResult(grown);
                } catch (Throwable t) {
                    ModuleLog.line("(IE|StoryLinks) builder: " + t);
                }
            }
        };
        // Each builder is hooked on its own; a failed hook is skipped and only successes are
        // counted in the log.
        int hooked = 0;
        for (Method m : builders) {
            try {
                XposedBridge.hookMethod(m, hook);
                hooked++;
            } catch (Throwable ignored) {
            }
        }
        ModuleLog.line("(IE|StoryLinks) ✅ button hook on " + hooked + " builder(s)");
    }

    // ===============================================================
    // Click handling
    // ===============================================================

    private void installClickHook(DexKitBridge bridge, ClassLoader classLoader) {
        // Only clicks whose CharSequence argument matches our own label are handled.
        List<Method> dispatchers = StoryDownloadHook.storyClickDispatchers(bridge, classLoader);
        if (dispatchers.isEmpty()) {
            ModuleLog.line("(IE|StoryLinks) ❌ click handler not found");
            return;
        }
        try {
            XC_MethodHook hook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    try {
                        if (!FeatureFlags.storyLinks) return;

                        CharSequence title = null;
                        // The first CharSequence argument is taken as the tapped entry's title;
                        // calls without one pass through untouched.
                        for (Object arg : param.args) {
                            if (arg instanceof CharSequence) {
                                title = (CharSequence) arg;
                                break;
                            }
                        }
                        if (title == null) return;

                        String t = title.toString();
                        Application app = AndroidAppHelper.currentApplication();
                        // Prefilter on either label form; the exact count-specific match is
                        // checked later once the links are known.
                        boolean ours = t.equals(I18n.t(app, R.string.ig_btn_copy_story_link))
                                || t.startsWith(I18n.t(app, R.string.ig_story_links_title));
                        if (!ours) return;

                        Object media = findMedia(param);
                        // Context is looked for on the hooked object, then each argument, then the
                        // current activity.
                        Context context = StoryMentionHook.findContext(param.thisObject);
                        for (Object arg : param.args) {
                            if (context != null) break;
                            context = StoryMentionHook.findContext(arg);
                        }
                        if (context == null) context = UIHookManager.getCurrentActivity();
                        if (media == null || context == null) return;

                        List<String> links = linksOf(media);
                        if (links.isEmpty()) return;
                        // The label is rebuilt from the current count, so a title of "(2)" no
                        // longer matches if the Media now yields 3 links, and the click passes
                        // through.
                        if (!t.equals(label(links.size()))) return;

                        // Setting a result in a before-hook skips the original dispatcher, so the
                        // app never acts on the injected entry.
                        param.setResult(null);
                        Context finalContext = context;
                        mainHandler.post(() -> {
                            if (links.size() == 1) {
                                copy(finalContext, links.get(0),
                                        I18n.t(finalContext, R.string.ig_toast_link_copied));
                            } else {
                                showLinks(finalContext, links);
                            }
                        });
                    } catch (Throwable t) {
                        ModuleLog.line("(IE|StoryLinks) click: " + t);
                    }
                }
            };
            for (Method m : dispatchers) {
                // An exception here leaves the loop, so the remaining dispatchers are not hooked
                // and the failure is logged below.
                XposedBridge.hookMethod(m, hook);
            }
            ModuleLog.line("(IE|StoryLinks) ✅ click hook installed");
        } catch (Throwable t) {
            ModuleLog.line("(IE|StoryLinks) ❌ click hook: " + t);
        }
    }

    /** Searches the hooked object, then each argument, with {@link StoryMentionHook}'s media walk. */
    private static Object findMedia(XC_MethodHook.MethodHookParam param) {
        // One identity-based set spans the whole search, so an object reachable from both the
        // hooked object and an argument is walked once, regardless of its equals.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Object media = null;
        if (param.thisObject != null) {
            media = StoryMentionHook.findMediaInGraph(param.thisObject, 0, seen);
        }
        for (Object arg : param.args) {
            if (media != null) break;
            if (arg == null) continue;
            media = StoryMentionHook.findMediaInGraph(arg, 0, seen);
        }
        return media;
    }

    // ===============================================================
    // Link extraction
    // ===============================================================

    /**
     * Every distinct link found in the items returned by the resolved
     * getters, in order of discovery. Noise (CDN links, the fbclid tracker)
     * is filtered in {@link #unwrap}.
     */
    static List<String> linksOf(Object media) {
        // Removes duplicates while keeping discovery order; a URL found in both the sticker and
        // CTA lists appears once, at its first position.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Method getter : getters) {
            try {
                // A getter that throws or returns a non-List is skipped, and the other getter's
                // links are still collected.
                Object result = getter.invoke(media);
                if (!(result instanceof List)) continue;
                for (Object owner : (List<?>) result) {
                    // Each list item gets a fresh seen set, so an object shared by two items is
                    // walked twice; its links still collapse in the set.
                    collectUrls(owner, 0, out,
                            Collections.newSetFromMap(new IdentityHashMap<>()));
                }
            } catch (Throwable ignored) {
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * List items start at depth 0, so fields up to four levels below an item are read and anything
     * at depth 5 is ignored.
     */
    private static final int MAX_DEPTH = 4;

    /** Bounded reflection walk over the owner object collecting URL-ish strings. */
    private static void collectUrls(Object node, int depth, Set<String> out, Set<Object> seen) {
        if (node == null || depth > MAX_DEPTH) return;
        // Strings are checked after the depth bound, so a string at depth 4 is kept and one at
        // depth 5 is not.
        if (node instanceof CharSequence) {
            String url = unwrap(node.toString().trim());
            if (url != null) out.add(url);
            return;
        }
        if (node instanceof Number || node instanceof Boolean
                || node.getClass().isPrimitive() || node.getClass().isEnum()) return;
        // Strings and scalars return before this point, so only containers and objects enter the
        // seen set, which stops cycles.
        if (!seen.add(node)) return;

        // Maps and collections are walked regardless of their package.
        if (node instanceof Map) {
            for (Object value : ((Map<?, ?>) node).values()) {
                collectUrls(value, depth + 1, out, seen);
            }
            return;
        }
        if (node instanceof Collection) {
            for (Object o : (Collection<?>) node) collectUrls(o, depth + 1, out, seen);
            return;
        }
        String cls = node.getClass().getName();
        // Other objects are descended into only when their class name has one of these prefixes,
        // which keeps the walk out of framework types.
        if (!cls.startsWith("com.instagram.") && !cls.startsWith("X.")
                && !cls.startsWith("com.facebook.")) return;

        // Walks each superclass up to Object so inherited fields are read too.
        for (Class<?> c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                Class<?> type = f.getType();
                // Primitive fields cannot hold strings, and static fields do not belong to this
                // object.
                if (type.isPrimitive()
                        || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    collectUrls(f.get(node), depth + 1, out, seen);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Resolves the link forms IG uses to the real destination and filters
     * story noise. Null results are dropped by the caller:
     * {@code l.instagram.com/?u=…} → the {@code u} destination,
     * {@code cdninstagram.com/fbcdn.net} hosts → dropped, and {@code fbclid}
     * is stripped.
     */
    private static String unwrap(String url) {
        // Only absolute http(s) strings qualify; anything else yields null and is dropped by
        // collectUrls.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A redirect host whose decoded u parameter starts with http returns that destination;
            // without a usable u the redirect URL itself goes on to the checks below and is kept.
            if (host != null && host.endsWith("l.instagram.com")) {
                String dest = uri.getQueryParameter("u");
                if (dest != null && dest.startsWith("http")) return stripFbclid(dest);
            }
            // Media CDN hosts are dropped.
            if (host != null && (host.contains("cdninstagram.com") || host.contains("fbcdn.net"))) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        // A parse failure above still returns the original string, after fbclid stripping.
        return stripFbclid(url);
    }

    private static String stripFbclid(String url) {
        try {
            Uri uri = Uri.parse(url);
            // URLs without fbclid are returned as given, so ordinary links are never re-encoded.
            if (uri.getQueryParameter("fbclid") == null) return url;
            // Rebuilds the query from the other parameters; for a=1&fbclid=z&a=2 the names are a
            // then fbclid, giving a=1&a=2, so repeated keys end up grouped.
            Uri.Builder b = uri.buildUpon().clearQuery();
            for (String key : uri.getQueryParameterNames()) {
                if (key.equals("fbclid")) continue;
                for (String v : uri.getQueryParameters(key)) {
                    b.appendQueryParameter(key, v);
                }
            }
            return b.build().toString();
        } catch (Throwable ignored) {
            return url;
        }
    }

    // ===============================================================
    // UI
    // ===============================================================

    private static String label(int count) {
        Application app = AndroidAppHelper.currentApplication();
        // Must produce the same strings the click hook compares titles against.
        return count == 1
                ? I18n.t(app, R.string.ig_btn_copy_story_link)
                : I18n.t(app, R.string.ig_story_links_title) + " (" + count + ")";
    }

    private static void copy(Context context, String text, String toast) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast is shown.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("link", text));
        IeToast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    private static void showLinks(Context context, List<String> links) {
        try {
            IeDialog dialog = new IeDialog(context)
                    .title(I18n.t(context, R.string.ig_story_links_title))
                    .message(I18n.t(context, R.string.ig_story_links_hint));

            // One row per link: a tap copies it, a long press opens it.
            for (String link : links) {
                TextView row = new TextView(context);
                row.setText(link);
                row.setTextColor(dialog.text);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.setMaxLines(3);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setPadding(dialog.dp(16), dialog.dp(13), dialog.dp(14), dialog.dp(13));
                row.setBackground(dialog.cardBg());
                row.setOnClickListener(v -> copy(context, link,
                        I18n.t(context, R.string.ig_toast_link_copied)));
                row.setOnLongClickListener(v -> {
                    try {
                        // NEW_TASK is needed because the context may not be an activity; a missing
                        // handler is ignored.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable ignored) {
                    }
                    return true;
                });
                dialog.view(row);
            }
            // The primary button copies all links at once, one per line.
            dialog.primary(I18n.t(context, R.string.ig_mention_copy_all),
                    () -> copy(context, String.join("\n", links),
                            I18n.t(context, R.string.ig_toast_links_copied)));
            dialog.show();
        } catch (Throwable t) {
            // A failure while building or showing the dialog is only logged.
            ModuleLog.line("(IE|StoryLinks) dialog: " + t);
        }
    }
}
