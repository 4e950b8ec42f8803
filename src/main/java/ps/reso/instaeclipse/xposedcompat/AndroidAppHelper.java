package ps.reso.instaeclipse.xposedcompat;

import android.app.Application;

/**
 * Minimal stand-in for {@code android.app.AndroidAppHelper}.
 *
 * <p>The implementation tries, in order:
 * <ol>
 *   <li>A value previously stashed via {@link #setCurrentApplication(Application)}</li>
 *   <li>A reflective call to {@code android.app.ActivityThread.currentApplication()}</li>
 * </ol>
 *
 * <p>We cache the result so subsequent calls don't re-walk the reflection graph.
 */
public final class AndroidAppHelper {

    /**
     * volatile so an Application set or looked up on one thread is seen by others without locking.
     */
    private static volatile Application app;

    private AndroidAppHelper() {}

    /** Stores the application; null values are ignored. */
    public static void setCurrentApplication(Application application) {
        if (application != null) app = application;
    }

    public static Application currentApplication() {
        // Read the field once so the null check and the return act on the same value.
        Application cached = app;
        if (cached != null) return cached;
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Object result = cls.getMethod("currentApplication").invoke(null);
            if (result instanceof Application) {
                cached = (Application) result;
                // Only a real Application is cached; a null or failed lookup is retried on the
                // next call.
                app = cached;
                return cached;
            }
        } catch (Throwable ignored) {
            // Fall through - callers must handle null.
        }
        // Still null here, so callers get null when neither source yields an Application.
        return cached;
    }
}
