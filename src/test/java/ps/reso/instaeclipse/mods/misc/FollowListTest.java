/*
 * Exercises three follow-list features, each on its own screen: CSV export, followers history and
 * the profile analyzer with its watchlist. start() registers the reflected lookups with
 * ModuleHost, builds a resumed activity and passes onResume through the host, so it must run
 * before anything else in a test. page() wraps an adapter in a list view, and created() runs the
 * hooked onViewCreated on that view. until() then pumps the main looper while background work
 * finishes, and shows() checks the newest dialog's texts by prefix.
 */
package ps.reso.instaeclipse.mods.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.instagram.followlist.FollowListFragment;
import com.instagram.followlist.FollowListFragment.Adapter;
import com.instagram.followlist.FollowListFragment.ListData;
import com.instagram.followlist.FollowListFragment.ListType;
import com.instagram.followlist.FollowListFragment.Pager;
import com.instagram.user.model.User;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.core.ExportBrand;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.users.WatchlistStore;

@RunWith(RobolectricTestRunner.class)
public class FollowListTest {

    /** Test stand-in for a profile's options sheet; the profile's User is one of its fields. */
    public static class ProfileSheet {
        public final User user;

        public ProfileSheet(User user) { this.user = user; }

        public CharSequence[] options(Object state) { return new CharSequence[]{"Report"}; }

        public void onOption(Object state, CharSequence title) { }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private ModuleHost host;
    private ActivityController<Activity> screen;
    private Activity activity;
    /**
     * getMethod throws a checked exception from a field initializer, which is why the constructor
     * declares NoSuchMethodException.
     */
    private final Method onViewCreated = FollowListFragment.class.getMethod("onViewCreated", View.class, Bundle.class);

    public FollowListTest() throws NoSuchMethodException {
    }

    private void start() throws Throwable {
        Map<String, Object> lookups = new HashMap<>();
        lookups.put("FollowListFragment", onViewCreated);
        lookups.put("FollowListFullName", User.class.getMethod("getFullName"));
        lookups.put("FollowListLoadMore", Pager.class.getMethod("loadMore"));
        // The menu lookups are lists, so one feature can hook several builders and dispatchers.
        lookups.put("PostMenuBuilders", List.of(ProfileSheet.class.getMethod("options", Object.class)));
        lookups.put("PostMenuDispatchers", List.of(ProfileSheet.class.getMethod("onOption", Object.class, CharSequence.class)));
        host = ModuleHost.start(lookups);
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        host.call(Activity.class.getDeclaredMethod("onResume"), activity);
    }

    /** Closes the screen, so its lists are no longer the ones on show. */
    @After
    public void close() {
        // Takes the activity through pause, stop and destroy in order, so the next test starts
        // with no screen of this one still live.
        screen.pause().stop().destroy();
    }

    /** A list screen's view; the host then runs the fragment's onViewCreated on it. */
    private FrameLayout page(Adapter adapter) {
        FrameLayout root = new FrameLayout(activity);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        root.addView(list);
        return root;
    }

