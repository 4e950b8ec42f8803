/*
 * Drives the companion's logs tab end to end under Robolectric, merging three sources into one
 * list. A line is logged while ModuleHost stands in for the host, a line is appended to the mirror
 * file through LogMirrorProvider, and a line is logged after the XposedBridge backend is cleared,
 * so it is filed under [app]. MainActivity is then built, and the test polls until all three rows
 * show. It then checks that the hooked, errors and warnings chips filter by the ✅, ❌ and ⚠️
 * markers, that copy puts the shown rows on the clipboard, and that clear empties the list, the
 * ModuleLog snapshot and the mirror file.
 */
package ps.reso.instaeclipse.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.MainActivity;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.RealResultReceiver;
import ps.reso.instaeclipse.SignedHostPackageManager;
import ps.reso.instaeclipse.utils.log.LogMirrorProvider;
import ps.reso.instaeclipse.utils.log.Logging;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignedHostPackageManager.class, RealResultReceiver.class})
public class LoggingFragmentTest {

    // Set only after the activity is built in the test; rows() reads the list from it, so rows()
    // must not run before that.
    private MainActivity activity;

    // XposedBridge's backend is static, so nulling it after each test keeps a host started here
    // from reaching the next test class.
    @After
    public void leaveTheHost() {
        XposedBridge.setBackend(null);
    }

    // Ten rounds of a 50 ms sleep followed by draining the main looper, about half a second in
    // all, so replies posted from background threads get delivered and then handled.
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Creates and binds a fresh holder for every position instead of reading laid-out children, so
    // it sees every item whether or not it is on screen; it assumes view type 0 and that each item
    // view is a TextView.
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.logs_list);
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            bind(adapter, holder, i);
            out.add(((TextView) holder.itemView).getText().toString());
        }
        return out;
    }

    // The unchecked cast lets an Adapter<?> bind a holder; it holds because every holder passed
    // here came from the same adapter's createViewHolder.
    @SuppressWarnings("unchecked")
    private static <VH extends RecyclerView.ViewHolder> void bind(RecyclerView.Adapter<VH> a,
                                                                   RecyclerView.ViewHolder h, int i) {
        a.onBindViewHolder((VH) h, i);
    }

    @Test
    public void logsTabMergesItsSourcesFiltersCopiesAndClears() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // The module runs in the host: its live log answers the tab's request.
        ModuleHost.start();
        // Written while the host backend from start() is active, so it is recorded as the module's
        // line rather than the companion's.
        ModuleLog.line("(IE|Test) ✅ Live hooked");
        // The module's records reach the mirror first; a later write of theirs would land on ours.
        File mirror = new File(LogMirrorProvider.mirrorDir(app), "com.instagram.android.log");
        // Polls at most 100 times at 50 ms, about 5 s, for the mirror file to exist and contain
        // the line; on timeout it falls through and the later assertions fail instead.
        for (int i = 0; i < 100 && !(mirror.isFile() && new String(java.nio.file.Files.readAllBytes(
                mirror.toPath()), StandardCharsets.UTF_8).contains("Live hooked")); i++) Thread.sleep(50);
        // Registers a package named com.instagram.android with Robolectric's package manager
        // before the activity is built and reads it.
        PackageInfo host = new PackageInfo();
        host.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(host);

        // A mirror file the provider appended to earlier.
        try (FileOutputStream out = new FileOutputStream(app.getContentResolver()
                .openFileDescriptor(LogMirrorProvider.URI, "wa").getFileDescriptor())) {
            // Opened in "wa" mode through the provider URI, so the line is appended to the mirror
            // rather than replacing it; its older timestamp is what puts it first in the merged
            // rows.
            out.write("2020-01-01 10:00:00.000 (IE|Test) ❌ archived failure\n".getBytes(StandardCharsets.UTF_8));
        }
        // With no backend, the next ModuleLog line is treated as the companion's own and shows
        // under the [app] tag.
        XposedBridge.setBackend(null);
        Logging.clear();
        ModuleLog.line("(IE|Test) ⚠️ companion warning");

        // setup() drives create, start and resume, which is when the tab reads the archive and
        // sends its live request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The live reply comes back through the main looper after the archive is read.
        for (int i = 0; i < 40 && rows().stream().noneMatch(r -> r.contains("[ps.reso.instaeclipse]")); i++) settle();

        // The mirror file, the live reply (filed under the replying package) and the companion's own log.
        List<String> all = rows();
        // The row itself is the failure message, so a failed run shows what came first instead.
        assertTrue(all.get(0), all.get(0).endsWith("(IE|Test) ❌ archived failure"));
        assertTrue(all.toString(), all.stream().anyMatch(
                r -> r.contains("[ps.reso.instaeclipse] (IE|Test) ✅ Live hooked")));
        assertTrue(all.stream().anyMatch(r -> r.contains("[app] (IE|Test) ⚠️ companion warning")));

        ((Chip) activity.findViewById(R.id.logs_chip_hooked)).setChecked(true);
        // Only the hooked chip is checked, so only ✅ rows may remain.
        assertTrue(rows().stream().anyMatch(r -> r.endsWith("✅ Live hooked")));
        assertTrue(rows().stream().noneMatch(r -> r.contains("❌") || r.contains("⚠️")));
        ((Chip) activity.findViewById(R.id.logs_chip_errors)).setChecked(true);
        // Checking the errors chip replaces the hooked filter: the ❌ row appears and the warning
        // is still hidden.
        assertTrue(rows().stream().anyMatch(r -> r.endsWith("❌ archived failure")));
        assertTrue(rows().stream().noneMatch(r -> r.contains("companion warning")));
        ((Chip) activity.findViewById(R.id.logs_chip_warnings)).setChecked(true);
        assertTrue(rows().stream().anyMatch(r -> r.endsWith("⚠️ companion warning")));
        // The warnings chip in turn drops the ❌ row, so the chips act as one exclusive choice.
        assertTrue(rows().stream().noneMatch(r -> r.contains("❌")));

        // Copy takes the rows the current filter shows; the clip ending in the warning line plus a
        // newline means each copied row is newline-terminated.
        activity.findViewById(R.id.logs_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .endsWith("[app] (IE|Test) ⚠️ companion warning\n"));

        activity.findViewById(R.id.logs_clear).performClick();
        // Clearing may finish off the main thread, so the looper is given time before anything is
        // checked.
        settle();
        ((Chip) activity.findViewById(R.id.logs_chip_all)).setChecked(true);
        // The all chip is set back first, so zero rows means the log is empty rather than
        // filtered.
        assertEquals(0, rows().size());
        assertEquals("", ModuleLog.snapshot());
        // The mirror file is truncated in place, not deleted: its length drops to 0.
        assertEquals(0, mirror.length());
    }
}
