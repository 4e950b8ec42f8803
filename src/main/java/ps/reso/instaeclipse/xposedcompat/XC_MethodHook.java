/*
 * Holds a hook's priority and its two overridable callbacks, with the final callBefore and
 * callAfter as the entry points the backends call. MethodHookParam carries one hooked call: its
 * target, receiver and arguments, plus a result and a throwable that replace each other when a
 * callback sets them. setResult and setThrowable set returnEarly, while the backends record the
 * real outcome through setOutcome without touching that flag.
 */
package ps.reso.instaeclipse.xposedcompat;

import java.lang.reflect.Member;

/**
 * Backend-neutral form of the legacy {@code XC_MethodHook}: hooks subclass this, and the active
 * {@link HookBackend} runs {@link #callBefore} and {@link #callAfter} around the original.
 */
public class XC_MethodHook {

    /** Higher runs earlier; the backends hand it to the framework unchanged. */
    public final int priority;

    public XC_MethodHook() {
        // 50 is the default priority when a hook gives none.
        this(50);
    }

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    final void callBefore(MethodHookParam param) throws Throwable {
        // Package-private wrappers let the backends reach the protected callbacks without
        // subclassing.
        beforeHookedMethod(param);
    }

    final void callAfter(MethodHookParam param) throws Throwable {
        afterHookedMethod(param);
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        /** Set once a callback chose the outcome, so the original is skipped. */
        public boolean returnEarly;

        private Object result;
        private Throwable throwable;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            // Setting a result clears any throwable, so a callback can replace an exception with a
            // value.
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            // Setting a throwable clears the result, so hasThrowable alone tells which one the
            // call ends with.
            this.result = null;
            this.returnEarly = true;
        }

        /** The backends' own write of the call's outcome; it leaves returnEarly alone. */
        public void setOutcome(Object result, Throwable throwable) {
            this.result = result;
            this.throwable = throwable;
        }
    }

    /**
     * Handle returned by hookMethod for one installed hook.
     */
    public interface Unhook {
        Member getHookedMethod();

        void unhook();
    }
}
