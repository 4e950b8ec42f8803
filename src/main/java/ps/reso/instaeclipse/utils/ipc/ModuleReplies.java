/*
 * Carries request and reply messages between processes over broadcasts. A sender wraps its
 * callback in a Pending, whose ResultReceiver travels as an extra on a copy of the command intent.
 * The receiving side answers through reply, which sends a size-bounded Bundle back to that
 * receiver. Results arrive on the main looper, and a pending callback lapses after thirty seconds
 * or on cancel, whichever comes first. The class also registers control receivers guarded by the
 * module permission, and it checks preference updates against a table of allowed keys built once,
 * when the class loads.
 */
package ps.reso.instaeclipse.utils.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.ExtrasFeatures;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.profile.SpoofAvatar;

public final class ModuleReplies {
    public static final String CONTROL_PERMISSION =
            "ps.reso.instaeclipse.permission.MODULE_IPC";
    private static final String EXTRA_REPLY = "ps.reso.instaeclipse.ipc.REPLY";
    private static final int RESULT = 1;
    private static final long REPLY_LIFETIME_MS = 30_000L;
    private static final int MAX_REPLY_BYTES = 512 * 1024;
    public static final int MAX_CONFIG_CHARS = 200_000;
    static final int MAX_PREFERENCE_STRING_CHARS = 16 * 1024;
    public interface Callback { void onReply(Bundle payload); }

    private ModuleReplies() {}

    /**
     * On TIRAMISU and later the receiver must be flagged as exported to receive broadcasts from
     * other apps. In both branches the permission argument limits senders to holders of
     * CONTROL_PERMISSION.
     */
    public static void registerControlReceiver(Context context, BroadcastReceiver receiver,
                                               IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, CONTROL_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, CONTROL_PERMISSION, null);
        }
    }

    /**
     * Returns null when the command has no explicit package, when CompanionBridge.isTrustedHost
     * rejects that package, or when sending throws. In the last case the pending entry is
     * cancelled, so its callback never fires.
     */
    public static Pending request(Context context, Intent command, Callback callback) {
        String target = command.getPackage();
        if (target == null || !CompanionBridge.isTrustedHost(context, target)) return null;
        Pending pending = new Pending(callback);
        try {
            // Works on a copy, so the caller's intent never gets the reply extra.
            Intent request = new Intent(command);
            pending.attachTo(request);
            context.sendBroadcast(request);
            return pending;
        } catch (RuntimeException ignored) {
            pending.cancel();
            return null;
        }
    }

    /**
     * Returns true only when the intent carried a reply receiver and sending did not throw. A null
     * payload is answered with an empty Bundle.
     */
    public static boolean reply(Intent request, Bundle payload) {
        try {
            ResultReceiver receiver = request.getParcelableExtra(EXTRA_REPLY);
            if (receiver == null) return false;
            Bundle bounded = payload == null ? new Bundle() : new Bundle(payload);
            Parcel parcel = Parcel.obtain();
            try {
                // Writing to a scratch parcel measures the reply's size. Above 512 KiB the payload
                // is replaced by one holding only an error message. The original ie_nonce is kept
                // only if it is 32 lowercase hex characters, so the requester can still match the
                // error to its request.
                bounded.writeToParcel(parcel, 0);
                if (parcel.dataSize() > MAX_REPLY_BYTES) {
                    String nonce = bounded.getString("ie_nonce");
                    bounded = new Bundle();
                    if (nonce != null && nonce.matches("[0-9a-f]{32}")) {
                        bounded.putString("ie_nonce", nonce);
                    }
                    bounded.putString("error", "Module reply exceeds the supported size");
                }
            } finally {
                parcel.recycle();
            }
            receiver.send(RESULT, bounded);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Maps each allowed preference key to the boxed type its value must have.
     */
    private static final Map<String, Class<?>> PREFERENCE_TYPES = preferenceTypes();

    private static Map<String, Class<?>> preferenceTypes() {
        Map<String, Class<?>> allowed = new HashMap<>();
        for (Field field : SafeReflect.fields(FeatureFlags.class)) {
            // Only static, non-final fields count. Boolean and int fields are stored as their
            // boxed types so that isInstance can test the values. Fields of other types are
            // skipped. Extras flags added afterwards replace any entry with the same name by
            // Boolean.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            Class<?> type = field.getType();
            if (type == boolean.class) allowed.put(field.getName(), Boolean.class);
            else if (type == int.class) allowed.put(field.getName(), Integer.class);
            else if (type == String.class) allowed.put(field.getName(), String.class);
        }
        for (String flag : ExtrasFeatures.flags()) allowed.put(flag, Boolean.class);
        allowed.put("spoofLat", String.class);
        allowed.put("spoofLng", String.class);
        return Collections.unmodifiableMap(allowed);
    }

    /**
     * The action must agree with the value's type, for example ACTION_UPDATE_PREF_INT with an
     * Integer. The key and value must then also pass isPreferenceValue.
     */
    public static boolean isPreferenceUpdate(String action, String key, Object value) {
        return ("ps.reso.instaeclipse.ACTION_UPDATE_PREF".equals(action) && value instanceof Boolean
                || "ps.reso.instaeclipse.ACTION_UPDATE_PREF_STRING".equals(action) && value instanceof String
                || "ps.reso.instaeclipse.ACTION_UPDATE_PREF_INT".equals(action) && value instanceof Integer)
                && isPreferenceValue(key, value);
    }

    /**
     * Unknown keys and values of the wrong type are rejected. Strings are capped at 16 × 1024
     * characters, except spoofAvatar, which is checked by SpoofAvatar.isValid instead of by
     * length.
     */
    public static boolean isPreferenceValue(String key, Object value) {
        Class<?> type = PREFERENCE_TYPES.get(key);
        if (type == null || !type.isInstance(value)) return false;
        if (!(value instanceof String)) return true;
        if ("spoofAvatar".equals(key)) return SpoofAvatar.isValid((String) value);
        return ((String) value).length() <= MAX_PREFERENCE_STRING_CHARS;
    }

    /**
     * Holds one callback until the first valid result, expiry or cancel, whichever happens first.
     */
    public static final class Pending {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable expiry = this::cancel;
        private final ResultReceiver receiver = new ResultReceiver(main) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                // The callback is taken and cleared under the lock. A duplicate result, or one
                // that races a cancel, then finds null and delivers nothing.
                if (code != RESULT || data == null) return;
                Callback target;
                synchronized (Pending.this) {
                    target = callback;
                    callback = null;
                }
                main.removeCallbacks(expiry);
                if (target != null) target.onReply(data);
            }
        };

        private Callback callback;

        Pending(Callback callback) {
            this.callback = callback;
            main.postDelayed(expiry, REPLY_LIFETIME_MS);
        }

        /**
         * Writing the receiver to a parcel and reading it back yields a binder-backed copy. When
         * the other process calls send on that copy, the call reaches this object's
         * onReceiveResult.
         */
        void attachTo(Intent command) {
            Parcel parcel = Parcel.obtain();
            try {
                receiver.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
                command.putExtra(EXTRA_REPLY, copy);
            } finally {
                parcel.recycle();
            }
        }

        /**
         * Clears the callback so later replies are dropped, and removes the expiry timer. Calling
         * it more than once is harmless.
         */
        public synchronized void cancel() {
            callback = null;
            main.removeCallbacks(expiry);
        }
    }
}
