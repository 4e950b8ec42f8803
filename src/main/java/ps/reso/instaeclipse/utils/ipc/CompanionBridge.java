/*
 * Sends requests from the host process to the companion app's broker service over a bound binder,
 * then launches the PendingIntent the service sends back. Each public entry point validates its
 * input into a Writer and hands it to begin, which creates and starts an Operation on the main
 * thread. The Operation binds the service, runs one transaction on the small IPC pool and checks
 * who created the returned PendingIntent and what kind it is. Back on the main thread it unbinds,
 * sends the PendingIntent and reports through the Callback. Separate helpers check that a package
 * or calling uid is the pinned host, caching one verdict for patched APKs.
 */
package ps.reso.instaeclipse.utils.ipc;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

public final class CompanionBridge {
    /**
     * Interface token that transact writes at the head of every request parcel.
     */
    public static final String DESCRIPTOR = "ps.reso.instaeclipse.CompanionBroker.v1";

    /**
     * Transaction codes for IBinder.transact; ACTIVITY also turns on the visibility checks and
     * requires the returned PendingIntent to be an activity one.
     */
    public static final int DOWNLOAD = 1, LEGACY = 2, ACTIVITY = 3;
    public static final String SERVICE =
            "ps.reso.instaeclipse.mods.media.DownloadBrokerService";

    /**
     * Pinned SHA-256 certificate digest as 64 hex characters; isTrustedHost parses it into 32
     * bytes.
     */
    private static final String HOST_SIGNER_SHA256 =
            "5f3e50f435583c9ae626302a71f7340044087a7e2c60adacfc254205a993e305";

    /**
     * Time from start until the timeout runnable fails an Operation that has not finished.
     */
    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    /**
     * 614400 bytes; a request parcel larger than this after the writer runs is never sent and ends
     * as "Companion request failed".
     */
    private static final int MAX_TRANSACTION_BYTES = 600 * 1024;

    /**
     * Receives null on success or a short user-facing message; every call is posted to the main
     * thread.
     */
    public interface Callback { void onResult(String error); }
    private interface Writer { void write(Parcel data); }

    /**
     * One-entry cache for lspatchOriginalSigner: the last APK path@update-time key checked and its
     * verdict.
     */
    private static volatile String lspatchCheckedFor;
    private static volatile boolean lspatchTrusted;

