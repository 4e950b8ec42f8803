/*
 * Robolectric shadow that answers both frame calls with a freshly made bitmap of one solid colour.
 * The bitmap is the full 160x90 size, or the scaled size asked for. Green and blue are always 0,
 * and the option and params arguments are ignored.
 */
package ps.reso.instaeclipse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The device's video decoder, which Robolectric lacks: every frame of the test clip (160x90) is
 * one solid colour whose red channel is the frame's time in tenths of a second.
 */
@Implements(MediaMetadataRetriever.class)
public class FrameDecoder extends ShadowMediaMetadataRetriever {

    public static int redAt(long timeUs) {
        // The cast applies to the quotient, so the time is truncated to whole tenths and then
        // multiplied by 20. For example, 1,250,000 us gives 12 tenths, which is red 240.
        return (int) (timeUs / 100_000) * 20;
    }

    private static Bitmap frame(long timeUs, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(redAt(timeUs), 0, 0));
        return b;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, 160, 90);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                                          MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, width, height);
    }
}
