/*
 * Drives the legacy framework entry points in order. initZygote gets the test application's APK as
 * the module path, and handleLoadPackage then gets com.instagram.android with the test's class
 * loader and a new temporary APK as the host's sourceDir. XposedBridge.callHooked then runs
 * callApplicationOnCreate so that hooks on it take part, and the collected log is printed.
 */
package ps.reso.instaeclipse.examples;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * The module's start, with Robolectric as the Android host and the legacy framework stand-in:
 * the framework loads the module into com.instagram.android, the host creates its Application,
 * and the module's log is printed. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartExample {

    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Module module = new Module();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = app.getApplicationInfo().sourceDir;
        module.initZygote(startup);

        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = "com.instagram.android";
        lp.classLoader = getClass().getClassLoader();
        lp.appInfo = new ApplicationInfo();
        // A new empty temp file stands in for the host APK on each run, and is left in place
        // afterwards.
        lp.appInfo.sourceDir = File.createTempFile("host", ".apk").getPath();
        module.handleLoadPackage(lp);

        XposedBridge.callHooked(Instrumentation.class.getMethod("callApplicationOnCreate",
                Application.class), new Instrumentation(), app);
        System.out.println(ModuleLog.snapshot());
    }
}
