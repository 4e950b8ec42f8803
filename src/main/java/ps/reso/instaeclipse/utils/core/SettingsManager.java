/*
 * Copies FeatureFlags between its static fields and SharedPreferences by reflection. The static
 * block fixes which fields take part and their defaults. loadAllFlags keeps the application
 * context for saveAllFlags, which otherwise falls back to the current application. Both methods
 * lock the class, so a save never sees a half-done load. A save writes only changed keys, stamps
 * each one, commits, then starts a push through CompanionSync.
 */
package ps.reso.instaeclipse.utils.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

/**
 * Moves FeatureFlags to and from the host's preferences "instaeclipse_prefs", the file that
 * CompanionSync reads and writes.
 */
public final class SettingsManager {

    static final String PREFS = "instaeclipse_prefs";

    /** The settable fields, each with the value it had before any load, used for absent keys. */
    private static final List<Field> FIELDS = new ArrayList<>();
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        // Only static, non-final boolean, int and String fields are kept. Each default is whatever
        // the field holds when this class is first initialized.
        for (Field f : SafeReflect.fields(FeatureFlags.class)) {
            int mod = f.getModifiers();
            Class<?> t = f.getType();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)
                    || (t != boolean.class && t != int.class && t != String.class)) continue;
            FIELDS.add(f);
            try {
                DEFAULTS.put(f, f.get(null));
            } catch (IllegalAccessException ignored) {
                // Public fields; cannot happen.
            }
        }
    }

    private static volatile Context appContext;

    private SettingsManager() {}

    /** Reads every flag; a key the prefs lack gets the flag's default. */
    public static synchronized void loadAllFlags(Context context) {
        // Prefer the application context, since it is kept in appContext for later saves.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        Map<String, ?> stored = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        for (Field f : FIELDS) {
            // Keys are the field names exactly.
            Object value = stored.get(f.getName());
            // A stored value of the wrong type counts as absent.
            if (!isOfType(f, value)) value = DEFAULTS.get(f);
            try {
                f.set(null, value);
            } catch (Throwable t) {
                // A failed set is logged, and the remaining flags are still loaded.
                ModuleLog.line("(InstaEclipse) ⚠️ flag " + f.getName() + ": " + t);
            }
        }
    }

    /**
     * Writes every flag back. Each key whose value changed gets an "__igts_" stamp, so a pull does
     * not bring back an older companion value over it, and the change is pushed to the companion.
     */
    public static synchronized void saveAllFlags() {
        Context app = appContext != null ? appContext : AndroidAppHelper.currentApplication();
        if (app == null) {
            ModuleLog.line("(InstaEclipse) ⚠️ settings not saved: no context yet");
            return;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Map<String, ?> stored = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        // All keys written in one save share one stamp.
        long now = System.currentTimeMillis();
        int changed = 0;
        for (Field f : FIELDS) {
            Object value;
            try {
                value = f.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            String key = f.getName();
            // Compared with what a load would give, so an untouched default is not stamped.
            Object current = isOfType(f, stored.get(key)) ? stored.get(key) : DEFAULTS.get(f);
            if (Objects.equals(current, value)) continue;
            // Only a String flag can be null; removing its key makes the next load give the
            // default.
            if (value == null) editor.remove(key);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
            editor.putLong(CompanionSync.IG_TS + key, now);
            changed++;
        }
        // With no change there is neither a commit nor a push.
        if (changed == 0) return;
        // commit is synchronous, so the file holds the new values before pushAsync is started.
        editor.commit();
        CompanionSync.pushAsync(app);
    }

    /**
     * A String field takes only a String, so a stored null or a value of another type falls back
     * to the default.
     */
    private static boolean isOfType(Field f, Object value) {
        Class<?> t = f.getType();
        return t == boolean.class ? value instanceof Boolean
                : t == int.class ? value instanceof Integer
                : value instanceof String;
    }
}
