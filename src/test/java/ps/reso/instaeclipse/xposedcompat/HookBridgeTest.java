/*
 * Runs the same hook scenarios on the legacy and the modern backend. The constructor flag chooses
 * the backend, installBackend sets it on XposedBridge before each test, and host() plays the host
 * calling a method so that the registered callbacks fire. Every hook is added to the hooks list so
 * that unhook() removes it after the test; the hooks sit on the shared Method and would otherwise
 * carry into the next run. Target counts how often a body ran in calls, which shows whether the
 * original ran.
 */
package ps.reso.instaeclipse.xposedcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.pm.ApplicationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.libxposed.api.StandInXposed;

/** The hook bridge on both backends, with the framework stand-ins playing the host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HookBridgeTest {

    public static class Target {
        /**
         * Counts how often a body ran, including fail, which throws.
         */
        int calls;

        public String greet(String who) {
            calls++;
            return "hi " + who;
        }

        public String fail() {
            calls++;
            throw new IllegalStateException("boom");
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> backends() {
        // These strings become the test names and the constructor argument.
        return Arrays.asList(new Object[]{"legacy"}, new Object[]{"modern"});
    }

    private final boolean modern;
    private StandInXposed framework;
    private final List<XC_MethodHook.Unhook> hooks = new ArrayList<>();
    private final Target target = new Target();

    public HookBridgeTest(String backend) {
        modern = backend.equals("modern");
    }

    @Before
    public void installBackend() {
        if (modern) {
            framework = new StandInXposed(new ApplicationInfo());
            XposedBridge.setBackend(new ModernBackend(framework));
        } else {
            XposedBridge.setBackend(new LegacyBackend());
        }
    }

    @After
    public void unhook() {
        for (XC_MethodHook.Unhook u : hooks) u.unhook();
    }

    private void hook(Method m, XC_MethodHook cb) {
        hooks.add(XposedBridge.hookMethod(m, cb));
    }

    /** The host calling m, run by the framework through the registered hooks. */
    private Object host(Method m, Object... args) throws Throwable {
        return modern ? framework.call(m, target, args)
                : de.robv.android.xposed.XposedBridge.callHooked(m, target, args);
    }

    private static Method greet() throws NoSuchMethodException {
        return Target.class.getMethod("greet", String.class);
    }

    @Test
    public void beforeSetResultSkipsTheOriginal() throws Throwable {
        hook(greet(), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult("replaced");
            }
        });
        assertEquals("replaced", host(greet(), "a"));
        // The original body never ran.
        assertEquals(0, target.calls);
    }

    @Test
    public void afterCallbackSeesAndReplacesResultOrThrowable() throws Throwable {
        List<Object> seen = new ArrayList<>();
        XC_MethodHook after = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                seen.add(param.hasThrowable() ? param.getThrowable().getMessage() : param.getResult());
                param.setResult("after:" + param.args[0]);
            }
        };
        // Registered before the after hook, this hook edits the argument that the body then
        // receives.
        hook(greet(), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                param.args[0] = "edited";
            }
        });
        hook(greet(), after);
        hook(Target.class.getMethod("fail"), new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                seen.add(param.getThrowable().getMessage());
                param.setResult("recovered");
            }
        });

        // The body returned "hi edited", which the after hook saw and replaced.
        assertEquals("after:edited", host(greet(), "a"));
        // The after hook sees the exception thrown by fail and replaces it with a result.
        assertEquals("recovered", host(Target.class.getMethod("fail")));
        assertEquals(Arrays.asList("hi edited", "boom"), seen);
        // Each body ran once.
        assertEquals(2, target.calls);
    }

    @Test
    public void throwingCallbacksLeaveTheCallAsItWas() throws Throwable {
        hook(greet(), new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult("half-done");
                throw new RuntimeException("before broke");
            }

            @Override protected void afterHookedMethod(MethodHookParam param) {
                param.setResult("lost");
                throw new RuntimeException("after broke");
            }
        });
        // The results set by both throwing callbacks are dropped, and the original result stands.
        assertEquals("hi a", host(greet(), "a"));
        assertEquals(1, target.calls);
    }

    @Test
    public void invokeOriginalMethodRunsTheOriginalBody() throws Throwable {
        hook(greet(), XC_MethodReplacement.returnConstant("hooked"));
        assertEquals("hooked", host(greet(), "a"));
        // invokeOriginalMethod skips the replacement and runs the body; this is the only body run
        // in the test.
        assertEquals("hi b", XposedBridge.invokeOriginalMethod(greet(), target, new Object[]{"b"}));
        assertEquals(1, target.calls);
    }

    @Test
    public void helpersHookADeclaredMethodAndRefuseAMissingOne() throws Throwable {
        hooks.add(XposedHelpers.findAndHookMethod(Target.class, "greet", String.class,
                XC_MethodReplacement.returnConstant("helped")));
        assertEquals("helped", host(greet(), "a"));
        // No greet(Integer) exists, so the lookup throws NoSuchMethodError.
        assertThrows(NoSuchMethodError.class, () -> XposedHelpers.findAndHookMethod(
                Target.class, "greet", Integer.class, XC_MethodReplacement.DO_NOTHING));
    }
}
