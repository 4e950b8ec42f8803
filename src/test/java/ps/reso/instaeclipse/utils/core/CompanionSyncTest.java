/*
 * Exercises both directions of settings sync between the host's instaeclipse_prefs and the
 * companion's cache. A push goes through the content provider's call method: it merges only shared
 * keys whose __igts_ stamp is newer than the companion's __ts_ stamp, and it refuses callers with
 * another uid. A pull copies companion values whose __ts_ stamp is newer than the host's own
 * stamp, records what it applied under __applied_ keys and reloads FeatureFlags.
 */
package ps.reso.instaeclipse.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.xposedcompat.LegacyBackend;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/** Settings moving between the host's prefs and the companion's cache, by their stamps. */
@RunWith(RobolectricTestRunner.class)
public class CompanionSyncTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences host = app.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE);
    private final SharedPreferences companion = CommonUtils.companionCache(app);

    @After
    public void reset() {
        // Clears the backend and the faked calling uid so that neither carries into the next test.
        XposedBridge.setBackend(null);
        ShadowBinder.reset();
    }

    @Test
    public void pushFromTheHostMergesSharedSettingsOnlyAndRefusesOthers() {
        companion.edit().putString("spoofName", "mine").putLong("__ts_spoofName", 5000L).commit();
        Bundle push = new Bundle();
        push.putBoolean("likeUndo", true);
        push.putString("lockDirectPasscode", "1234");
        push.putLong("__igts_likeUndo", 3000L);
        push.putString("spoofName", "theirs");
        push.putLong("__igts_spoofName", 4000L); // older than the companion's own change

        Bundle result = app.getContentResolver().call(PrefsSyncProvider.URI, "push", null, push);

        // Only likeUndo counts: spoofName loses on its stamp, and lockDirectPasscode is not a
        // shared key.
        assertEquals(1, result.getInt("updated"));
        assertTrue(companion.getBoolean("likeUndo", false));
        assertEquals("mine", companion.getString("spoofName", null));
        assertFalse(companion.contains("lockDirectPasscode"));
        // Stamps sent with a push are not stored as values.
        assertFalse(companion.contains("__igts_likeUndo"));

        // A caller with a different uid is refused with SecurityException.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().call(PrefsSyncProvider.URI, "push", null, push));
    }

    @Test
    public void pullAppliesOnlyCompanionChangesNewerThanTheHostsAndReloadsFlags() {
        XposedBridge.setBackend(new LegacyBackend()); // reads the companion cache in place
        companion.edit()
                .putBoolean("confirmFollows", true).putLong("__ts_confirmFollows", 2000L)
                .putString("spoofName", "old").putLong("__ts_spoofName", 500L)
                .putInt("feedCornerRadius", 12) // no stamp: never applied
                .commit();
        // For spoofName, the host's own stamp of 1000 beats the companion's 500.
        host.edit().putLong("__igts_spoofName", 1000L).commit();
        // Fills FeatureFlags from the host prefs before the pull.
        SettingsManager.loadAllFlags(app);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // past the pull's coalescing window

        assertTrue(CompanionSync.pull(app));

        assertTrue(FeatureFlags.confirmFollows);
        // The applied stamp 2000 is recorded, so the same change is not applied twice.
        assertEquals(2000L, host.getLong("__applied_confirmFollows", 0));
        // 500 < 1000, so the host does not take the companion's spoofName.
        assertFalse(host.contains("spoofName"));
        assertEquals(0, FeatureFlags.feedCornerRadius);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertFalse(CompanionSync.pull(app)); // nothing newer than what was applied
    }
}
