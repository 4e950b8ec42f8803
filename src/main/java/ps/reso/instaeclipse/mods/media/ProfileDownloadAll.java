/*
 * Collects one profile's posts from the on-screen grid and downloads them in bulk. start finds the
 * grid and asks how many posts to take, and askNumber handles a typed count. collect then runs a
 * loop on the main handler: each pass walks the grid adapter's object graph with gather to find
 * new Media objects, keeps the ones whose captured owner matches the username, and fakes a swipe
 * with swipeUp to load more. When collection ends, the list is sorted newest first, trimmed, and
 * passed to confirm, whose button schedules download. The static busy and downloading flags stop a
 * second run from starting while one is still in progress.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * "Download all" for a profile: keeps scrolling the profile grid, collecting
 * every {@code Media} whose owner is the profile, lets the user pick how many
 * of the newest to keep, then downloads them through
 * {@link SelectedMediaDownloads}.
 */
public final class ProfileDownloadAll {

    /**
     * Compared by exact class name in gather, so a subclass of this type would not be recognised
     * as a post.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";
    private static final String TAG = "(IE|ProfileDL) ";
    // Collection ends once no new post turned up for this long.
    private static final long IDLE_MS = 6000L;
    // Extra posts collected beyond the limit, so pinned posts don't cut the newest ones short.
    private static final int PINNED_SLACK = 3;

    /**
     * No instances are made, and all state lives in static fields.
     */
    private ProfileDownloadAll() {}

    /**
     * Every delayed step runs on the UI thread: collection passes, swipe moves, staggered
     * downloads and the button re-enable.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in collect. Cleared when the run is abandoned, finds nothing, is cancelled, its dialog
     * is dismissed before downloading, or its last download job has run.
     */
    private static boolean busy;
    /**
     * Stays true from download until the last staggered job runs, so confirm's dismiss handler
     * leaves busy for download to clear.
     */
    private static boolean downloading;

    /**
     * Dialog entry i maps to LATEST[i]. The entries after these are "all" and "custom".
     */
    private static final int[] LATEST = new int[]{12, 30, 50, 100};

    public static void start(final Activity a, final String username) {
        if (a == null || busy) return;
        // Checking here avoids asking for a count when there is nothing to scroll. collect checks
        // again because the grid may be gone by the time a choice is made.
        View grid = findGrid(a.getWindow().getDecorView());
        if (grid == null) {
            toast(a, I18n.t(a, R.string.ig_profile_dl_none));
            return;
        }
        // Four presets plus "all" and "custom" make six entries.
        CharSequence[] items = new CharSequence[LATEST.length + 2];
        for (int i = 0; i < LATEST.length; i++) {
            items[i] = I18n.t(a, R.string.ig_profile_dl_latest, LATEST[i]);
        }
        items[LATEST.length] = I18n.t(a, R.string.ig_profile_dl_all);
        items[LATEST.length + 1] = I18n.t(a, R.string.ig_profile_dl_custom);
        new IeDialog(a)
                .title(I18n.t(a, R.string.ig_profile_dl_how_many))
                .choices(items, -1, which -> {
                    // Index 4 passes limit 0, which collect treats as no limit. Index 5 opens the
                    // number prompt.
                    if (which < LATEST.length) collect(a, username, LATEST[which]);
                    else if (which == LATEST.length) collect(a, username, 0);
                    else askNumber(a, username);
                })
                .show();
    }

