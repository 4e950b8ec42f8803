package ps.reso.instaeclipse.mods.ghost;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Stops IG's local recent-search persistence.
 *
 * <p>DexKit pins the recent-search cache class from its
 * "Error saving recent searches. Clearing results." string and the add
 * method from its {@code Ljava/util/List;->add(ILjava/lang/Object;)V} call
 * (static methods excluded). A before-hook that sets a null result skips
 * the method, so the new entry is not stored.
 *
 * <p>A valid {@link DexKitCache} resolves the method without the DexKit
 * search; the search result is cached on success.
 */
public final class SearchHistoryHook {

    private static final String TAG = "(IE|SearchHistory) ";
    private static final String CACHE_KEY = "RecentSearchCache_add";

    private SearchHistoryHook() {
    }

    public static void install(DexKitBridge dexKit, ClassLoader cl) {
        try {
            Method target = null;

            // The cache is only read when valid; a null load falls through to the DexKit search.
            if (DexKitCache.isCacheValid()) {
                target = DexKitCache.loadMethod(CACHE_KEY, cl);
            }

            if (target == null) {
                // Pin the class by its persistence-error string.
                FindMethod anchorQuery = FindMethod.create();
                anchorQuery.matcher(MethodMatcher.create()
                        .usingStrings("Error saving recent searches. Clearing results."));

                List<MethodData> anchorMethods =
                        DexKitQueryCache.findMethod(dexKit, anchorQuery);
                if (anchorMethods.isEmpty()) {
                    ModuleLog.line(TAG + "❌ RecentSearchCache not found");
                    return;
                }

                // Only the first match's class is used; further matches are ignored.
                String outerClass = anchorMethods.get(0).getClassName();

                // The instance add method with a single non-List parameter
                // that calls List.add(int, Object).
                FindMethod addQuery = FindMethod.create();
                // DexKit narrows by shape and call only. The static and List-parameter exclusions
                // are applied by reflection below.
                addQuery.matcher(MethodMatcher.create()
                        .declaredClass(outerClass)
                        .paramCount(1)
                        .returnType("void")
                        .addInvoke("Ljava/util/List;->add(ILjava/lang/Object;)V"));

                List<MethodData> adders =
                        DexKitQueryCache.findMethod(dexKit, addQuery);
                for (MethodData md : adders) {
                    Method m = md.getMethodInstance(cl);
                    // The first instance method whose single parameter is not a List wins; search
                    // order decides among several.
                    if (!Modifier.isStatic(m.getModifiers())
                            && m.getParameterTypes()[0] != List.class) {
                        target = m;
                        break;
                    }
                }
                if (target == null) {
                    ModuleLog.line(TAG + "❌ add method not found in " + outerClass);
                    return;
                }
                // Saved only after both searches succeed, so a failed lookup leaves nothing
                // cached.
                DexKitCache.saveMethod(CACHE_KEY, target);
            }

            // The hook is installed whatever the flag's value.
            XposedBridge.hookMethod(target, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    // The flag is read on every call, so toggling it applies without re-hooking.
                    // The null result skips the original body.
                    if (FeatureFlags.disableSearchHistory) param.setResult(null);
                }
            });

            FeatureStatusTracker.setHooked("DisableSearchHistory");
            ModuleLog.line(TAG + "✅ "
                    + target.getDeclaringClass().getName() + "." + target.getName());
        } catch (Throwable t) {
            // Any failure leaves the method unhooked and the feature not marked as hooked.
            ModuleLog.line(TAG + "❌ " + t);
        }
    }
}
