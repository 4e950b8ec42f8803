/*
 * Checks DownloadPublisher.save when the requested folder cannot be written directly. The files
 * then go through FakeMediaStore, and each MIME type must land in a collection that accepts its
 * relative path.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ps.reso.instaeclipse.FakeMediaStore;
import ps.reso.instaeclipse.utils.download.DownloadEngine;

@RunWith(RobolectricTestRunner.class)
public class DownloadPublisherTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void galleryFallbackPutsEachTypeWhereItsCollectionAcceptsIt() throws Exception {
        FakeMediaStore.install(folder.newFolder("media"));
        Context app = RuntimeEnvironment.getApplication();
        // "Movies" is a plain file, so the direct write fails and the gallery takes over.
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        new File(external, "Movies").createNewFile();
        // The relative path used afterwards is the part after the external root, Movies/Clips,
        // with the owner name bob added as the last segment.
        String path = external.getAbsolutePath() + "/Movies/Clips";
        File video = new File("src/test/resources/media/clip.mp4");
        File photo = new File("src/test/resources/media/photo.jpg");

        // Each call gets its own Cancellation, which is never cancelled here, so both saves run to
        // completion.
        DownloadPublisher.save(app, video, "a.mp4", "video/mp4", "bob", path, true, new DownloadEngine.Cancellation());
        DownloadPublisher.save(app, photo, "b.jpg", "image/jpeg", "bob", path, true, new DownloadEngine.Cancellation());

        assertNotNull(FakeMediaStore.saved("video", "Movies/Clips/bob", "a.mp4"));
        // Images may not live under Movies/, so the photo goes under Download/ instead.
        assertNotNull(FakeMediaStore.saved("downloads", "Download/Movies/Clips/bob", "b.jpg"));
        // The photo must not also appear under the unprefixed Movies path in the downloads
        // collection.
        assertNull(FakeMediaStore.saved("downloads", "Movies/Clips/bob", "b.jpg"));
    }
}
