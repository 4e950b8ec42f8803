/*
 * Wraps the reflection listings of a class so that any Throwable yields an empty array instead of
 * propagating. That covers linkage errors from members whose types cannot be resolved, and a null
 * class. Callers can iterate the result without a try block.
 */
package ps.reso.instaeclipse.utils.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class SafeReflect {

    /**
     * Zero-length arrays cannot be altered, so one shared instance per kind serves every failure.
     */
    private static final Field[] NO_FIELDS = new Field[0];
    private static final Method[] NO_METHODS = new Method[0];
    private static final Constructor<?>[] NO_CONSTRUCTORS = new Constructor<?>[0];

    private SafeReflect() {}

    // ── Fields ─────────────────────────────────────────────────────────────

    public static Field[] fields(Class<?> c) {
        try {
            return c.getDeclaredFields();
        } catch (Throwable t) {
            return NO_FIELDS;
        }
    }

    public static Field[] publicFields(Class<?> c) {
        try {
            return c.getFields();
        } catch (Throwable t) {
            return NO_FIELDS;
        }
    }

    // ── Methods ────────────────────────────────────────────────────────────

    public static Method[] methods(Class<?> c) {
        try {
            return c.getDeclaredMethods();
        } catch (Throwable t) {
            return NO_METHODS;
        }
    }

    /**
     * Includes inherited public methods, unlike methods(), which lists only this class's own
     * declarations of any visibility.
     */
    public static Method[] publicMethods(Class<?> c) {
        try {
            return c.getMethods();
        } catch (Throwable t) {
            return NO_METHODS;
        }
    }

    // ── Constructors ───────────────────────────────────────────────────────

    public static Constructor<?>[] constructors(Class<?> c) {
        try {
            return c.getDeclaredConstructors();
        } catch (Throwable t) {
            return NO_CONSTRUCTORS;
        }
    }
}
