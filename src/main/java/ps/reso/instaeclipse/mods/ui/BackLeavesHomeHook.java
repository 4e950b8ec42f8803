/*
 * Makes Back on the Instagram main activity send the whole task to the background when a feature
 * flag is on and the home feed is the front screen. install finds the activity class and its
 * nearest declared onBackPressed, stores the class in a static field and registers a before-hook.
 * The hook asks homeFeedInFront, which first vetoes when a bottom sheet is showing. It then
 * hit-tests the decor view at one point and climbs from the hit view to a feed list. The
 * bottom-sheet id is looked up once and cached in a static field.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

public final class BackLeavesHomeHook {

    private static final String TAG = "(IE|BackLeavesHome) ";
    private static final String MAIN_CLASS = "com.instagram.mainactivity.InstagramMainActivity";

    private static final String FEED_LIST = "MainFeedRecyclerView";
    /**
     * -1 means not looked up yet; 0 is what getIdentifier returns for an unknown name, and it
     * turns the bottom-sheet veto off.
     */
    private static int sheetId = -1;
    private static Class<?> mainActivity;

    public void install(ClassLoader cl) {
        try {
            mainActivity = cl.loadClass(MAIN_CLASS);

            Method back = null;
            Class<?> c = mainActivity;
            // getDeclaredMethod does not search inherited methods, so the loop climbs the
            // superclass chain and stops at the first class that declares onBackPressed.
            while (c != null && back == null) {
                try { back = c.getDeclaredMethod("onBackPressed"); } catch (NoSuchMethodException ignore) {}
                c = c.getSuperclass();
            }
            if (back == null) {
                ModuleLog.line(TAG + "❌ onBackPressed not found");
                return;
            }

            XposedBridge.hookMethod(back, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    if (!FeatureFlags.backLeavesHome) return;
                    if (!(p.thisObject instanceof Activity)) return;

                    Activity a = (Activity) p.thisObject;
                    // The hooked method may belong to a superclass shared by other activities, so
                    // only instances of the main activity class go on.
                    if (!mainActivity.isInstance(a)) return;

                    // Any failure while inspecting views skips the early exit, so the normal back
                    // action runs.
                    try {
                        if (!homeFeedInFront(a)) return;
                        a.moveTaskToBack(true);
                        // Setting a result skips the original onBackPressed, so no back navigation
                        // runs after the task is moved.
                        p.setResult(null);
                    } catch (Throwable ignored) {}
                }
            });

            FeatureStatusTracker.setHooked("BackLeavesHome");
            ModuleLog.line(TAG + "✅ " + back.getDeclaringClass().getName() + ".onBackPressed");

        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    private static boolean homeFeedInFront(Activity a) {
        View dv = a.getWindow() != null ? a.getWindow().getDecorView() : null;
        if (!(dv instanceof ViewGroup)) return false;
        ViewGroup root = (ViewGroup) dv;

        // quick veto: bottom sheet visible?
        if (sheetId == -1) {
            Resources r = a.getResources();
            sheetId = r.getIdentifier("bottom_sheet_container_view", "id", a.getPackageName());
        }
        if (sheetId != 0 && anyShown(root, sheetId)) return false;

        // hit-test the current top screen root by walking down from window
        int x = root.getWidth() / 2;
        // Example: a 1080×2400 root gives the probe point x=540, y=1080.
        int y = (int) (root.getHeight() * 0.45f);
        View v = topViewAt(root, x, y);

        // find nearest MainFeedRecyclerView at/above that point
        while (v != null) {
            if (v.getClass().getName().endsWith(FEED_LIST)) {
                // When the list is at its top, it cannot scroll up, so this returns false and the
                // normal back action runs.
                return v.canScrollVertically(-1); // “mid-scroll” => allow leave-home
            }
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    // Pick the top-most visible view under (x,y)
    private static View topViewAt(ViewGroup root, int x, int y) {
        Rect r = new Rect();
        // Children are scanned from last to first because later children draw over earlier ones.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View ch = root.getChildAt(i);
            if (!ch.isShown() || ch.getAlpha() <= 0f) continue;
            if (!ch.getGlobalVisibleRect(r) || !r.contains(x, y)) continue;

            if (ch instanceof ViewGroup) {
                View deep = topViewAt((ViewGroup) ch, x, y);
                if (deep != null) return deep;
                // If deep miss but `ch` is effectively a container root, return ch
                if (((ViewGroup) ch).getBackground() != null || ((ViewGroup) ch).isClickable()) {
                    return ch;
                }
            } else {
                return ch;
            }
        }
        // A null here leaves the climb loop in homeFeedInFront with nothing to walk, so it returns
        // false.
        return null;
    }

    private static boolean anyShown(ViewGroup root, int id) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // The height check skips a sheet container that is laid out with zero height. The
            // depth-first search stops at the first match.
            if (v.getId() == id && v.isShown() && v.getHeight() > 0) return true;
            if (v instanceof ViewGroup && anyShown((ViewGroup) v, id)) return true;
        }
        return false;
    }
}
