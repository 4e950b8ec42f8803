package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.DialogUtils;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * The single menu button in a thread's header: every ghost feature registers
 * its entry here instead of adding its own button.
 *
 * <p>The first {@link #add} call creates and injects the button; later calls
 * just register entries on it.
 */
final class ThreadHeaderMenu {

    /**
     * The button is found again by this tag. has, add and reopen all take the first tagged view in
     * the decor.
     */
    static final String TAG = "ie_thread_menu";

    /** Display order of known entry keys; other keys follow in insertion order. */
    private static final String[] ORDER = {"unsent", "export", "jump", "read", "hide"};

    /** Per-button, per-feature entries (ordered). WeakKey: button GC'd → entries GC'd. */
    private static final Map<View, Map<String, Entry>> entries = new WeakHashMap<>();

    private record Entry(CharSequence label, Runnable action) {
    }

    private ThreadHeaderMenu() {
    }

    /** True if our button is currently live on the activity and already carries {@code key}. */
    static boolean has(Activity activity, String key) {
        View existing = activity.getWindow().getDecorView().findViewWithTag(TAG);
        Map<String, Entry> m = existing != null ? entries.get(existing) : null;
        return m != null && m.containsKey(key);
    }

    /**
     * Register (or update) {@code key}'s entry; the first registrar builds
     * and injects the button. Returns true on success.
     */
    static boolean add(Activity activity, String key, CharSequence label, Runnable action) {
        try {
            View button = activity.getWindow().getDecorView().findViewWithTag(TAG);
            // A rebuilt header loses the old button. The new one starts with an empty entry map,
            // so every feature must register again.
            if (button == null) button = createButton(activity);
            // Null when the thread header is not in the window yet.
            if (button == null) return false;

            Map<String, Entry> m = entries.get(button);
            if (m == null) {
                m = new LinkedHashMap<>();
                entries.put(button, m);
            }
            // Replacing an existing key keeps its original insertion position.
            m.put(key, new Entry(label, action));
            return true;
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadMenu) ⚠️ add " + key + ": " + t);
            return false;
        }
    }

    /**
     * Runs {@code inject} on the main thread until it reports success, since the header may come
     * up after the thread opens: at most 15 tries 300 ms apart, as JumpToFirstMessageHook retries.
     */
    static void whenShown(BooleanSupplier inject) {
        Handler main = new Handler(Looper.getMainLooper());
        int[] tries = {0};
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    if (inject.getAsBoolean()) return;
                } catch (Throwable t) {
                    ModuleLog.line("(IE|ThreadMenu) ⚠️ inject: " + t);
                    return;
                }
                if (++tries[0] < 15) main.postDelayed(this, 300);
            }
        });
    }

    /** Re-open the menu of the current button, if any. */
    static void reopen(Activity activity) {
        try {
            View button = activity.getWindow().getDecorView().findViewWithTag(TAG);
            if (button != null) show(button);
        } catch (Throwable ignored) {
        }
    }

    // ----- internals -----

    private static View createButton(Activity activity) {
        String pkg = activity.getPackageName();
        int headerId = activity.getResources().getIdentifier("direct_thread_header", "id", pkg);
        int backId = activity.getResources().getIdentifier("action_bar_button_back", "id", pkg);
        View header = headerId != 0 ? activity.findViewById(headerId) : null;
        if (header == null) return null;

        // Place the button in the back button's row; fall back to the header
        // itself if that row is missing.
        View row = backId != 0 ? activity.findViewById(backId) : null;
        ViewGroup container;
        int idx;
        if (row != null && row.getParent() instanceof ViewGroup) {
            container = (ViewGroup) row.getParent();
            int backIdx = container.indexOfChild(row);
            // After the back arrow in LTR; before it in RTL (header mirrors).
            idx = container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? backIdx : backIdx + 1;
        } else if (header instanceof ViewGroup) {
            container = (ViewGroup) header;
            idx = 0;
        } else {
            return null;
        }

        ImageView button = new ImageView(activity);
        button.setTag(TAG);
        Drawable icon = DialogUtils.moduleIcon(R.drawable.ic_tune, Color.WHITE);
        if (icon != null) button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        float d = activity.getResources().getDisplayMetrics().density;
        // 9dp padding inside a 40dp square. At density 2.0 that is 80px with 18px padding, leaving
        // 44px for the icon.
        int pad = (int) (9 * d);
        button.setPadding(pad, pad, pad, pad);
        button.setContentDescription(I18n.t(activity, R.string.ig_thread_menu));
        int size = (int) (40 * d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(lp);
        button.setOnClickListener(v -> show(v));

        try {
            // addView rejects an index past the child count, so it is clamped. If insertion still
            // throws, the button is appended at the end.
            container.addView(button, Math.min(idx, container.getChildCount()));
        } catch (Throwable t) {
            container.addView(button);
        }
        ModuleLog.line("(IE|ThreadMenu) ✅ button injected in " + container.getClass().getSimpleName());
        return button;
    }

    private static void show(View button) {
        Map<String, Entry> m = entries.get(button);
        // No dialog is shown while no feature has registered.
        if (m == null || m.isEmpty()) return;

        List<Entry> ordered = new ArrayList<>();
        // Known keys come first in ORDER, then the rest in insertion order. For example, {hide, x,
        // read} shows as read, hide, x.
        for (String k : ORDER) {
            Entry e = m.get(k);
            if (e != null) ordered.add(e);
        }
        for (Map.Entry<String, Entry> e : m.entrySet()) {
            if (!Arrays.asList(ORDER).contains(e.getKey())) ordered.add(e.getValue());
        }

        CharSequence[] labels = new CharSequence[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) labels[i] = ordered.get(i).label();

        new IeDialog(button.getContext())
                .title(I18n.t(button.getContext(), R.string.ig_thread_menu))
                .choices(labels, -1, idx -> {
                    try {
                        // idx indexes the list captured when the dialog opened, so labels and
                        // actions stay aligned. A failing action is logged and does not propagate.
                        ordered.get(idx).action().run();
                    } catch (Throwable t) {
                        ModuleLog.line("(IE|ThreadMenu) ⚠️ action: " + t);
                    }
                })
                .show();
    }
}
