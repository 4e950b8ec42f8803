/*
 * Hooks every execStartActivity overload on Instrumentation, so each activity launch passes
 * through a before-hook when the flag is on. The first Intent argument is handed to redirect,
 * which edits it in place before the real call runs. Intents aimed at the in-app browser classes,
 * with an http or https target outside the listed domains, are turned into plain ACTION_VIEW
 * intents for the system to resolve.
 */
package ps.reso.instaeclipse.mods.misc;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

// Open in-IG browser links in the system default browser.
public class ExternalBrowserHook {

    public void install() {
        try {
            // hookAllMethods covers every overload by name; the returned set's size is only used
            // in the log line.
            int hooked = XposedBridge.hookAllMethods(
                    Instrumentation.class,
                    "execStartActivity",
                    new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam p) {
                            JitGuard.tick(p.method);
                            if (!FeatureFlags.openLinksExternally) return;
                            // Only the first Intent argument is changed, and since this runs
                            // before the original method, the edited intent is the one launched.
                            for (Object arg : p.args) {
                                if (arg instanceof Intent) {
                                    redirect((Intent) arg);
                                    break;
                                }
                            }
                        }
                    }).size();
            FeatureStatusTracker.setHooked("OpenLinksExternally");
            ModuleLog.line("(IE|ExtBrowser) \u2705 hooked execStartActivity x" + hooked);
        } catch (Throwable t) {
            ModuleLog.line("(IE|ExtBrowser) \u274c install: " + t);
        }
    }

    private static void redirect(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            // Intents with no explicit component never target the in-app browser and are left as
            // they are.
            if (cn == null) return;
            String cls = cn.getClassName();
            if (!isInAppBrowser(cls)) return;

            // Link-shim URLs are unwrapped first so both the scheme and the domain checks apply to
            // the real destination.
            Uri data = unwrapShim(intent.getData());
            if (data == null) return;
            String scheme = data.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            // Links to the listed domains, or with no host, stay in the in-app browser.
            if (isMetaOwned(data.getHost())) return;

            // Clearing component and package makes the intent implicit, so the system picks the
            // default handler for the URL.
            intent.setComponent(null);
            intent.setPackage(null);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(data);
            // Extras meant for the in-app browser activity are dropped so they are not passed to
            // the external browser.
            intent.replaceExtras((Bundle) null);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ModuleLog.probe("(IE|ExtBrowser) opening externally: " + data.getHost());
        } catch (Throwable t) {
            // A failure part way through can leave the intent partly rewritten; the launch still
            // goes ahead.
            ModuleLog.line("(IE|ExtBrowser) \u26a0\ufe0f redirect: " + t);
        }
    }

    private static boolean isInAppBrowser(String cls) {
        // Prefix matching covers every class in these packages, not one activity name.
        return cls.startsWith("com.instagram.inappbrowser.")
                || cls.startsWith("com.facebook.browser.lite.");
    }

    private static Uri unwrapShim(Uri uri) {
        if (uri == null) return null;
        try {
            String host = uri.getHost();
            if (host != null && (host.equalsIgnoreCase("l.instagram.com")
                    || host.equalsIgnoreCase("l.facebook.com"))) {
                String u = uri.getQueryParameter("u");
                if (u != null && !u.isEmpty()) return Uri.parse(u);
            }
        } catch (Throwable ignored) {}
        // Non-shim URLs, a missing or empty u, or a parse error all return the input unchanged.
        return uri;
    }

    private static boolean isMetaOwned(String host) {
        // Returning true for a null host makes redirect leave such intents alone.
        if (host == null) return true;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("instagram.com") || h.endsWith(".instagram.com")
                || h.equals("facebook.com") || h.endsWith(".facebook.com")
                || h.equals("threads.net") || h.endsWith(".threads.net")
                || h.equals("threads.com") || h.endsWith(".threads.com");
    }
}
