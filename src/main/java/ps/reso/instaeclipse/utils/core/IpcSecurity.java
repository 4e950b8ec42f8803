/*
 * Holds the checks on messages between the companion app and the host. It makes random nonces and
 * compares them, hands reply requests and control receivers to ModuleReplies, and maps a calling
 * uid to a supported host package. A nonce from newNonce is what nonceMatches later compares
 * against a reply's "ie_nonce" extra. Only RANDOM is shared, and SecureRandom can be used from
 * several threads.
 */
package ps.reso.instaeclipse.utils.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.ipc.ModuleReplies;

/** Who may talk to whom between the companion and the host. */
public final class IpcSecurity {

    /**
     * One generator serves every nonce; SecureRandom seeds itself before first use.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private IpcSecurity() {}

    /** 32 lowercase hex characters, the form ModuleReplies keeps in an oversized reply. */
    public static String newNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        // Masking with 0xff gives 0 to 255, so each byte yields exactly two digits: byte -1
        // becomes "ff", byte 10 becomes "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** True only for a reply carrying the expected, non-empty nonce; compared in constant time. */
    public static boolean nonceMatches(String expected, Intent reply) {
        if (expected == null || expected.isEmpty() || reply == null) return false;
        String got = reply.getStringExtra("ie_nonce");
        // MessageDigest.isEqual does not stop at the first differing byte, so timing does not show
        // how much of the nonce matched; a missing extra counts as a mismatch.
        return got != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                got.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends request to its trusted host and hands the reply to rx as an Intent with replyAction,
     * on the main thread. Null when the target is not trusted or the send failed.
     */
    public static ModuleReplies.Pending requestReply(Context context, Intent request,
                                                     String replyAction, BroadcastReceiver rx) {
        // The callback wraps the payload in an Intent with replyAction, so rx handles a direct
        // reply just as it would a broadcast; rx is called, never registered.
        return ModuleReplies.request(context, request,
                payload -> rx.onReceive(context, new Intent(replyAction).putExtras(payload)));
    }

    /** Only senders holding the companion's signature permission reach the receiver. */
    public static void registerCompanionOnlyReceiver(Context context, BroadcastReceiver receiver,
                                                     IntentFilter filter) {
        ModuleReplies.registerControlReceiver(context, receiver, filter);
    }

    /**
     * The supported host package calling with uid, or null. This app's own uid stands for the
     * host it is bundled into, as LogMirrorProvider has it.
     */
    public static String supportedCallerPackage(Context context, int uid) {
        if (context == null) return null;
        // A call from this app's own uid maps to the first entry of SUPPORTED_PACKAGES with no
        // further check.
        if (uid == android.os.Process.myUid()) return CommonUtils.SUPPORTED_PACKAGES.get(0);
        PackageManager pm = context.getPackageManager();
        // Several packages can share a uid; they are tried in order, and the first supported one
        // that passes isTrustedCaller wins.
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) return null;
        for (String pkg : packages) {
            if (CommonUtils.SUPPORTED_PACKAGES.contains(pkg) && CompanionBridge.isTrustedCaller(context, uid)) {
                return pkg;
            }
        }
        return null;
    }
}
