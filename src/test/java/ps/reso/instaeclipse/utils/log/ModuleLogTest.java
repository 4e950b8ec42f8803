/*
 * Checks where ModuleLog lines go. With a host backend, each line gets a millisecond time stamp,
 * is kept for snapshot and is copied to a per-package mirror file in the companion's directory.
 * With no backend, lines go to the companion's own Logging buffer, stamped the same way.
 */
package ps.reso.instaeclipse.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.LegacyBackend;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

@RunWith(RobolectricTestRunner.class)
public class ModuleLogTest {

    /**
     * Matches a yyyy-MM-dd HH:mm:ss.SSS stamp followed by one space.
     */
    private static final String STAMPED = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} ";

    @After
    public void leaveTheHost() {
        // Resets the backend so that later tests do not run as the host.
        XposedBridge.setBackend(null);
    }

    @Test
    public void hostRecordsAreStampedBufferedAndMirroredToTheCompanion() throws Exception {
        XposedBridge.setBackend(new LegacyBackend());
        AndroidAppHelper.setCurrentApplication(RuntimeEnvironment.getApplication());
        ModuleLog.clear();
        ModuleLog.line("(IE|Test) first");
        ModuleLog.line("(IE|Test) second");

        String[] records = ModuleLog.snapshot().split("\n");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].matches(STAMPED + "\\(IE\\|Test\\) first"));

        Context app = RuntimeEnvironment.getApplication();
        File mirror = new File(LogMirrorProvider.mirrorDir(app), "com.instagram.android.log");
        String text = "";
        // The mirror is written in the background, so the test polls it every 50 ms for at most
        // 100 tries, about 5 s.
        for (int i = 0; i < 100 && !text.contains("second"); i++) {
            Thread.sleep(50);
            if (mirror.isFile()) text = new String(Files.readAllBytes(mirror.toPath()), StandardCharsets.UTF_8);
        }
        // The mirror must end with both records, in order.
        assertTrue(text, text.endsWith(records[0] + "\n" + records[1] + "\n"));
    }

    @Test
    public void withoutAHostBackendRecordsGoToTheCompanionLog() {
        XposedBridge.setBackend(null);
        Logging.clear();
        ModuleLog.line("(IE|Test) companion");
        assertTrue(Logging.getSnapshot().matches(STAMPED + "\\(IE\\|Test\\) companion"));
    }
}
