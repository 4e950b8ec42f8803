package ps.reso.instaeclipse.xposedcompat;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Method;

/**
 * libxposed-compatible replacement for
 * {@code XModuleResources.createInstance(modulePath, icp)}.
 *
 * <p>This helper builds a {@link Resources} instance for the module's APK, either
 * through the package manager or through an {@link AssetManager} that has
 * {@code modulePath} added.
 */
public final class ModuleResources {

    /**
     * setApkPath clears cached, so the next get rebuilds against the new path.
     */
    private static volatile String apkPath;
    private static volatile Resources cached;

    private ModuleResources() {}

    /** Set the module APK path and drop any cached resources. */
    public static void setApkPath(String path) {
        apkPath = path;
        cached = null;
    }

    /** Path used by {@link #get(Context)}; exposed so callers can re-use it. */
    public static String apkPath() {
        return apkPath;
    }

    /** Return the cached resources, building them on first use against the app context. */
    public static Resources get() {
        // Returns null without caching when no Application can be found yet.
        Resources r = cached;
        if (r != null) return r;
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? get(app) : null;
    }

    /**
     * Build a {@link Resources} bound to {@code context} but pointing at the module APK.
     * Cached after the first successful build so subsequent callers share the instance.
     */
    public static Resources get(Context context) {
        Resources r = cached;
        if (r != null) return r;
        String apk = apkPath;
        // Null is returned, not cached, so a later call can retry once a path and context exist.
        if (apk == null || context == null) return null;

        // First try: ask the package manager to load the module APK as if it were an installed app.
        try {
            // Only the fields needed to open the APK are filled in.
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = "ps.reso.instaeclipse";
            ai.sourceDir = apk;
            ai.publicSourceDir = apk;
            Resources installedResources = context.getPackageManager().getResourcesForApplication(ai);
            // Concurrent first calls may each build an instance; the last write wins.
            cached = installedResources;
            return installedResources;
        } catch (Throwable t) {
            // Fall through to the reflection path.
        }

        // Fallback: manually create an AssetManager with the module APK appended.
        try {
            // AssetManager's no-arg constructor and addAssetPath are reached by reflection; any
            // failure ends in null.
            AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(am, apk);
            // Metrics and configuration come from the first successful caller's context and stay
            // in the shared cache.
            Resources synthesised = new Resources(am,
                    context.getResources().getDisplayMetrics(),
                    context.getResources().getConfiguration());
            cached = synthesised;
            return synthesised;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
