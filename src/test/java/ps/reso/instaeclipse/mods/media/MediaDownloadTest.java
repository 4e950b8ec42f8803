package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.instagram.feed.media.Media;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.MediaServer;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {

    /** Test stand-ins for the host's post options sheet, the post it holds and its carousel pager. */
    public static class PostHolder {
        public final Media media;

        public PostHolder(Media media) { this.media = media; }
    }

    public static class PostSheet {
        public final PostHolder holder;
        public final CarouselViewPager pager;
        public CharSequence clicked;

        public PostSheet(PostHolder holder, CarouselViewPager pager) {
            this.holder = holder;
            this.pager = pager;
        }

        public CharSequence[] options(PostHolder h) { return new CharSequence[]{"Share"}; }

        public void onOption(PostHolder h, CharSequence title) { clicked = title; }
    }

    public static class CarouselViewPager extends FrameLayout {
        public CarouselViewPager(Context c) { super(c); }

        public Object getAdapter() { return new Pages(); }

        public int getCurrentItem() { return 1; }
    }

    public static class Pages {
        public int getItemCount() { return 2; }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final MediaServer server = new MediaServer();

    public MediaDownloadTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void snapshotOfACarouselAndTheRequestItBuilds() throws Throwable {
        ModuleHost.start(HostMedia.lookups());
        Media carousel = HostMedia.carousel("bob", HostMedia.video("1_9", server.url("clip.mp4"), true),
                HostMedia.photo("2_9", server.url("photo.jpg")));

        SelectedMediaSnapshot snapshot = SelectedMediaAdapter.capture(
                Robolectric.buildActivity(Activity.class).get(), carousel, "post");

        assertEquals(2, snapshot.children.size());
        SelectedMediaSnapshot video = snapshot.children.get(0), photo = snapshot.children.get(1);
        assertTrue(video.video);
        assertEquals("bob", video.owner);
        assertEquals(server.url("clip.mp4"), video.originalVideoUrl);
        assertNotNull(video.originalPlan);
        assertEquals(server.url("clip.mp4"), video.separateAudio.url);
        assertTrue(video.separateAudio.extract);
        assertTrue(!photo.video && photo.originalPlan == null && photo.separateAudio == null);
        assertEquals(server.url("photo.jpg"), photo.imageUrl);

        DownloadRequest request = video.request("bob_post.mp4", new DownloadRequest.Options(720, true, false));
        assertEquals("1_9", request.mediaId);
        assertEquals(2, request.direct.size());
        assertEquals(160, request.direct.get(0).width);
        assertEquals(DownloadRequest.AudioExpectation.PRESENT, request.audio);
    }

    @Test
    public void postMenuDownloadSavesTheCurrentCarouselItem() throws Throwable {
        Map<String, Object> lookups = HostMedia.lookups();
        lookups.put("PostMenuBuilders", List.of(PostSheet.class.getMethod("options", PostHolder.class)));
        lookups.put("PostMenuDispatchers", List.of(PostSheet.class.getMethod("onOption", PostHolder.class, CharSequence.class)));
        ModuleHost host = ModuleHost.start(lookups);
        File downloads = folder.newFolder("downloads");
        FeatureFlags.downloaderCustomPath = downloads.getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CarouselViewPager pager = new CarouselViewPager(activity);
        activity.setContentView(pager);
        host.call(Activity.class.getDeclaredMethod("onResume"), activity);
        PostHolder holder = new PostHolder(HostMedia.carousel("bob",
                HostMedia.video("1_9", server.url("clip.mp4"), true), HostMedia.photo("2_9", server.url("photo.jpg"))));
        PostSheet sheet = new PostSheet(holder, pager);

        CharSequence[] rows = (CharSequence[]) host.call(PostSheet.class.getMethod("options", PostHolder.class), sheet, holder);
        assertEquals(Arrays.asList("Share", "Download", "Media info"), Arrays.asList(rows));
        host.call(PostSheet.class.getMethod("onOption", PostHolder.class, CharSequence.class), sheet, holder, "Download");
        assertNull(sheet.clicked);
        shadowOf(Looper.getMainLooper()).idle();

        Dialogs.tap("Current item (2 of 2)");
        File[] saved = null;
        for (int i = 0; i < 100 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(50);
            saved = downloads.listFiles((dir, name) -> !name.startsWith(".")); // not the part being written
        }
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("bob_post_2_9_\\d{8}_\\d{6}.*\\.jpg"));
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/media/photo.jpg").toPath()),
                Files.readAllBytes(saved[0].toPath()));
    }
}
