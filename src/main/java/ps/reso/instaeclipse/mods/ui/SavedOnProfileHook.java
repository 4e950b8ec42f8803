/*
 * Adds a button to the action row of a profile screen that opens the saved-items screen. install
 * uses DexKit to scan the three-parameter methods declared in HANDLER and sorts the methods they
 * invoke by signature into a fragment factory and up to three ways of showing a fragment, all kept
 * in static fields. It then hooks onResume of every Fragment and, for profile fragments only,
 * injects the button after a delay and again on any global layout that finds it missing. On click,
 * openSaved finds a session object by reflection, walks the context chain to an Activity, builds
 * the fragment and hands it to the first usable route.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

public class SavedOnProfileHook {

    private static final String TAG = "(IE|SavedProfile) ";
    private static final String HANDLER = "com.instagram.urlhandlers.saved.SavedUrlHandlerActivity";
    private static final String FRAGMENT = "com.instagram.profile.fragment.UserDetailFragment";
    private static final String SESSION = "com.instagram.common.session.UserSession";
    private static final String BTN_TAG = "ie_saved_profile_btn";

    /**
     * Filled only by install and read by openSaved on each click; each matching invoke overwrites
     * the field, so the last match seen wins.
     */
    private static Method factory, navigator, navMake, navPush, navCommit;
    private static Constructor<?> navCtor;
    /**
     * Root views that already carry a layout listener; the weak keys let a discarded view drop out
     * without an explicit remove.
     */
    private static final Set<View> watched = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Limits the "button added" log line to the first injection in the process.
     */
    private static boolean logged;

    public void install(DexKitBridge bridge, ClassLoader cl) {

        // With the flag off at install time nothing is hooked at all; the callbacks check it
        // again, so turning it off later only stops new injections.
        if (!FeatureFlags.savedOnProfile) return;

        try {
            // Each caller is a method of HANDLER taking exactly three parameters, and every method
            // it invokes is classified below.
            Iterator<MethodData> callers = DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create().declaredClass(HANDLER).paramCount(3))).iterator();
            while (callers.hasNext()) {
                MethodData caller = callers.next();
                for (MethodData m : caller.getInvokes()) {
                    if (!m.isMethod()) continue;
                    Method mi;
                    // An invoke that cannot be resolved to a Method in this class loader is
                    // skipped rather than aborting the scan.
                    try { mi = m.getMethodInstance(cl); } catch (Throwable t) { continue; }

                    Class<?>[] p = mi.getParameterTypes();
                    Class<?> frag = cl.loadClass("androidx.fragment.app.Fragment");

                    if (Modifier.isStatic(mi.getModifiers())) {
                        if (p.length == 2 && Activity.class.isAssignableFrom(p[0])
                                && mi.getReturnType() != void.class
                                && !mi.getReturnType().isPrimitive()) {
                            // A static method taking an Activity first and returning an object is
                            // only a candidate for building a navigator; the check after the loop
                            // can still discard it.
                            navMake = mi;   // static(Activity, Session) -> Navigator
                        } else if (p.length == 4
                                && p[1] == String.class && p[2] == boolean.class
                                && p[3] == boolean.class
                                && frag.isAssignableFrom(mi.getReturnType())) {
                            // Only parameters two to four and a Fragment-compatible return type
                            // are checked; the first parameter is taken to be the session when
                            // this is later called.
                            factory = mi;   // (Session, String, boolean, boolean) -> Fragment
                        } else if (p.length == 3 && p[0] == frag && Activity.class.isAssignableFrom(p[1])
                                && mi.getReturnType() == void.class) {
                            // The navigator's own invokes are also scanned: the last constructor
                            // it calls becomes navCtor, and push and commit may be found here as
                            // well as below.
                            navigator = mi; // static(Fragment, Activity, Session)
                            for (MethodData x : m.getInvokes()) {
                                try {
                                    if (x.isConstructor()) {
                                        navCtor = x.getConstructorInstance(cl);
                                    } else if (x.isMethod()) {
                                        Method im = x.getMethodInstance(cl);
                                        Class<?>[] ip = im.getParameterTypes();
                                        // Here commit is any no-argument void method, with no
                                        // check that it shares push's class; openSaved compares
                                        // classes before using the constructor route.
                                        if (ip.length == 2 && ip[0] == Bundle.class && ip[1] == frag)
                                            navPush = im;   // instance push(Bundle, Fragment)
                                        else if (ip.length == 0 && im.getReturnType() == void.class)
                                            navCommit = im; // instance commit()
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    } else {
                        // Commit is accepted only after push is known and only on push's declaring
                        // class, so a commit invoke seen before push is ignored.
                        if (p.length == 2 && p[0] == Bundle.class && p[1] == frag)
                            navPush = mi;   // instance push(Bundle, Fragment)
                        else if (p.length == 0 && mi.getReturnType() == void.class
                                && navPush != null && mi.getDeclaringClass() == navPush.getDeclaringClass())
                            navCommit = mi; // commit on the same navigator class
                    }
                }
            }

            // accept the navMake path only if push and commit resolved on its return type
            if (navMake != null && (navPush == null || navCommit == null
                    || navMake.getReturnType() != navPush.getDeclaringClass())) {
                // Keeps navMake only if its return type is exactly the class declaring push, e.g.
                // navMake returns N and push is N.push(Bundle, Fragment); otherwise invoking push
                // on its result would fail.
                navMake = null;
            }

            // A factory plus at least one route is required; since navigator is non-null whenever
            // navMake is null, the last branch of openSaved always has a method to call.
            if (factory == null || (navigator == null && navMake == null)) {
                ModuleLog.line(TAG + "❌ factory=" + factory + " navigator=" + navigator + " navMake=" + navMake);
                return;
            }

            factory.setAccessible(true);
            if (navigator != null) navigator.setAccessible(true);
            // push and commit are non-null here because navMake survived the check above.
            if (navMake != null) { navMake.setAccessible(true); navPush.setAccessible(true); navCommit.setAccessible(true); }

            Class<?> frag = cl.loadClass("androidx.fragment.app.Fragment");
            // The hook fires for every Fragment subclass, so isProfileFragment filters out
            // everything else before any view work.
            XposedHelpers.findAndHookMethod(frag, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.savedOnProfile) return;
                    Object f = param.thisObject;
                    if (!isProfileFragment(f)) return;
                    View root;
                    try {
                        // getView is called reflectively; a fragment without a view yields null
                        // and is skipped.
                        root = (View) f.getClass().getMethod("getView").invoke(f);
                    } catch (Throwable t) { return; }
                    if (root == null) return;
                    // inject runs 500 ms later; if the header views are not there yet it simply
                    // returns, and the layout listener below retries.
                    root.postDelayed(() -> inject(f, root), 500);
                    // add returns false for a root already watched, so repeated onResume calls
                    // never stack a second listener.
                    if (watched.add(root)) {
                        ViewTreeObserver observer = root.getViewTreeObserver();
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // A profile whose view has left the window lets go of its listener,
                                // fragment and view; its next onResume watches it again.
                                if (!root.isAttachedToWindow()) {
                                    // isAlive is checked because removing a listener from a dead
                                    // ViewTreeObserver throws IllegalStateException.
                                    if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
                                    watched.remove(root);
                                    return;
                                }
                                if (!FeatureFlags.savedOnProfile) return;
                                // Re-adds the button whenever a relayout has dropped it; inject
                                // checks the row for the tag again, so this cannot create
                                // duplicates.
                                if (root.findViewWithTag(BTN_TAG) == null) inject(f, root);
                            }
                        });
                    }
                }
            });

            FeatureStatusTracker.setHooked("SavedOnProfile");
            ModuleLog.line(TAG + "✅ " + factory.getDeclaringClass().getName() + "." + factory.getName()
                    + " / " + (navigator != null ? navigator : navMake));

        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /**
     * Matches by class name up the superclass chain, so subclasses of FRAGMENT count as profiles
     * too.
     */
    private static boolean isProfileFragment(Object f) {
        for (Class<?> c = f.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals(FRAGMENT)) return true;
        }
        return false;
    }

    /**
     * Acts only when both ids resolve and the create button is present in this root; the row is
     * located by id and must be a ViewGroup.
     */
    private static void inject(Object f, View root) {
        try {
            String pkg = root.getContext().getPackageName();
            Resources res = root.getResources();
            int createId = res.getIdentifier("profile_header_create_button", "id", pkg);
            int barId = res.getIdentifier("right_action_bar_buttons", "id", pkg);
            if (createId == 0 || barId == 0 || root.findViewById(createId) == null) return;
            View bar = root.findViewById(barId);
            if (!(bar instanceof ViewGroup)) return;
            ViewGroup row = (ViewGroup) bar;
            // The tag check keeps at most one button per row.
            if (row.findViewWithTag(BTN_TAG) != null) return;

            ImageView b = new ImageView(root.getContext());
            b.setTag(BTN_TAG);

            int saveId = res.getIdentifier("instagram_save_outline_24", "drawable", pkg);
            if (saveId != 0) {
                b.setImageResource(saveId);
                // Carry the first sibling's tint or filter onto our own image.
                View sib0 = row.getChildCount() > 0 ? row.getChildAt(0) : null;
                // Tint priority: the first sibling's tint list, then its color filter, then opaque
                // white; no icon is set at all if the drawable name does not resolve.
                if (sib0 instanceof ImageView && ((ImageView) sib0).getImageTintList() != null) {
                    b.setImageTintList(((ImageView) sib0).getImageTintList());
                } else if (sib0 instanceof ImageView && ((ImageView) sib0).getColorFilter() != null) {
                    b.setColorFilter(((ImageView) sib0).getColorFilter());
                } else {
                    b.setColorFilter(0xFFFFFFFF);
                }
            }
            b.setScaleType(ImageView.ScaleType.CENTER);
            b.setContentDescription(I18n.t(root.getContext(), R.string.ig_saved_on_profile_button));

            // Match siblings' size so the row stays symmetric.
            int w = row.getChildCount() > 0 && row.getChildAt(0).getWidth() > 0
                    ? row.getChildAt(0).getWidth()
                    : (int) (48 * res.getDisplayMetrics().density);
            // Width is the first sibling's laid-out width, or 48 dp before layout, e.g. density
            // 2.75 gives 132 px; height fills the row.
            b.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
            // The listener captures this fragment, whose fields openSaved later searches for the
            // session.
            b.setOnClickListener(v -> openSaved(f, v));
            // Index 0 places the button before all existing children of the row.
            row.addView(b, 0); // first slot
            if (!logged) { logged = true; ModuleLog.line(TAG + "button added"); }

        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ inject: " + t);
        }
    }

    /**
     * Scans every non-static, non-primitive field of root and its superclasses and returns the
     * first value whose runtime class is exactly SESSION. Otherwise values with class names
     * starting with "X." or "com.instagram." are searched while depth is above 1; with depth 2
     * that means the fragment's fields and one level below them, which also bounds any reference
     * cycles.
     */
    private static Object findSession(Object root, int depth) {
        List<Object> next = new ArrayList<>();
        for (Class<?> c = root.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field fld : SafeReflect.fields(c)) {
                if (Modifier.isStatic(fld.getModifiers())) continue;
                if (fld.getType().isPrimitive()) continue;
                try {
                    fld.setAccessible(true);
                    Object v = fld.get(root);
                    if (v == null) continue;
                    if (v.getClass().getName().equals(SESSION)) return v;
                    String n = v.getClass().getName();
                    if (n.startsWith("X.") || n.startsWith("com.instagram.")) next.add(v);
                } catch (Throwable ignored) {}
            }
        }
        if (depth > 1) for (Object o : next) { Object r = findSession(o, depth - 1); if (r != null) return r; }
        return null;
    }

    private static void openSaved(Object fragment, View clickedBtn) {
        try {
            Object session = findSession(fragment, 2);
            Context ctx = clickedBtn.getContext();
            Activity activity = null;
            // Unwraps ContextWrapper layers until an Activity is found or the base context is not
            // a wrapper.
            while (ctx != null && activity == null) {
                if (ctx instanceof Activity) activity = (Activity) ctx;
                ctx = (ctx instanceof ContextWrapper) ? ((ContextWrapper) ctx).getBaseContext() : null;
            }
            // Both the session and an Activity are needed by every route, so the click does
            // nothing without them.
            if (session == null || activity == null) {
                ModuleLog.line(TAG + "⚠️ session=" + session + " activity=" + activity);
                return;
            }
            // 1) build the saved fragment
            Object savedFragment = factory.invoke(null, session, null, false, false);
            // The factory receives a null String and two false flags. Route order: navMake, then
            // the constructor route if it takes two parameters and belongs to push's class, else
            // the static navigator.
            if (navMake != null) {
                // 2) static(Activity, Session) -> Navigator; then push+commit
                Object nav = navMake.invoke(null, activity, session);
                // push is given a null Bundle together with the new fragment, and commit follows
                // on the same navigator.
                navPush.invoke(nav, null, savedFragment);
                navCommit.invoke(nav);
            } else if (navCtor != null && navPush != null && navCommit != null
                    && navCtor.getParameterTypes().length == 2
                    && navCtor.getDeclaringClass() == navPush.getDeclaringClass()) {
                // 2b) new Navigator(Activity, Session); push; commit
                Object nav = navCtor.newInstance(activity, session);
                navPush.invoke(nav, null, savedFragment);
                navCommit.invoke(nav);
            } else {
                // 3) static(Fragment, Activity, Session)
                navigator.invoke(null, savedFragment, activity, session);
            }
        } catch (Throwable t) {
            // Any failure in the chain is logged and the click otherwise has no effect.
            ModuleLog.line(TAG + "⚠️ open: " + t);
        }
    }
}
