// Stand-in for the libxposed API's XposedModule (the host framework, which no registry here serves):
// the entry type a modern module extends. It forwards the framework interface to the base the
// framework hands in, and hears of each package the framework loads into the process.
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface {

    private final XposedInterface base;

    public XposedModule(XposedInterface base) {
        this.base = base;
    }

    public void onPackageLoaded(PackageLoadedParam param) {}

    public interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    @Override public HookBuilder hook(Executable origin) { return base.hook(origin); }
    @Override public Invoker<?, Method> getInvoker(Method method) { return base.getInvoker(method); }
    @Override public <T> CtorInvoker<T> getInvoker(Constructor<T> constructor) { return base.getInvoker(constructor); }
    @Override public void log(int priority, String tag, String msg) { base.log(priority, tag, msg); }
    @Override public void log(int priority, String tag, String msg, Throwable tr) { base.log(priority, tag, msg, tr); }
    @Override public SharedPreferences getRemotePreferences(String group) { return base.getRemotePreferences(group); }
    @Override public ApplicationInfo getApplicationInfo() { return base.getApplicationInfo(); }
    @Override public int getApiVersion() { return base.getApiVersion(); }
    @Override public String getFrameworkName() { return base.getFrameworkName(); }
    @Override public String getFrameworkVersion() { return base.getFrameworkVersion(); }
    @Override public long getFrameworkVersionCode() { return base.getFrameworkVersionCode(); }
}
