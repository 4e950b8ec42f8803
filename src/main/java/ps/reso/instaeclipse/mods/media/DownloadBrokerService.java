/*
 * A bound service whose raw Binder turns a parcel from an approved companion caller into an
 * immutable one-shot PendingIntent. The DOWNLOAD and LEGACY codes produce a foreground-service
 * intent for DownloadSaveService. Other accepted codes produce an activity intent for a class
 * named in the request. Every intent gets a random data URI and is cancelled 30 seconds later on a
 * shared main-thread handler. onStartCommand stops the service straight away, and onCreate runs
 * FrameSessionCache.cleanupOrphans on the cache dir.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import ps.reso.instaeclipse.utils.ipc.BrokerPayload;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.ipc.LegacyBrokerPayload;

/** Companion-only broker that mints short-lived PendingIntents for the save service and companion activities. */
public final class DownloadBrokerService extends Service {
    /**
     * This handler is shared by all transactions and only schedules the 30-second cancels.
     */
    private final Handler expiry = new Handler(Looper.getMainLooper());
    private final IBinder broker = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The interface descriptor query is answered before any caller check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(CompanionBridge.DESCRIPTOR);
                return true;
            }
            // Codes outside DOWNLOAD..ACTIVITY get default Binder handling. An in-range code that
            // is neither DOWNLOAD nor LEGACY takes the activity branch below.
            if (code < CompanionBridge.DOWNLOAD || code > CompanionBridge.ACTIVITY) return super.onTransact(code, data, reply, flags);
            // Verify the caller on every transaction.
            if (!CompanionBridge.isTrustedCaller(DownloadBrokerService.this, Binder.getCallingUid()))
                throw new SecurityException("Companion request denied");
            // A null reply (a oneway call), an oversized parcel or any file descriptor in the
            // parcel rejects the call.
            if (reply == null || data.dataSize() > BrokerPayload.MAX_PARCEL_BYTES || data.hasFileDescriptors())
                throw new IllegalArgumentException("Invalid companion request");
            // The interface token must be checked before any payload read, because it is the first
            // item in the parcel.
            data.enforceInterface(CompanionBridge.DESCRIPTOR);
            Intent intent;
            if (code == CompanionBridge.DOWNLOAD) {
                // The request is parsed by BrokerPayload and re-serialised, so only its JSON form
                // reaches the save service.
                String json = BrokerPayload.request(data.readString()).toJson();
                intent = new Intent(DownloadBrokerService.this, DownloadSaveService.class)
                        .putExtra("selectedDownloadRequest", json);
            } else if (code == CompanionBridge.LEGACY) {
                // Only a validated bundle is forwarded.
                Bundle legacy = data.readBundle(Bundle.class.getClassLoader());
                legacy = LegacyBrokerPayload.validate(legacy);
                intent = new Intent(DownloadBrokerService.this, DownloadSaveService.class)
                        .putExtras(legacy);
            } else {
                String target = data.readString();
                int extras = data.readInt();
                // The request may carry 0 to 4 key/value pairs. A null key, a null value or a
                // repeated key throws.
                if (extras < 0 || extras > 4) throw new IllegalArgumentException("Invalid companion request");
                Map<String, String> values = new LinkedHashMap<>();
                for (int n = 0; n < extras; n++) {
                    String key = data.readString(), value = data.readString();
                    if (key == null || value == null || values.put(key, value) != null)
                        throw new IllegalArgumentException("Invalid companion request");
                }
                // The extras placed on the intent come from the map BrokerPayload.activity
                // returns, not directly from the parcel.
                Map<String, String> activityExtras = BrokerPayload.activity(target, values);
                intent = new Intent().setClassName(DownloadBrokerService.this, target)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (Map.Entry<String, String> entry : activityExtras.entrySet()) {
                    // For the location target each value goes through coordinate, with 90 as the
                    // bound for "lat" and 180 for every other key.
                    if (BrokerPayload.LOCATION.equals(target)) {
                        intent.putExtra(entry.getKey(), BrokerPayload.coordinate(entry.getValue(),
                                entry.getKey().equals("lat") ? 90.0 : 180.0));
                    } else intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            // Leftover unread bytes reject the call, so the parcel must be consumed exactly.
            if (data.dataAvail() != 0) throw new IllegalArgumentException("Invalid companion request");
            // A random URI makes each intent distinct for PendingIntent matching, so request code
            // 0 never reuses or overwrites an earlier pending intent.
            intent.setData(new Uri.Builder().scheme("instaeclipse-broker").authority("job")
                    .appendPath(UUID.randomUUID().toString()).build());
            // Clearing the identity creates the PendingIntent as this app rather than the caller.
            // The finally block restores the identity on every path.
            long identity = Binder.clearCallingIdentity();
            try {
                PendingIntent pending;
                if (code == CompanionBridge.ACTIVITY) {
                    ActivityOptions opts = ActivityOptions.makeBasic();
                    // From API 35 the background-start mode is set by reflection. If the method
                    // cannot be found or invoked, the call fails with IllegalStateException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        try {
                            ActivityOptions.class.getMethod(
                                    "setPendingIntentCreatorBackgroundActivityStartMode", int.class)
                                    .invoke(opts, ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Companion launch unavailable");
                        }
                    }
                    pending = PendingIntent.getActivity(DownloadBrokerService.this, 0,
                            intent, PendingIntent.FLAG_ONE_SHOT
                                    | PendingIntent.FLAG_IMMUTABLE, opts.toBundle());
                } else pending = PendingIntent.getForegroundService(DownloadBrokerService.this,
                        0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // Besides FLAG_ONE_SHOT, each intent is cancelled after 30 s whether or not it was
                // sent.
                expiry.postDelayed(pending::cancel, 30_000);
                // The reply holds a no-exception header followed by the PendingIntent.
                reply.writeNoException();
                pending.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            return true;
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        FrameSessionCache.cleanupOrphans(getCacheDir());
    }

    @Override public IBinder onBind(Intent intent) {
        return broker;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A direct start stops itself at once and is not restarted.
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }
}
