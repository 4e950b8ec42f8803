package ps.reso.instaeclipse.mods.misc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.FeedVideoDownloadHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.ExportBrand;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.FollowersHistory;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.utils.users.WatchlistStore;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Followers / following list tools.
 *
 * Every tool reads the list page Instagram already shows and drives that page's
 * own paginator.
 *
 *   1. Export            – load the whole list and write its users to a CSV file.
 *   2. Followers history – load the own followers list and compare it against the
 *                          previous snapshot: who followed / unfollowed since then.
 *   3. Profile analyzer  – adds its own pill on followers / following lists.
 */
public class FollowListExportHook {

    private static final String TAG = "(IE|FollowExport) ";

    static final String FOLLOWERS = "FOLLOWERS";
    static final String FOLLOWING = "FOLLOWING";

    private static final String USER = "com.instagram.user.model.User";

    /**
     * Synchronized wrapper; iterating it must hold its lock, as visibleList does.
     */
    private static final Map<Object, View> live = Collections.synchronizedMap(new WeakHashMap<>());
    private static Class<?> fragClass;
    private static Method fullNameGetter;
    /**
     * The paginator object held in a field of the fragment, its isLoading() and
     * loadMore() methods, and the String field that holds the next-page marker.
     */
    private static Field pagerField;
    private static Method pagerIsLoading;
    private static Method pagerLoadMore;
    private static Field nextMaxIdField;

