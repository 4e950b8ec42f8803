/*
 * Checks the comment-search feature end to end under Robolectric. Reflected host methods are
 * registered with ModuleHost under lookup keys, and the search flag and export folder are set. The
 * test then calls, through the host, the comments screen's onViewCreated and the view-model state
 * method carrying a caption and four comments. Next it opens the search dialog, types a query and
 * reads the match summary. Last it exports and polls the chosen folder until the background writer
 * leaves an HTML file, whose name and contents it checks.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.instagram.comments.Comments;
import com.instagram.comments.Comments.Caption;
import com.instagram.comments.Comments.Comment;
import com.instagram.user.model.User;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.core.ExportBrand;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class CommentSearchHookTest {

    /**
     * A fresh folder for each test, so export files from other runs cannot satisfy the file-count
     * check.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The companion URI is static state set inside the test, so it is cleared afterwards and later
     * tests do not inherit it.
     */
    @After
    public void noCompanionFolder() {
        FeatureFlags.downloaderCustomUri = null;
    }

    /** Taps the button showing text in the newest dialog (a title may show the same text). */
    private static boolean press(View v, String text) {
        if (v instanceof TextView && v.hasOnClickListeners() && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (press(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void searchMatchesCommentsAndExportsThemToHtml() throws Throwable {
        // The lookup must carry this exact parameter list, the view model, the caption, the
        // comment list and then seven Objects, because the later host.call passes ten matching
        // arguments.
        Method state = Comments.ViewModel.class.getMethod("state", Comments.ViewModel.class, Caption.class,
                List.class, Object.class, Object.class, Object.class, Object.class, Object.class, Object.class, Object.class);
        Method onViewCreated = Comments.Screen.class.getMethod("onViewCreated", View.class, Bundle.class);
        ModuleHost host = ModuleHost.start(Map.of(
                "CommentSearch_ViewModel", state,
                "CommentSearch_Serializer", Comments.class.getMethod("serialize", Comments.Generator.class, Comment.class),
                "CommentSearch_JsonWriter", Comments.JsonFactory.class.getMethod("create", Writer.class),
                "CommentSearch_Fragment", onViewCreated));
        FeatureFlags.commentSearch = true;
        File chosen = folder.newFolder("exports");
        FeatureFlags.downloaderCustomPath = chosen.getPath();
        // A companion folder is set, but the broker refuses a GIF off the app's CDN: saved here instead.
        FeatureFlags.downloaderCustomUri = "content://com.android.externalstorage.documents/tree/primary%3AIE";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.call(Activity.class.getDeclaredMethod("onResume"), activity);
        FrameLayout sheet = new FrameLayout(activity);
        activity.setContentView(sheet);
        host.call(onViewCreated, new Comments.Screen(), sheet, null);
        // The receiver is null and the view model is the first argument. The comment list holds a
        // reply ("2" whose parent is "1") and a GIF-only comment with empty text, so reply
        // counting and media output are both exercised.
        host.call(state, null, new Comments.ViewModel(), new Caption(new User("zoe"), "Friday night"), List.of(
                new Comment(new User("alice"), "1", "I love pizza", null, null),
                new Comment(new User("bob"), "2", "Same here", "1", null),
                new Comment(new User("carol"), "3", "pizza with pineapple?", null, null),
                new Comment(new User("dave"), "4", "", null, "https://media.giphy.com/media/x/giphy.gif")),
                null, null, null, null, null, null, null);
        // Runs the work posted during setup so the search button is attached under its tag before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        sheet.findViewWithTag("ie_comment_search").performClick();
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("pizza");
        // Only the two comment texts that contain "pizza" match. The caption and the other
        // comments do not.
        assertTrue(Dialogs.texts().toString(), Dialogs.texts().contains("5 total, 2 matches"));

        // The first Export opens a second dialog whose button also reads Export. press clicks only
        // that button and skips any title with the same text.
        Dialogs.tap("Export");
        assertTrue(press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Export"));
        File saved = new File(chosen, "comments");
        // The export finishes off the test thread. The loop polls for up to 100 × 50 ms, about
        // five seconds, and stops as soon as the "comments" subfolder holds a file.
        File[] files = null;
        for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
            Thread.sleep(50);
            files = saved.listFiles();
        }
        assertEquals(1, files == null ? 0 : files.length);
        String html = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The name is "comments_", then the caption author's username, a token of letters, digits,
        // underscores or dashes, and an 8-digit and a 6-digit group.
        assertTrue(files[0].getName(), files[0].getName().matches("comments_zoe_[A-Za-z0-9_-]+_\\d{8}_\\d{6}\\.html"));
        // The chips count three top-level comments and one reply. The GIF comment has no text, so
        // its URL must appear as an image source.
        for (String part : new String[]{ExportBrand.htmlBanner("Comments export"), ExportBrand.htmlFooter(),
                "Friday night", "I love pizza", "pizza with pineapple?", "<span class=chip>3 comments</span>",
                "<span class=chip>1 replies</span>", "src=\"https://media.giphy.com/media/x/giphy.gif\""}) {
            assertTrue(part, html.contains(part));
        }
    }
}
