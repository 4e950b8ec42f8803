// Stand-in for the legacy Xposed framework's IXposedHookZygoteInit (the host program, which no
// registry here serves): the entry that hands a module its own APK path.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    /**
     * Unlike Xposed's, this has no startsSystemServer field.
     */
    final class StartupParam {
        public String modulePath;
    }
}
