/*
 * Drives the profile spoofer through the test host: prefs switch it on with a follower count, a
 * name and the verified badge, and a resumed session fragment tells it the own account id. Hooked
 * calls to getFollowerCount and TextView.setText are then checked, and only the own account is
 * spoofed. The header's TextViews are found by resource id name, so text() must give them those
 * ids before the activity resumes. Turning profileSpoofer off through host.setPref must remove the
 * badge and let real values through again.
 */
package ps.reso.instaeclipse.mods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileSpoofHookTest {

    /** Stands in for the host's user model: its id field and a follower count getter. */
    public static class User {
        /**
         * Compared with the account id taken from the session token; here only "42" matches.
         */
        final String pk;
        final int followers;

        User(String pk, int followers) {
            this.pk = pk;
            this.followers = followers;
        }

        public Integer getFollowerCount() {
            return followers;
        }
    }

    @Test
    public void ownCountsAndNameShowSpoofedAndTheRealOnesOnceOff() throws Throwable {
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("profileSpoofer", true).putBoolean("spoofVerified", true)
                .putInt("spoofFollowers", 12345)
                .putString("spoofName", "Spoofed Name").commit();
        Method followers = User.class.getMethod("getFollowerCount");
        // Hands the module this method under the lookup key ProfileSpoofFollowers; the assertions
        // below show that calls to it through host then reach the spoofer.
        ModuleHost.cacheLookups("ProfileSpoofFollowers", followers);
        ModuleHost host = ModuleHost.start();
        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();

        // A fragment of the own session resumes: its token tells the module the own account id.
        Fragment session = new Fragment();
        Bundle args = new Bundle();
        // The part after "session:" is the own account id, here 42.
        args.putString("IgSessionManager.SESSION_TOKEN_KEY", "session:42");
        session.setArguments(args);
        act.getSupportFragmentManager().beginTransaction().add(session, "session").commitNow();
        host.call(Fragment.class.getDeclaredMethod("performResume"), session);
        // User 42 gets spoofFollowers' 12345 instead of the real 10, while user 7 keeps its 10.
        assertEquals(12345, host.call(followers, new User("42", 10)));
        assertEquals(10, host.call(followers, new User("7", 10)));

        // The own profile: its title and chevron, the full name and the follower count.
        LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(header, "action_bar_title", "");
        text(header, "action_bar_title_chevron", "v");
        TextView name = text(header, "profile_header_full_name", "");
        TextView count = text(header, "profile_header_familiar_followers_value", "");
        act.setContentView(header);
        // Runs the main-thread work queued by setContentView before onResume is called.
        shadowOf(Looper.getMainLooper()).idle();
        host.call(Activity.class.getDeclaredMethod("onResume"), act);

        Method setText = TextView.class.getMethod("setText", CharSequence.class);
        host.call(setText, name, "Real Name");
        host.call(setText, count, "10");
        host.call(setText, title, "real_user");
        // The assertions below read the views only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spoofed Name", name.getText().toString());
        // Index 2 of the relative drawables is the end slot, after the title text, where the badge
        // is expected.
        assertTrue(title.getCompoundDrawablesRelative()[2] instanceof ProfileSpoofHook.VerifiedBadge);
        // 12345 shows as 12.3K: 12345 / 1000 = 12.345, shown to one decimal.
        assertEquals("12.3K", count.getText().toString());

        // A new count from the companion shows at once, without the host setting the text.
        host.setPref("spoofFollowers", 2_500_000);
        // 2,500,000 / 1,000,000 = 2.5, so 2.5M; no idle is run, so the text must already have
        // changed during setPref.
        assertEquals("2.5M", count.getText().toString());

        host.setPref("profileSpoofer", false);
        shadowOf(Looper.getMainLooper()).idle();
        // With the spoofer off, the end slot holds no badge.
        assertNull(title.getCompoundDrawablesRelative()[2]);
        host.call(setText, name, "Real Name");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Real Name", name.getText().toString());
        // Once the spoofer is off, the own account's real 10 comes through.
        assertEquals(10, host.call(followers, new User("42", 10)));
    }

    /**
     * Gives the view the id that the app's resources map to idName; getIdentifier returns 0 for an
     * unknown name, which would leave the view without a findable id.
     */
    private static TextView text(LinearLayout parent, String idName, String text) {
        TextView v = new TextView(parent.getContext());
        v.setId(parent.getResources().getIdentifier(idName, "id", parent.getContext().getPackageName()));
        v.setText(text);
        parent.addView(v, 200, 40);
        return v;
    }
}
