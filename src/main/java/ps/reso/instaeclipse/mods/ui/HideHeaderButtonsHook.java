/*
 * Hides header buttons by their content description. An after-hook on Activity.onResume attaches a
 * global layout listener to each window's decor view once, and every layout pass then runs scan.
 * scan resolves the two container ids from the host package on demand. Then, for each enabled
 * flag, it hides the matching direct children of that container. Flags are read on every pass, so
 * turning one off stops further hiding but never sets hidden views back to VISIBLE.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

public class HideHeaderButtonsHook {

    private static final String TAG = "(IE|HideButtons) ";

    // Resolved lazily from the host's resources.
    private static int profileBarId;
    private static int dmHeaderId;

    // Root views we've already watched. Weak so discarded windows are released.
    private static final Set<View> watched =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public void install(ClassLoader cl) {
        try {
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam mp) {
                    JitGuard.tick(mp.method);
                    // Nothing on in this group? Don't bother watching anything.
                    if (!FeatureFlags.hideThreadsButton && !FeatureFlags.hideDmBlend) return;
                    final View root = ((Activity) mp.thisObject).getWindow().getDecorView();
                    if (!watched.add(root)) return; // already watching this screen
                    root.getViewTreeObserver().addOnGlobalLayoutListener(() -> scan(root));
                    scan(root); // first layout may already have happened
                }
            });

            FeatureStatusTracker.setHooked("HideThreadsButton");
            FeatureStatusTracker.setHooked("HideDmBlend");
            ModuleLog.line(TAG + "✅ installed");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    private static void scan(View root) {
        try {
            // An id stays 0 when the host has no resource of that name. If either id is 0, both
            // lookups are repeated on every scan.
            if (profileBarId == 0 || dmHeaderId == 0) {
                String pkg = root.getContext().getPackageName();
                profileBarId = root.getResources().getIdentifier("right_action_bar_buttons", "id", pkg);
                dmHeaderId   = root.getResources().getIdentifier("header_right_buttons", "id", pkg);
            }
            if (FeatureFlags.hideThreadsButton && profileBarId != 0) {
                hideIn(root.findViewById(profileBarId), "Threads", false);
            }
            if (FeatureFlags.hideDmBlend && dmHeaderId != 0) {
                hideIn(root.findViewById(dmHeaderId), "Blend", true);
            }
        } catch (Throwable ignored) {
            // Layout changed mid-scan; the next pass will catch it.
        }
    }

    /** Hides any direct child whose content description matches {@code token}. */
    private static void hideIn(View v, String token, boolean anchorStart) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            CharSequence cd = c.getContentDescription();
            // Children that are already GONE are skipped, so repeated scans leave them alone.
            if (cd == null || c.getVisibility() == View.GONE) continue;
            String s = cd.toString();
            // Threads matches anywhere in the description, Blend only as a prefix: with
            // anchorStart true, a description "Blend chat" is hidden but "Open Blend" is not.
            if ((anchorStart ? s.startsWith(token) : s.contains(token))) {
                c.setVisibility(View.GONE); // GONE removes its space; keep the container.
            }
        }
    }
}
