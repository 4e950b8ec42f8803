/*
 * Carries package-load data in public mutable fields, filled in by the code that dispatches the
 * load and read by hooks; the outer class cannot be instantiated.
 */
package ps.reso.instaeclipse.xposedcompat;

import android.content.pm.ApplicationInfo;

/**
 * Stand-in for {@code de.robv.android.xposed.callbacks.XC_LoadPackage}.
 */
public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ApplicationInfo appInfo;
        public boolean isFirstApplication;
        public ClassLoader classLoader;
    }
}
