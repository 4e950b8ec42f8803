/*
 * After install hooks androidx Fragment's performResume and performPause, each fragment is
 * searched by reflection for a DirectThreadKey field, whose id CurrentConversation resolves. A
 * resume stores that id in the shared volatile field and posts to the main thread. There
 * ThreadNames gets a chance to record the header's title, and then every listener is called. A
 * pause clears the field only if it still holds that thread. Listeners can be added at any time,
 * and only the first install for a given class loader hooks anything.
 */
package ps.reso.instaeclipse.utils.ghost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Follows the open DM thread. A thread screen is a fragment holding a DirectThreadKey, so every
 * resume of such a fragment is a thread opening, including a switch inside an activity that is
 * already resumed (which never reaches Activity.onResume). Listeners hear each one on the main
 * thread, which is where the thread-menu features add their entries.
 */
public final class CurrentThreadTracker {

    /**
     * Matched by type name, so the host class never has to be loaded here.
     */
    private static final String KEY = "com.instagram.model.direct.DirectThreadKey";

    public interface Listener {
        void onThreadOpened(Activity activity, String threadId);
    }

    /** Features may add listeners before install runs, and while the main thread reads the list. */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Read from worker threads (chat export, downloads). */
    private static volatile String current;
    /** The host class loader already hooked, so a repeated install does nothing. */
    private static ClassLoader installedFor;

    private CurrentThreadTracker() {}

    /**
     * installedFor is set before the hooks are tried, so after a failure a second install with the
     * same loader returns at once instead of retrying.
     */
    public static synchronized void install(ClassLoader cl) {
        if (installedFor == cl) return;
        installedFor = cl;
        try {
            // The host's androidx Fragment keeps its method names, like CurrentConversation uses.
            Class<?> fragment = Class.forName("androidx.fragment.app.Fragment", false, cl);
            hook(fragment.getDeclaredMethod("performResume"), true);
            hook(fragment.getDeclaredMethod("performPause"), false);
            ModuleLog.line("(IE|ThreadTracker) ✅ installed");
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadTracker) ❌ " + t);
        }
    }

    public static void addListener(Listener l) {
        // Nulls are dropped; adding the same listener twice makes it hear each opening twice.
        if (l != null) listeners.add(l);
    }

    /** The open thread's id (the DirectThreadKey's numeric id), or null. */
    public static String currentThreadId() {
        return current;
    }

    /**
     * The value of the first instance String field, walking up the superclasses (a
     * DirectThreadKey's mThreadId). Null on null input or any failure; never throws.
     */
    public static String firstStringField(Object o) {
        try {
            for (Class<?> c = o == null ? null : o.getClass(); c != null && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    // Fields of the runtime class are seen before those of its superclasses, each
                    // class in the order SafeReflect.fields gives.
                    if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                    f.setAccessible(true);
                    // Returns the first String field's value even when that value is null; later
                    // String fields are not tried.
                    return (String) f.get(o);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void hook(Method method, boolean resumed) {
        XposedBridge.hookMethod(method, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                String threadId = threadOf(p.thisObject);
                // Fragments without a thread key, the common case, leave current untouched on both
                // resume and pause.
                if (threadId == null) return;
                if (!resumed) {
                    // Leaving the thread; a switch resumes the next one after this pause.
                    if (threadId.equals(current)) current = null;
                    return;
                }
                // Set on the hook's thread before the post, so currentThreadId already names this
                // thread when listeners run.
                current = threadId;
                Object activity = activityOf(p.thisObject);
                // Posted, so listeners run after the resume has finished laying out the header.
                if (activity instanceof Activity) MAIN.post(() -> opened((Activity) activity, threadId));
            }
        });
    }

    private static void opened(Activity activity, String threadId) {
        ModuleLog.line("(IE|ThreadTracker) thread opened");
        // The name is tried before the listeners, and one listener's exception is logged without
        // stopping the rest.
        rememberName(activity, threadId, 0);
        for (Listener l : listeners) {
            try {
                l.onThreadOpened(activity, threadId);
            } catch (Throwable t) {
                ModuleLog.line("(IE|ThreadTracker) ⚠️ listener: " + t);
            }
        }
    }

    /** The header's title may be bound a little later: at most 10 tries 300 ms apart. */
    private static void rememberName(Activity activity, String threadId, int tries) {
        try {
            // tries runs from 0 to 9: the first try is immediate and the tenth comes about 2700 ms
            // later, unless remember succeeds first.
            if (ThreadNames.remember(activity, threadId) || tries >= 9) return;
            MAIN.postDelayed(() -> rememberName(activity, threadId, tries + 1), 300);
        } catch (Throwable ignored) {
        }
    }

    /** The thread id of the first DirectThreadKey field set on the fragment, or null. */
    private static String threadOf(Object fragment) {
        try {
            for (Class<?> c = fragment.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers()) || !f.getType().getName().equals(KEY)) continue;
                    f.setAccessible(true);
                    // A key whose id resolves to null is skipped, and the search goes on to the
                    // next matching field.
                    String id = CurrentConversation.threadIdOfKey(f.get(fragment));
                    if (id != null) return id;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object activityOf(Object fragment) {
        try {
            // Looks up the public getActivity; any failure gives null, and then no listener is
            // told.
            return fragment.getClass().getMethod("getActivity").invoke(fragment);
        } catch (Throwable t) {
            return null;
        }
    }
}
