/*
 * Looks up the host User class's getUsername once by reflection and stores it in a volatile field,
 * which callUsernameGetter reads on every call. init must run first; until it succeeds, every call
 * returns null.
 */
package ps.reso.instaeclipse.utils.users;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Reads usernames off the host's user model. */
public final class UserUtils {

    private static final String USER_CLASS = "com.instagram.user.model.User";

    /** The host User's no-argument username getter, resolved by init; null when not found. */
    public static volatile Method userUsernameGetter;

    private UserUtils() {}

    /** Resolves the getter at start, so readers of the field find it set. */
    public static void init(ClassLoader cl) {
        try {
            // Loaded with initialize false, so the lookup runs no static initializer of the host
            // class; getMethod finds public methods, including inherited ones.
            Method m = Class.forName(USER_CLASS, false, cl).getMethod("getUsername");
            // A getter with another return type, or a static one, is rejected and falls through to
            // the log line.
            if (m.getReturnType() == String.class && !Modifier.isStatic(m.getModifiers())) {
                m.setAccessible(true);
                userUsernameGetter = m;
                return;
            }
        } catch (Throwable ignored) {
            // Logged below.
        }
        ModuleLog.line("(InstaEclipse) ⚠️ username getter not found on " + USER_CLASS);
    }

    /** The username of a host User, or null for null, another type or any failure. */
    public static String callUsernameGetter(Object user) {
        Method m = userUsernameGetter;
        // The isInstance check keeps invoke from being called on an object of another class, which
        // would throw.
        if (user == null || m == null || !m.getDeclaringClass().isInstance(user)) return null;
        try {
            Object name = m.invoke(user);
            return name instanceof String ? (String) name : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
