/*
 * Round-trips FeatureFlags through instaeclipse_prefs. loadAllFlags reads the stored values, or
 * defaults where none are stored, and saveAllFlags writes them back. It adds an __igts_ stamp with
 * the current time only for keys whose value changed.
 */
package ps.reso.instaeclipse.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void saveStampsOnlyChangedKeysAndLoadReadsThemBack() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE);
        // spoofBio is stored as the string "42".
        prefs.edit().putBoolean("likeUndo", true).putString("spoofBio", 42 + "").commit();
        SettingsManager.loadAllFlags(app);
        assertTrue(FeatureFlags.likeUndo);
        assertEquals(100, FeatureFlags.storyTrayScale); // absent: its default

        FeatureFlags.lockedCollections = "Trips,Food";
        FeatureFlags.spoofFollowers = 7;
        long before = System.currentTimeMillis();
        SettingsManager.saveAllFlags();

        assertEquals("Trips,Food", prefs.getString("lockedCollections", null));
        assertTrue(prefs.getLong("__igts_lockedCollections", 0) >= before);
        assertTrue(prefs.getLong("__igts_spoofFollowers", 0) >= before);
        // likeUndo kept its stored value and storyTrayScale its default, so neither gets a stamp.
        assertFalse(prefs.contains("__igts_likeUndo"));
        assertFalse(prefs.contains("__igts_storyTrayScale"));

        FeatureFlags.lockedCollections = "";
        FeatureFlags.spoofFollowers = -1;
        // Reloading replaces the in-memory edits with the saved values.
        SettingsManager.loadAllFlags(app);
        assertEquals("Trips,Food", FeatureFlags.lockedCollections);
        assertEquals(7, FeatureFlags.spoofFollowers);
        assertEquals("42", FeatureFlags.spoofBio);
    }
}
