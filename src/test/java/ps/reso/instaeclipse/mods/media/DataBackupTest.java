/*
 * Sends the module's data files through a backup and back. Export writes a zip into the
 * Download/InstaEclipse folder under FakeMediaStore.root. The originals are then deleted.
 * DataImportActivity gets the zip as the result of its document picker and writes the files back
 * into the host's files directory. Only the named ie_ files are expected to return. Export and
 * import both finish later, so the test polls with await between steps.
 */
package ps.reso.instaeclipse.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import ps.reso.instaeclipse.FakeMediaStore;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.devops.config.DataImportActivity;

@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls done up to 200 times, 25 ms apart (about 5 s), idling the main looper each round so
     * posted callbacks run; on timeout it returns quietly and leaves the next assertion to fail.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void exportZipsTheDataFilesAndTheImportRestoresThemInTheHost() throws Throwable {
        // Installed first so the export's output can be found under FakeMediaStore.root.
        FakeMediaStore.install(folder.newFolder("media"));
        ModuleHost host = ModuleHost.start(); // registers the host's restore receiver
        File files = host.app.getFilesDir();
        write(new File(files, "ie_hidden_threads_v2.json"), "{\"hidden\":[\"t1\"]}");
        write(new File(files, "ie_post_counts.json"), "{\"p1\":3}");
        // Not one of the data files, used to check that only the named files come back after
        // import.
        write(new File(files, "unrelated.json"), "{}");

        // Export runs from a fully set-up plain Activity; the zip shows up later, so the test
        // waits until the folder lists a file.
        DataBackup.export(Robolectric.buildActivity(Activity.class).setup().get());
        // A one-element array lets the lambda hand the found file out; it stays null if nothing
        // appears within the wait.
        File[] zip = new File[1];
        await(() -> {
            File[] made = new File(FakeMediaStore.root, "downloads/Download/InstaEclipse").listFiles();
            zip[0] = made == null || made.length == 0 ? null : made[0];
            return zip[0] != null;
        });
        assertNotNull(zip[0]);
        // The name must be instaeclipse_data_, then eight digits, an underscore, four digits and
        // .zip.
        assertTrue(zip[0].getName().matches("instaeclipse_data_\\d{8}_\\d{4}\\.zip"));

        // Deleting all three means the reads below can only pass if the import wrote the files
        // again.
        new File(files, "ie_hidden_threads_v2.json").delete();
        new File(files, "ie_post_counts.json").delete();
        new File(files, "unrelated.json").delete();

        // target_package names the app the import restores into; after setup() the activity has
        // already asked for the document picker.
        DataImportActivity importer = Robolectric.buildActivity(DataImportActivity.class,
                new Intent().putExtra("target_package", "com.instagram.android")).setup().get();
        ShadowActivity shadow = shadowOf(importer);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the picker with the zip's file Uri, as a user's choice would, which starts the
        // restore.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip[0])));
        // Advances the main looper's clock two seconds so delayed posted work runs before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ie_post_counts.json reappearing is taken as the sign that the restore has written its
        // files.
        await(() -> new File(files, "ie_post_counts.json").isFile());

        assertEquals("{\"hidden\":[\"t1\"]}", new String(Files.readAllBytes(
                new File(files, "ie_hidden_threads_v2.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("{\"p1\":3}", new String(Files.readAllBytes(
                new File(files, "ie_post_counts.json").toPath()), StandardCharsets.UTF_8));
        // unrelated.json was present at export time but must not come back, and the importer must
        // close itself once done.
        assertFalse(new File(files, "unrelated.json").exists());
        assertTrue(importer.isFinishing());
    }
}
