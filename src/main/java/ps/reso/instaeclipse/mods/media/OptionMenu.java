/*
 * Adds module rows to host option menus and runs a row's action when its title is clicked. find
 * locates candidate methods through DexKit or the DexKitCache, and select sorts them into
 * builders, which return CharSequence[], and dispatchers, which take a CharSequence. install hooks
 * builders after they return, to append the translated row titles, and hooks dispatchers before
 * they run, to catch a click on one of those titles. Both hooks share the rows map and the
 * locator, and read them each time they fire, so at click time a row is recognized by translating
 * its title again and comparing it with the clicked text.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.app.Application;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.mods.ui.MenuIcons;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Module rows in a host options menu whose builder returns the row titles as CharSequence[] and
 * whose dispatcher receives the clicked title, the way the story options menu works. A row is
 * added only when its locator finds the menu's media.
 */
public final class OptionMenu {

    /**
     * The media (for the profile menu, the User) the menu is about, from the hooked call; null
     * when it is not this kind of menu.
     */
    public interface Locator {
        /**
         * Both hooks call this. In the builder hook a null result leaves the titles unchanged, and
         * in the dispatcher hook a null result lets the host handle the click as usual.
         */
        Object media(XC_MethodHook.MethodHookParam param) throws Exception;
    }

    /**
     * Runs on the main thread through FeedVideoDownloadHook.mainHandler; sheet is the dispatcher's
     * this object.
     */
    public interface Action {
        void run(Activity activity, Object media, Object sheet);
    }

    private final String tag;
    private final Locator locator;
    /** Title resource -> action, in row order. */
    private final Map<Integer, Action> rows = new LinkedHashMap<>();

    public OptionMenu(String tag, Locator locator) {
        this.tag = tag;
        this.locator = locator;
    }

    /**
     * Registers a row and returns this for chaining. A title already present keeps its place in
     * the LinkedHashMap order but takes the new action.
     */
    public OptionMenu row(int title, Action action) {
        rows.put(title, action);
        return this;
    }

    /** Hooks every builder and dispatcher; returns how many were hooked. */
    public int install(List<Method> builders, List<Method> dispatchers) {
        // Counts builder and dispatcher hooks together.
        int hooked = 0;
        XC_MethodHook build = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                try {
                    // The locator is asked first, so titles are only added to menus about a media;
                    // a result that is not an array leaves the host's menu untouched.
                    if (!(param.getResult() instanceof CharSequence[]) || locator.media(param) == null) return;
                    CharSequence[] items = (CharSequence[]) param.getResult();
                    List<CharSequence> grown = new ArrayList<>(Arrays.asList(items));
                    Application app = AndroidAppHelper.currentApplication();
                    for (int title : rows.keySet()) {
                        // An empty label is skipped, so no blank row is ever added.
                        String label = I18n.t(app, title);
                        // A builder can run several times for one menu; each row is added once.
                        if (!label.isEmpty() && grown.stream().noneMatch(label::contentEquals)) grown.add(label);
                    }
                    // Nothing was added, for example because a second run of the builder found
                    // every row already present. The result is then left as it is and icons are
                    // not refreshed.
                    if (grown.size() == items.length) return;
                    param.setResult(grown.toArray(new CharSequence[0]));
                    MenuIcons.fixSoon();
                } catch (Throwable t) {
                    // Any failure leaves the host's menu as it was built.
                    ModuleLog.line(tag + "builder: " + t);
                }
            }
        };
        XC_MethodHook click = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                try {
                    // The title is the first CharSequence argument; a dispatcher called with none
                    // is left alone.
                    CharSequence clicked = null;
                    for (Object arg : param.args) {
                        if (arg instanceof CharSequence) {
                            clicked = (CharSequence) arg;
                            break;
                        }
                    }
                    if (clicked == null) return;
                    Application app = AndroidAppHelper.currentApplication();
                    for (Map.Entry<Integer, Action> row : rows.entrySet()) {
                        // Titles are matched by content, so this translation has to equal the one
                        // the builder added. If two rows share a translation, the first in row
                        // order wins.
                        if (!I18n.t(app, row.getKey()).contentEquals(clicked)) continue;
                        Object media = locator.media(param);
                        Activity activity = UIHookManager.getCurrentActivity();
                        // Without a media or a current activity, the click goes through to the
                        // host unchanged.
                        if (media == null || activity == null) return;
                        // The host never sees a title it does not know.
                        param.setResult(null);
                        Object sheet = param.thisObject;
                        // Media, activity and sheet are captured now, and the action runs later on
                        // the main handler, after the host's dispatcher has returned null.
                        FeedVideoDownloadHook.mainHandler.post(() -> row.getValue().run(activity, media, sheet));
                        return;
                    }
                } catch (Throwable t) {
                    ModuleLog.line(tag + "click: " + t);
                }
            }
        };
        // A hook that fails is logged and counts 0, so 2 builders and 3 dispatchers with one
        // failure return 4.
        for (Method m : builders) hooked += hook(m, build);
        for (Method m : dispatchers) hooked += hook(m, click);
        return hooked;
    }

    /**
     * Returns 1 when hooked and 0 on failure, so install can add up the results.
     */
    private int hook(Method m, XC_MethodHook callback) {
        try {
            XposedBridge.hookMethod(m, callback);
            return 1;
        } catch (Throwable t) {
            ModuleLog.line(tag + "⚠️ " + m.getName() + ": " + t);
            return 0;
        }
    }

    /**
     * The menu's builders (returning CharSequence[]) or dispatchers (taking a CharSequence title)
     * among the methods using anchor; kept in DexKitCache under key. Never null.
     */
    static List<Method> find(DexKitBridge bridge, ClassLoader cl, String anchor, String key, boolean builders) {
        // A valid, non-empty cache entry skips the DexKit search; an empty entry falls through to
        // a fresh search.
        List<Method> cached = DexKitCache.isCacheValid() ? DexKitCache.loadMethods(key, cl) : null;
        if (cached != null && !cached.isEmpty()) return cached;
        List<Method> found = new ArrayList<>();
        try {
            found = select(DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(anchor))), cl, builders);
        } catch (Throwable t) {
            ModuleLog.line("(IE|Menu) " + key + ": " + t);
        }
        // Only a non-empty result is cached, so a search that found nothing or failed runs again
        // next time.
        if (!found.isEmpty()) DexKitCache.saveMethods(key, found);
        return found;
    }

    /**
     * With builders true, methods returning CharSequence[] are picked; otherwise methods with any
     * CharSequence parameter are picked. Hits that are not plain methods are passed over.
     */
    static List<Method> select(Iterable<MethodData> hits, ClassLoader cl, boolean builders) throws Exception {
        List<Method> out = new ArrayList<>();
        for (MethodData md : hits) {
            if (!md.isMethod()) continue;
            boolean match = builders ? "java.lang.CharSequence[]".equals(md.getReturnTypeName())
                    : md.getParamTypeNames().contains("java.lang.CharSequence");
            if (match) out.add(md.getMethodInstance(cl));
        }
        return out;
    }
}
