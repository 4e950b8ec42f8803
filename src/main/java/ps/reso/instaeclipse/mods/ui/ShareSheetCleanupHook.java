/*
 * Hides the create-group controls in the direct share sheet. A hook on the share sheet fragment's
 * onViewCreated passes its view to watch, which hides the listed buttons by id at once, on every
 * attach and after layout passes. A second hook on LayoutInflater.inflate(int, ViewGroup, boolean)
 * collapses the listed layouts wherever they are inflated. Resource ids are looked up by name
 * once, from the first view either path sees, and are shared as static state.
 */
package ps.reso.instaeclipse.mods.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

public class ShareSheetCleanupHook {

    private static final String FRAGMENT =
            "instagram.features.direct.fragment.sharesheet.DirectShareSheetFragment";

    // Layouts collapsed as soon as they are inflated.
    private static final String[] LAYOUTS = {
            "direct_private_share_create_group_facepile_button",
            "direct_private_share_create_group_facepile_view",
    };

    // Buttons hidden in the share sheet.
    private static final String[] BUTTONS = {
            "direct_private_share_create_group_button",
            "direct_send_to_group_button_vertical",
            "direct_send_to_group_button_horizontal",
    };

    /**
     * Sweeps that follow a layout pass are posted here so they run on the main looper after the
     * pass.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Both id sets are filled only by ensureIds; until then buttonIds is empty and nothing is
     * hidden.
     */
    private static int[] buttonIds = new int[0];
    private static final Set<Integer> layoutIds = new HashSet<>();

    /**
     * Set only after both id sets are filled; names missing from the resources are dropped and
     * never looked up again.
     */
    private static volatile boolean idsResolved = false;

    public void install(ClassLoader cl) {
        int hooks = 0;

        try {
            XposedHelpers.findAndHookMethod(FRAGMENT, cl, "onViewCreated",
                    View.class, Bundle.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            Object view = param.args[0];
                            // Only the first argument, the fragment's root view, is used.
                            if (view instanceof View) watch((View) view);
                        }
                    });
            hooks++;
        } catch (Throwable t) {
            ModuleLog.line("(IE|ShareSheet) ⚠️ onViewCreated: " + t);
        }

        // Collapse the create-group facepile layouts right after they are inflated.
        XC_MethodHook inflateHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                // The flag is read on every inflate call, so the collapse follows the current
                // setting.
                if (!FeatureFlags.hideShareCreateGroup) return;
                try {
                    if (!(param.args[0] instanceof Integer)) return;
                    int layout = (Integer) param.args[0];
                    Object result = param.getResult();
                    if (!(result instanceof View)) return;
                    View view = (View) result;
                    ensureIds(view.getResources(), view.getContext().getPackageName());
                    if (!layoutIds.contains(layout)) return;
                    // With attachToRoot true, inflate returns the root passed in rather than the
                    // new layout, so the newly added view is taken as that root's last child.
                    boolean attached = param.args.length >= 3
                            ? Boolean.TRUE.equals(param.args[2])
                            : param.args[1] != null; // without attachToRoot, a parent means attached
                    if (attached && param.args[1] != null && view instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) view; // the parent; the inflated layout is its last child
                        if (vg.getChildCount() > 0) view = vg.getChildAt(vg.getChildCount() - 1);
                    }
                    // The layout is collapsed even when it was not attached to anything.
                    collapse(view);
                } catch (Throwable ignored) {}
            }
        };
        try {
            XposedHelpers.findAndHookMethod(LayoutInflater.class, "inflate",
                    int.class, ViewGroup.class, boolean.class, inflateHook);
            hooks++;
        } catch (Throwable t) { ModuleLog.line("(IE|ShareSheet) ⚠️ inflate: " + t); }


        if (hooks > 0) FeatureStatusTracker.setHooked("HideShareCreateGroup");
        ModuleLog.line("(IE|ShareSheet) ✅ installed (" + hooks + " hooks)");
    }

    private static void watch(View view) {
        if (!FeatureFlags.hideShareCreateGroup) return;
        try {
            ensureIds(view.getResources(), view.getContext().getPackageName());
            // With no button ids resolved there is nothing to hide, so no listeners are added.
            if (buttonIds.length == 0) return;

            sweep(view);

            // Sweep again on relayout, coalesced into one pass on the main looper.
            boolean[] pendingFlag = {false};
            // The one-element array lets the lambda change the flag; a burst of layout passes then
            // posts a single sweep, and the flag clears when that sweep runs.
            ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
                if (!FeatureFlags.hideShareCreateGroup) return;
                if (pendingFlag[0]) return;
                pendingFlag[0] = true;
                MAIN.post(() -> { pendingFlag[0] = false; sweep(view); });
            };

            // The layout listener follows the view's window: it is added on attach and removed on
            // detach, and each attach also sweeps immediately.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                    sweep(v);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
            });
            // onViewAttachedToWindow does not fire for a view that is already attached, so this
            // case registers the listener directly.
            if (view.isAttachedToWindow()) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void sweep(View view) {
        for (int id : buttonIds) {
            View v = view.findViewById(id);
            // Views already GONE are left alone, which avoids redundant setVisibility calls on
            // every sweep.
            if (v != null && v.getVisibility() != View.GONE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private static void ensureIds(Resources res, String pkg) {
        if (idsResolved) return;
        // Unresolved names are skipped and the array trimmed, e.g. if two of the three names
        // resolve, copyOf keeps only those two ids.
        int[] tmp = new int[BUTTONS.length];
        int n = 0;
        for (String name : BUTTONS) {
            int id = res.getIdentifier(name, "id", pkg);
            if (id != 0) tmp[n++] = id;
        }
        buttonIds = Arrays.copyOf(tmp, n);

        for (String name : LAYOUTS) {
            int id = res.getIdentifier(name, "layout", pkg);
            if (id != 0) layoutIds.add(id);
        }
        idsResolved = true;
    }

    private static void collapse(View v) {
        // Besides GONE, the layout params are set to zero width and height where the view has any.
        v.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            lp.width = 0;
            lp.height = 0;
            v.setLayoutParams(lp);
        }
    }
}
