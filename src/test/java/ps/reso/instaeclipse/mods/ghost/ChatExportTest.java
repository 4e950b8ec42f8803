/*
 * Exports a DM chat whose page is over the companion broker's size cap, and checks it is written
 * to the local download folder with its media. A local HTTPS server serves a test photo with a
 * keystore that is also installed as the default trust. Its origin is set as
 * instaeclipse.mediaOrigin, so only the page size is refused. The host builds its message store
 * through the hooked constructor, a thread screen is opened, and Export chat is tapped. The test
 * then polls for a finished .html page under chats/ and compares the downloaded photo byte for
 * byte. stop() undoes every global change, including the default socket factory.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.instagram.common.session.UserSession;
import com.instagram.direct.HostChat;
import com.instagram.user.model.User;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.ghost.HostThread.ThreadActivity;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class ChatExportTest {

    /**
     * Serves as downloaderCustomPath, so every exported file lands in a folder removed after the
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured when the test instance is created, before the default is replaced, so stop() can
     * put it back.
     */
    private final SSLSocketFactory platformTls = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Assigned in serveThePhotoOverHttps; stop() calls cdn.stop without a null check, so every
     * test must start the server.
     */
    private HttpsServer cdn;

    @After
    public void stop() {
        // These are process-wide statics and a system property; leaving them set would change TLS
        // and media handling for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTls);
        System.clearProperty("instaeclipse.mediaOrigin");
        FeatureFlags.downloaderCustomUri = null;
        cdn.stop(0);
    }

    @Test
    public void aChatTooLargeForTheCompanionIsSavedHereWithItsMedia() throws Throwable {
        // Started first, because its origin goes into the third message's URL.
        String origin = serveThePhotoOverHttps();
        // The three lookups are given to start() so that the store's messages, the per-message
        // writer and the JSON factory are the methods hooked.
        ModuleHost host = ModuleHost.start(Map.of(
                "ChatExport_messages", HostChat.Store.class.getMethod("messages", boolean.class),
                "ChatExport_serializer", HostChat.class.getMethod("write", HostChat.JsonOut.class, HostChat.Message.class),
                "ChatExport_factory", HostChat.JsonFactory.class.getMethod("create", Writer.class)));
        FeatureFlags.chatExport = true;
        FeatureFlags.downloaderCustomPath = folder.getRoot().getPath();
        // A companion folder is chosen, but the page is over the broker's size cap.
        FeatureFlags.downloaderCustomUri = "content://com.android.externalstorage.documents/tree/primary%3AIE";
        // The constructor arguments: thread id, session of account 42, the two users, and three
        // messages. The second message holds 200,000 characters, which pushes the page past the
        // size cap.
        Object[] chat = {"111", new UserSession("42"), List.of(new User("me", "42"), new User("bob", "7")),
                List.of(new HostChat.Message("i1", "7", 1_700_000_000_000_000L, "hello from bob"),
                        new HostChat.Message("i2", "42", 1_700_000_060_000_000L, "x".repeat(200_000)),
                        new HostChat.Message("i3", "7", 1_700_000_120_000_000L, origin + "/photo.jpg"))};
        Constructor<?> ctor = HostChat.Store.class.getConstructors()[0];
        // The host constructs its store (and keeps it: the module holds it weakly).
        Object store = ctor.newInstance(chat);
        // Runs the constructor through the host, so its hook records this instance as the chat's
        // store.
        host.call(ctor, store, chat);
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
        HostThread.open(host, activity, "111", "Bob");

        HostThread.menu(activity);
        // The same label is tapped twice before the export starts.
        Dialogs.tap("Export chat");
        Dialogs.tap("Export chat");

        File page = null;
        // Polls at most 100 times at 50 ms for a page in the first folder under chats/ that ends
        // with </html>, so a page still being written is not read.
        for (int i = 0; i < 100 && (page == null || !Files.readString(page.toPath()).endsWith("</html>")); i++) {
            Thread.sleep(50);
            File[] chats = new File(folder.getRoot(), "chats").listFiles();
            File[] files = chats == null || chats.length == 0 ? null : chats[0].listFiles((d, n) -> n.endsWith(".html"));
            page = files == null || files.length == 0 ? null : files[0];
        }
        assertNotNull(page);
        String html = Files.readString(page.toPath());
        assertTrue(html.contains("hello from bob") && html.contains("<title>Bob</title>")
                && html.contains("src=\"0003_photo.jpg\""));
        // Byte equality shows the file came from the local server, not a placeholder.
        assertArrayEquals(Files.readAllBytes(Path.of("src/test/resources/media/photo.jpg")),
                Files.readAllBytes(new File(page.getParentFile(), "0003_photo.jpg").toPath()));
        // Referencing the store here keeps it reachable until the export has finished.
        assertNotNull(store);
    }

    /** A media host on this machine with its own certificate, trusted for this test. */
    private String serveThePhotoOverHttps() throws Exception {
        // One PKCS12 keystore supplies both the server's key and the client's trust, so the
        // server's own certificate is the one accepted.
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ChatExportTest.class.getResourceAsStream("/tls.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        byte[] photo = Files.readAllBytes(Path.of("src/test/resources/media/photo.jpg"));
        // Port 0 lets the system choose a free port, which is read back when the origin is built.
        cdn = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with the photo's exact length and bytes, so any media URL under
        // the origin gets the photo.
        cdn.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        cdn.start();
        // Replaced for the whole process, so the module's HttpsURLConnection downloads trust this
        // server; stop() restores the original.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String origin = "https://127.0.0.1:" + cdn.getAddress().getPort();
        // Its URLs pass the broker's media-host check, so only the page's size is refused.
        System.setProperty("instaeclipse.mediaOrigin", origin);
        return origin;
    }
}
