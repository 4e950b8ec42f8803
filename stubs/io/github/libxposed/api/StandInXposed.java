// Stand-in for the libxposed framework itself (the host program, which no registry here serves):
// it keeps the interceptors that hook() registers and, through call(), plays the host calling a
// hooked member so that examples and tests can run them. Remote preferences are a preferences file
// of the running app per group, the same store the service stand-in hands to the companion.
package io.github.libxposed.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInXposed implements XposedInterface {

    private static final class Interceptor {
        final int priority;
        final Hooker hooker;

        Interceptor(int priority, Hooker hooker) {
            this.priority = priority;
            this.hooker = hooker;
        }
    }

    private final Map<Executable, List<Interceptor>> hooks = new ConcurrentHashMap<>();
    private final ApplicationInfo moduleInfo;

    public StandInXposed(ApplicationInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            private int priority = 50;

            @Override public HookBuilder setPriority(int p) {
                priority = p;
                return this;
            }

            @Override public HookHandle intercept(Hooker hooker) {
                List<Interceptor> list = hooks.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>());
                Interceptor entry = new Interceptor(priority, hooker);
                list.add(entry);
                return () -> list.remove(entry);
            }
        };
    }

    /** Plays the host calling origin: the interceptors from the highest priority, then the original. */
    public Object call(Executable origin, Object thisObject, Object... args) throws Throwable {
        List<Interceptor> chain = new ArrayList<>(hooks.getOrDefault(origin, List.of()));
        chain.sort(Comparator.comparingInt((Interceptor i) -> i.priority).reversed());
        return next(chain, 0, origin, thisObject, args);
    }

    private Object next(List<Interceptor> chain, int index, Executable origin, Object thisObject,
                        Object[] args) throws Throwable {
        if (index == chain.size()) return original(origin, thisObject, args);
        return chain.get(index).hooker.intercept(new Chain() {
            @Override public Object getThisObject() { return thisObject; }
            @Override public List<Object> getArgs() { return Arrays.asList(args.clone()); }
            @Override public Object proceed(Object[] a) throws Throwable {
                return next(chain, index + 1, origin, thisObject, a);
            }
            @Override public Object proceedWith(Object self, Object[] a) throws Throwable {
                return next(chain, index + 1, origin, self, a);
            }
        });
    }

    private static Object original(Executable origin, Object thisObject, Object[] args) throws Throwable {
        try {
            origin.setAccessible(true);
            if (origin instanceof Method) return ((Method) origin).invoke(thisObject, args);
            return ((Constructor<?>) origin).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private abstract class BaseInvoker<T extends Invoker<T, U>, U extends Executable> implements Invoker<T, U> {
        final U executable;
        Type type = Type.CHAIN;

        BaseInvoker(U executable) {
            this.executable = executable;
        }

        @SuppressWarnings("unchecked")
        @Override public T setType(Type t) {
            type = t;
            return (T) this;
        }

        Object run(Object thisObject, Object[] args) throws InvocationTargetException {
            try {
                return type == Type.ORIGIN ? original(executable, thisObject, args)
                        : call(executable, thisObject, args);
            } catch (Throwable t) {
                throw new InvocationTargetException(t);
            }
        }

        @Override public Object invoke(Object thisObject, Object... args) throws InvocationTargetException {
            return run(thisObject, args);
        }
    }

    private final class MethodInvoker extends BaseInvoker<MethodInvoker, Method> {
        MethodInvoker(Method m) {
            super(m);
        }
    }

    private final class ConstructorInvoker<T> extends BaseInvoker<CtorInvoker<T>, Constructor<T>>
            implements CtorInvoker<T> {
        ConstructorInvoker(Constructor<T> c) {
            super(c);
        }

        @SuppressWarnings("unchecked")
        @Override public T newInstance(Object... args) throws InvocationTargetException {
            return (T) run(null, args);
        }

        @Override public Object invokeSpecial(Object thisObject, Object... args) {
            // The JVM has no way to run a constructor body on an object that already exists.
            throw new UnsupportedOperationException("invokeSpecial needs the Android runtime");
        }
    }

    @Override public Invoker<?, Method> getInvoker(Method method) {
        return new MethodInvoker(method);
    }

    @Override public <T> CtorInvoker<T> getInvoker(Constructor<T> constructor) {
        return new ConstructorInvoker<>(constructor);
    }

    @Override public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    @Override public SharedPreferences getRemotePreferences(String group) {
        return remotePreferences(group);
    }

    /** The store of one remote preferences group, shared with the service stand-in. */
    public static SharedPreferences remotePreferences(String group) {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // Opens a private preferences file of the running app that this process can also
            // write. The framework's remote preferences are kept by the framework and are
            // read-only in hooked processes.
            return app.getSharedPreferences("xposed_remote_" + group, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to keep remote preferences", e);
        }
    }

    @Override public ApplicationInfo getApplicationInfo() { return moduleInfo; }
    /**
     * These values are fixed here, while a real framework reports its own API level, name and
     * version.
     */
    @Override public int getApiVersion() { return 101; }
    @Override public String getFrameworkName() { return "stand-in"; }
    @Override public String getFrameworkVersion() { return "1.0"; }
    @Override public long getFrameworkVersionCode() { return 1; }
}