    private void created(FollowListFragment fragment, View root) throws Throwable {
        host.call(onViewCreated, fragment, root, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives each round 200 ms of looper time plus 10 ms of real sleep for background threads.
     * After at most 300 rounds it asserts the condition, so a hang fails the test and does not
     * block it.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Requires a dialog to exist. It then matches any of its texts by prefix, because the rest of
     * the text holds times that vary.
     */
    private static boolean shows(String start) {
        return ShadowDialog.getLatestDialog() != null
                && Dialogs.texts().stream().anyMatch(t -> t.startsWith(start));
    }

    @Test
    public void exportWritesTheWholeListAsCsvIntoTheChosenFolder() throws Throwable {
        start();
        FeatureFlags.followListExport = true;
        File chosen = folder.newFolder("exports");
        FeatureFlags.downloaderCustomPath = chosen.getPath();
        // The adapter holds two users, and a third sits behind the pager's loadMore. The expected
        // CSV holds all three, so the export must page past what is on screen.
        Adapter adapter = new Adapter(new User("alice", "1", "Alice A"), new User("bob", "2", "Bob, Jr."));
        FollowListFragment fragment = new FollowListFragment("tok:7", new ListData(ListType.FOLLOWING, "42"),
                "zoe", new Pager(adapter, new User("carol", "3", null)));
        FrameLayout root = page(adapter);
        activity.setContentView(root);
        created(fragment, root);

        root.findViewWithTag("ie_follow_export").performClick();

        // Files land directly in the chosen folder, with no subfolder. The loop waits until
        // exactly one .csv is there.
        until(() -> chosen.list().length == 1 && chosen.list()[0].endsWith(".csv"));
        String csv = new String(Files.readAllBytes(chosen.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The expected output is a byte-order mark, the header, then rows. "Bob, Jr." is quoted
        // because it holds a comma, a null full name becomes an empty field, and the shared footer
        // follows.
        assertEquals("\uFEFFusername,full_name,id\nalice,Alice A,1\nbob,\"Bob, Jr.\",2\ncarol,,3\n"
                + ExportBrand.csvFooter(), csv);
    }

    @Test
    public void followersHistoryComparesWithTheReloadedSnapshotNamesIntact() throws Throwable {
        start();
        FeatureFlags.followersHistory = true;
        Adapter adapter = new Adapter(new User("alice", "1", "Alice A"), new User("bob", "2", null),
                new User("carol", "3", "Carol C"));
        FollowListFragment own = new FollowListFragment("tok:7", new ListData(ListType.FOLLOWERS, "7"),
                "me", new Pager(adapter));
        FrameLayout root = page(adapter);
        activity.setContentView(root);
        created(own, root);

        root.findViewWithTag("ie_followers_history").performClick();
        until(() -> shows("First check: 3 followers saved"));

        // Removes the users at indices 1 and 2 and adds a new one. Against the saved snapshot of
        // three, the second check must report two unfollowed and one followed.
        adapter.users.subList(1, 3).clear();
        adapter.users.add(new User("dave", "4", "Dave D"));
        root.findViewWithTag("ie_followers_history").performClick();
        until(() -> shows("Since "));

        List<String> texts = Dialogs.texts();
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Since ") && t.contains("2 unfollowed, 1 followed")));
        // A user with no full name shows only the handle. One with a full name adds two spaces and
        // the name.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("− @bob\nUnfollowed · ")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("− @carol  Carol C\nUnfollowed · ")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("+ @dave  Dave D\nFollowed · ")));
    }

    @Test
    public void analyzerRecordsGainedAndLostFollowersInTheWatchlist() throws Throwable {
        start();
        FeatureFlags.profileAnalyzer = true;
        Adapter followers = new Adapter(new User("alice", "1", "Alice A"), new User("bob", "2", null));
        Adapter following = new Adapter(new User("carol", "3", "Carol C"));
        FollowListFragment followersList = new FollowListFragment("tok:7",
                new ListData(ListType.FOLLOWERS, "42"), "zoe", new Pager(followers));
        FollowListFragment followingList = new FollowListFragment("tok:7",
                new ListData(ListType.FOLLOWING, "42"), "zoe", new Pager(following));
        // The host's tabbed follow screen: one page per list.
        View[] pages = {page(followers), page(following)};
        ViewPager tabs = new ViewPager(activity);
        tabs.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View v, Object o) { return v == o; }
            @Override public Object instantiateItem(ViewGroup c, int i) { c.addView(pages[i]); return pages[i]; }
            @Override public void destroyItem(ViewGroup c, int i, Object o) { c.removeView((View) o); }
        });
        activity.setContentView(tabs);
        shadowOf(Looper.getMainLooper()).idle();
        created(followersList, pages[0]);
        created(followingList, pages[1]);

        // First analysis: the snapshot of both lists, switching tabs on its own.
        pages[0].findViewWithTag("ie_profile_analyze").performClick();
        until(() -> shows("First analysis: 2 followers and 1 following saved"));
        assertEquals(1, tabs.getCurrentItem());

        // Index 1 is the second follower. With a new follower added, the second run must report
        // one gained and one lost.
        followers.users.remove(1);
        followers.users.add(new User("dave", "4", "Dave D"));
        pages[1].findViewWithTag("ie_profile_analyze").performClick();
        until(() -> shows("New followers of @zoe (1)"));
        List<String> texts = Dialogs.texts();
        assertTrue(texts.toString(), texts.contains("@dave  Dave D"));
        assertTrue(texts.toString(), texts.contains("Lost followers of @zoe (1)") && texts.contains("@bob"));
        // Events are read back under "7", the id shared by the token and the viewer's own list in
        // the history test, and profile "42". The first event is the gain of id 4 and the second
        // the loss of id 2.
        List<WatchlistStore.Event> events = WatchlistStore.loadProfile(activity, "7", "42").events;
        assertEquals("gained 4, lost 2", events.get(0).type + " " + events.get(0).id + ", "
                + events.get(1).type + " " + events.get(1).id);

        // The profile menu's Watchlist row lists the profile with its changes.
        ProfileSheet sheet = new ProfileSheet(new User("zoe", "42", "Zoe Z"));
        Method options = ProfileSheet.class.getMethod("options", Object.class);
        CharSequence[] rows = (CharSequence[]) host.call(options, sheet, new Object());
        // The module appends three rows after the sheet's own "Report".
        assertEquals("[Report, Download all posts, Profile analyzer, Watchlist]", java.util.Arrays.toString(rows));
        host.call(ProfileSheet.class.getMethod("onOption", Object.class, CharSequence.class), sheet, new Object(), "Watchlist");
        // The Watchlist dialog shows the current counts, two followers and one following, and the
        // two recorded changes.
        until(() -> shows("@zoe\n2 followers, 1 following · "));
        assertTrue(Dialogs.texts().stream().anyMatch(t -> t.startsWith("@zoe") && t.endsWith(" · 2 changes")));
    }
}
