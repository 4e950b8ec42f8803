package ps.reso.instaeclipse;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.github.libxposed.api.StandInXposed;
import io.github.libxposed.api.XposedModule;
import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.utils.core.DexKitCache;

/**
 * Plays the framework and the host for tests: a fresh libxposed stand-in loads the module into
 * com.instagram.android (with its own class loader, as a new process would have), then the host
 * creates its Application. call() runs a hooked member the way the host would.
 */
public final class ModuleHost {

    public final StandInXposed framework;
    public final Application app;

    private ModuleHost(StandInXposed framework, Application app) {
        this.framework = framework;
        this.app = app;
    }

    public static ModuleHost start() throws Throwable {
        return start(Collections.emptyMap());
    }

    /**
     * Starts with DexKitCache also holding these lookups (a Method, a List of Methods or a String per key)
     * for this host build, as a device would after DexKit ran once.
     */
    @SuppressWarnings("unchecked")
    public static ModuleHost start(Map<String, Object> dexKit) throws Throwable {
        // Every entry first opens the cache for this host build. A Method or a String is then
        // saved under its key, and any other value is cast to a List of Methods, so a value of
        // another type fails with ClassCastException.
        for (Map.Entry<String, Object> e : dexKit.entrySet()) {
            if (e.getValue() instanceof Method) {
                cacheLookups(e.getKey());
                DexKitCache.saveMethod(e.getKey(), (Method) e.getValue());
            } else if (e.getValue() instanceof String) {
                cacheLookups(e.getKey());
                DexKitCache.saveString(e.getKey(), (String) e.getValue());
            } else {
                cacheLookups(e.getKey(), ((List<Method>) e.getValue()).toArray(new Method[0]));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        StandInXposed framework = new StandInXposed(app.getApplicationInfo());
        // An empty subclass gives each start its own loader object, which delegates every class to
        // the test's loader.
        ClassLoader hostLoader = new ClassLoader(ModuleHost.class.getClassLoader()) { };
        ApplicationInfo hostInfo = new ApplicationInfo();
        // The same file that cacheLookups measures, so the build that is cached and the build that
        // is loaded are one.
        hostInfo.sourceDir = hostApk().getPath();
        new Module(framework).onPackageLoaded(new XposedModule.PackageLoadedParam() {
            @Override public String getPackageName() { return "com.instagram.android"; }
            @Override public ApplicationInfo getApplicationInfo() { return hostInfo; }
            @Override public ClassLoader getClassLoader() { return hostLoader; }
        });
        ModuleHost host = new ModuleHost(framework, app);
        host.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), app);
        return host;
    }

    /**
     * Leaves lookups in DexKitCache as an earlier launch of this host build would have, so the
     * next start() installs the hook from them. Call before start().
     */
    public static void cacheLookups(String key, Method... methods) throws IOException {
        File apk = hostApk();
        // The key is the APK's length, a colon and its last-modified time. An empty temp file
        // gives a key that starts with 0:.
        DexKitCache.init(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dexkit_cache.json"),
                apk.length() + ":" + apk.lastModified());
        DexKitCache.saveMethods(key, Arrays.asList(methods));
    }

    /** One host APK for the run, so its build (size and time) is known before a start. */
    private static synchronized File hostApk() throws IOException {
        // Created once per run and empty, so every start and cacheLookups in the run sees the same
        // size and time.
        if (hostApk == null) hostApk = File.createTempFile("host", ".apk");
        return hostApk;
    }

    private static File hostApk;

    /** Changes a setting the way the companion does: its broadcast to the module in the host. */
    public void setPref(String key, Object value) {
        // The action is chosen by the value's type: Boolean, Integer, or anything else sent as a
        // String. A value of another type fails the String cast below.
        Intent update = new Intent(value instanceof Boolean ? "ps.reso.instaeclipse.ACTION_UPDATE_PREF"
                : value instanceof Integer ? "ps.reso.instaeclipse.ACTION_UPDATE_PREF_INT"
                : "ps.reso.instaeclipse.ACTION_UPDATE_PREF_STRING").putExtra("key", key);
        if (value instanceof Boolean) update.putExtra("value", (boolean) value);
        else if (value instanceof Integer) update.putExtra("value", (int) value);
        else update.putExtra("value", (String) value);
        app.sendBroadcast(update);
        // Idling the main looper delivers the broadcast before returning, so the next line of the
        // test already sees the new setting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public Object call(Executable member, Object self, Object... args) throws Throwable {
        return framework.call(member, self, args);
    }
}
