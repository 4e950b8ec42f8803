package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * "Jump to first message" — a thread-menu item that scrolls the chat's
 * message list upward until neither its item count nor its scroll offset
 * changes for a while, so older pages keep loading on the way up.
 *
 * No DexKit: the {@code direct_thread_header} view is found by resource id,
 * the message list is the largest visible RecyclerView in the window, and it
 * is driven via reflection (getAdapter()/getItemCount()) and scrollBy().
 * A 5-minute timeout ends the loop. Tap while running to stop.
 */
public class JumpToFirstMessageHook {

    private static final String TAG = "ie_jump_first_btn";
    private static int threadHeaderId;
    private static int actionBarEndId;

    private static volatile Runnable running;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void install() {
        CurrentThreadTracker.addListener((activity, tk) -> {
            if (!FeatureFlags.jumpToFirstMessage) return;
            // Array slot used as a mutable counter inside the anonymous Runnable.
            final int[] tries = {0};
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    if (inject(activity)) return;
                    // At most 15 attempts 300 ms apart, so the last one runs about 4.5 s after the
                    // thread opens.
                    if (++tries[0] < 15) MAIN.postDelayed(this, 300);
                    else ModuleLog.line("(IE|JumpFirst) ⚠️ gave up: header="
                            + (threadHeaderId != 0 && activity.findViewById(threadHeaderId) != null)
                            + " unsentBtn=" + (activity.getWindow().getDecorView()
                            .findViewWithTag("ie_unsent_btn") != null)
                            + " endBtns=" + (actionBarEndId != 0
                            && activity.findViewById(actionBarEndId) != null));
                }
            }, 300);
        });
        ModuleLog.line("(IE|JumpFirst) ✅ installed");
        FeatureStatusTracker.setHooked("JumpToFirstMessage");
    }

    /** Adds the item to the open thread's menu once the header is shown. False means retry. */
    static boolean inject(Activity activity) {
        try {
            // Ids are cached after the first lookup. A result of 0 means not found, and the lookup
            // is then repeated on every call.
            if (threadHeaderId == 0) {
                threadHeaderId = activity.getResources()
                        .getIdentifier("direct_thread_header", "id", activity.getPackageName());
                actionBarEndId = activity.getResources()
                        .getIdentifier("action_bar_end_action_buttons", "id", activity.getPackageName());
            }
            View header = threadHeaderId != 0 ? activity.findViewById(threadHeaderId) : null;
            if (header == null) return false;

            // The "jump" key keeps the item from being added twice to the same menu.
            if (ThreadHeaderMenu.has(activity, "jump")) return true;
            ThreadHeaderMenu.add(activity, "jump",
                    I18n.t(activity, R.string.ig_jump_first_message),
                    () -> toggle(activity));
            ModuleLog.line("(IE|JumpFirst) ✅ added to the thread menu");
            return true;
        } catch (Throwable t) {
            ModuleLog.line("(IE|JumpFirst) ⚠️ inject: " + t);
            return true; // stop retrying after an error
        }
    }

    private static void toggle(Activity activity) {
        run(activity, null);
    }

    /** Scrolls the message list to the top; a call while running stops it. */
    static void run(Activity host, Runnable onDone) {
        if (running != null) {          // second tap stops, keeps what loaded
            MAIN.removeCallbacks(running);
            running = null;
            IeToast.makeText(host, I18n.t(host, R.string.ig_jump_first_stopped), Toast.LENGTH_SHORT).show();
            return;
        }
        View root = host.getWindow().getDecorView();
        View list = findMessageList(root);
        if (list == null) {
            ModuleLog.line("(IE|JumpFirst) ⚠️ message list not found");
            if (onDone != null) onDone.run();
            return;
        }
        IeToast.makeText(host, I18n.t(host, R.string.ig_jump_first_loading), Toast.LENGTH_SHORT).show();

        final long startedAt = System.currentTimeMillis();
        final long[] lastChangeTs = {System.currentTimeMillis()};
        // -1 when the adapter or count cannot be read. It then never changes, so only the offset
        // shows progress.
        final int[] lastCount = {itemCount(list)};
        final int[] lastOffset = {scrollOffset(list)};

        running = new Runnable() {
            @Override public void run() {
                // A stopped or replaced loop finds itself no longer current and exits without
                // rescheduling.
                if (running != this) return;
                // Ends silently, without a toast, if the list is detached or 5 minutes have
                // passed; onDone still runs.
                if (!list.isAttachedToWindow() || System.currentTimeMillis() - startedAt > 5 * 60 * 1000L) {
                    running = null;
                    if (onDone != null) onDone.run();
                    return;
                }
                // Scroll up four list heights, or nudge by one pixel when already at the top.
                list.scrollBy(0, list.canScrollVertically(-1) ? -list.getHeight() * 4 : -1);

                int count = itemCount(list);
                int offset = scrollOffset(list);
                // Either a new item count (older pages loaded) or a moved offset counts as
                // progress. About 3 s with no progress, roughly 12 ticks of 250 ms, ends the loop.
                if (count != lastCount[0] || offset != lastOffset[0]) {
                    lastCount[0] = count;
                    lastOffset[0] = offset;
                    lastChangeTs[0] = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastChangeTs[0] > 3000) {
                    running = null;
                    IeToast.makeText(host, I18n.t(host, R.string.ig_jump_first_done), Toast.LENGTH_SHORT).show();
                    if (onDone != null) onDone.run();
                    return;
                }
                MAIN.postDelayed(this, 250);
            }
        };
        MAIN.post(running);
    }

    private static int itemCount(View rv) {
        try {
            Object adapter = rv.getClass().getMethod("getAdapter").invoke(rv);
            if (adapter == null) return -1;
            for (Method m : SafeReflect.publicMethods(adapter.getClass()))
                if (m.getName().equals("getItemCount") && m.getParameterCount() == 0)
                    return (int) m.invoke(adapter);
        } catch (Throwable ignored) {}
        return -1;
    }

    /** Vertical scroll offset from computeVerticalScrollOffset, falling back to scrollY. */
    private static int scrollOffset(View rv) {
        try {
            // The method is protected on View, hence getDeclaredMethod and setAccessible. The call
            // still dispatches to the RecyclerView override.
            Method m = View.class.getDeclaredMethod("computeVerticalScrollOffset");
            m.setAccessible(true);
            return (int) m.invoke(rv);
        } catch (Throwable ignored) { return rv.getScrollY(); }
    }

    /** Largest visible RecyclerView-descendant in the tree — the message list. */
    private static View findMessageList(View root) {
        // Stack-based depth-first walk. Only a strictly taller match replaces the current best, so
        // ties keep the first one found.
        ArrayDeque<View> dq = new ArrayDeque<>();
        dq.push(root);
        View best = null;
        while (!dq.isEmpty()) {
            View v = dq.pop();
            if (v.getVisibility() == View.VISIBLE && isRecyclerView(v.getClass())
                    && v.isShown() && (best == null || v.getHeight() > best.getHeight()))
                best = v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dq.push(g.getChildAt(i));
            }
        }
        return best;
    }

    /**
     * Matches by class name along the superclass chain, so app subclasses count without the module
     * referencing RecyclerView directly.
     */
    private static boolean isRecyclerView(Class<?> c) {
        while (c != null) {
            if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
            c = c.getSuperclass();
        }
        return false;
    }
}
