/*
 * Follows the host's resumed Activity by after-hooking Activity.onResume for every activity class.
 * Each resume replaces the weak current reference, hands a newly seen activity once to
 * FancyBioFontHook's and StoryTrayHook's watchers, and starts a companion pull. getCurrentActivity
 * and dialogHost read that reference, so until install runs they can only return null or the given
 * context.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.utils.core.CompanionSync;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

/** Tracks the host's foreground Activity, which the hooks use to show their UI. */
public final class UIHookManager {

    /** Weak, so a finished Activity can be collected; volatile, since hooks read it off the UI thread. */
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);
    /** Activities already handed to the watchers, which follow their layout from then on. */
    private static final Set<Activity> WATCHED = Collections.newSetFromMap(new WeakHashMap<>());

    private UIHookManager() {}

    public static void install() {
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                Activity activity = (Activity) param.thisObject;
                // The last resume always wins, and nothing clears the reference on pause, which is
                // why getCurrentActivity checks isFinishing and isDestroyed.
                current = new WeakReference<>(activity);
                // add returns true only on an activity's first resume, so watchers are attached
                // once per instance however often it returns. The WeakHashMap drops collected
                // activities.
                if (WATCHED.add(activity)) {
                    FancyBioFontHook.watchActivity(activity);
                    StoryTrayHook.watchActivity(activity);
                }
                // Back in the foreground: take what changed in the companion meanwhile.
                CompanionSync.pullAsync(activity);
            }
        });
        ModuleLog.line("(InstaEclipse) activity tracking installed");
    }

    /** The last resumed host Activity that is still alive, or null. */
    public static Activity getCurrentActivity() {
        Activity a = current.get();
        // A paused but living activity is still returned; only a collected, finishing or destroyed
        // one gives null.
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /** A context that can show a dialog: the Activity behind ctx, else the current one, else ctx. */
    public static Context dialogHost(Context ctx) {
        // Follows the ContextWrapper base chain, so a wrapper around an Activity still yields that
        // Activity. The loop ends at the first context that is not a ContextWrapper.
        for (Context c = ctx; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) return c;
        }
        Activity a = getCurrentActivity();
        // ctx is the last fallback, so the result is null only when ctx is null and no activity is
        // current.
        return a != null ? a : ctx;
    }
}
