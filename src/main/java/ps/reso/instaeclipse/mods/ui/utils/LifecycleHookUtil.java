/*
 * Finds a named no-argument method on a host Activity class or its nearest superclass declaring
 * it, and installs an after-hook that calls back with the activity. hookAfter throws before
 * hooking anything when the class or method is missing.
 */
package ps.reso.instaeclipse.mods.ui.utils;

import android.app.Activity;

import java.lang.reflect.Method;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/** After-hooks one lifecycle method of a host Activity class, found by name. */
public final class LifecycleHookUtil {

    public interface Callback {
        void call(Activity activity, XC_MethodHook.MethodHookParam param);
    }

    private LifecycleHookUtil() {}

    /**
     * Hooks the nearest declaration of the no-arg {@code methodName} up className's superclass
     * chain. That declaration may be shared with other activities, so the callback only runs for
     * instances of className. Throws when the class or the method is missing.
     */
    public static void hookAfter(ClassLoader cl, String className, String methodName, Callback cb)
            throws ClassNotFoundException, NoSuchMethodException {
        // initialize=false loads the class without running its static initialisers.
        Class<?> target = Class.forName(className, false, cl);
        Method method = null;
        // getDeclaredMethod sees private methods but only those of c itself, hence the climb; it
        // stops at the first class declaring the name.
        for (Class<?> c = target; c != null && method == null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (method == null) throw new NoSuchMethodException(className + "." + methodName);
        XposedBridge.hookMethod(method, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                // A hook on a shared superclass method fires for every subclass, so other
                // activities are filtered out here. className must name an Activity subclass for
                // the cast to hold, and JitGuard.tick runs on every call, filtered or not.
                if (target.isInstance(param.thisObject)) cb.call((Activity) param.thisObject, param);
            }
        });
    }
}
