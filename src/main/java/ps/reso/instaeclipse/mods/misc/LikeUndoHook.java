/*
 * Intercepts liking in the host app so that a like can be confirmed through a dialog, held behind
 * a tap-to-cancel bar, or both, before the hooked sender runs. install finds the sender either
 * from the cache or through a DexKit string query. It hooks the sender to swallow the call and
 * later replay it by reflection through send. It then hooks View.performClick for heart buttons
 * and every (Activity, Media) void method on the sender's class. All paths meet in confirm and
 * hold, which run on the main thread and end in send, while the REPLAYING thread-local, the
 * replayingTap flag and the confirmedUntil window keep a confirmed like from being prompted twice.
 */
package ps.reso.instaeclipse.mods.misc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.mods.feed.HideSuggestedFeedItemsHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Like confirmation and "like hold".
 * <p>
 * The like sender is found at runtime by DexKit via the {@code source_of_like} /
 * {@code fetchLikeCount} strings and a {@code Media} parameter.
 * <p>
 * Like flow:
 * <ul>
 *   <li>{@code confirmLikes} ON: liking asks for confirmation before anything is sent;
 *       Yes sends the like, Cancel drops it.</li>
 *   <li>{@code likeUndo} ON: the like is held for a few seconds behind an UNDO bar
 *       before it is sent — tap the bar to cancel.</li>
 *   <li>Cancelling sends nothing — the hooked send-method is never called.</li>
 * </ul>
 */
public class LikeUndoHook {
    private static final String TAG = "(InstaEclipse | LikeUndo): ";
    private static final String CACHE_KEY = "LikeUndoSender";
    /**
     * How long a held like waits before send runs; the undo bar stays up this long unless it is
     * tapped.
     */
    private static final long DELAY_MS = 4000L;
    /** After a confirmed like, suppress re-prompting for this long. */
    private static final long CONFIRM_WINDOW_MS = 3000L;
    /**
     * Set by send around the reflective call on the calling thread, so both method hooks let the
     * replayed call through instead of swallowing it again.
     */
    private static final ThreadLocal<Boolean> REPLAYING = new ThreadLocal<>();

    /** True only while a confirmed heart tap is being replayed. */
    private static boolean replayingTap = false;
    /** Epoch ms: prompts are suppressed until then (the in-flight confirmed like). */
    private static volatile long confirmedUntil = 0;
    /**
     * Dialogs, the bar and the delayed send are all posted here, so they run on the main thread
     * whichever thread the hooked call came from.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Like-button ids looked up in the host's resources.
    private static final String[] HEARTS = {
            "row_feed_button_like", "row_feed_media_per_media_like_button",
            "clips_ufi_like_button"};
    /**
     * Filled lazily on the first click seen while confirmLikes is on; -1 is stored when no name
     * resolves, so the lookup is not retried on every click.
     */
    private static final Set<Integer> heartIds = new HashSet<>();

