/*
 * Opens MediaInfo for a video and checks the dialog rows: type, original size, duration, codec,
 * audio flag, the qualities listed from the DASH manifest, and a file size. The MediaInfo_ lookups
 * bind the dialog to Media accessors alongside the media-adapter ones. The dialog appears
 * asynchronously, so the test polls for it.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.instagram.feed.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.MediaServer;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {

    @Test
    public void videoRowsShowTypeSizeDurationCodecAudioQualitiesAndFileSize() throws Throwable {
        Map<String, Object> lookups = HostMedia.lookups();
        lookups.put("MediaInfo_media_type", Media.class.getMethod("mediaType"));
        lookups.put("MediaInfo_original_width", Media.class.getMethod("originalWidth"));
        lookups.put("MediaInfo_original_height", Media.class.getMethod("originalHeight"));
        lookups.put("MediaInfo_video_duration", Media.class.getMethod("videoDuration"));
        lookups.put("MediaInfo_video_codec", Media.class.getMethod("videoCodec"));
        lookups.put("MediaInfo_has_audio", Media.class.getMethod("hasAudio"));
        ModuleHost.start(lookups);
        // try-with-resources closes the local server even when an assertion fails.
        try (MediaServer server = new MediaServer()) {
            Media video = HostMedia.video("1_9", server.url("clip.mp4"), true);
            video.width = 1080;
            video.height = 1920;
            video.duration = 12.5;
            video.codec = "h264";
            // One representation of 720 × 1280 at 1500000 bps with codec avc1.64001f; bandwidth
            // over 1000000 to two places gives 1.50 Mbps in the qualities row.
            video.manifest = "<MPD><AdaptationSet><Representation mimeType=\"video/mp4\" width=\"720\" height=\"1280\""
                    + " bandwidth=\"1500000\" codecs=\"avc1.64001f\"/></AdaptationSet></MPD>";
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            MediaInfo.show(activity, video, null);
            // Polls up to 100 × 50 ms, idling the main looper each time, until a dialog exists.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            List<String> rows = Dialogs.texts();
            // The size joins with a multiplication sign and spaces, duration keeps one decimal
            // plus s, and audio prints yes; rows.toString is the failure message.
            assertTrue(rows.toString(), rows.containsAll(List.of("Media info", "Video", "Original", "1080 × 1920",
                    "Duration", "12.5 s", "Codec", "h264", "Audio", "yes", "Qualities",
                    "• 720×1280 · 1.50 Mbps · avc1.64001f", "File size", "0.01 MB")));
        }
    }
}
