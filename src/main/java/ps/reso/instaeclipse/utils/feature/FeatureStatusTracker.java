/*
 * Records, in a concurrent set shared by every hook thread, each feature name that reported its
 * hooks installed; FeatureManager checks the set to warn about enabled features missing from it.
 */
package ps.reso.instaeclipse.utils.feature;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Which features installed their hooks; the Logs tab counts the "hooked" lines this writes. */
public final class FeatureStatusTracker {

    private static final Set<String> HOOKED = ConcurrentHashMap.newKeySet();

    private FeatureStatusTracker() {}

    /** One log line per feature, however often a hook reports in. */
    public static void setHooked(String feature) {
        if (HOOKED.add(feature)) ModuleLog.line("(InstaEclipse) ✅ " + feature + " hooked");
    }

    static boolean isHooked(String feature) {
        return HOOKED.contains(feature);
    }
}