    public void install(DexKitBridge bridge) {
        // A cached method is used only while the cache is valid; otherwise, or if loading gives
        // null, the DexKit search below runs.
        Method m = DexKitCache.isCacheValid()
                ? DexKitCache.loadMethod(CACHE_KEY, Module.hostClassLoader) : null;
        if (m == null) {
            try {
                List<MethodData> hits = DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .usingStrings("source_of_like", "fetchLikeCount")
                                .returnType("void")));
                // Takes the first candidate with a Media parameter: if two void methods use both
                // strings but only the second takes a Media, the second one is hooked.
                for (MethodData md : hits) {
                    Method cand = md.getMethodInstance(Module.hostClassLoader);
                    boolean hasMedia = false;
                    for (Class<?> p : cand.getParameterTypes()) {
                        if (p.getName().equals("com.instagram.feed.media.Media")) {
                            hasMedia = true;
                            break;
                        }
                    }
                    if (hasMedia) {
                        m = cand;
                        break;
                    }
                }
                if (m == null) {
                    ModuleLog.line(TAG + "❌ like sender not found (" + hits.size() + " candidates)");
                    return;
                }
                // Saved only after a match, so a failed search is repeated on the next install.
                DexKitCache.saveMethod(CACHE_KEY, m);
            } catch (Throwable t) {
                // Any failure in the search or in reflection ends install with no hooks at all,
                // including the heart and entry hooks.
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        XposedBridge.hookMethod(m, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                // Inert unless an action is active; the replay bypass is essential.
                if (!(FeatureFlags.likeUndo || FeatureFlags.confirmLikes)
                        || REPLAYING.get() == Boolean.TRUE) return;
                // The Media argument is matched by exact class name, so a subclass instance does
                // not count.
                Object media = null;
                for (Object a : p.args) {
                    if (a != null && a.getClass().getName().equals("com.instagram.feed.media.Media")) {
                        media = a;
                        break;
                    }
                }
                if (media == null) return;
                if (!HideSuggestedFeedItemsHook.isLiked(media)) return; // only likes, never unlike
                // No prompt needed when confirmation is off or the like was just confirmed.
                boolean skipConfirm = !FeatureFlags.confirmLikes || System.currentTimeMillis() <= confirmedUntil;
                // Worked case: with confirmLikes off and likeUndo on, skipConfirm is true, so the
                // call is held with no dialog; with both off the earlier check has already
                // returned.
                if (skipConfirm && !FeatureFlags.likeUndo) return;
                Activity act = UIHookManager.getCurrentActivity();
                // Without a current Activity no dialog or bar can be shown, so the call goes ahead
                // unchanged.
                if (act == null) return;
                p.setResult(null); // swallow the underlying like
                Member hooked = p.method;
                Object thiz = p.thisObject;
                // A copy of the argument array is kept for the later replay through send.
                Object[] args = p.args.clone();
                if (skipConfirm) {
                    hold(act, hooked, thiz, args);                    // no prompt: straight to hold
                } else {
                    // The dialog is posted rather than shown inline, so the hooked call returns at
                    // once with a null result.
                    MAIN.post(() -> confirm(act, () -> {
                        if (FeatureFlags.likeUndo) hold(act, hooked, thiz, args);
                        else send(hooked, thiz, args);
                    }));
                }
            }
        });
        ModuleLog.line(TAG + "✅ Hooked " + m.getDeclaringClass().getName() + "." + m.getName());
        FeatureStatusTracker.setHooked("LikeUndo");
        // These two hooks are installed only after the sender hook succeeds, because both failure
        // paths above return first.
        hookHeartButtons();
        hookLikeEntry(m);
        FeatureStatusTracker.setHooked("ConfirmLikes");
    }

    /** Heart taps: UNLIKED heart + confirmLikes → hold the click now, prompt, replay
     *  it once confirmed. replayingTap lets the replayed click pass this hook. */
    private static void hookHeartButtons() {
        XposedBridge.hookAllMethods(View.class, "performClick", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                // replayingTap lets the replay's own performClick pass; it is set and cleared on
                // the main thread around that single call.
                if (!FeatureFlags.confirmLikes || replayingTap) return;
                View v = (View) p.thisObject;
                if (heartIds.isEmpty()) {
                    for (String n : HEARTS) {
                        int id = v.getResources().getIdentifier(n, "id",
                                v.getContext().getPackageName());
                        if (id != 0) heartIds.add(id);
                    }
                    if (heartIds.isEmpty()) heartIds.add(-1);
                }
                // A click on the heart itself or on a parent whose direct child is a heart both
                // count; deeper descendants are not searched.
                View heart = heartIds.contains(v.getId()) ? v : null;
                if (heart == null && v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount() && heart == null; i++)
                        if (heartIds.contains(g.getChildAt(i).getId())) heart = g.getChildAt(i);
                }
                // A selected heart is treated as already liked, so unlike taps pass with no
                // prompt.
                if (heart == null || heart.isSelected()) return;
                JitGuard.tick(p.method);
                final Activity act = activityOf(v.getContext());
                if (act == null) return;
                // Returning true reports the click as handled, so the original handler does not
                // run until the replay.
                p.setResult(true); // swallow: the like is held, not sent, until confirmed
                MAIN.post(() -> confirm(act, () -> {
                    // The window is opened before the replay, so for the next three seconds the
                    // sender and entry hooks reached by the replayed click skip their own prompt.
                    confirmedUntil = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
                    replayingTap = true;
                    try {
                        v.performClick();
                    } finally {
                        replayingTap = false;
                    }
                }));
            }
        });
    }

    /** Hooks every non-static (Activity, Media, ...) → void method on the sender's
     *  owner class and asks for confirmation before an unliked media gets liked. */
    private static void hookLikeEntry(Method sender) {
        int n = 0;
        // Only methods declared directly on the sender's class are scanned; inherited ones are
        // not.
        for (Method m : sender.getDeclaringClass().getDeclaredMethods()) {
            if (m.equals(sender) || m.getReturnType() != void.class
                    || Modifier.isStatic(m.getModifiers())) continue;
            boolean hasAct = false, hasMedia = false;
            for (Class<?> p : m.getParameterTypes()) {
                if (p == Activity.class) hasAct = true;
                if (p.getName().equals("com.instagram.feed.media.Media")) hasMedia = true;
            }
            if (!hasAct || !hasMedia) continue;
            XposedBridge.hookMethod(m, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // Skips during a replay from send or while the confirm window is open, so a
                    // like already confirmed is not prompted again.
                    if (!FeatureFlags.confirmLikes || REPLAYING.get() == Boolean.TRUE
                            || System.currentTimeMillis() <= confirmedUntil) return;
                    Object media = null;
                    for (Object a : p.args) {
                        if (a != null && a.getClass().getName().equals("com.instagram.feed.media.Media")) {
                            media = a;
                            break;
                        }
                    }
                    if (media == null) return;
                    if (HideSuggestedFeedItemsHook.isLiked(media)) return; // only likes
                    Activity act = UIHookManager.getCurrentActivity();
                    if (act == null) return;
                    p.setResult(null);
                    Member hooked = p.method;
                    Object thiz = p.thisObject;
                    Object[] args = p.args.clone();
                    // The replay bypasses the sender's hook, so a confirmed like is held here
                    // when likeUndo is on, as the sender's own prompt does.
                    MAIN.post(() -> confirm(act, () -> {
                        confirmedUntil = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
                        if (FeatureFlags.likeUndo) hold(act, hooked, thiz, args);
                        else send(hooked, thiz, args);
                    }));
                }
            });
            // Counts the hooked methods for the log line below.
            n++;
        }
        ModuleLog.line(TAG + "like entry hooks=" + n);
    }

    /** Walk a context chain to its Activity. Last resort: the current Activity. */
    private static Activity activityOf(Context ctx) {
        // Unwraps ContextWrapper layers until an Activity appears; a context that is not a
        // wrapper, or a chain with no Activity, falls back to the current Activity, which may be
        // null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return UIHookManager.getCurrentActivity();
    }

    private static void hold(Activity act, Member m, Object thiz, Object[] args) {
        ModuleLog.line(TAG + "like held for " + DELAY_MS + " ms");
        MAIN.post(() -> {
            // A one-element array lets the tap lambda set a flag that the delayed task reads; both
            // run on the main thread.
            final boolean[] cancelled = {false};
            final View bar = showBar(act, () -> cancelled[0] = true);
            // If showBar failed and returned null, nothing can set cancelled, so the like is sent
            // when the delay ends.
            MAIN.postDelayed(() -> {
                // Has no effect when a tap already removed the bar, since its parent is then null.
                removeBar(bar);
                if (cancelled[0]) {
                    ModuleLog.line(TAG + "like cancelled by UNDO");
                    IeToast.makeText(act, I18n.t(act, R.string.ig_like_undo_cancelled),
                            Toast.LENGTH_SHORT).show();
                } else {
                    send(m, thiz, args);
                }
            }, DELAY_MS);
        });
    }

    private static void confirm(Activity act, Runnable yes) {
        try {
            IeDialog d = new IeDialog(act)
                    .title(I18n.t(act, R.string.ig_confirm_like_title))
                    .message(I18n.t(act, R.string.ig_confirm_like_message));
            // decided only tells a Yes or Cancel apart from other dismissals for the log line; any
            // dismissal without Yes sends nothing.
            final boolean[] decided = {false};
            d.secondary(act.getString(android.R.string.cancel), () -> decided[0] = true);
            d.primary(I18n.t(act, R.string.ig_confirm_like_yes), () -> {
                decided[0] = true;
                yes.run();
            });
            d.onDismiss(() -> {
                if (!decided[0]) ModuleLog.line(TAG + "like not confirmed");
            });
            d.show();
        } catch (Throwable t) {
            // If building or showing the dialog throws, the like stays swallowed and is never
            // sent.
            ModuleLog.line(TAG + "⚠️ confirm: " + t);
        }
    }

    private static void send(Member m, Object thiz, Object[] args) {
        try {
            // Set before invoke and removed in finally, so calls the invoked method makes on this
            // thread pass both method hooks, and later calls do not.
            REPLAYING.set(Boolean.TRUE);
            // The cast holds because each Member passed here comes from a hook installed on a
            // Method.
            Method method = (Method) m;
            method.setAccessible(true);
            method.invoke(thiz, args);
            ModuleLog.line(TAG + "like sent");
        } catch (Throwable t) {
            // Logged, not rethrown.
            ModuleLog.line(TAG + "⚠️ send failed: " + t);
        } finally {
            REPLAYING.remove();
        }
    }

    /** Bottom floating bar: tap it to cancel the held like. */
    private static View showBar(Activity act, Runnable onTap) {
        try {
            // The decor view is a FrameLayout, so FrameLayout.LayoutParams with bottom-centre
            // gravity place the bar.
            ViewGroup content = (ViewGroup) act.getWindow().getDecorView();
            float dp = act.getResources().getDisplayMetrics().density;

            TextView tv = new TextView(act);
            tv.setText(I18n.t(act, R.string.ig_like_undo_bar));
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(15);
            tv.setGravity(Gravity.CENTER);
            // Sizes are in dp scaled by the density: at density 3 the 16 dp side padding is 48 px
            // and the 110 dp bottom margin is 330 px.
            tv.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xEE262626);
            bg.setCornerRadius(12 * dp);
            tv.setBackground(bg);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.bottomMargin = (int) (110 * dp);
            // A tap marks the like cancelled and removes the bar at once; the delayed task still
            // runs and shows the cancel toast.
            tv.setOnClickListener(v -> {
                onTap.run();
                removeBar(v);
            });
            content.addView(tv, lp);
            return tv;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ bar: " + t);
            // Returning null leaves hold with no bar to remove and no way to cancel the like.
            return null;
        }
    }

    private static void removeBar(View bar) {
        // A null bar or a bar that is already detached is ignored.
        if (bar != null && bar.getParent() instanceof ViewGroup)
            ((ViewGroup) bar.getParent()).removeView(bar);
    }
}