    /**
     * Every callback, timeout, Operation start and finish runs through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Small bounded pool for binder calls; excess requests are rejected instead of queued forever.
    private static final ThreadPoolExecutor IPC = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());

    private CompanionBridge() {}

    /**
     * True only for com.instagram.android when its signing certificate matches the pinned digest,
     * directly or through the recorded original signer; a null context or any runtime failure
     * gives false.
     */
    public static boolean isTrustedHost(Context c, String pkg) {
        if (c == null || !"com.instagram.android".equals(pkg)) return false;
        try {
            byte[] expected = new byte[32];
            String hex = HOST_SIGNER_SHA256;
            // 32 bytes need exactly 64 hex characters; a malformed constant fails closed.
            if (hex.length() != expected.length * 2) return false;
            for (int i = 0; i < expected.length; i++)
                expected[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            // Match the pinned certificate digest first; fall back to the LSPatch-recorded original signer.
            if (c.getPackageManager().hasSigningCertificate(
                    pkg, expected, PackageManager.CERT_INPUT_SHA256))
                return true;
            // The direct check failed, and a patched install carries a different certificate, so
            // compare the signer recorded inside the APK instead.
            return lspatchOriginalSigner(c, pkg, expected);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // For LSPatch installs: reads "originalSignature" from the installed APK's
    // assets/lspatch/config.json and compares its SHA-256 with the pinned digest.
    // The result is cached per APK path and update time.
    private static boolean lspatchOriginalSigner(Context c, String pkg, byte[] expected) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
            // The key changes whenever the APK path or its update time changes, so a verdict
            // cached for an older install is not reused.
            String cacheKey = pi.applicationInfo.sourceDir + "@" + pi.lastUpdateTime;
            // A cache hit returns the earlier verdict without opening the APK.
            if (cacheKey.equals(lspatchCheckedFor)) return lspatchTrusted;
            boolean trusted = false;
            try (ZipFile zip = new ZipFile(pi.applicationInfo.sourceDir)) {
                ZipEntry entry = zip.getEntry("assets/lspatch/config.json");
                // Bound the entry size before reading it into memory.
                if (entry != null && entry.getSize() > 0
                        && entry.getSize() < 64 * 1024) {
                    byte[] buf;
                    // A read loop: InputStream.readAllBytes needs API 33.
                    try (InputStream in = zip.getInputStream(entry)) {
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        // Reads until read returns -1 at end of stream; the chunk is never empty,
                        // so 0 does not occur.
                        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
                        buf = out.toByteArray();
                    }
                    // A missing key gives "", which the next check rejects.
                    String hex = new JSONObject(new String(buf, StandardCharsets.UTF_8))
                            .optString("originalSignature", "");
                    // Only a non-empty, even-length, all-hex string is decoded, so parseInt below
                    // cannot fail.
                    if (!hex.isEmpty() && hex.length() % 2 == 0
                            && hex.matches("[0-9a-fA-F]+")) {
                        // Each pair of hex digits becomes one byte, so 2n characters give n
                        // certificate bytes.
                        byte[] der = new byte[hex.length() / 2];
                        for (int i = 0; i < der.length; i++)
                            der[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                        byte[] actual = MessageDigest.getInstance("SHA-256").digest(der);
                        // MessageDigest.isEqual compares every byte rather than stopping at the
                        // first difference.
                        trusted = MessageDigest.isEqual(expected, actual);
                    }
                }
            }
            // Both true and false verdicts are cached; the verdict is stored before its key.
            lspatchTrusted = trusted;
            lspatchCheckedFor = cacheKey;
            return trusted;
        } catch (Exception ignored) {
            // A missing package, unreadable APK or bad JSON gives false and leaves the cache
            // untouched.
            return false;
        }
    }

    /**
     * Accepts this process's own uid, or a uid that owns exactly one package. That package must be
     * com.instagram.android, be installed under that same uid and pass isTrustedHost; any lookup
     * failure gives false.
     */
    public static boolean isTrustedCaller(Context c, int uid) {
        int self = android.os.Process.myUid();
        if (uid == self) return true;
        try {
            PackageManager pm = c.getPackageManager();
            String[] pkgs = pm.getPackagesForUid(uid);
            return pkgs != null && pkgs.length == 1 && "com.instagram.android".equals(pkgs[0])
                    && pm.getApplicationInfo("com.instagram.android", 0).uid == uid
                    && isTrustedHost(c, "com.instagram.android");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Wraps the request JSON in a BrokerPayload request and sends it as one string under DOWNLOAD.
     * A null request or a serialization or validation failure reports an error without binding.
     */
    public static void download(Context c, DownloadRequest request, Callback cb) {
        try {
            String json = BrokerPayload.request(request.toJson()).toJson();
            begin(c, DOWNLOAD, d -> d.writeString(json), cb);
        } catch (RuntimeException ignored) {
            report(cb, "Invalid download request");
        }
    }

    /**
     * Opens the companion's frame picker with the request JSON as its only extra, through the same
     * ACTIVITY path as openActivity.
     */
    public static void saveFrame(Context c, DownloadRequest request, Callback cb) {
        try {
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("selectedDownloadRequest", request.toJson());
            openActivity(c, "ps.reso.instaeclipse.mods.media.VideoFramePickerActivity", extras, cb);
        } catch (RuntimeException ignored) {
            report(cb, "Invalid frame request");
        }
    }

    /**
     * Null arguments become null-valued extras, which LegacyBrokerPayload.validate skips.
     */
    public static void downloadLegacy(Context c, String url, String audioUrl,
            String name, String mime, String username, Callback cb) {
        downloadLegacy(c, new Intent().putExtra("url", url).putExtra("audioUrl", audioUrl)
                .putExtra("filename", name).putExtra("mimeType", mime)
                .putExtra("username", username), cb);
    }

    public static void downloadLegacy(Context c, Intent i, Callback cb) {
        try {
            // validate returns a fresh Bundle holding only allowed keys and types, so the caller's
            // extras are never written directly; a null intent is rejected.
            Bundle b = LegacyBrokerPayload.validate(i == null ? null : i.getExtras());
            begin(c, LEGACY, d -> d.writeBundle(b), cb);
        } catch (RuntimeException ignored) {
            report(cb, "Invalid or oversized download request");
        }
    }

    /**
     * Turns an explicit intent for a companion activity into an openActivity call. It returns true
     * once the request is queued, not when the activity opens; later failures appear only as a
     * toast.
     */
    public static boolean launchActivity(Context c, Intent i) {
        try {
            ComponentName component = i.getComponent();
            if (component == null || !"ps.reso.instaeclipse".equals(component.getPackageName()))
                throw new IllegalArgumentException();
            String cls = component.getClassName();
            Map<String, String> extras = new LinkedHashMap<>();
            Bundle source = i.getExtras();
            if (source != null) {
                // At most four extras are allowed.
                if (source.size() > 4) throw new IllegalArgumentException();
                for (String key : source.keySet()) {
                    Object value = source.get(key);
                    // Only lat and lng for the location picker may be Doubles, sent as text, for
                    // example 31.5 becomes "31.5". Every other value must be a String; anything
                    // else, including null, rejects the whole intent.
                    if ("ps.reso.instaeclipse.mods.location.LocationPickerActivity".equals(cls)
                            && ("lat".equals(key) || "lng".equals(key))
                            && value instanceof Double coordinate) extras.put(key, Double.toString(coordinate));
                    else if (value instanceof String text) extras.put(key, text);
                    else throw new IllegalArgumentException();
                }
            }
            openActivity(c, cls, extras, e -> {
                if (e != null) errorToast(c, e);
            });
            return true;
        } catch (RuntimeException ignored) {
            errorToast(c, "Invalid companion activity request");
            return false;
        }
    }

    /**
     * The parcel carries the raw class name, the entry count, then key and value pairs in the
     * iteration order of the map that BrokerPayload.activity returns.
     */
    public static void openActivity(Context c, String cls, Map<String, String> extras, Callback cb) {
        try {
            Map<String, String> valid = BrokerPayload.activity(cls, extras);
            begin(c, ACTIVITY, d -> { d.writeString(cls); d.writeInt(valid.size());
                for (Map.Entry<String, String> e : valid.entrySet()) {
                    d.writeString(e.getKey()); d.writeString(e.getValue());
                }
            }, cb);
        } catch (RuntimeException ignored) {
            report(cb, "Invalid companion activity request");
        }
    }

    /**
     * A null context reports at once. Otherwise the Operation is built and started on the main
     * thread, so start and finish never touch bound concurrently.
     */
    private static void begin(Context c, int code, Writer writer, Callback cb) {
        if (c == null) { report(cb, "Companion unavailable"); return; }
        MAIN.post(() -> new Operation(c, code, writer, cb).start());
    }

    /**
     * Posting keeps the main-thread guarantee even when validation fails on another thread; a null
     * callback is ignored.
     */
    private static void report(Callback cb, String error) {
        MAIN.post(() -> { if (cb != null) cb.onResult(error); });
    }

    private static void errorToast(Context c, String error) {
        if (c == null) return;
        MAIN.post(() -> IeToast.makeText(c, error, Toast.LENGTH_LONG).show());
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It gives up after 12 levels, on a
     * non-wrapper, or on a wrapper whose base is itself.
     */
    private static Activity activity(Context c) {
        while (c != null) {
            for (int i = 0; i < 12 && c != null; i++) {
                if (c instanceof Activity a) return a;
                if (!(c instanceof ContextWrapper w)) return null;
                Context base = w.getBaseContext();
                if (base == c) return null;
                c = base;
            }
            return null;
        }
        return null;
    }

    /**
     * ACTIVITY requests check this before binding and again just before sending, so a launch is
     * dropped once its screen is gone or hidden.
     */
    private static boolean visible(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed() && a.getWindow() != null
                && a.getWindow().getDecorView().getWindowVisibility()
                == View.VISIBLE;
    }

    /**
     * One bind, transact and send round trip. complete is the gate: the first finish runnable to
     * claim it unbinds and reports, and any later one only cancels the PendingIntent it carries.
     */
    private static final class Operation implements ServiceConnection {
        final Context caller, app; final Callback callback; final Writer writer;
        final int code; final AtomicBoolean complete = new AtomicBoolean(); int expectedUid; boolean bound;
        /**
         * Armed in start; finish removes it, so it fires only if nothing finished within
         * CONNECT_TIMEOUT_MS.
         */
        final Runnable timeout = () -> { ModuleLog.line("(IE|Companion) connection timed out after " + (CONNECT_TIMEOUT_MS / 1000) + " s (app frozen or starting slowly)"); finish(null, "Companion connection timed out"); };
        /**
         * Binding uses the application context so it does not hang on the caller's lifecycle. The
         * caller context is kept for the visibility checks and as the context passed to send.
         */
        Operation(Context c, int code, Writer w, Callback cb) { caller = c; app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            this.code = code; writer = w; callback = cb; }
        void start() {
            if (code == ACTIVITY && !visible(activity(caller))) {
                finish(null, "Open this action from the current screen");
                return;
            }
            // The timeout is armed before any step that can fail; each failure goes through
            // finish, which removes it again.
            MAIN.postDelayed(timeout, CONNECT_TIMEOUT_MS);
            try {
                // The companion's uid, compared later with the creator uid of the returned
                // PendingIntent.
                expectedUid = app.getPackageManager().getApplicationInfo("ps.reso.instaeclipse", 0).uid;
            } catch (Exception e) { unreachable("not installed for this Instagram (Dual Messenger / Secure Folder / work profile?) " + e); return; }
            Intent intent = new Intent().setClassName("ps.reso.instaeclipse", SERVICE);
            // bound records whether finish must unbind; a false return is treated as unreachable.
            try { if (!(bound = app.bindService(intent, this, Context.BIND_AUTO_CREATE)))
                unreachable("start refused by the system (sleeping app / autostart / battery limits)"); }
            catch (Exception e) { unreachable("bind failed: " + e); }
        }
        // Single failure funnel: logs the reason and reports a generic error to the caller.
        void unreachable(String reason) {
            ModuleLog.line("(IE|Companion) connection unavailable: " + reason);
            finish(null, "Companion connection unavailable");
        }
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that arrives after a timeout or failure is ignored; finish has already
            // handled unbinding.
            if (complete.get()) return;
            // The blocking binder call runs off the main thread. With 2 threads and 16 queue
            // slots, a 19th concurrent request is rejected and reported as busy.
            try { IPC.execute(() -> transact(binder)); }
            catch (RuntimeException ignored) { finish(null, "Companion is busy; try again"); }
        }
        void transact(IBinder binder) {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            PendingIntent pending = null;
            try {
                // A task can wait in the queue past the timeout, so completion is checked again
                // before transacting.
                if (complete.get()) return;
                data.writeInterfaceToken(DESCRIPTOR); writer.write(data);
                if (data.dataSize() > MAX_TRANSACTION_BYTES)
                    throw new IllegalArgumentException();
                // A false return from transact counts as a failure.
                if (!binder.transact(code, data, reply, 0)) throw new IllegalStateException();
                // Rethrows an exception written by the service; a SecurityException becomes
                // "denied" below and anything else becomes "failed".
                reply.readException();
                pending = PendingIntent.CREATOR.createFromParcel(reply);
                // The reply must hold exactly one PendingIntent created by the companion package
                // under expectedUid. On Android 12 and later it must also be immutable and, for
                // ACTIVITY, an activity intent; otherwise it must be a foreground-service intent.
                if (reply.dataAvail() != 0 || pending == null || !"ps.reso.instaeclipse".equals(pending.getCreatorPackage())
                        || pending.getCreatorUid() != expectedUid
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!pending.isImmutable()
                        || (code == ACTIVITY ? !pending.isActivity()
                        : !pending.isForegroundService())))) throw new SecurityException();
                finish(pending, null);
            } catch (SecurityException ignored) { if (pending != null) pending.cancel(); finish(null, "Companion request denied");
            } catch (Exception ignored) { if (pending != null) pending.cancel(); finish(null, "Companion request failed"); }
            finally { data.recycle(); reply.recycle(); }
        }
        /**
         * Runs on the main thread so unbind, send and callback never race. A call that loses the
         * compareAndSet cancels any PendingIntent it was given.
         */
        void finish(PendingIntent pending, String error) {
            MAIN.post(() -> {
                String result = error;
                if (!complete.compareAndSet(false, true)) { if (pending != null) pending.cancel(); return; }
                MAIN.removeCallbacks(timeout);
                // Unbinds once, after the first result; an error from an already broken binding is
                // ignored.
                if (bound) {
                    try { app.unbindService(this); }
                    catch (RuntimeException ignored) { }
                    bound = false;
                }
                if (pending != null) try {
                    // The user may have left the screen during the round trip, so visibility is
                    // checked again before launching.
                    if (code == ACTIVITY && !visible(activity(caller)))
                        throw new IllegalStateException();
                    Bundle options = null;
                    // On Android 14 and later, the ActivityOptions bundle explicitly allows this
                    // PendingIntent to start an activity from the background.
                    if (code == ACTIVITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ActivityOptions ao = ActivityOptions.makeBasic();
                        ao.setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        options = ao.toBundle();
                    }
                    pending.send(caller, 0, null, null, null, null, options);
                }
                catch (Exception ignored) { pending.cancel();
                    // A failed send cancels the PendingIntent and replaces the success result with
                    // this message.
                    result = "Companion launch failed; try again from the current screen"; }
                if (callback != null) callback.onResult(result);
            });
        }
        /**
         * After completion these three callbacks do nothing, because finish's compareAndSet fails.
         */
        @Override public void onServiceDisconnected(ComponentName name) { finish(null, "Companion disconnected"); }
        @Override public void onBindingDied(ComponentName name) { finish(null, "Companion connection closed"); }
        @Override public void onNullBinding(ComponentName name) {
            unreachable("the app returned no connection (outdated or disabled service?)");
        }
    }
}
