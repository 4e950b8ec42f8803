/*
 * Follows a voice-note download from the direct-message long-press menu. ModuleHost binds the
 * module to HostVoice's audio mapper and message lookup. Looking up a message id hands the module
 * that message, and the menu built by MessageActionsViewModel.of gains a Download row. Clicking
 * the row saves the note's audio as an .m4a in the custom folder, byte for byte the served file.
 * The static flags are set before any host call.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instagram.api.schemas.AudioInfoIntf;
import com.instagram.direct.HostVoice;
import com.instagram.direct.messagethread.interaction.longpressaction.LongPressActionData;
import com.instagram.direct.messagethread.messageactions.model.MessageActionsViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.MediaServer;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteDownloadTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theDownloadRowSavesTheVoiceNote() throws Throwable {
        try (MediaServer server = new MediaServer()) {
            // Only the two voice lookups are given; the media-adapter ones are not needed here.
            ModuleHost host = ModuleHost.start(Map.of(
                    "VoiceDL_audioMapper", HostVoice.class.getMethod("audio", AudioInfoIntf.class),
                    "VoiceDL_messageLookup", HostVoice.class.getMethod("message", String.class)));
            FeatureFlags.enableVoiceDownload = true;
            File downloads = folder.newFolder("downloads");
            FeatureFlags.downloaderCustomPath = downloads.getPath();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // onResume runs through the host before the menu is built, as in the post-menu test.
            host.call(Activity.class.getDeclaredMethod("onResume"), activity);

            // The host resolves the long-pressed message, then builds its menu.
            HostVoice.next = new HostVoice.VoiceMessage(new HostVoice.Audio(server.url("dash_audio.mp4")));
            // Called with a null receiver, so message is static; HostVoice.next supplies the voice
            // message with the served URL before this lookup.
            host.call(HostVoice.class.getMethod("message", String.class), null, "m1");
            // The host passes one Forward action; the returned rows are expected to end with the
            // module's Download entry.
            MessageActionsViewModel menu = (MessageActionsViewModel) host.call(
                    MessageActionsViewModel.class.getMethod("of", Context.class, List.class), null, activity,
                    List.of(new LongPressActionData(null, null, LongPressActionData.Action.FORWARD,
                            null, null, 1, null, "Forward", null, null, null)));

            // The host shows the rows; the user taps the added one.
            LinearLayout sheet = new LinearLayout(activity);
            View download = null;
            // Each row becomes a clickable layout holding a label; download keeps the last one,
            // which must be the added row.
            for (Object r : menu.rows) {
                LinearLayout row = new LinearLayout(activity);
                row.setClickable(true);
                TextView label = new TextView(activity);
                label.setText(((LongPressActionData) r).label);
                row.addView(label);
                sheet.addView(row);
                download = row;
            }
            activity.setContentView(sheet);
            // Runs posted main-looper work for the newly shown sheet before the label check and
            // the click.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Download", ((TextView) ((LinearLayout) download).getChildAt(0)).getText().toString());
            download.performClick();

            File[] saved = null;
            // Waits up to about 5 s for an .m4a to appear, ignoring any other file names.
            for (int i = 0; i < 100 && (saved == null || saved.length == 0); i++) {
                Thread.sleep(50);
                saved = downloads.listFiles((d, n) -> n.endsWith(".m4a"));
            }
            assertEquals(1, saved.length);
            // The saved .m4a must equal dash_audio.mp4 byte for byte.
            assertArrayEquals(Files.readAllBytes(Path.of("src/test/resources/media/dash_audio.mp4")),
                    Files.readAllBytes(saved[0].toPath()));
        }
    }
}
