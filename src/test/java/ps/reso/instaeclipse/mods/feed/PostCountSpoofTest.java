/*
 * Checks the like-count editor for a feed post. With postCountSpoof enabled in preferences and
 * getLikeCount registered before the host starts, PostCountSpoof.edit opens a dialog. Its first
 * field is set to 1500 and its third is left blank, and OK is tapped. The test then reads
 * ie_post_counts.json and checks the count row on screen. Finally it checks that the hooked
 * getLikeCount answers 1500 for any Media with the same id prefix before the underscore, and the
 * real count for any other post.
 */
package ps.reso.instaeclipse.mods.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instagram.feed.media.Media;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class PostCountSpoofTest {

    @Test
    public void countsEditedForAPostAreStoredAndShownForThatPostOnly() throws Throwable {
        // The feature flag must be in instaeclipse_prefs before start(), since the host reads its
        // settings when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("postCountSpoof", true).commit();
        Method likes = Media.class.getMethod("getLikeCount");
        // The lookup is cached under PostCountV3_likes before start(), so the host hooks this
        // exact method.
        ModuleHost.cacheLookups("PostCountV3_likes", likes);
        ModuleHost host = ModuleHost.start();
        // An id of "3141_42" is stored under "3141": only the part before the underscore keys the
        // post.
        Media post = new Media("3141_42", 7);
        // The post's row on screen: like button, then its count.
        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();
        // onResume runs through the host, so the hook sees this activity as the current screen.
        host.call(Activity.class.getDeclaredMethod("onResume"), act);
        LinearLayout row = new LinearLayout(act);
        FrameLayout button = new FrameLayout(act);
        View heart = new View(act);
        // The like button is found by the host's id name; the count TextView must directly follow
        // its parent inside the row tagged with the post.
        heart.setId(HostActivity.id("row_feed_button_like"));
        button.addView(heart);
        TextView count = new TextView(act);
        count.setText("7");
        row.addView(button);
        row.addView(count);
        row.setTag(post);
        act.setContentView(row);

        PostCountSpoof.edit(act, post);
        Dialog editor = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), views);
        List<EditText> inputs = new ArrayList<>();
        for (View v : views) if (v instanceof EditText) inputs.add((EditText) v);
        // Field order follows the dialog's views in tree order: index 0 is likes, and index 2 is
        // the field for reposts.
        inputs.get(0).setText("1500");
        inputs.get(2).setText(" "); // blank keeps the real reposts
        for (View v : views) {
            // Every TextView labelled OK is clicked, so the dialog's confirm button is hit
            // wherever it sits in the tree.
            if (v instanceof TextView && "OK".equals(((TextView) v).getText().toString())) v.performClick();
        }

        File file = new File(host.app.getFilesDir(), "ie_post_counts.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The stored number is the raw 1500; only the screen shows it with a grouping separator.
        assertEquals(1500, stored.getJSONObject("3141").getInt("likes"));
        // A blank field leaves no reposts key, so the real count is kept for that field.
        assertFalse(stored.getJSONObject("3141").has("reposts"));
        // A first edit: the row on screen shows the new count at once.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is drained first because the row update is posted; the text is grouped, so
        // 1500 shows as "1,500".
        assertEquals("1,500", count.getText().toString());
        assertEquals(1500, host.call(likes, post));
        // A different owner suffix with real count 9 still gets 1500, since only "3141" is
        // matched.
        assertEquals(1500, host.call(likes, new Media("3141_7", 9))); // same post, other owner suffix
        // Another post keeps its real count of 9.
        assertEquals(9, host.call(likes, new Media("2718_1", 9)));
    }

    /**
     * Depth-first, parent before children, so the result keeps the tree order the field indexes
     * above rely on.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
