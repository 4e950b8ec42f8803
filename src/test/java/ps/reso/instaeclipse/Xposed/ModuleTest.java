/*
 * Checks the module's start end to end. Preferences written before start() must show up in
 * FeatureFlags, and the modern backend must be installed. A log request broadcast with a reply
 * receiver must then be ignored when it has no nonce, and answered exactly once when it has one.
 */
package ps.reso.instaeclipse.Xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.ModernBackend;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Test
    public void startInstallsBackendLoadsFlagsAndAnswersNoncedLogRequests() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences are written before start(), so the values asserted below can only have
        // come from the stored file.
        app.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("confirmLikes", true).putInt("spoofFollowers", 12).commit();

        ModuleHost.start();

        assertTrue(XposedBridge.backend() instanceof ModernBackend);
        assertTrue(FeatureFlags.confirmLikes);
        assertEquals(12, FeatureFlags.spoofFollowers);

        List<Bundle> replies = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                replies.add(data);
            }
        };
        Intent unstamped = new Intent("ps.reso.instaeclipse.ACTION_REQUEST_LOGS")
                .putExtra("ps.reso.instaeclipse.ipc.REPLY", receiver);
        app.sendBroadcast(unstamped);
        shadowOf(Looper.getMainLooper()).idle();
        // A request without ie_nonce must get no reply at all.
        assertEquals(0, replies.size());

        String nonce = "0123456789abcdef0123456789abcdef";
        // Copies the first intent, receiver included, and adds only the nonce, so the nonce is the
        // one difference between the two requests.
        app.sendBroadcast(new Intent(unstamped).putExtra("ie_nonce", nonce));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        // The reply echoes the nonce, which lets the requester match the reply to its own request.
        assertEquals(nonce, replies.get(0).getString("ie_nonce"));
        // Module and host both run inside the test application here, so the source is that
        // application's package.
        assertEquals(app.getPackageName(), replies.get(0).getString("source_package"));
        assertTrue(replies.get(0).getString("log_text").contains("loaded into com.instagram.android"));
        // The whole log text must equal ModuleLog.snapshot(), not merely contain the load line.
        assertEquals(ModuleLog.snapshot(), replies.get(0).getString("log_text"));
    }
}
