/*
 * Checks that setting airplaneMode in the companion's remote preferences, with a fresh
 * __ts_airplaneMode stamp, makes the hooked ConnectivityManager.getActiveNetwork return null after
 * CompanionSync.pull, whereas it returned a network right after start.
 */
package ps.reso.instaeclipse.mods.extras;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

import io.github.libxposed.api.StandInXposed;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.core.CompanionSync;

@RunWith(RobolectricTestRunner.class)
public class AirplaneModeHookTest {

    @Test
    public void airplaneModeTurnedOnInTheCompanionTakesTheHostOfflineAfterASync() throws Throwable {
        ModuleHost host = ModuleHost.start();
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        Method activeNetwork = ConnectivityManager.class.getMethod("getActiveNetwork");
        // Before the sync, the call goes through the hook and still yields the real network.
        assertNotNull(host.call(activeNetwork, cm));

        StandInXposed.remotePreferences("instaeclipse_cache").edit().putBoolean("airplaneMode", true)
                .putLong("__ts_airplaneMode", System.currentTimeMillis()).commit();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // past the start's pull and its coalescing window
        // The pull runs only after the 2 s advance; without that advance this pull could fall in
        // the coalescing window and be skipped.
        CompanionSync.pull(host.app);

        assertNull(host.call(activeNetwork, cm));
    }
}
