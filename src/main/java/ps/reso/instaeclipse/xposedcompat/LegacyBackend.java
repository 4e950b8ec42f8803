/*
 * Adapts each HookBackend call to the legacy de.robv Xposed static API. hook wraps the local
 * callback in a legacy XC_MethodHook subclass; around each before and after phase, mirror copies
 * the legacy param into a local MethodHookParam and writeBack copies the receiver, arguments and
 * any changed outcome back, so edits made by the callback reach the legacy framework.
 * companionPrefs lazily creates one XSharedPreferences and reloads it on every read.
 */
package ps.reso.instaeclipse.xposedcompat;

import de.robv.android.xposed.XSharedPreferences;

import java.lang.reflect.Member;
import java.util.Map;

/** Forwards every call to the legacy de.robv.android.xposed.XposedBridge. */
public final class LegacyBackend implements HookBackend {

    /**
     * Created on the first companionPrefs call and reused afterwards; that method's synchronized
     * lock guards it.
     */
    private XSharedPreferences companion;

    @Override
    public XC_MethodHook.Unhook hook(Member member, XC_MethodHook callback) {
        // The local callback's priority is handed to the legacy hook, so ordering against other
        // hooks follows it.
        final de.robv.android.xposed.XC_MethodHook.Unhook u =
                de.robv.android.xposed.XposedBridge.hookMethod(member, new de.robv.android.xposed.XC_MethodHook(callback.priority) {

            @Override
            protected void beforeHookedMethod(de.robv.android.xposed.XC_MethodHook.MethodHookParam param) throws Throwable {
                // A fresh mirror is built for each phase, so the after phase sees what the before
                // phase set only through the legacy param that writeBack updated.
                XC_MethodHook.MethodHookParam mirrored = mirror(param);
                callback.callBefore(mirrored);
                writeBack(mirrored, param);
            }

            @Override
            protected void afterHookedMethod(de.robv.android.xposed.XC_MethodHook.MethodHookParam param) throws Throwable {
                XC_MethodHook.MethodHookParam mirrored = mirror(param);
                callback.callAfter(mirrored);
                writeBack(mirrored, param);
            }
        });

        // The returned handle simply delegates to the legacy Unhook.
        return new XC_MethodHook.Unhook() {
            @Override public Member getHookedMethod() { return u.getHookedMethod(); }
            @Override public void unhook() { u.unhook(); }
        };
    }

    private static XC_MethodHook.MethodHookParam mirror(de.robv.android.xposed.XC_MethodHook.MethodHookParam param) {
        XC_MethodHook.MethodHookParam mirrored = new XC_MethodHook.MethodHookParam();
        mirrored.method = param.method;
        mirrored.thisObject = param.thisObject;
        // Only the array reference is assigned, so element edits by the callback act on the legacy
        // param's own array.
        mirrored.args = param.args;
        // Pre-load the outcome so before-callbacks can suppress / replace the call.
        mirrored.setOutcome(param.getResult(), param.getThrowable());
        return mirrored;
    }

    /**
     * With returnEarly set the outcome is always written; otherwise it is written only when result
     * or throwable differs by reference (!=) from the legacy param's, so replacing "a" with a
     * distinct but equal string still counts as a change. A throwable wins over a result.
     */
    private static void writeBack(XC_MethodHook.MethodHookParam mirrored, de.robv.android.xposed.XC_MethodHook.MethodHookParam original) {
        original.thisObject = mirrored.thisObject;
        original.args = mirrored.args;
        // Propagate return-early / result changes either from before-hook or after-hook.
        if (mirrored.returnEarly) {
            if (mirrored.getThrowable() != null) original.setThrowable(mirrored.getThrowable());
            else original.setResult(mirrored.getResult());
        } else if (mirrored.getThrowable() != original.getThrowable()
                || mirrored.getResult() != original.getResult()) {
            if (mirrored.getThrowable() != null) original.setThrowable(mirrored.getThrowable());
            else original.setResult(mirrored.getResult());
        }
    }

    @Override
    public Object invokeOriginal(Member member, Object thisObject, Object[] args) throws Throwable {
        return de.robv.android.xposed.XposedBridge.invokeOriginalMethod(member, thisObject, args);
    }

    @Override
    public void log(String message, Throwable throwable) {
        // The message and the throwable go out as separate legacy log lines.
        de.robv.android.xposed.XposedBridge.log(message);
        if (throwable != null) de.robv.android.xposed.XposedBridge.log(throwable);
    }

    @Override
    public synchronized Map<String, ?> companionPrefs() {
        try {
            if (companion == null) {
                // The package and preference names are fixed; reload before getAll picks up values
                // the app wrote since the last read, and any failure returns null, which
                // CompanionPrefs turns into an empty map.
                companion = new XSharedPreferences("ps.reso.instaeclipse", "instaeclipse_cache");
            }
            companion.reload();
            return companion.getAll();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public String name() {
        return "legacy XposedBridge " + de.robv.android.xposed.XposedBridge.getXposedVersion();
    }
}
