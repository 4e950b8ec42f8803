// Stand-in for the legacy Xposed framework's IXposedHookLoadPackage (the host program, which no
// registry here serves): the entry a module implements to hear of each loaded package.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Unlike Xposed's, this extends no IXposedMod.
 */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
