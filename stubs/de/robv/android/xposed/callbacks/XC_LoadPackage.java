// Stand-in for the legacy Xposed framework's XC_LoadPackage (the host program, which no registry
// here serves): the package-loaded parameters the framework hands to a module.
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    /**
     * This has fewer fields than Xposed's, which also carries processName and isFirstApplication.
     */
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
    }
}
