/*
 * Adds a Download row to the reel options menu by reusing the post menu's builders and dispatchers
 * with a reel-specific locator. It also provides the on-screen carousel lookup that both reel and
 * post downloads use. indexIn walks the view tree depth-first with an explicit stack, recognizes
 * pagers and lists by class name, and calls their methods by reflection.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.luckypray.dexkit.DexKitBridge;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Reel downloads: a Download row in the reel's options menu, and the carousel position on screen. */
public final class ReelDownloadHook {

    private ReelDownloadHook() {}

    public static void install(DexKitBridge bridge, ClassLoader cl) {
        int hooked = new OptionMenu("(IE|ReelDL) ",
                // The reel menu is itself the holder of its media.
                param -> SelectedMediaAdapter.findReelMenuMedia(param.thisObject, ((Method) param.method).getDeclaringClass()))
                .row(R.string.ig_dl_title, (activity, media, sheet) ->
                        SelectedMediaDownloads.captureAndShowPost(activity, media, "reel",
                                count -> findCarouselIndexFromView(activity, count)))
                .install(PostDownloadContextMenuHook.builders(bridge, cl), PostDownloadContextMenuHook.dispatchers(bridge, cl));
        ModuleLog.line("(IE|ReelDL) " + (hooked > 0 ? "✅ reel menu hooks: " : "❌ reel menu not found: ") + hooked);
    }

    /** The index of the carousel item on screen, or -1. Reads views only. */
    static int findCarouselIndexFromView(Context ctx, int childCount) {
        // A context that is not an Activity falls back to UIHookManager's current activity.
        Activity activity = ctx instanceof Activity ? (Activity) ctx : UIHookManager.getCurrentActivity();
        if (activity == null || activity.getWindow() == null) return -1;
        return indexIn(activity.getWindow().getDecorView(), childCount);
    }

    /**
     * The shown page of the first visible pager or horizontal list under root that holds exactly
     * childCount items: a pager's current item, or the list child nearest its left edge.
     */
    static int indexIn(View root, int childCount) {
        Deque<View> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            View v = stack.pop();
            // A hidden view and its whole subtree are skipped, so an off-screen pager with the
            // same item count is not picked.
            if (!v.isShown()) continue;
            String name = v.getClass().getName();
            try {
                // The adapter's item count must equal childCount. For example, a 4-item carousel
                // only matches a pager whose adapter reports 4, which keeps other pagers on screen
                // from answering.
                if (name.contains("ViewPager") && count(v, "getAdapter", "getItemCount", "getCount") == childCount) {
                    return (int) v.getClass().getMethod("getCurrentItem").invoke(v);
                }
                if (name.contains("RecyclerView") && count(v, "getAdapter", "getItemCount", null) == childCount
                        && ((ViewGroup) v).getChildCount() > 0) {
                    ViewGroup list = (ViewGroup) v;
                    // The child whose left edge is closest to 0 counts as the shown page; children
                    // at left -900 and 180 give the second one.
                    View nearest = list.getChildAt(0);
                    for (int i = 1; i < list.getChildCount(); i++) {
                        View c = list.getChildAt(i);
                        if (Math.abs(c.getLeft()) < Math.abs(nearest.getLeft())) nearest = c;
                    }
                    Method position = v.getClass().getMethod("getChildAdapterPosition", View.class);
                    return (int) position.invoke(v, nearest);
                }
            } catch (Throwable ignored) {
                // Not the kind of view it looked like; keep looking.
            }
            // Children of every group are pushed, including a pager or list that did not match, so
            // nested carousels are still found.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) stack.push(g.getChildAt(i));
            }
        }
        return -1;
    }

    /**
     * Reads the adapter's item count, trying altCounter when counter does not exist; returns -1
     * when there is no adapter.
     */
    private static int count(View v, String adapterGetter, String counter, String altCounter) throws Exception {
        Object adapter = v.getClass().getMethod(adapterGetter).invoke(v);
        if (adapter == null) return -1;
        try {
            return (int) adapter.getClass().getMethod(counter).invoke(adapter);
        } catch (NoSuchMethodException e) {
            if (altCounter == null) throw e;
            return (int) adapter.getClass().getMethod(altCounter).invoke(adapter);
        }
    }
}
