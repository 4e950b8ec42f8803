/*
 * Rewrites the app's relative "time ago" labels into absolute timestamps when the exactTimestamps
 * flag is on. install first asks DexKitCache for a previously resolved formatter method. If there
 * is none, it searches the host classes with DexKit and lets findFormatter pick a method by its
 * exact signature, then caches the result. The chosen method is hooked after it runs: its String
 * result is replaced with the timestamp formatted by TimestampFormat, using the user's pattern and
 * the locale of the Resources argument.
 */
package ps.reso.instaeclipse.mods.misc;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.text.TimestampFormat;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

public class ExactTimestampHook {

    private static final String TAG = "(InstaEclipse | ExactTime): ";
    /**
     * Key under which the resolved method is stored in DexKitCache; changing it forces a fresh
     * DexKit search on the next start.
     */
    private static final String CACHE_KEY = "ExactTimestampFormatter";

    public void install(DexKitBridge bridge) {
        // Stays null unless the cache or the search yields a method, and the hook is installed
        // only when it is non-null.
        Method target = null;

        // Try cache
        if (DexKitCache.isCacheValid()) {
            // The cache is read only when isCacheValid says so; a miss leaves target null and
            // falls through to the DexKit search.
            target = DexKitCache.loadMethod(
                    CACHE_KEY,
                    Module.hostClassLoader
            );
        }

        // Resolve via DexKit
        if (target == null) {
            try {
                // Candidate classes are those DexKit finds using the listed date and time pattern
                // strings, which the formatter is expected to contain.
                List<ClassData> candidates =
                        DexKitQueryCache.findClass(
                                bridge,
                                FindClass.create().matcher(
                                        ClassMatcher.create().usingStrings(
                                                "%d:%02d:%02d",
                                                "MMMM d",
                                                "MMM d"
                                        )
                                )
                        );

                // The first candidate with a method of the expected shape wins, so the order
                // DexKit returns them in decides ties.
                for (ClassData cd : candidates) {
                    Class<?> clazz =
                            cd.getInstance(Module.hostClassLoader);

                    Method found = findFormatter(clazz);
                    if (found != null) {
                        target = found;
                        break;
                    }
                }

                if (target == null) {
                    ModuleLog.line(
                            TAG + "❌ formatter not found (" +
                                    candidates.size() + " candidate classes)");
                    // Returning here skips the hook and leaves the feature unmarked in
                    // FeatureStatusTracker.
                    return;
                }

                // Saved only after a successful search, so later starts can skip DexKit while the
                // cache stays valid.
                DexKitCache.saveMethod(CACHE_KEY, target);

            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        XposedBridge.hookMethod(target, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                // Ticked on every call, even when the feature is off.
                JitGuard.tick(p.method);

                // The flag is read per call, so toggling it takes effect without hooking again.
                if (!FeatureFlags.exactTimestamps) return;

                try {
                    // The casts rely on findFormatter having required primitive doubles at indices
                    // 4 and 5; both hold seconds, as the comparison with currentTimeMillis / 1000
                    // shows.
                    double tsSeconds = (double) p.args[4];
                    double now = (double) p.args[5];

                    // Only rewrite when the reference time is the current time
                    if (Math.abs(now - System.currentTimeMillis() / 1000.0) > 300) return;
                    // A zero, negative or future timestamp also keeps the original result.
                    if (tsSeconds <= 0 || tsSeconds > now) return;

                    Locale locale = Locale.getDefault();
                    Object a0 = p.args[0];
                    // Uses the first locale of the passed Resources' configuration, falling back
                    // to the JVM default when argument 0 is not a Resources.
                    if (a0 instanceof Resources) {
                        Configuration cfg =
                                ((Resources) a0).getConfiguration();
                        locale = cfg.getLocales().get(0);
                    }

                    // Seconds become milliseconds and the cast truncates, e.g. 1,000,000.5 s gives
                    // 1,000,000,500 ms.
                    Date d = new Date((long) (tsSeconds * 1000.0));
                    // Any exception in this block is swallowed, leaving the method's own result
                    // unchanged.
                    p.setResult(
                            TimestampFormat.format(
                                    FeatureFlags.exactTimestampFormat,
                                    d,
                                    locale
                            )
                    );

                } catch (Throwable ignored) {}
            }
        });

        ModuleLog.line(
                TAG + "✅ Hooked " +
                        target.getDeclaringClass().getName() +
                        "." + target.getName()
        );

        // Reached only after hookMethod returned without throwing.
        FeatureStatusTracker.setHooked("ExactTimestamps");
    }

    // Formatter discovery

    private static Method findFormatter(Class<?> clazz) {
        // Matches a static method returning String with exactly ten parameters: Resources first, a
        // boxed Integer at index 3, primitive doubles at 4 and 5, and primitive booleans at 6 to
        // 9; indices 1 and 2 are left unchecked.
        for (Method m : SafeReflect.methods(clazz)) {
            Class<?>[] p = m.getParameterTypes();

            if (!Modifier.isStatic(m.getModifiers()))
                continue;
            if (m.getReturnType() != String.class)
                continue;
            if (p.length != 10)
                continue;

            if (p[0] != Resources.class) continue;
            if (p[3] != Integer.class) continue;
            if (p[4] != double.class) continue;
            if (p[5] != double.class) continue;

            boolean boolsOk = true;
            // The loop ANDs all four checks, so any non-boolean among indices 6 to 9 rejects the
            // method.
            for (int i = 6; i < 10; i++) {
                boolsOk &= (p[i] == boolean.class);
            }
            if (!boolsOk) continue;

            return m;
        }
        return null;
    }
}
