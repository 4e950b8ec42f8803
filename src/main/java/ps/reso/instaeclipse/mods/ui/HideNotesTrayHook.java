/*
 * Hides the direct-message notes tray in two independent ways, each found by a DexKit string
 * search of the host's code and hooked through Xposed. Methods that reference the compose item's
 * source-location string are short-circuited to return null. The first adapter constructor that
 * takes a View gets an after-hook that collapses that view and keeps it collapsed through a layout
 * listener. Every hook reads the feature flag at call time, so toggling it needs no rehook, and a
 * failure in the compose step is logged without stopping the legacy step.
 */
package ps.reso.instaeclipse.mods.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

public class HideNotesTrayHook {

    private static final String TAG = "(InstaEclipse | NotesTray): ";

    /**
     * Hides the DM Notes tray. Two views depending on surface:
     *   - compose: NotesTrayComposeItem lambda
     *   - legacy: NotesTrayAdapter holder (collapse its row)
     */
    public void install(DexKitBridge bridge) {
        // 1) compose item: short-circuit the lambda builder when flag on
        try {
            boolean any = false;
            Iterable<MethodData> composeItem = DexKitQueryCache.findMethod(
                    bridge,
                    FindMethod.create().matcher(
                            MethodMatcher.create()
                                    .usingStrings("NotesTrayComposeItem.<init>.<anonymous> (NotesTrayComposeItem.kt")
                    )
            );
            for (MethodData md : composeItem) {
                // Constructors and static initializers that use the string are skipped; every
                // other match is hooked, not just the first.
                if (md.isConstructor() || md.isStaticInitializer()) continue;
                Method m = md.getMethodInstance(ps.reso.instaeclipse.Xposed.Module.hostClassLoader);
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam mp) {
                        JitGuard.tick(mp.method);
                        // Setting a result in a before-hook skips the original method, so the
                        // item's body never runs while the flag is on.
                        if (FeatureFlags.hideNotesTray) mp.setResult(null);
                    }
                });
                any = true;
                ModuleLog.line(TAG + "✅ compose tray item " + md.getClassName() + "." + md.getName());
            }
            // Status is marked hooked only if at least one method was hooked.
            if (any) FeatureStatusTracker.setHooked("HideNotesTray");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ compose tray: " + t);
        }

        // 2) legacy: NotesTrayAdapter holder — collapse its row when fed
        try {
            Iterable<MethodData> adapter = DexKitQueryCache.findMethod(
                    bridge,
                    FindMethod.create().matcher(
                            MethodMatcher.create().usingStrings("NotesTrayAdapter")
                    )
            );
            Constructor<?> target = null;
            for (MethodData md : adapter) {
                if (!md.isConstructor()) continue;
                Constructor<?> c =
                        md.getConstructorInstance(ps.reso.instaeclipse.Xposed.Module.hostClassLoader);
                // The first constructor with a View parameter wins; the inner break only leaves
                // the parameter loop, and the check below ends the outer search.
                for (Class<?> p : c.getParameterTypes()) {
                    if (p == View.class) { target = c; break; }
                }
                if (target != null) break;
            }

            if (target != null) {
                XposedBridge.hookMethod(target, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam mp) {
                        JitGuard.tick(mp.method);
                        if (!FeatureFlags.hideNotesTray) return;
                        View root = null;
                        // The first View argument is taken as the holder's row; if there is none,
                        // root stays null and keepCollapsed does nothing.
                        for (Object a : mp.args) {
                            if (a instanceof View && !(a instanceof LayoutInflater)) {
                                root = (View) a; break;
                            }
                        }
                        keepCollapsed(root);
                    }
                });
                ModuleLog.line(TAG + "✅ Hooked " + target.getDeclaringClass().getName() + ".<init>");
                FeatureStatusTracker.setHooked("HideNotesTray");
            } else {
                ModuleLog.line(TAG + "❌ notes tray holder not found");
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /**
     * Collapses a holder view so it takes no space. A layout listener
     * re-asserts the collapse whenever the view is shown again or gets
     * a height, since a one-shot GONE may be undone on rebind.
     */
    private static void keepCollapsed(View root) {
        if (root == null) return;
        collapse(root);
        root.addOnLayoutChangeListener(
                (v, left, top, right, bottom, ol, ot, or, ob) -> {
                    if (!FeatureFlags.hideNotesTray) return;
                    // Only bother collapsing if this actually re-appeared/expanded.
                    boolean shown = v.getVisibility() != View.GONE;
                    // A nonzero height counts as open even when visibility is already GONE.
                    boolean open  = (bottom - top) > 0;
                    // The collapse is posted rather than run inside the callback, so it happens
                    // after the current layout pass instead of changing layout params in the
                    // middle of it.
                    if (shown || open) v.post(() -> collapse(v));
                });
    }

    private static void collapse(View root) {
        root.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // Only the height is zeroed. A width such as MATCH_PARENT (-1) keeps this condition true,
        // so setLayoutParams runs again on each collapse.
        if (lp != null && (lp.height != 0 || lp.width != 0)) {
            lp.height = 0;
            root.setLayoutParams(lp);
        }
    }
}
