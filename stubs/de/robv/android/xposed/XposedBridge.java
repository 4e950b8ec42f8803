// Stand-in for the legacy Xposed framework's XposedBridge (the host program, which no registry here
// serves): only the members this project calls, plus callHooked, which plays the host calling a
// hooked member so that examples and tests can run the registered callbacks.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    /**
     * This is always 93 here, while Xposed reports the version of the framework that is installed.
     */
    public static int getXposedVersion() {
        return 93;
    }

    /**
     * Any Member is accepted, including abstract ones, and the same callback can be added twice.
     * Xposed throws IllegalArgumentException for members that are not methods or constructors or
     * that are abstract, and it adds a callback only once.
     */
    public static XC_MethodHook.Unhook hookMethod(Member member, XC_MethodHook callback) {
        List<XC_MethodHook> list = HOOKS.computeIfAbsent(member, k -> new CopyOnWriteArrayList<>());
        list.add(callback);
        return new XC_MethodHook.Unhook() {
            @Override public Member getHookedMethod() { return member; }
            @Override public void unhook() { list.remove(callback); }
        };
    }

    public static Object invokeOriginalMethod(Member member, Object thisObject, Object[] args)
            throws Throwable {
        if (args == null) args = new Object[0];
        try {
            if (member instanceof Method) {
                Method m = (Method) member;
                m.setAccessible(true);
                return m.invoke(thisObject, args);
            }
            // Anything that is not a Method is cast to Constructor here, so other members fail
            // with ClassCastException where Xposed throws IllegalArgumentException.
            Constructor<?> c = (Constructor<?>) member;
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Runs member as the hooked host would: before-callbacks from the highest priority down, the
     * original unless one of them set an outcome, then after-callbacks in reverse order. A
     * callback that throws is logged and its effect dropped, as the framework does.
     */
    public static Object callHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = new ArrayList<>(HOOKS.getOrDefault(member, List.of()));
        hooks.sort(Comparator.comparingInt((XC_MethodHook h) -> h.priority).reversed());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (XC_MethodHook hook : hooks) {
            ran++;
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(null);
                param.returnEarly = false;
                continue;
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(member, param.thisObject, param.args));
            } catch (Throwable t) {
                param.setThrowable(t);
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable throwable = param.getThrowable();
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                if (throwable != null) param.setThrowable(throwable);
                else param.setResult(result);
            }
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }
}
