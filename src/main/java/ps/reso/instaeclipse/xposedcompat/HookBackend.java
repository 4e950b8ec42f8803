package ps.reso.instaeclipse.xposedcompat;

import java.lang.reflect.Member;
import java.util.Map;

/**
 * Bridge that lets InstaEclipse's hook code run unchanged whether Xposed is the legacy
 * de.robv.android.xposed API or the modern {@code io.github.libxposed.api} API.
 *
 * <p>It mirrors the subset of the legacy {@code XposedBridge} static surface that
 * InstaEclipse actually touches.
 */
public interface HookBackend {

    /** Hook {@code member}. Returns an {@link XC_MethodHook.Unhook} handle. */
    XC_MethodHook.Unhook hook(Member member, XC_MethodHook callback);

    /** Invoke the original (un-hooked) method body. */
    Object invokeOriginal(Member member, Object thisObject, Object[] args) throws Throwable;

    /** Log a message. Backend-specific routing happens here. */
    void log(String message, Throwable throwable);

    /** Read the settings map shipped from the InstaEclipse app. Returns null if unavailable. */
    Map<String, ?> companionPrefs();

    /** Short human-readable label for log lines. */
    String name();
}
