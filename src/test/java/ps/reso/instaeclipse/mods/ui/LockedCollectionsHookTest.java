/*
 * Checks that a locked saved collection stays hidden until the right passcode is entered, and that
 * repeated wrong codes lock the prompt out. Prefs mark collections 5 and 17 as locked and set the
 * passcode. The fragment's onResume goes through the host, which must hide the fragment's view and
 * raise a prompt. Five wrong entries then make even the right code fail until the shadow clock
 * moves 30 seconds.
 */
package ps.reso.instaeclipse.mods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class LockedCollectionsHookTest {

    /** Stands in for the host's saved-posts fragment. */
    public static class SavedCollection extends Fragment {
        /**
         * Returns an empty layout so getView() is non-null and its alpha can be read.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }
    }

    @Test
    public void lockedCollectionOpensOnlyWithThePasscodeAndWrongCodesLockOut() throws Throwable {
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("lockSavedCollections", true).putString("lockedCollections", "5, 17")
                .putString("lockDirectPasscode", "2468").commit();
        ModuleHost host = ModuleHost.start();
        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();
        Fragment saved = new SavedCollection();
        Bundle args = new Bundle();
        args.putString("SaveFragment.ARGUMENT_SAVED_COLLECTION_ID", "17");
        saved.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists before onResume is called
        // through the host.
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, saved).commitNow();

        host.call(Fragment.class.getMethod("onResume"), saved);
        View root = saved.getView();
        // Alpha 0 means the collection is hidden while the prompt is up.
        assertEquals(0f, root.getAlpha(), 0f);
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText pin = find(prompt.getWindow().getDecorView(), EditText.class, null);
        TextView open = find(prompt.getWindow().getDecorView(), TextView.class, "Open");

        // Five wrong codes in a row reach the lockout.
        for (int i = 0; i < 5; i++) {
            pin.setText("1357");
            open.performClick();
        }
        pin.setText("2468"); // right, but after five wrong codes in a row
        open.performClick();
        assertTrue(prompt.isShowing());
        assertEquals(0f, root.getAlpha(), 0f);
        // The error names the 30-second wait the clock is advanced by below.
        assertEquals("Too many wrong passcodes. Try again in 30 s", pin.getError().toString());

        // Only the shadow clock moves, so the lockout ends without a real wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        pin.setText("2468");
        open.performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1f, root.getAlpha(), 0f);
    }

    /**
     * Depth-first search for the first view of the given type. When text is given it also needs an
     * exact text match, and then the view is cast to TextView, so text may only be passed for
     * TextView types. It returns null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
