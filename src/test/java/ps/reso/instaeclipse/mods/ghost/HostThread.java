/*
 * Imitates the host's DM thread screen for the ghost tests. ThreadActivity answers id lookups by
 * name from IDS through an overridden Resources. ThreadFragment builds the header views the module
 * looks for under those ids. open() swaps in a fragment for a thread, resumes it through the host
 * so the module's hooks see it, and idles the looper. menu() then clicks the button tagged
 * ThreadHeaderMenu.TAG and returns the dialog texts, so open must come first.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.instagram.common.session.UserSession;
import com.instagram.model.direct.DirectThreadKey;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;

/** Plays the host's DM thread screen: a thread fragment per chat, with the host's header views. */
public final class HostThread {

    /** The host's view ids by name; the activity's getIdentifier answers them. */
    static final Map<String, Integer> IDS = Map.of("direct_thread_header", View.generateViewId(),
            "action_bar_button_back", View.generateViewId(), "header_title", View.generateViewId());

    /**
     * Wraps the base resources once and caches the wrapper, so every getIdentifier call hits the
     * same override.
     */
    public static class ThreadActivity extends FragmentActivity {
        private Resources host;

        @Override public Resources getResources() {
            Resources base = super.getResources();
            if (host == null) host = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override public int getIdentifier(String name, String type, String pkg) {
                    // Only type "id" names found in IDS are answered here; anything else falls
                    // back to the real lookup, which for unknown names gives 0.
                    Integer id = "id".equals(type) ? IDS.get(name) : null;
                    return id != null ? id : super.getIdentifier(name, type, pkg);
                }
            };
            return host;
        }
    }

    /** A chat screen of account 42: its thread key, session and header. */
    public static class ThreadFragment extends Fragment {
        /**
         * Public fields, set by open() before the fragment is attached, so the module can read
         * them from the instance.
         */
        public DirectThreadKey key;
        public UserSession session = new UserSession("42");
        public String title;

        /**
         * The header holds the back view first and the title second, each with its id from IDS.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            Context c = requireContext();
            LinearLayout header = new LinearLayout(c);
            header.setId(IDS.get("direct_thread_header"));
            View back = new View(c);
            back.setId(IDS.get("action_bar_button_back"));
            TextView name = new TextView(c);
            name.setId(IDS.get("header_title"));
            name.setText(title);
            header.addView(back);
            header.addView(name);
            return header;
        }
    }

    private HostThread() {}

    /** Opens a chat in place of the shown one, as the host resumes its fragment. */
    static ThreadFragment open(ModuleHost host, FragmentActivity activity, String threadId, String title)
            throws Throwable {
        ThreadFragment f = new ThreadFragment();
        f.key = new DirectThreadKey(threadId);
        f.title = title;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, f).commitNow();
        // Resuming through the host runs the module's hook on performResume for this fragment.
        host.call(Fragment.class.getDeclaredMethod("performResume"), f);
        // Two seconds of looper time let posted and delayed work from the resume hook complete,
        // including adding the menu button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return f;
    }

    /** Taps the thread menu button and returns the menu's texts. */
    static List<String> menu(FragmentActivity activity) {
        // The button is found by its tag anywhere in the window; if open() has not run, no view
        // matches and this throws.
        activity.getWindow().getDecorView().findViewWithTag(ThreadHeaderMenu.TAG).performClick();
        return Dialogs.texts();
    }
}
