package ps.reso.instaeclipse.utils.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.xposedcompat.ModuleResources;

/** Resolves localized text from the module's own resources. */
public final class I18n {

    private I18n() {}

    /** Looks up a module string resource, returning an empty string on failure. */
    public static String t(Context context, int resId, Object... args) {
        try {
            Resources resources = moduleResources(context);
            // Without arguments no formatting runs, so a literal percent sign in the resource
            // comes back as written.
            return args.length == 0 ? resources.getString(resId) : resources.getString(resId, args);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static volatile Resources apkResources;
    private static volatile Configuration apkConfig;

    /**
     * Prefers the installed module package. Otherwise it builds Resources from the module APK and
     * reuses them until the configuration changes. Throws the first error when no fallback exists.
     */
    public static Resources moduleResources(Context context) throws Exception {
        try {
            Context moduleContext = context.createPackageContext(
                    "ps.reso.instaeclipse", Context.CONTEXT_IGNORE_SECURITY);
            return moduleContext.getResources();
        } catch (Exception notInstalled) {
            // Fall back to resources built from the module APK, cached per configuration.
            Configuration configuration = context.getResources().getConfiguration();
            Resources loaded = apkResources;
            if (loaded == null || apkConfig == null || !apkConfig.equals(configuration)) {
                if (Module.moduleSourceDir == null) throw notInstalled;
                Resources base = ModuleResources.get(context);
                if (base == null) throw notInstalled;
                loaded = new Resources(base.getAssets(), context.getResources().getDisplayMetrics(), configuration);
                // Copied so later changes to the context's configuration do not alter the cache
                // key.
                apkConfig = new Configuration(configuration);
                apkResources = loaded;
            }
            return loaded;
        }
    }
}
