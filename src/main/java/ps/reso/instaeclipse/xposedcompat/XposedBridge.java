/*
 * Static entry point holding one process-wide HookBackend and forwarding hooking, original
 * invocation and logging to it. setBackend must run before any hook or invoke call, or backend()
 * throws IllegalStateException; only the two log methods tolerate a missing backend by writing to
 * logcat instead. hookAllMethods and hookAllConstructors collect the handles from hookMethod, so
 * every hook passes the same member checks.
 */
package ps.reso.instaeclipse.xposedcompat;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import ps.reso.instaeclipse.utils.core.SafeReflect;

/**
 * Drop-in shim that preserves the subset of the legacy {@code XposedBridge} static API
 * used by InstaEclipse hooks. Routes every call through the active {@link HookBackend}.
 */
public final class XposedBridge {

    private XposedBridge() {}

    /**
     * Volatile so a backend installed on one thread is seen by hooks running on others; the last
     * setBackend call wins.
     */
    private static volatile HookBackend backend;

    public static void setBackend(HookBackend b) {
        backend = b;
    }

    public static HookBackend backend() {
        HookBackend b = backend;
        if (b == null) {
            throw new IllegalStateException("InstaEclipse: no Xposed backend installed");
        }
        return b;
    }

    // -------------------------------------------------------------------------
    // Public API mirrored from legacy XposedBridge
    // -------------------------------------------------------------------------

    public static XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        // Rejects fields and other members here, before the modern backend's cast to Executable
        // could fail.
        if (!(method instanceof Method) && !(method instanceof Constructor)) {
            throw new IllegalArgumentException(
                    "Only methods and constructors can be hooked: " + method);
        }
        // Abstract methods have no body to intercept.
        if (Modifier.isAbstract(method.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + method);
        }
        return backend().hook(method, callback);
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(
            Class<?> clazz, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> set = new HashSet<>();
        for (Method m : SafeReflect.methods(clazz)) {
            // Matches by name alone, so every overload is hooked; abstract ones are skipped
            // instead of making hookMethod throw, and a name with no match yields an empty set.
            if (m.getName().equals(methodName) && !Modifier.isAbstract(m.getModifiers())) {
                set.add(hookMethod(m, callback));
            }
        }
        return set;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(
            Class<?> clazz, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> set = new HashSet<>();
        for (Constructor<?> c : SafeReflect.constructors(clazz)) {
            // Every constructor gets the same callback instance.
            set.add(hookMethod(c, callback));
        }
        return set;
    }

    public static Object invokeOriginalMethod(
            Member method, Object thisObject, Object[] args) throws Throwable {
        return backend().invokeOriginal(method, thisObject, args);
    }

    /** Fire-and-forget log line; falls back to logcat when no backend is installed. */
    public static void log(String text) {
        // Reads the field directly instead of calling backend(), so logging before setup never
        // throws.
        HookBackend b = backend;
        if (b != null) b.log(text, null);
        else Log.i("InstaEclipse", text);
    }

    public static void log(Throwable t) {
        HookBackend b = backend;
        // String.valueOf turns a null throwable into the text "null" rather than failing.
        if (b != null) b.log(String.valueOf(t), t);
        else Log.e("InstaEclipse", String.valueOf(t), t);
    }
}
