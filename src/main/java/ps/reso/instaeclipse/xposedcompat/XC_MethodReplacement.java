/*
 * Turns a hook into a full replacement: the final before phase calls replaceHookedMethod and
 * records its return value as the result, or its exception as the throwable, while the final after
 * phase does nothing, so subclasses only supply the replacement body.
 */
package ps.reso.instaeclipse.xposedcompat;

/** Minimal stand-in for {@code de.robv.android.xposed.XC_MethodReplacement}. */
public abstract class XC_MethodReplacement extends XC_MethodHook {

    /** Standard "no-op" replacement that returns null. */
    public static final XC_MethodReplacement DO_NOTHING = returnConstant(null);

    public XC_MethodReplacement() { super(); }
    public XC_MethodReplacement(int priority) { super(priority); }

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        try {
            Object result = replaceHookedMethod(param);
            param.setResult(result);
        } catch (Throwable t) {
            // The exception is stored, not thrown, so the backends pass it on to the hooked caller
            // as the call's own outcome.
            param.setThrowable(t);
        }
    }

    /** Convenience: always return a fixed value. */
    public static XC_MethodReplacement returnConstant(final Object result) {
        // Each call builds a new instance capturing the given value.
        return new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                return result;
            }
        };
    }

    @Override
    protected final void afterHookedMethod(MethodHookParam param) { /* no-op */ }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
