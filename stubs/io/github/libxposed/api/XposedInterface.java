// Stand-in for the libxposed API's XposedInterface (the host framework, which no registry here
// serves): only the members this project calls. StandInXposed is the framework side.
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    HookBuilder hook(Executable origin);

    Invoker<?, Method> getInvoker(Method method);

    <T> CtorInvoker<T> getInvoker(Constructor<T> constructor);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    SharedPreferences getRemotePreferences(String group);

    /** The module's own application info (its APK path). */
    ApplicationInfo getApplicationInfo();

    int getApiVersion();

    String getFrameworkName();

    String getFrameworkVersion();

    long getFrameworkVersionCode();

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookHandle intercept(Hooker hooker);
    }

    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object proceed(Object[] args) throws Throwable;

        Object proceedWith(Object thisObject, Object[] args) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface Invoker<T extends Invoker<T, U>, U extends Executable> {
        enum Type { ORIGIN, CHAIN }

        T setType(Type type);

        Object invoke(Object thisObject, Object... args) throws InvocationTargetException, IllegalAccessException;
    }

    interface CtorInvoker<T> extends Invoker<CtorInvoker<T>, Constructor<T>> {
        T newInstance(Object... args) throws InvocationTargetException, IllegalAccessException, InstantiationException;

        Object invokeSpecial(Object thisObject, Object... args) throws InvocationTargetException, IllegalAccessException;
    }
}
