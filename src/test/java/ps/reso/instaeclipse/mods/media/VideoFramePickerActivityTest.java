/*
 * Runs VideoFramePickerActivity on a request for a served clip, with FrameDecoder installed as a
 * shadow and native graphics so pixels can be read back. The activity loads the clip, enables a
 * slider, and its save control writes a PNG of the chosen frame into the custom folder from the
 * companion cache, then finishes. The saved pixel's red channel is compared with
 * FrameDecoder.redAt for the same time.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ps.reso.instaeclipse.FrameDecoder;
import ps.reso.instaeclipse.MediaServer;
import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.download.DownloadRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FrameDecoder.class)
public class VideoFramePickerActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final MediaServer server = new MediaServer();

    public VideoFramePickerActivityTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Up to 200 rounds of 25 ms, idling the main looper each time; returns quietly on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesThePngOfTheChosenTime() throws Exception {
        File downloads = folder.newFolder("frames");
        // The output folder is read from the companion cache, not from FeatureFlags.
        CommonUtils.companionCache(RuntimeEnvironment.getApplication()).edit()
                .putString("downloaderCustomPath", downloads.getPath()).commit();
        String request = new DownloadRequest("1_2", "owner", "owner_reel_1.mp4", "",
                Collections.singletonList(new DownloadRequest.Rendition(server.url("clip.mp4"), 160, 90, 10, "", 0)),
                null, DownloadRequest.AudioExpectation.UNKNOWN).toJson();
        VideoFramePickerActivity activity = Robolectric.buildActivity(VideoFramePickerActivity.class,
                new Intent().putExtra("selectedDownloadRequest", request)).setup().get();
        // Children are found by position, index 2 the slider and index 3 the save control, so
        // reordering the layout breaks these lookups.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SeekBar slider = (SeekBar) root.getChildAt(2);
        // An enabled slider is taken as the sign that the clip has loaded.
        await(slider::isEnabled);
        // A maximum of 999 gives 1000 positions, 0 to 999.
        assertEquals(999, slider.getMax());

        // Position 500 is expected to give the suffix _frame_500 and the frame FrameDecoder
        // produces for 500_000.
        slider.setProgress(500);
        root.getChildAt(3).performClick();
        await(activity::isFinishing);

        // The request's filename without .mp4, then _frame_ and the slider position.
        File png = new File(downloads, "owner_reel_1_frame_500.png");
        assertTrue(png.isFile());
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(160, saved.getWidth());
        // The width matches the 160-wide rendition, and (80, 45) is the centre of a 160 × 90
        // frame.
        assertEquals(FrameDecoder.redAt(500_000), Color.red(saved.getPixel(80, 45)));
    }
}
