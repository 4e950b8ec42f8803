package ps.reso.instaeclipse.utils.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ps.reso.instaeclipse.R;

/**
 * "Background access" prompt asking the user to exempt InstaEclipse from battery optimization.
 *
 * <p>Whether the prompt was already shown is remembered via {@link #ASKED}.
 */
public final class BackgroundAccess {
    private static final String ASKED = "backgroundAccessAsked";

    private BackgroundAccess() {
    }

    /** Whether the app is already exempt from battery optimization (no prompt needed). */
    public static boolean unrestricted(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as unrestricted, so no prompt is shown.
        return power == null || power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Ask for battery-optimization exemption. No-op if already exempt, or if already asked unless
     * {@code force} is set. Marks the prompt asked before showing it.
     */
    public static void askIfNeeded(Context context, SharedPreferences prefs, boolean force) {
        if (unrestricted(context)) return;
        if (!force && prefs.getBoolean(ASKED, false)) return;
        // The prompt is marked as asked before the dialog appears, so dismissing it or leaving
        // without answering still stops later non-forced calls from asking again.
        prefs.edit().putBoolean(ASKED, true).apply();
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.background_access_title)
                .setMessage(R.string.background_access_message)
                .setPositiveButton(R.string.background_access_allow, (d, w) -> request(context))
                .setNegativeButton(R.string.background_access_later, null)
                .show();
    }

    private static void request(Context context) {
        // If the direct exemption request cannot be started, fall back to the app's details
        // screen. If both fail, nothing is shown and no error reaches the caller.
        try {
            context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName())));
        } catch (Throwable ignored) {
            try {
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())));
            } catch (Throwable ignored2) {
                // no intent could launch.
            }
        }
    }

    /**
     * Whether a folder ({@code content://} URI) is chosen but no persisted write grant is held for it.
     * False when no folder is chosen or access is still held.
     */
    public static boolean folderGrantLost(Context context, String folderUriStr) {
        if (folderUriStr == null || folderUriStr.isEmpty() || !folderUriStr.startsWith("content://")) return false;
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            // The match is on the exact URI string. A read-only grant still counts as lost.
            if (p.getUri().toString().equals(folderUriStr) && p.isWritePermission()) return false;
        }
        return true;
    }

    /** Prompt the user to re-choose a folder whose access was revoked. */
    public static void askToRechooseFolder(Context context, Runnable chooseFolder) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.folder_access_lost_title)
                .setMessage(R.string.folder_access_lost_message)
                .setPositiveButton(R.string.folder_access_lost_choose, (d, w) -> chooseFolder.run())
                .setNegativeButton(R.string.background_access_later, null)
                .show();
    }

    /** Whether the app needs the storage permission (only below Android 10). */
    public static boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
