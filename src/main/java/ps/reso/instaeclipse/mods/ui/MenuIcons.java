package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

/**
 * Swaps the inline option icons on OUR menu rows for the app's Pano icons.
 * A row's icon is just an ImageView sibling to its text, so we target the two
 * ids INSIDE their container: [control_option_text] (the title) and
 * [control_option_icon] (its icon).
 *
 * Which rows we own comes from our own labels, resolved at runtime. The
 * drawables are loaded by name, so locale doesn't matter either: the label
 * just picks the drawable. Adding a row = one entry.
 */
public final class MenuIcons {

    private MenuIcons() {}

    /**
     * Null means rebuild. start() clears it on every menu open, so the labels follow the current
     * locale.
     */
    private static Map<String, String> iconsByLabel;

    // label per locale -> pano drawable, built once, cached
    @SuppressWarnings("DiscouragedApi")
    private static Map<String, String> icons() {
        if (iconsByLabel != null) return iconsByLabel;
        Application app = AndroidAppHelper.currentApplication();
        // Nothing is cached without an Application, so the next call tries again.
        if (app == null) return new HashMap<>();
        Map<String, String> m = new HashMap<>();
        // Keys are the exact displayed titles of our rows. Two labels with the same text would
        // share one entry.
        m.put(I18n.t(app, R.string.ig_media_info_title),                                            "instagram_info_pano_outline_24");
        m.put(I18n.t(app, R.string.ig_playback_speed_title),                                        "instagram_circle_play_pano_outline_24");
        m.put(I18n.t(app, R.string.ig_post_counts_title),                                           "instagram_heart_pano_outline_24");
        m.put(I18n.t(app, R.string.ig_download_choice_copy_image), "instagram_photo_pano_outline_24");
        m.put(I18n.t(app, R.string.ig_caption_copy_menu_item), "instagram_copy_pano_outline_24");
        m.put(I18n.t(app, R.string.ig_caption_translate_menu_item),                      "instagram_translate_pano_outline_24");
        return iconsByLabel = m;
    }

    // starts several quick scans for freshly opened menus
    public static void fixSoon() {
        try { start(); } catch (Throwable t) { ModuleLog.line(TAG + "start: " + t); }
    }

    private static void start() {
        long now = SystemClock.uptimeMillis();
        // A call within 300 ms of the last start is ignored; two fixSoon calls 100 ms apart
        // schedule one scan.
        if (now - lastStart < 300) return;   // Robustness against double scheduling
        lastStart = now;
        iconsByLabel = null;
        final int[] tries = {0};
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                boolean found = false;
                try {
                    for (View v : rootViews()) found |= watch(v);
                } catch (Throwable t) { ModuleLog.line(TAG + t); }
                // Up to 25 scans in all: the first at 60 ms, the last at 60 + 24 × 80 = 1980 ms.
                if (!found && ++tries[0] < 25) MAIN.postDelayed(this, 80);
            }
        }, 60);
    }

    // active: apply + watch for changes
    private static boolean watch(View root) {
        // Only roots that hold one of our rows get a listener.
        if (!apply(root)) return false;
        try { listen(root); } catch (Throwable t) { ModuleLog.line(TAG + "listen: " + t); }
        return true;
    }

    // each draw pass of the menu triggers a throttled/debounced apply,
    // so rows rebuilt after the open get their icons too.
    private static void listen(View root) {
        // put returns the previous value, so a non-null result means this root is already being
        // listened to.
        if (WATCHED.put(root, Boolean.TRUE) != null) return;
        final long[] last = {0};                       // throttle: max 1 apply/80 ms
        final Runnable run = () -> apply(root);
        final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
            long t = SystemClock.uptimeMillis();
            // every ~80 ms: cheap. Otherwise debounced so that
            // the final rebuild always gets converged.
            if (t - last[0] > 80) { last[0] = t; apply(root); }
            else { root.removeCallbacks(run); root.postDelayed(run, 100); }
            return true;                               // always draw on the original frame
        };
        root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View c) {}
            public void onViewDetachedFromWindow(View c) {
                // On detach, both the listener and the entry go, so a re-attached root can be
                // watched again.
                c.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                WATCHED.remove(c);
                c.removeOnAttachStateChangeListener(this);
            }
        });
    }

    private static boolean apply(View root) {
        try { return applyUnsafe(root); }
        catch (Throwable t) { ModuleLog.line(TAG + "apply: " + t); return false; }
    }

    private static boolean applyUnsafe(View root) {
        android.content.Context ctx = root.getContext();
        int idText = ctx.getResources().getIdentifier("control_option_text", "id", ctx.getPackageName());
        int idIcon = ctx.getResources().getIdentifier("control_option_icon", "id", ctx.getPackageName());
        // Without both ids nothing can match. Returning false keeps start retrying.
        if (idText == 0 || idIcon == 0) return false;
        Map<String, String> icons = icons();

        boolean done = false;
        Deque<View> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            View v = stack.pop();
            if (v.getId() == idText && v instanceof TextView) {
                // a row title. Owned (in our map) ⇒ swap its icon
                TextView tv = (TextView) v;
                String name = tv.getText() == null ? null : icons.get(tv.getText().toString());
                if (name != null) {
                    ViewParent row = v.getParent();
                    // The icon is searched only under the title's direct parent, so it must sit in
                    // the same row container.
                    View iconView = row instanceof ViewGroup
                            ? ((ViewGroup) row).findViewById(idIcon) : null;
                    if (iconView instanceof ImageView) {
                        ImageView iv = (ImageView) iconView;
                        int res = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
                        // Falls back to the name without "_pano", e.g.
                        // "instagram_info_pano_outline_24" becomes "instagram_info_outline_24".
                        if (res == 0) res = ctx.getResources().getIdentifier(name.replace("_pano", ""), "drawable", ctx.getPackageName());
                        if (res != 0 && !Integer.valueOf(res).equals(APPLIED.get(iv))) {
                            iv.setImageResource(res);
                            APPLIED.put(iv, res);
                        }
                    }
                    // Counts as found even with no icon, so start stops retrying once one of our
                    // rows exists.
                    done = true;   // our row, icon handled (or none available)
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) stack.push(g.getChildAt(i));
            }
        }
        return done;
    }

    // all root views of the process, so a menu in any window is found;
    // falls back to the current activity's decor view.
    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object g = wmg.getMethod("getInstance").invoke(null);
            Field fv = wmg.getDeclaredField("mViews");
            fv.setAccessible(true);
            // The copy is taken under the global instance's lock, so windows added or removed
            // meanwhile do not disturb the iteration.
            synchronized (g) { return new ArrayList<>((List<View>) fv.get(g)); }
        } catch (Throwable t) {
            // The fallback yields only the current activity's decor view, so menus in other
            // windows are not found.
            List<View> out = new ArrayList<>();
            Activity a = UIHookManager.getCurrentActivity();
            if (a != null && a.getWindow() != null) out.add(a.getWindow().getDecorView());
            return out;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // the drawable already applied per icon: we repaint ONLY if it changed,
    // otherwise setImageResource -> invalidate -> pre-draw -> apply ->
    // infinite loop hammering the UI thread.
    private static final Map<ImageView, Integer> APPLIED =
            Collections.synchronizedMap(new WeakHashMap<>());

    // which roots we listen to (detached ones are dropped) → each menu watched ONCE.
    private static final Map<View, Boolean> WATCHED =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final String TAG = "(IE|MenuIcons) ";
    private static volatile long lastStart;  // debounce contra doble programación
}