    @SuppressWarnings("unchecked")
    public void install(DexKitBridge dexKit, ClassLoader cl) {
        try {
            // A method of the fragment found on an earlier launch of this host build names it.
            Method known = DexKitCache.loadMethod("FollowListFragment", cl);
            Class<?> cls = known != null ? known.getDeclaringClass() : null;
            for (MethodData m : cls != null ? new MethodDataList() : DexKitQueryCache.findMethod(dexKit, FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings("Invalid entry type for FollowListFragment")))) {
                cls = cl.loadClass(m.getClassName());
                if (m.isMethod()) DexKitCache.saveMethod("FollowListFragment", m.getMethodInstance(cl));
                break;
            }
            // The first class using that string is taken as the list fragment. Without one,
            // nothing is hooked.
            if (cls == null) { ModuleLog.line(TAG + "❌ FollowListFragment not found"); return; }

            // User full-name getter: no-arg method returning String that uses a known constant.
            fullNameGetter = DexKitCache.loadMethod("FollowListFullName", cl);
            for (MethodData m : fullNameGetter != null ? new MethodDataList() : DexKitQueryCache.findMethod(dexKit, FindMethod.create()
                    .matcher(MethodMatcher.create().declaredClass(USER).paramCount(0)
                            .returnType("java.lang.String").usingNumbers(-1677176261)))) {
                // Stays null when nothing matches. full_name is then written as an empty field.
                fullNameGetter = m.getMethodInstance(cl);
                DexKitCache.saveMethod("FollowListFullName", fullNameGetter);
                break;
            }

            Method onViewCreated = null;
            // Walks up the superclasses because onViewCreated may be inherited rather than
            // declared on the fragment class.
            for (Class<?> c = cls; c != null && onViewCreated == null; c = c.getSuperclass()) {
                try { onViewCreated = c.getDeclaredMethod("onViewCreated", View.class, Bundle.class); }
                catch (NoSuchMethodException e) { /* walk up */ }
            }
            if (onViewCreated == null) { ModuleLog.line(TAG + "❌ onViewCreated not found"); return; }

            fragClass = cls;

            XposedBridge.hookMethod(onViewCreated, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // The export pill, the own-follower history and the analyzer share this
                    // hook, but each one depends on its own feature flag.
                    if (!(FeatureFlags.followListExport || FeatureFlags.followersHistory || FeatureFlags.profileAnalyzer))
                        return;
                    // The hooked onViewCreated may be inherited and shared with other fragments,
                    // so only instances of the list fragment class go on.
                    if (!fragClass.isInstance(p.thisObject)) return;
                    if (!(p.args[0] instanceof View v)) return;
                    // Weak keys let closed fragments drop out of the map. visibleList later picks
                    // the shown one among these entries.
                    live.put(p.thisObject, v);
                    Object frag = p.thisObject;
                    // Deferred to a later main-loop pass so the pills are added after the view is
                    // in the hierarchy. The walk up to a FrameLayout host needs that.
                    v.post(() -> {
                        if (FeatureFlags.followListExport) addPill(v);
                        boolean historyAdded = false;
                        // The history pill appears only on the logged-in account's own followers
                        // list.
                        if (FeatureFlags.followersHistory && ownFollowersOf(frag) != null) {
                            addHistoryPill(v);
                            historyAdded = true;
                        }
                        if (FeatureFlags.profileAnalyzer) {
                            // The session token names the logged-in account, so any list
                            // tells us who we are - persist it.
                            ListInfo li = listInfo(frag);
                            if (li != null) {
                                WatchlistStore.setSelf(v.getContext().getApplicationContext(), li.self);
                                // historyAdded is passed so the analyzer pill can be placed with
                                // the history pill in mind.
                                if (li.type != null) ProfileAnalyzer.addPill(v, historyAdded);
                            }
                        }
                    });
                }
            });

            // Without the paginator the features stay hooked; a failure here must
            // never disable them.
            try { findPager(dexKit, cl); }
            catch (Throwable t) { ModuleLog.line(TAG + "⚠️ pager: " + t); }
            ModuleLog.line(TAG + "✅ " + cls.getName() + " fullName=" + (fullNameGetter != null));
            FeatureStatusTracker.setHooked("FollowListExport");
            FeatureStatusTracker.setHooked("FollowersHistory");
            FeatureStatusTracker.setHooked("ProfileAnalyzer");
        } catch (Throwable e) {
            ModuleLog.line(TAG + "❌ " + e);
        }
    }

    /** What a followers / following list fragment's arguments say about it. */
    static final class ListInfo {
        Object frag;
        /** Numeric id of the account whose list this is, read from the list data. */
        String owner;
        /** Numeric id of the logged-in account, read from the session token. */
        String self;
        /** FOLLOWERS / FOLLOWING */
        String type;
        /** Username passed to the fragment; null when the argument is missing or empty. */
        String username;
    }

    static ListInfo listInfo(Object frag) {
        try {
            Bundle args = (Bundle) frag.getClass().getMethod("getArguments").invoke(frag);
            if (args == null) return null;
            // The session token and list data are read from the fragment's arguments Bundle.
            Object tok = args.get("IgSessionManager.SESSION_TOKEN_KEY");
            Object data = args.get("FollowListFragment.FollowListData");
            if (data == null) return null; // not the followers/following list

            ListInfo r = new ListInfo();
            r.frag = frag;
            if (tok instanceof String) {
                String s = (String) tok;
                // The account id is the part after the last ':'. With no ':' the whole token is
                // used. It is kept only when it is all digits, e.g. "abc:12345" gives "12345".
                String t = s.substring(s.lastIndexOf(':') + 1);
                if (t.matches("\\d+")) r.self = t;
            }

            Object username = args.get("FollowListFragment.Username");
            if (username instanceof String && !((String) username).isEmpty())
                r.username = (String) username;

            // The list data carries the list type (enum) and the owner's numeric id.
            String owner = null;
            Field[] fields = SafeReflect.fields(data.getClass());
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(data);
                if (v instanceof Enum) {
                    String name = ((Enum<?>) v).name();
                    // Any other enum name leaves type null. The analyzer pill is then skipped,
                    // though self is still stored.
                    if (name.equals("FOLLOWERS") || name.equals("SELF_FOLLOWERS")) r.type = FOLLOWERS;
                    else if (name.equals("FOLLOWING") || name.equals("FOLLOWING_SIMPLIFIED")
                            || name.equals("SELF_FOLLOWING")) r.type = FOLLOWING;
                } else if (v instanceof String && ((String) v).matches("\\d+") && owner == null) {
                    owner = (String) v;
                }
            }
            r.owner = owner;
            // A list data object without a numeric owner id is not treated as a follow list.
            return r.owner != null ? r : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The list the user is actually looking at: among all open list fragments, the
     * shown one with the largest on-screen area, so a hidden one in the back stack
     * does not win.
     */
    static Object[] visibleList() { // {frag, anchor}
        Object[] best = null;
        // Starting at 0 means a view with zero visible area never wins. On equal areas the entry
        // met first is kept.
        long bestArea = 0;
        Rect r = new Rect();
        synchronized (live) {
            for (Map.Entry<Object, View> en : live.entrySet()) {
                View v = en.getValue();
                if (v == null || !v.isShown() || findList(v) == null) continue;
                if (!v.getGlobalVisibleRect(r)) continue;
                // Width times height is computed in long.
                long area = (long) r.width() * r.height();
                if (area > bestArea) { bestArea = area; best = new Object[]{en.getKey(), v}; }
            }
        }
        return best;
    }

    // ── export pill ───────────────────────────────────────────────────
    private static void addPill(View root) {
        View view = root;
        // Climbs from the root itself to the nearest FrameLayout ancestor, which hosts the pill.
        while (view != null && !(view instanceof FrameLayout)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if (!(view instanceof FrameLayout host)) return;
        // The tag keeps one pill per host when onViewCreated runs again on the same host.
        if (host.findViewWithTag("ie_follow_export") != null) return;

        float density = root.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(root.getContext());
        pill.setTag("ie_follow_export");
        pill.setText("⬇ " + I18n.t(root.getContext(), R.string.ig_follow_export));
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(13);
        // Sizes are in dp, scaled by density; at density 3, 14 dp is 42 px.
        int ph = (int) (14 * density), pv = (int) (8 * density);
        pill.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE0A84FF);
        bg.setCornerRadius(18 * density);
        pill.setBackground(bg);
        pill.setElevation(20 * density);
        pill.setOnClickListener(v -> {
            // second tap stops a running load-all
            if (FollowListExportHook.isLoading()) { FollowListExportHook.stopLoading(); return; }
            Object[] cur = FollowListExportHook.visibleList();
            if (cur == null) {
                IeToast.makeText(v.getContext(), I18n.t(v.getContext(), R.string.ig_follow_export_none), Toast.LENGTH_SHORT).show();
                return;
            }
            // The completion flag is ignored, so export writes whatever rows the adapter holds,
            // also after a stop or error.
            FollowListExportHook.loadAll((View) cur[1], cur[0], R.string.ig_follow_export,
                    ok -> export((View) cur[1], cur[0]));
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        lp.bottomMargin = (int) (24 * density);
        lp.rightMargin = (int) (16 * density);
        host.addView(pill, lp);
        // Raised above siblings added earlier so the list does not cover it.
        pill.bringToFront();
    }

    // ── paginator (direct, instead of tapping IG's own button) ────────
    /**
     * Finds the fragment's paginator: a field whose type declares a boolean
     * isLoading() and has a non-static String field (the next-page marker), plus the
     * paginator's no-arg void method that calls getLifecycle() (load more).
     */
    private static void findPager(DexKitBridge dex, ClassLoader cl) throws Throwable {
        // Walks the fragment class and its superclasses. The first field whose type declares a
        // boolean isLoading() and has a non-static String field becomes the paginator.
        outer:
        for (Class<?> c = fragClass; c != null && pagerField == null; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                Method isLoading;
                try { isLoading = f.getType().getDeclaredMethod("isLoading"); }
                catch (NoSuchMethodException e) { continue; }
                if (isLoading.getReturnType() != boolean.class) continue;
                // the String field holding the next-page marker (nextMaxId)
                Field next = null;
                for (Field g : SafeReflect.fields(f.getType())) {
                    if (g.getType() == String.class && !Modifier.isStatic(g.getModifiers())) {
                        g.setAccessible(true);
                        // If the paginator type has several such String fields, the last one
                        // listed wins.
                        next = g;
                    }
                }
                if (next == null) continue;
                f.setAccessible(true);
                pagerField = f; pagerIsLoading = isLoading; nextMaxIdField = next;
                break outer;
            }
        }
        if (pagerField != null) {
            pagerLoadMore = DexKitCache.loadMethod("FollowListLoadMore", cl);
            // loadMore(): no-arg void method of the paginator that calls getLifecycle()
            for (MethodData m : pagerLoadMore != null ? new MethodDataList() : DexKitQueryCache.findMethod(dex, FindMethod.create()
                    .matcher(MethodMatcher.create().declaredClass(pagerField.getType().getName())
                            .paramCount(0).returnType("void")
                            .addInvoke(MethodMatcher.create().name("getLifecycle"))))) {
                // The first matching method is taken. If none matches, loadMore stays null and
                // loadAll reports false right away.
                pagerLoadMore = m.getMethodInstance(cl);
                DexKitCache.saveMethod("FollowListLoadMore", pagerLoadMore);
                break;
            }
        }
        ModuleLog.line(TAG + "pager=" + (pagerField != null ? pagerField.getType().getName() : null)
                + " loadMore=" + (pagerLoadMore != null ? pagerLoadMore.getName() : null));
    }

    /**
     * A single flag shared by every list and pill, so only one load-all runs at a time. Clearing
     * it from anywhere ends the current load on its next tick.
     */
    private static volatile boolean loading;

    private static void loadAll(View anchor, Object frag, int labelRes,
                                Consumer<Boolean> onDone) {
        loadAll(anchor, frag, I18n.t(anchor.getContext(), labelRes), onDone);
    }

    static boolean isLoading() {
        return loading;
    }

    static void stopLoading() {
        loading = false;
    }

    static void loadAll(View anchor, Object frag, CharSequence label,
                        Consumer<Boolean> onDone) {
        Object pager;
        try { pager = pagerField != null ? pagerField.get(frag) : null; } catch (Throwable t) { pager = null; }
        // Without a paginator, onDone(false) runs synchronously and no dialog is shown.
        if (pager == null || pagerLoadMore == null) { onDone.accept(false); return; }

        final Object p = pager;
        loading = true;
        Handler ui = new Handler(Looper.getMainLooper());
        IeDialog prog = progressDialog(anchor.getContext(), label);
        // The first tick runs at once on the caller's thread. Later ticks are reposted on the main
        // looper every 500 ms, so onDone usually runs on the main thread.
        new Runnable() {
            // consecutive ticks without a next-page marker
            int stale = 0;
            boolean stopped = false; // a paging error aborts the load - "complete" would be a lie
            boolean firstTick = true;
            @Override public void run() {
                // Each tick asks for the next page while the paginator has a marker;
                // the load ends once there was no marker for two ticks in a row.
                boolean more = false;
                try {
                    // A non-null marker means the paginator has another page. loadMore is invoked
                    // again on every tick while it does, without waiting for the previous page.
                    more = nextMaxIdField.get(p) != null;
                    if (more) pagerLoadMore.invoke(p);
                    if (firstTick) { firstTick = false; ModuleLog.line(TAG + "pager start: more=" + more); }
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ pager: " + t);
                    loading = false;
                    stopped = true; // done below as a failure, not "complete"
                }
                // Counts ticks in a row without a next-page marker. With markers on ticks 1 and 2
                // and none on ticks 3 and 4, stale becomes 0, 0, 1, 2, and the load ends on tick
                // 4. This means at least 500 ms of quiet after the last page before it is treated
                // as finished.
                stale = more ? 0 : stale + 1;
                AbsListView list = findList(anchor);
                // The count is the list's own adapter count, which includes header rows when the
                // adapter is a HeaderViewListAdapter.
                int loadedNow = list != null && list.getAdapter() != null ? list.getAdapter().getCount() : 0;
                if (prog != null) prog.message(I18n.t(anchor.getContext(),
                        R.string.ig_follow_export_loading, loadedNow));
                // keep ticking every 500 ms until two ticks in a row had no marker
                if (loading && stale < 2 && anchor.isAttachedToWindow()) { ui.postDelayed(this, 500); return; }
                // Only a natural end counts as complete. A stop (button, dialog close, second pill
                // tap), a paging error or a detached anchor all report false.
                boolean complete = loading && stale >= 2 && !stopped && anchor.isAttachedToWindow();
                loading = false;
                try { if (prog != null) prog.dismiss(); } catch (Throwable ignored) {}
                onDone.accept(complete);
            }
        }.run();
    }

    // ── writer ───────────────────────────────────────────────────────
    private static void writeCsv(Context ctx, Map<String, String[]> users, String name) {
        try {
            StringBuilder sb = new StringBuilder("username,full_name,id\n");
            for (String[] u : users.values())
                sb.append(csvQuote(u[0])).append(',').append(csvQuote(u[1])).append(',').append(csvQuote(u[2])).append('\n');
            sb.append(ExportBrand.csvFooter());
            try (OutputStream os = FeedVideoDownloadHook.openExport(ctx, name, "text/csv")) {
                // UTF-8 byte order mark, so spreadsheet programs read non-ASCII names correctly.
                os.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            ModuleLog.line(TAG + "exported " + users.size() + " users to " + name);
            new Handler(Looper.getMainLooper()).post(() ->
                    IeToast.makeText(ctx, I18n.t(ctx, R.string.ig_follow_export_done, users.size(), name), Toast.LENGTH_LONG).show());
        } catch (Throwable t) { ModuleLog.line(TAG + "❌ export: " + t); }
    }

    /**
     * Progress dialog with a stop button. Prefers an Activity context: unwraps the
     * anchor's context, else falls back to the current Activity.
     */
    private static IeDialog progressDialog(Context anchorCtx, CharSequence title) {
        try {
            Context c = anchorCtx;
            // Unwraps ContextWrapper layers until an Activity is found, stopping at a null base
            // context.
            while (!(c instanceof Activity) && c instanceof ContextWrapper cw
                    && cw.getBaseContext() != null) c = cw.getBaseContext();
            if (!(c instanceof Activity)) {
                Activity cur = UIHookManager.getCurrentActivity();
                // Falls back to the anchor's own context when no Activity is current.
                c = cur != null ? cur : anchorCtx;
            }
            IeDialog d = new IeDialog(c)
                    .title(title)
                    .message(I18n.t(c, R.string.ig_follow_export_loading, 0))
                    .cancelable(false);
            ProgressBar bar = new ProgressBar(d.ctx, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            bar.setIndeterminateTintList(ColorStateList.valueOf(d.accent));
            d.view(bar);
            // The stop button and any close only clear the flag. The ticking runnable notices on
            // its next tick and dismisses the dialog itself.
            d.primary(I18n.t(c, R.string.ig_follow_export_stop), () -> loading = false);
            d.onClose(() -> loading = false);
            d.show();
            ModuleLog.line(TAG + "progress dialog on " + c.getClass().getName());
            return d;
        } catch (Throwable t) { ModuleLog.line(TAG + "⚠️ dialog: " + t); return null; }
    }

    /**
     * Fields containing a comma, quote or newline are wrapped in quotes with inner quotes doubled,
     * e.g. a"b,c becomes "a""b,c". A null field becomes empty.
     */
    private static String csvQuote(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /**
     * Depth-first search over a stack, starting at the root itself. Returns the first shown
     * AbsListView, or null.
     */
    private static AbsListView findList(View root) {
        ArrayDeque<View> q = new ArrayDeque<>();
        q.push(root);
        while (!q.isEmpty()) {
            View v = q.pop();
            if (v instanceof AbsListView && v.isShown()) return (AbsListView) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) q.push(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /**
     * Collects the users behind the visible list's adapter as
     * {username, full name, id}, keyed by id (or username when no id was found).
     */
    static Map<String, String[]> listUsers(View anchor) {
        AbsListView list = findList(anchor);
        // No list or no adapter gives an empty map, which export reports as nothing to export.
        Adapter adapterObj = list != null ? list.getAdapter() : null;
        // The header wrapper is unwrapped so the walk starts at the real adapter holding the
        // items.
        if (adapterObj instanceof HeaderViewListAdapter h) adapterObj = h.getWrappedAdapter();
        return adapterObj != null ? collect(adapterObj, true) : new LinkedHashMap<>();
    }

    private static void export(View v, Object frag) {
        Map<String, String[]> users = listUsers(v);
        if (users.isEmpty()) {
            IeToast.makeText(v.getContext(), I18n.t(v.getContext(), R.string.ig_follow_export_none), Toast.LENGTH_SHORT).show();
            return;
        }
        Context ctx = UIHookManager.getCurrentActivity();
        if (ctx == null) ctx = v.getContext();
        // Local time to the second; Locale.US keeps the digits ASCII.
        String name = "follow_list_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv";
        Context finalCtx = ctx;
        // The file is written off the main thread; writeCsv posts its toast back to the main
        // looper.
        new Thread(() -> writeCsv(finalCtx, users, name)).start();
    }

    /**
     * Walks the object graph from a root collecting User objects. When the root is
     * the list adapter, only users reached through a List or Map count, so the
     * adapter's items are exported rather than every user it references.
     */
    private static Map<String, String[]> collect(Object root, boolean fromAdapter) {
        Map<String, String[]> out = new LinkedHashMap<>();
        // Identity-based, so cycles in the object graph end the walk, and distinct objects that
        // compare equal are still each visited.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        q.add(new Object[]{root, 0, false});
        // The walk stops after 20000 distinct objects; whatever was collected by then is returned.
        while (!q.isEmpty() && seen.size() < 20000) {
            Object[] e = q.poll();
            Object o = e[0];
            int depth = (int) e[1];
            boolean viaList = (boolean) e[2];
            if (o == null || !seen.add(o)) continue;

            // Lists and maps are expanded at any depth, even past the depth cap below, and their
            // elements are marked as reached through a collection. Only map values are visited,
            // never keys.
            if (o instanceof List) { for (Object x : (List<?>) o) q.add(new Object[]{x, depth + 1, true}); continue; }
            if (o instanceof Map)  { for (Object x : ((Map<?, ?>) o).values()) q.add(new Object[]{x, depth + 1, true}); continue; }

            String cn = o.getClass().getName();
            if (cn.equals(USER)) {
                // Users held in plain fields of the adapter are skipped, so only the adapter's
                // item collections supply rows.
                if (fromAdapter && !viaList) continue; // adapter -> only users inside collections
                String uname = UserUtils.callUsernameGetter(o);
                String id = userId(o);
                String full = null;
                try { if (fullNameGetter != null) full = (String) fullNameGetter.invoke(o); } catch (Throwable ignored) {}
                // The key is the numeric id, or the username when no id was found. putIfAbsent
                // keeps the first row seen, and LinkedHashMap keeps discovery order. Users without
                // a username are dropped.
                if (uname != null) out.putIfAbsent(id != null ? id : uname, new String[]{uname, full, id});
                continue;
            }

            // bounded depth, IG classes only; skip strings, contexts and views
            if (depth >= 4) continue;
            // Only classes whose names start with X. or com.instagram. have their fields walked.
            // Lists and maps were already handled above.
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    if (f.getType() == String.class) continue;
                    if (Context.class.isAssignableFrom(f.getType()) || View.class.isAssignableFrom(f.getType())) continue;
                    // viaList carries over unchanged through plain fields, so a User inside a
                    // field of a list element still counts.
                    try { f.setAccessible(true); q.add(new Object[]{f.get(o), depth + 1, viaList}); } catch (Throwable ignored) {}
                }
            }
        }
        return out;
    }

    private static String userId(Object user) {
        // the first final, numeric String field is taken as the user id
        for (Field f : SafeReflect.fields(user.getClass())) {
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                try { f.setAccessible(true); Object v = f.get(user); if (v instanceof String && ((String) v).matches("\\d+")) return (String) v; } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** The numeric id of the profile a menu was opened for: anchor is its User. Null when none. */
    static String idOf(Object anchor) {
        return userId(anchor);
    }

    /**
     * Switches the tabbed follow screen holding listFragment to the tab of type ("FOLLOWERS" or
     * "FOLLOWING"): the page of that list of the same owner, which the pager has already built
     * beside the shown one. True when a switch was started.
     */
    static boolean showTab(Object listFragment, String type) {
        ListInfo shown = listInfo(listFragment);
        if (shown == null) return false;
        View page = null;
        synchronized (live) {
            for (Map.Entry<Object, View> en : live.entrySet()) {
                ListInfo li = listInfo(en.getKey());
                if (li != null && shown.owner.equals(li.owner) && type.equals(li.type)) page = en.getValue();
            }
        }
        // The nearest ancestor that pages (ViewPager or ViewPager2).
        View pager = page;
        Method select = null;
        while (pager != null && select == null) {
            ViewParent parent = pager.getParent();
            pager = parent instanceof View ? (View) parent : null;
            try { if (pager != null) select = pager.getClass().getMethod("setCurrentItem", int.class, boolean.class); }
            catch (NoSuchMethodException e) { /* walk up */ }
        }
        if (select == null || pager.getWidth() == 0) return false;
        try {
            int current = (int) pager.getClass().getMethod("getCurrentItem").invoke(pager);
            // Pages sit side by side, one pager width apart, so the page's offset from the pager
            // tells its index.
            int[] at = new int[2], pageAt = new int[2];
            pager.getLocationInWindow(at);
            page.getLocationInWindow(pageAt);
            int target = current + Math.round((pageAt[0] - at[0]) / (float) pager.getWidth());
            if (target == current) return false;
            select.invoke(pager, target, false);
            ModuleLog.line(TAG + "tab " + current + " -> " + target + " (" + type + ")");
            return true;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ tab: " + t);
            return false;
        }
    }

    // ── own-follower history ──────────────────────────────────────────
    //
    // Snapshot-based: each check loads the complete own followers list and compares
    // it by user id with the previous snapshot; the differences are the events:
    // followed / unfollowed.
    //
    // A partial snapshot does NOT count - a smaller list after a stopped load is not
    // "mass unfollow", it is an incomplete load, so it is never compared or saved.

    private static String ownFollowersOf(Object frag) {
        try {
            Bundle b = (Bundle) frag.getClass().getMethod("getArguments").invoke(frag);
            if (b == null) return null;
            String tok = b.get("IgSessionManager.SESSION_TOKEN_KEY") instanceof String s ? s : null;
            Object data = b.get("FollowListFragment.FollowListData");
            if (tok == null || data == null) return null;
            // The id is checked for digits only at the return below.
            String self = tok.substring(tok.lastIndexOf(':') + 1);
            boolean followers = false, selfKnown = false;
            for (Field f : SafeReflect.fields(data.getClass())) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(data);
                // Only the enum name FOLLOWERS counts here, while listInfo also accepts
                // SELF_FOLLOWERS.
                if (v instanceof Enum && ((Enum<?>) v).name().equals("FOLLOWERS")) followers = true;
                // The list qualifies only if some field of the list data equals the session's
                // account id.
                if (self.equals(v)) selfKnown = true; // whose list is this
            }
            // only the logged-in account's own followers list qualifies
            return followers && selfKnown && self.matches("\\d+") ? self : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void addHistoryPill(View root) {
        View view = root;
        while (view != null && !(view instanceof FrameLayout)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if (!(view instanceof FrameLayout host)) return;
        if (host.findViewWithTag("ie_followers_history") != null) return;

        float density = root.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(root.getContext());
        pill.setTag("ie_followers_history");
        pill.setText("👥 " + I18n.t(root.getContext(), R.string.ig_followers_history));
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(13);
        int ph = (int) (14 * density), pv = (int) (8 * density);
        pill.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE5E5CE6); // a different color from the export pill
        bg.setCornerRadius(18 * density);
        pill.setBackground(bg);
        pill.setElevation(20 * density);
        pill.setOnClickListener(v -> {
            if (FollowListExportHook.isLoading()) { FollowListExportHook.stopLoading(); return; }
            Object[] cur = FollowListExportHook.visibleList();
            String owner = cur != null ? FollowListExportHook.ownFollowersOf(cur[0]) : null;
            if (owner == null) {
                IeToast.makeText(v.getContext(),
                        I18n.t(v.getContext(), R.string.ig_followers_history_wrong_tab),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            View anchor = (View) cur[1];
            FollowListExportHook.loadAll(anchor, cur[0], R.string.ig_followers_history,
                    ok -> checkHistory(anchor, owner, ok));
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        // the export pill sits at the bottom edge - ours has to be visibly above it
        lp.bottomMargin = (int) ((FeatureFlags.followListExport ? 72 : 24) * density);
        lp.rightMargin = (int) (16 * density);
        host.addView(pill, lp);
        pill.bringToFront();
    }

    private static void checkHistory(View anchor, String owner, boolean complete) {
        Context context = UIHookManager.getCurrentActivity();
        if (context == null) context = anchor.getContext();
        Map<String, String[]> users = listUsers(anchor);
        Map<String, String[]> byId = new LinkedHashMap<>();
        // Users without a numeric id are left out, so the history is keyed by id only.
        for (Map.Entry<String, String[]> e : users.entrySet())
            if (e.getValue()[2] != null)
                byId.put(e.getValue()[2], new String[]{e.getValue()[0], e.getValue()[1]});
        Context ctx = context;
        new Thread(() -> {
            FollowersHistory.State state = FollowersHistory.load(ctx, owner);
            FollowersHistory.Result result = null;
            String saveError = null;
            // an incomplete list must not touch the state - otherwise every interrupted
            // load would later read as mass unfollow
            if (complete && !byId.isEmpty()) {
                result = FollowersHistory.apply(state, byId, System.currentTimeMillis());
                // A failed save still shows the comparison, with the error appended to the
                // summary.
                try { FollowersHistory.save(ctx, owner, state); }
                catch (Throwable t) { saveError = t.toString(); ModuleLog.line(TAG + "❌ history save: " + t); }
                ModuleLog.line(TAG + "history: " + byId.size() + " followers, "
                        + result.added.size() + " new events" + (result.first ? " (first check)" : ""));
            } else {
                ModuleLog.line(TAG + "history: list incomplete (" + byId.size() + "), not compared");
            }
            FollowersHistory.Result fResult = result;
            String fError = saveError;
            new Handler(Looper.getMainLooper()).post(() ->
                    showHistory(ctx, owner, state, fResult, complete && !byId.isEmpty(), fError));
        }).start();
    }

    private static void showHistory(Context ctx, String owner, FollowersHistory.State state,
                                    FollowersHistory.Result result, boolean measured, String saveError) {
        try {
            DateFormat fmt = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT);
            IeDialog dlg = new IeDialog(ctx).title(I18n.t(ctx, R.string.ig_followers_history));

            String summary;
            if (!measured) {
                summary = I18n.t(ctx, R.string.ig_followers_history_partial);
            } else if (result.first) {
                summary = I18n.t(ctx, R.string.ig_followers_history_first, result.count);
            } else {
                // lost vs. gained followers since the previous check
                int unfollowed = 0, followed = 0;
                for (FollowersHistory.Event e : result.added)
                    if ("lost".equals(e.type)) unfollowed++; else followed++;
                summary = I18n.t(ctx, R.string.ig_followers_history_changes,
                        fmt.format(new Date(result.previousCheck)), unfollowed, followed);
            }
            // A positive lastCheck means a saved snapshot exists.
            if (state.lastCheck > 0)
                summary += "\n" + I18n.t(ctx, R.string.ig_followers_history_summary,
                        state.users.size(), fmt.format(new Date(state.lastCheck)));
            if (saveError != null) summary += "\n⚠️ " + saveError;
            dlg.message(summary);

            // Event rows as plain TextViews in a LinearLayout.
            if (!state.events.isEmpty()) {
                LinearLayout list = new LinearLayout(dlg.ctx);
                list.setOrientation(LinearLayout.VERTICAL);
                int shown = 0;
                for (FollowersHistory.Event e : state.events) {
                    // At most 300 rows are shown, since the post-increment lets indices 0 to 299
                    // through.
                    if (shown++ >= 300) break; // cap the number of rows
                    boolean lost = "lost".equals(e.type);
                    SpannableStringBuilder line = new SpannableStringBuilder();
                    line.append(lost ? "− " : "+ ");
                    line.append("@").append(e.username != null ? e.username : e.id);
                    // Bold covers only the sign and the username; the full name is appended after
                    // the span is set.
                    line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), 0);
                    if (e.fullName != null && !e.fullName.isEmpty())
                        line.append("  ").append(e.fullName);
                    // Marks the start of the second line, which gets the color and the smaller
                    // size.
                    int dateAt = line.length();
                    line.append("\n").append(I18n.t(ctx,
                                    lost ? R.string.ig_followers_history_unfollowed
                                         : R.string.ig_followers_history_followed))
                            .append(" · ").append(fmt.format(new Date(e.ts)));
                    line.setSpan(new ForegroundColorSpan(lost ? 0xFFFF453A : 0xFF34C759),
                            dateAt, line.length(), 0);
                    line.setSpan(new RelativeSizeSpan(0.85f), dateAt, line.length(), 0);

                    TextView tv = new TextView(dlg.ctx);
                    tv.setText(line);
                    tv.setTextColor(dlg.text);
                    tv.setTextSize(14);
                    tv.setPadding(0, dlg.dp(6), 0, dlg.dp(6));
                    tv.setTextIsSelectable(true);
                    list.addView(tv);
                }
                dlg.view(list);
                TextView note = new TextView(dlg.ctx);
                note.setText(I18n.t(ctx, R.string.ig_followers_history_note));
                note.setTextColor(dlg.sub);
                note.setTextSize(12);
                dlg.view(note);
            } else {
                TextView empty = new TextView(dlg.ctx);
                empty.setText(I18n.t(ctx, R.string.ig_followers_history_empty));
                empty.setTextColor(dlg.sub);
                empty.setTextSize(14);
                dlg.view(empty);
            }

            // Clearing is offered only when a snapshot exists and runs off the main thread.
            if (state.lastCheck > 0)
                dlg.secondary(I18n.t(ctx, R.string.ig_followers_history_clear),
                        () -> new Thread(() -> FollowersHistory.clear(ctx, owner)).start());
            dlg.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ history dialog: " + t);
        }
    }
}
