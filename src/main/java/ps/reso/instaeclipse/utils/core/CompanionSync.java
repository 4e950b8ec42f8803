package ps.reso.instaeclipse.utils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ps.reso.instaeclipse.mods.extras.AirplaneModeHook;
import ps.reso.instaeclipse.utils.feature.FeatureManager;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.CompanionPrefs;

/**
 * Live sync between the InstaEclipse companion app and Instagram.
 */
public final class CompanionSync {

    /**
     * Key prefixes, each followed by a setting name: the companion's change stamp, the
     * Instagram-side change stamp, and the last companion stamp applied here.
     */
    static final String TS = "__ts_";
    static final String IG_TS = "__igts_";
    static final String APPLIED = "__applied_";

    /** Window in which repeated pulls are skipped. */
    private static final long MIN_INTERVAL_MS = 1500L;

    /**
     * A single daemon worker runs pulls and pushes one at a time and never keeps the process
     * alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "InstaEclipse-Sync");
        t.setDaemon(true);
        return t;
    });
    /** elapsedRealtime of the last pull attempt, for the coalescing window. */
    private static long lastPull;
    /** A push is queued; coalesces rapid writes into a single provider call. */
    private static final AtomicBoolean PUSH_PENDING = new AtomicBoolean();

    private CompanionSync() {}

    /** Fire-and-forget {@link #pull}; safe to call from a lifecycle callback on the UI thread. */
    public static void pullAsync(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WORKER.execute(() -> pull(appContext));
    }

    /**
     * Pull companion changes into Instagram. Returns true when at least one setting was applied.
     * No-ops inside the coalescing window or with nothing new to apply.
     */
    public static synchronized boolean pull(Context context) {
        long now = SystemClock.elapsedRealtime();
        // The first pull always runs. Calls skipped inside the window do not move it, so with
        // pulls at 10000 and 11000 ms the second is skipped and one at 11500 ms runs.
        if (lastPull != 0 && now - lastPull < MIN_INTERVAL_MS) return false;
        // The stamp is set before the provider read, so a failed pull also starts the window.
        lastPull = now;

        try {
            Map<String, ?> source = CompanionPrefs.all();
            if (source == null || source.isEmpty()) return false;

            SharedPreferences igPrefs = context.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = igPrefs.edit();

            int applied = 0;
            boolean airplaneChanged = false;
            for (Map.Entry<String, ?> entry : source.entrySet()) {
                String key = entry.getKey();
                // Only Long stamp entries drive the sync. A setting value with no stamp is never
                // applied.
                if (key.startsWith(TS) && entry.getValue() instanceof Long) {
                    String setting = key.substring(TS.length());
                    long companionTs = (Long) entry.getValue();
                    long appliedTs = igPrefs.getLong(APPLIED + setting, 0L);
                    // Apply only when the companion stamp is newer than both the last applied stamp
                    // and the Instagram-side stamp.
                    if (companionTs <= appliedTs || companionTs <= igPrefs.getLong(IG_TS + setting, 0L)) continue;

                    // Values of other types are skipped without recording the stamp, so the
                    // setting is checked again on the next pull.
                    Object value = source.get(setting);
                    if (value instanceof Boolean) editor.putBoolean(setting, (Boolean) value);
                    else if (value instanceof Integer) editor.putInt(setting, (Integer) value);
                    else if (value instanceof String) editor.putString(setting, (String) value);
                    else continue;
                    // The applied stamp goes into the same editor as the value, so both are
                    // written together.
                    editor.putLong(APPLIED + setting, companionTs);
                    if ("airplaneMode".equals(setting)) airplaneChanged = true;
                    applied++;
                }
            }
            // With nothing newer, nothing is committed and flags are not reloaded.
            if (applied == 0) return false;

            editor.commit();
            // Flags are reloaded only after the commit, so they read the values just written.
            SettingsManager.loadAllFlags(context);
            FeatureManager.refreshFeatureStatus();
            if (airplaneChanged) AirplaneModeHook.apply();
            ModuleLog.line("(InstaEclipse) Sync: applied " + applied + " setting(s) changed in the companion app");
            return true;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) Sync: companion pull failed: " + t);
            return false;
        }
    }

    /**
     * Push Instagram-side settings to the companion, coalescing requests while one is queued.
     */
    public static void pushAsync(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // At most one push is queued at a time. Calls made while one is waiting return at once,
        // because the queued push reads the latest prefs anyway.
        if (!PUSH_PENDING.compareAndSet(false, true)) return;
        WORKER.execute(() -> {
            // The flag is cleared before reading prefs, so a write made during this push queues
            // another push that will see it.
            PUSH_PENDING.set(false);
            push(appContext);
        });
    }

    private static void push(Context context) {
        try {
            Map<String, ?> all = context.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE).getAll();
            Bundle bundle = new Bundle();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Copy shared setting values and their stamps verbatim.
                if (PrefsMerge.isSharedStamp(key, value)) {
                    bundle.putLong(key, (Long) value);
                } else if (PrefsMerge.isSharedSetting(key, value)) {
                    if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
                    else bundle.putString(key, (String) value);
                }
            }
            Bundle result = context.getContentResolver().call(PrefsSyncProvider.URI,
                    PrefsSyncProvider.METHOD_PUSH, null, bundle);
            // A null reply from the provider counts as zero updates.
            int updated = result != null ? result.getInt(PrefsSyncProvider.RESULT_UPDATED, 0) : 0;
            if (updated > 0) ModuleLog.line("(InstaEclipse) Sync: updated " + updated + " setting(s) in the companion app");
        } catch (Throwable t) {
            // Any failure is only logged.
            ModuleLog.line("(InstaEclipse) Sync: companion push failed: " + t);
        }
    }

    /** Record a companion stamp for a setting as applied so a later pull skips it. */
    public static void markApplied(Context context, String setting, long companionTs) {
        // A zero or negative stamp is ignored, because every real companion stamp must exceed the
        // default of 0.
        if (setting == null || companionTs <= 0) return;
        context.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putLong(APPLIED + setting, companionTs).apply();
    }
}
