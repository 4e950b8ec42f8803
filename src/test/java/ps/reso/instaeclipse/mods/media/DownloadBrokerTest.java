/*
 * Drives DownloadBrokerService through its raw binder. A parcel with the CompanionBridge interface
 * token and a request is transacted, and the reply holds a PendingIntent. Sending that intent
 * starts DownloadSaveService, which fetches from the local MediaServer and writes into the folder
 * set in the companion cache. One test sends a JSON DownloadRequest from the process's own uid and
 * then from another uid, which must be refused. The other sends a legacy Bundle whose URL serves
 * an HTML error page.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import ps.reso.instaeclipse.MediaServer;
import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;

/** Host requests reaching the companion's save service through the broker. */
@RunWith(RobolectricTestRunner.class)
public class DownloadBrokerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaServer server = new MediaServer();
    /**
     * The binder comes straight from onBind on a created service, so transact calls reach the
     * service without any bound connection.
     */
    private final IBinder broker = Robolectric.buildService(DownloadBrokerService.class).create().get()
            .onBind(new Intent());

    public DownloadBrokerTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
        // Clears the calling-uid override set in the first test so it cannot carry over into later
        // tests.
        ShadowBinder.reset();
    }

    /** Sends one transaction and runs the save service job the returned PendingIntent starts. */
    private void transactAndSave(int code, java.util.function.Consumer<Parcel> body) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(CompanionBridge.DESCRIPTOR);
        body.accept(data);
        // Rewinds the parcel so the service reads the token and body from the start.
        data.setDataPosition(0);
        broker.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        // Rethrows any exception the service wrote; on success the PendingIntent follows it in the
        // reply.
        reply.readException();
        // Sending the PendingIntent only records the service start, so the next line fetches the
        // recorded intent.
        PendingIntent.CREATOR.createFromParcel(reply).send();
        Intent job = shadowOf(app).getNextStartedService();
        // The recorded intent is run by hand on a freshly created service.
        DownloadSaveService service = Robolectric.buildService(DownloadSaveService.class, job).create().get();
        service.onStartCommand(job, 0, 1);
        // Waits up to about 5 s (100 × 50 ms) for the service to stop itself, which marks the job
        // as done.
        for (int i = 0; i < 100 && shadowOf(service).isStoppedBySelf() == false; i++) Thread.sleep(50);
    }

    @Test
    public void trustedDownloadRequestEndsAsSavedFileAndOtherCallersAreRefused() throws Exception {
        File downloads = folder.newFolder("downloads");
        // With downloaderUsernameFolder true, the file is expected in a subfolder named after the
        // owner, as checked below.
        CommonUtils.companionCache(app).edit()
                .putString("downloaderCustomPath", downloads.getPath())
                .putBoolean("downloaderUsernameFolder", true).commit();
        // One direct 160 × 90 rendition pointing at clip.mp4 on the local server, with audio
        // expected to be present.
        String json = new DownloadRequest("1_2", "owner", "owner_reel_1.mp4", "",
                Collections.singletonList(new DownloadRequest.Rendition(server.url("clip.mp4"), 160, 90, 10, "", 0)),
                null, DownloadRequest.AudioExpectation.PRESENT).toJson();

        transactAndSave(CompanionBridge.DOWNLOAD, d -> d.writeString(json));

        File saved = new File(downloads, "owner/owner_reel_1.mp4");
        assertTrue(saved.isFile());
        // The saved bytes must match the served resource exactly.
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/media/clip.mp4").toPath()),
                Files.readAllBytes(saved.toPath()));

        // With a calling uid one above the process's own, the broker must write a
        // SecurityException into the reply instead of a PendingIntent.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CompanionBridge.DESCRIPTOR);
        data.writeString(json);
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        broker.transact(CompanionBridge.DOWNLOAD, data, reply, 0);
        reply.setDataPosition(0);
        assertThrows(SecurityException.class, reply::readException);
    }

    @Test
    public void legacyRequestServedAnErrorPageSavesNothing() throws Exception {
        File downloads = folder.newFolder("downloads");
        CommonUtils.companionCache(app).edit().putString("downloaderCustomPath", downloads.getPath()).commit();
        Bundle legacy = new Bundle();
        // error.html answers with a page instead of media, so the legacy path must save nothing.
        legacy.putString("url", server.url("error.html"));
        legacy.putString("filename", "photo.jpg");
        legacy.putString("mimeType", "image/jpeg");

        transactAndSave(CompanionBridge.LEGACY, d -> d.writeBundle(legacy));

        // The folder must stay empty, and a notification must say the server did not send a media
        // file.
        assertEquals(0, downloads.list().length);
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().stream().anyMatch(n -> String.valueOf(
                        n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))
                        .contains("did not send a media file")));
    }

}
