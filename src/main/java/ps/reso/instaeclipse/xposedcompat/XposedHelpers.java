/*
 * Resolves a method or constructor by exact parameter types, makes it accessible and installs the
 * callback through XposedBridge.hookMethod, returning its Unhook. The varargs carry the parameter
 * Class objects followed by the callback as the last element, and parameterTypes and callback
 * split them. Lookup failures are rethrown as the matching linkage errors, NoSuchMethodError,
 * NoClassDefFoundError or NoSuchFieldError, naming the class, member and types. getObjectField
 * reads a field by name up the class chain.
 */
package ps.reso.instaeclipse.xposedcompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** The subset of the legacy {@code XposedHelpers} that the hooks use, over {@link XposedBridge}. */
public final class XposedHelpers {

    private XposedHelpers() {}

    /** The last element is the callback; the others are the parameter types. */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName,
                                                         Object... typesThenCallback) {
        // Precondition: at least one element, the last an XC_MethodHook; every earlier element
        // must be a Class, or the cast throws ClassCastException.
        Class<?>[] types = parameterTypes(typesThenCallback);
        Method m;
        try {
            // getDeclaredMethod finds methods of any visibility declared on clazz itself, not
            // inherited ones, so a superclass method must be hooked on that superclass.
            m = clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            // Example: a missing foo(int) on class A gives the message "A#foo[int]".
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(types));
        }
        m.setAccessible(true);
        return XposedBridge.hookMethod(m, callback(typesThenCallback));
    }

    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader,
                                                         String methodName, Object... typesThenCallback) {
        Class<?> clazz;
        try {
            // initialize false finds the class without running its static initializer.
            clazz = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
        return findAndHookMethod(clazz, methodName, typesThenCallback);
    }

    public static XC_MethodHook.Unhook findAndHookConstructor(Class<?> clazz, Object... typesThenCallback) {
        Class<?>[] types = parameterTypes(typesThenCallback);
        Constructor<?> c;
        try {
            c = clazz.getDeclaredConstructor(types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#<init>" + Arrays.toString(types));
        }
        c.setAccessible(true);
        return XposedBridge.hookMethod(c, callback(typesThenCallback));
    }

    /** Searches obj's class and its superclasses. */
    public static Object getObjectField(Object obj, String fieldName) {
        // The first class declaring the name wins, so a subclass field hides a superclass field of
        // the same name; obj must be non-null.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                // Try the superclass.
            } catch (IllegalAccessException e) {
                // An access failure is rethrown as IllegalAccessError with the reflective message.
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + '#' + fieldName);
    }

    private static Class<?>[] parameterTypes(Object[] typesThenCallback) {
        // Every element but the last is a parameter type: (String.class, int.class, hook) gives
        // {String, int}.
        Class<?>[] types = new Class<?>[typesThenCallback.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesThenCallback[i];
        return types;
    }

    private static XC_MethodHook callback(Object[] typesThenCallback) {
        return (XC_MethodHook) typesThenCallback[typesThenCallback.length - 1];
    }
}
