/*
 * Checks DASH manifest parsing against one fixed manifest: which audio URL is chosen, and which
 * video URL and height are chosen with the boolean flag off and on.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DashAudioTest {

    /**
     * Holds one video set tagged by contentType and one audio set tagged only by mimeType, so both
     * ways of marking a set are covered; the second audio URL holds an XML-escaped ampersand.
     */
    private static final String MPD = "<MPD><Period>"
            + "<AdaptationSet contentType=\"video\">"
            + "<Representation bandwidth=\"900000\" height=\"720\" codecs=\"avc1.64001f\"><BaseURL>https://v/720.mp4</BaseURL></Representation>"
            + "<Representation bandwidth=\"2000000\" height=\"1080\" codecs=\"av01.0.08M.08\"><BaseURL>https://v/1080-av1.mp4</BaseURL></Representation>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\">"
            + "<Representation bandwidth=\"64000\"><BaseURL>https://a/low.mp4</BaseURL></Representation>"
            + "<Representation bandwidth=\"128000\"><BaseURL>https://a/high.mp4?x=1&amp;y=2</BaseURL></Representation>"
            + "</AdaptationSet></Period></MPD>";

    @Test
    public void picksTheRichestAudioAndTheTallestVideo() {
        // The 128000-bandwidth audio wins over the 64000 one, and its &amp; comes back as a plain
        // &.
        assertEquals("https://a/high.mp4?x=1&y=2", DashAudio.audioUrl(MPD));
        // bestVideo returns the URL and the height as text; the 1080 av01 entry is expected with
        // the flag false, and the 720 avc1 entry with it true.
        assertArrayEquals(new String[]{"https://v/1080-av1.mp4", "1080"}, DashAudio.bestVideo(MPD, false));
        assertArrayEquals(new String[]{"https://v/720.mp4", "720"}, DashAudio.bestVideo(MPD, true));
    }
}
