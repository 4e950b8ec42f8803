/*
 * Checks how FeedVideoDownloadHook names downloaded files and where its export streams write when
 * a custom download folder is set. Plain exports go to the root, chat exports to a per-chat folder
 * under chats, and comment exports under comments.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class FeedVideoDownloadHookTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes the stream and closes it, so each export is flushed before its file is read back.
     */
    private static void write(OutputStream out, String text) throws Exception {
        try (OutputStream o = out) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void filenamesAndExportsLandInTheChosenFolder() throws Exception {
        // The space in the user name becomes an underscore, and a stamp of eight and six digits
        // ends the name; true gives .mp4 and false gives .jpg.
        assertTrue(FeedVideoDownloadHook.buildFilename("bob smith", "post", "1_2", true)
                .matches("bob_smith_post_1_2_\\d{8}_\\d{6}\\.mp4"));
        // A null user name still yields a usable file name.
        assertTrue(FeedVideoDownloadHook.buildFilename(null, "dm", "x", false).endsWith(".jpg"));

        File root = folder.getRoot();
        // downloaderCustomPath is static state; pointing it at the temporary root sends all three
        // exports there.
        FeatureFlags.downloaderCustomPath = root.getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        write(FeedVideoDownloadHook.openExport(activity, "followers.csv", "text/csv"), "a,b");
        write(FeedVideoDownloadHook.openChatExportFile(activity, "Bob & Ann", "chat.html", "text/html"), "<p>hi</p>");
        write(FeedVideoDownloadHook.openCommentsExport(activity, "comments.html"), "<p>c</p>");

        assertEquals("a,b", Files.readString(new File(root, "followers.csv").toPath()));
        // The chat name Bob & Ann becomes Bob___Ann, because the space, the ampersand and the
        // second space each turn into an underscore.
        assertEquals("<p>hi</p>", Files.readString(new File(root, "chats/Bob___Ann/chat.html").toPath()));
        assertEquals("<p>c</p>", Files.readString(new File(root, "comments/comments.html").toPath()));
    }
}