    private static void askNumber(final Activity a, final String username) {
        IeDialog dlg = new IeDialog(a)
                .title(I18n.t(a, R.string.ig_profile_dl_how_many));
        final EditText input = dlg.input(I18n.t(a, R.string.ig_profile_dl_number_hint));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dlg.secondary(a.getString(android.R.string.cancel), () -> {});
        dlg.primary(a.getString(android.R.string.ok), () -> {
            int n = 0;
            // Empty, non-numeric or overflowing text throws and leaves n at 0. Zero and negative
            // values start nothing, so the dialog just closes.
            try { n = Integer.parseInt(input.getText().toString().trim()); }
            catch (Throwable ignored) {}
            if (n > 0) collect(a, username, n);
        });
        dlg.show();
        // Pop the keyboard so the number can be typed right away.
        input.requestFocus();
        input.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // If the input service is unavailable, the keyboard is simply not requested.
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 150);
    }

    /** Scrolls the grid and collects the profile's posts until idle, stopped or enough are found. */
    private static void collect(final Activity a, final String username, final int limit) {
        // A second call while a run is active is ignored.
        if (busy) return;
        View grid = findGrid(a.getWindow().getDecorView());
        if (grid == null) {
            toast(a, I18n.t(a, R.string.ig_profile_dl_none));
            return;
        }
        busy = true;
        // This is a one-element holder so the anonymous Runnable can read the grid.
        final View[] gridRef = {grid};
        final List<SelectedMediaDownloads.Captured> found = new ArrayList<>();
        // Kept across passes and compared by identity, so a Media object that stays on screen
        // after a scroll is captured only once. Objects from other owners are recorded here too,
        // so they are never captured again.
        final Set<Object> known = Collections.newSetFromMap(new IdentityHashMap<>());

        final IeDialog dlg = new IeDialog(a)
                .title(I18n.t(a, R.string.ig_profile_download_all))
                .message(I18n.t(a, R.string.ig_profile_dl_collecting, 0));
        final boolean[] stop = {false};
        // Stopping ends collection and goes on with what was found so far.
        dlg.secondary(I18n.t(a, R.string.ig_comment_search_stop), () -> stop[0] = true);
        // Not cancelable, so the Stop button is the only way to end collection early.
        dlg.cancelable(false);
        dlg.show();

        // Starting from now means a profile with no matching posts ends after about IDLE_MS.
        final long[] lastGrowth = {System.currentTimeMillis()};

        final Runnable step = new Runnable() {
            @Override
            public void run() {
                // If the activity is closing or the grid has detached, the run is dropped: busy is
                // cleared and nothing is downloaded.
                if (a.isFinishing() || a.isDestroyed() || !gridRef[0].isAttachedToWindow()) {
                    busy = false;
                    dlg.dismiss();
                    return;
                }
                List<Object> all = new ArrayList<>();
                // If adapterOf returns null, gather skips the null root and this pass finds
                // nothing.
                gather(adapterOf(gridRef[0]), known, all);
                int before = found.size();
                for (Object m : all) {
                    try {
                        // Posts whose capture throws are skipped silently. The owner comparison
                        // ignores case.
                        SelectedMediaDownloads.Captured c = SelectedMediaDownloads.capture(a, m, "post");
                        if (username.equalsIgnoreCase(c.media.owner)) found.add(c);
                    } catch (Throwable ignored) {}
                }
                // The idle timer is reset only by new matching posts, not by other owners' media.
                if (found.size() != before) lastGrowth[0] = System.currentTimeMillis();
                dlg.message(I18n.t(a, R.string.ig_profile_dl_collecting, found.size()));
                // Done once nothing new turned up for IDLE_MS, or enough posts are collected.
                boolean atEnd = System.currentTimeMillis() - lastGrowth[0] > IDLE_MS;
                // For example, with limit 12 collection stops at 15 posts. A limit of 0 never
                // counts as enough.
                boolean enough = limit > 0 && found.size() >= limit + PINNED_SLACK;
                if (!stop[0] && !atEnd && !enough) {
                    // The swipe's moves finish after 12 × 16 = 192 ms, well within the 600 ms wait
                    // before the next pass.
                    swipeUp(a, gridRef[0]);
                    MAIN.postDelayed(this, TICK_MS);
                    return;
                }
                dlg.dismiss();
                // Sorting before trimming means the surplus that gets cut is the oldest. For
                // example, with 15 found and limit 12, entries 12 to 14 are cleared.
                newestFirst(found);
                // Keep only the newest `limit` posts.
                if (limit > 0 && found.size() > limit) {
                    found.subList(limit, found.size()).clear();
                }
                ModuleLog.line(TAG + username + ": " + found.size()
                        + " posts" + (stop[0] ? " (stopped)" : ""));
                // confirm also handles an empty list.
                confirm(a, found);
            }
        };
        // The first pass is posted rather than run inline, so it runs after the dialog is shown.
        MAIN.post(step);
    }

    /** Highest media id first = most recently posted. */
    private static void newestFirst(List<SelectedMediaDownloads.Captured> list) {
        // Sorts by descending numeric id. Ids that fail to parse count as 0 and sort last.
        list.sort((x, y) -> Long.compare(idOf(y), idOf(x)));
    }

    private static long idOf(SelectedMediaDownloads.Captured c) {
        try {
            String id = c.media.id;
            // With no underscore the whole id is parsed. A leading underscore (u == 0) also parses
            // the whole string, which fails and gives 0. A null id throws and gives 0.
            int u = id.indexOf('_'); // "3456789_1234" -> numeric prefix
            return Long.parseLong(u > 0 ? id.substring(0, u) : id);
        } catch (Throwable ignored) { return 0; }
    }

    private static void confirm(final Activity a, final List<SelectedMediaDownloads.Captured> list) {
        // The flag is released here because no dialog follows.
        if (list.isEmpty()) {
            busy = false;
            toast(a, I18n.t(a, R.string.ig_profile_dl_none));
            return;
        }
        IeDialog dlg = new IeDialog(a)
                .title(I18n.t(a, R.string.ig_profile_download_all))
                .message(I18n.t(a, R.string.ig_profile_dl_found, list.size()));
        // Cancelling releases the run.
        dlg.secondary(a.getString(android.R.string.cancel), () -> busy = false);
        // The primary button is disabled briefly so a stray double-tap doesn't start the download.
        View confirm = dlg.primary(I18n.t(a, R.string.ig_dl_title),
                () -> download(a, list));
        // If download has already set downloading, busy is left for the last download job to
        // clear.
        dlg.onDismiss(() -> { if (!downloading) busy = false; });
        dlg.show();
        // The button is disabled after show and re-enabled 800 ms later.
        confirm.setEnabled(false);
        confirm.setAlpha(0.4f);
        MAIN.postDelayed(() -> {
            confirm.setEnabled(true);
            confirm.setAlpha(1f);
        }, 800);
    }

    private static void download(final Activity a, final List<SelectedMediaDownloads.Captured> list) {
        // Post i starts at i × SPACING_MS. For example, three posts start at 0, 700 and 1400 ms.
        downloading = true;
        toast(a, I18n.t(a, R.string.ig_profile_dl_started, list.size()));
        // Staggered by SPACING_MS per post; busy is cleared after the last one has started.
        for (int i = 0; i < list.size(); i++) {
            final SelectedMediaDownloads.Captured c = list.get(i);
            final boolean last = i == list.size() - 1;
            MAIN.postDelayed(() -> {
                try {
                    // Carousels are downloaded child by child.
                    if (c.children.isEmpty()) {
                        // A non-null video selects the video path for that item.
                        SelectedMediaDownloads.start(a, c, c.video != null, true);
                    } else for (SelectedMediaDownloads.Captured child : c.children) {
                        SelectedMediaDownloads.start(a, child, child.video != null, true);
                    }
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "skip: "
                            + t.getClass().getSimpleName());
                }
                // This runs after the try/catch, so a failing last post still releases both flags.
                if (last) { downloading = false; busy = false; }
            }, i * SPACING_MS);
        }
    }

    // -------- scroll driver --------

    /** Simulates a finger swipe up over the grid: down, twelve moves 16 ms apart, then up. */
    private static final long SPACING_MS = 700;  // between downloads
    /**
     * A collection pass waits this long after each swipe.
     */
    private static final long TICK_MS = 600;     // between collection passes

    /**
     * Example with a visible box from 200 to 1800 on a 2000-pixel root: fromY is 1740 and toY is
     * max(260, 1740 − 900) = 840, a 900-pixel drag. With a box from 200 to 500: fromY is 440 and
     * toY is 260, only 180 pixels, so toY becomes max(60, −460) = 60.
     */
    private static void swipeUp(Activity a, View list) {
        final int STEPS = 12;
        View root = a.getWindow().getDecorView();
        Rect r = new Rect();
        // If the grid has no visible area, no gesture is sent.
        if (!list.getGlobalVisibleRect(r)) return;
        float x = r.centerX();
        float fromY = r.bottom - 60;
        // Travel about 45% of the screen, floored at the visible box; if that is
        // too short, ignore the box.
        float toY = Math.max(r.top + 60, fromY - root.getHeight() * 0.45f);
        if (fromY - toY < 200) toY = Math.max(60f, fromY - root.getHeight() * 0.45f);
        // Every event in the gesture shares this down time, as MotionEvent expects for one stroke.
        long down = SystemClock.uptimeMillis();
        dispatch(root, down, down, MotionEvent.ACTION_DOWN, x, fromY);
        for (int i = 1; i <= STEPS; i++) {
            // Linear steps: move i sits at fromY + (toY − fromY) × i / 12, so the last move lands
            // exactly on toY.
            final float y = fromY + (toY - fromY) * i / STEPS;
            final boolean lift = i == STEPS;
            MAIN.postDelayed(() -> {
                long now = SystemClock.uptimeMillis();
                dispatch(root, down, now, MotionEvent.ACTION_MOVE, x, y);
                // Lift off last, at the final position.
                if (lift) dispatch(root, down, now + 10, MotionEvent.ACTION_UP, x, y);
            }, i * 16L);
        }
    }

    private static void dispatch(View root, long down, long now, int action, float x, float y) {
        // Meta state 0 means no modifier keys are set.
        MotionEvent ev = MotionEvent.obtain(down, now, action, x, y, 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // The event is recycled even if dispatch throws.
        try { root.dispatchTouchEvent(ev); } finally { ev.recycle(); }
    }

    /**
     * Depth-first walk over shown views that returns the tallest RecyclerView with id
     * android.R.id.list, or null if there is none.
     */
    private static View findGrid(View root) {
        ArrayDeque<View> stack = new ArrayDeque<>();
        stack.push(root);
        View best = null;
        while (!stack.isEmpty()) {
            View v = stack.pop();
            // A hidden view's whole subtree is skipped, because its children are never pushed.
            if (!v.isShown()) continue;
            if (v.getId() == android.R.id.list
                    && isRecyclerView(v.getClass())
                    && (best == null || v.getHeight() > best.getHeight())) {
                best = v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) stack.push(g.getChildAt(i));
            }
        }
        return best;
    }

    // Checked by class name up the hierarchy, so subclasses count too.
    private static boolean isRecyclerView(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
        }
        return false;
    }

    private static Object adapterOf(View list) {
        try {
            // Found reflectively as a public method. Any failure, including a view without one,
            // yields null.
            return list.getClass().getMethod("getAdapter").invoke(list);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Breadth-first walk from the adapter through map values, collection elements, array items,
     * and the instance fields of classes whose names have the listed prefixes. Each Media object
     * seen for the first time across passes goes to out and is not walked into. The per-call seen
     * set stops cycles.
     */
    private static void gather(Object root, Set<Object> known, List<Object> out) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        q.add(new Object[]{root, 0});
        int visits = 0;
        // The counter includes nulls and repeats, so it caps the total work done in one pass.
        while (!q.isEmpty() && visits++ < 60000) {
            Object[] cell = q.poll();
            Object o = cell[0];
            int depth = (int) cell[1];
            if (o == null || !seen.add(o)) continue;
            String name = o.getClass().getName();
            if (name.equals(MEDIA)) {
                if (known.add(o)) out.add(o);
                continue;
            }
            // The root is at depth 0, so objects at depth 7 are still checked for Media but are
            // not expanded.
            if (depth >= 7) continue;
            if (o instanceof Map) {
                // If iteration throws partway, values already queued stay in the queue.
                try { for (Object v : ((Map) o).values()) q.add(new Object[]{v, depth + 1}); }
                catch (Throwable ignored) {}
                continue;
            }
            if (o instanceof Collection) {
                try { for (Object e : (Collection) o) q.add(new Object[]{e, depth + 1}); }
                catch (Throwable ignored) {}
                continue;
            }
            if (o instanceof Object[]) {
                for (Object e : (Object[]) o) q.add(new Object[]{e, depth + 1});
                continue;
            }
            boolean ig = name.startsWith("X.") || name.startsWith("com.instagram.")
                    || name.startsWith("androidx.recyclerview.") || name.startsWith("kotlinx.coroutines.flow.");
            // Objects of other classes are skipped unless they are maps, collections or arrays.
            if (!ig) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    // Static, primitive and String fields can't hold a post, so they are not
                    // queued.
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()
                            || f.getType() == String.class) continue;
                    try { f.setAccessible(true); q.add(new Object[]{f.get(o), depth + 1}); }
                    catch (Throwable ignored) {}
                }
            }
        }
    }

    private static void toast(Activity a, String msg) {
        // Used for the "nothing found" and "download started" messages.
        IeToast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }
}
