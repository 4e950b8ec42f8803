package ps.reso.instaeclipse;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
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
     * Starts with DexKitCache already holding these lookups (a Method, a List of Methods or a
     * String per key) for this host build, as a device would after DexKit ran once.
     */
    @SuppressWarnings("unchecked")
    public static ModuleHost start(Map<String, Object> dexKit) throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        StandInXposed framework = new StandInXposed(app.getApplicationInfo());
        ClassLoader hostLoader = new ClassLoader(ModuleHost.class.getClassLoader()) { };
        ApplicationInfo hostInfo = new ApplicationInfo();
        File apk = File.createTempFile("host", ".apk");
        hostInfo.sourceDir = apk.getPath();
        DexKitCache.init(new File(app.getFilesDir(), "dexkit_cache.json"), apk.length() + ":" + apk.lastModified());
        for (Map.Entry<String, Object> e : dexKit.entrySet()) {
            if (e.getValue() instanceof Method) DexKitCache.saveMethod(e.getKey(), (Method) e.getValue());
            else if (e.getValue() instanceof String) DexKitCache.saveString(e.getKey(), (String) e.getValue());
            else DexKitCache.saveMethods(e.getKey(), (List<Method>) e.getValue());
        }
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

    public Object call(Executable member, Object self, Object... args) throws Throwable {
        return framework.call(member, self, args);
    }
}
