/*
 * Runs DownloadEngine against a local MediaServer. The first test uses a request whose best
 * rendition is missing and whose lower one is real, and checks that the lower one is used only
 * when the request allows it. The second uses a DASH manifest with separate video and audio and
 * checks that both are fetched and joined into one MP4. Each Result is opened with
 * try-with-resources, since closing it deletes the file.
 */
package ps.reso.instaeclipse.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import ps.reso.instaeclipse.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final MediaServer server = new MediaServer();
    /**
     * A progress callback that ignores every update.
     */
    private final DownloadEngine.Progress quiet = (stage, current, total) -> { };

    /**
     * Needed because new MediaServer() in a field initializer can throw a checked exception, which
     * every constructor must then declare.
     */
    public DownloadEngineTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private DownloadRequest request(boolean allowFallback) {
        // The best rendition is gone from the server; the lower one is the real clip.
        return new DownloadRequest("1_2", "owner", "clip.mp4", "", Arrays.asList(
                new DownloadRequest.Rendition(server.url("missing.mp4"), 1080, 1920, 30, "avc1.64001f", 0),
                new DownloadRequest.Rendition(server.url("clip.mp4"), 160, 90, 10, "avc1.42c00b", 0)),
                new DownloadRequest.Options(0, false, allowFallback), DownloadRequest.AudioExpectation.PRESENT);
    }

    @Test
    public void lowerRenditionOnlyWhenAllowedAndSaidSo() throws Exception {
        // With fallback not allowed, the engine fails but marks that a fallback could be offered.
        DownloadEngine.Failure refused = assertThrows(DownloadEngine.Failure.class,
                () -> DownloadEngine.execute(app, request(false), new DownloadEngine.Cancellation(), quiet));
        assertTrue(refused.canOfferFallback);

        try (DownloadEngine.Result result = DownloadEngine.execute(app, request(true),
                new DownloadEngine.Cancellation(), quiet)) {
            assertTrue(result.lowerFallback);
            // The summary is the used rendition's width x height followed by its codec.
            assertEquals("160x90 avc1.42c00b", result.summary);
            // 1,000,000 µs is a one-second clip.
            assertEquals(1_000_000L, result.metadata.durationUs);
            assertEquals("video/avc", result.metadata.videoCodec);
            assertTrue(result.file.isFile());
            result.close();
            // Closing deletes the file, and the try block then closes the Result a second time,
            // which must not throw.
            assertFalse(result.file.exists());
        }
    }

    @Test
    public void dashVideoIsJoinedWithItsAudio() throws Exception {
        String mpd = "<MPD><Period>"
                + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
                + "<Representation bandwidth=\"90000\" codecs=\"avc1.42C00D\" width=\"320\" height=\"180\" frameRate=\"10\">"
                + "<BaseURL>" + server.url("dash_video.mp4") + "</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\">"
                + "<Representation bandwidth=\"32000\" codecs=\"mp4a.40.2\">"
                + "<BaseURL>" + server.url("dash_audio.mp4") + "</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>";
        // There are no progressive renditions, so the MPD is the only source.
        DownloadRequest dash = new DownloadRequest("1_2", "owner", "dash.mp4", mpd, Collections.emptyList(),
                new DownloadRequest.Options(0, false, false), DownloadRequest.AudioExpectation.UNKNOWN);

        try (DownloadEngine.Result result = DownloadEngine.execute(app, dash, new DownloadEngine.Cancellation(), quiet)) {
            Mp4.Info info = Mp4.inspect(result.file);
            assertTrue(info.hasVideo && info.hasAudio);
            assertEquals(320, info.width);
            // The width 320 matches the video Representation in the MPD.
            assertEquals(1_000_000L, info.durationUs);
            assertFalse(result.lowerFallback);
        }
    }
}
