/*
 * Checks that the hooked RecentSearches.add drops entries while FeatureFlags.disableSearchHistory
 * is set and passes them through once it is cleared, so only "bob" is kept.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /** Test stand-in for the host's recent-search cache. */
    public static class RecentSearches {
        public final List<Object> entries = new ArrayList<>();

        /**
         * Inserts at the front, so the newest search would come first if both were recorded.
         */
        public void add(Object entry) { entries.add(0, entry); }
    }

    @Test
    public void searchesAreNotRecordedWhileTheFlagIsOn() throws Throwable {
        Method add = RecentSearches.class.getMethod("add", Object.class);
        ModuleHost host = ModuleHost.start(Map.of("RecentSearchCache_add", add));
        RecentSearches recent = new RecentSearches();

        FeatureFlags.disableSearchHistory = true;
        // The flag is read on each call, so switching it between calls changes the outcome of each
        // one.
        host.call(add, recent, "ann");
        FeatureFlags.disableSearchHistory = false;
        host.call(add, recent, "bob");

        assertEquals(List.of("bob"), recent.entries);
    }
}
