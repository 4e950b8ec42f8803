/*
 * line sends every message to the framework log, then either hands it to Logging or, in the host,
 * stamps it once and stores the same record both in the capped buffer and in a bounded queue. Each
 * record schedules flush on a single daemon writer thread, which drains the whole queue into the
 * mirror stream in one write. mirror, mirrorApp and lastOpenFailure are touched only on that
 * thread, so they need no lock; the queue is shared with callers and guarded by its own monitor.
 * When opening or writing fails, records wait in the queue until a later record triggers a retry.
 */
package ps.reso.instaeclipse.utils.log;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * The module's log inside the host. Each record is stamped "yyyy-MM-dd HH:mm:ss.SSS ", kept in a
 * capped buffer (the text the Logs tab's live request gets) and appended through the companion's
 * LogMirrorProvider, so the Logs tab can show it after the host is gone. In the companion, where
 * no hook backend exists, records go to Logging instead. Nothing here ever throws.
 */
public final class ModuleLog {

    /** Stays under the 512 KiB cap of a reply with room for the rest of the bundle. */
    private static final LogBuffer BUFFER = new LogBuffer(400_000);
    /** Records not yet mirrored, kept until an Application exists to open the provider. */
    private static final ArrayDeque<String> UNMIRRORED = new ArrayDeque<>();
    /**
     * Past this many waiting records the oldest is dropped, so a mirror that never opens cannot
     * grow memory without bound.
     */
    private static final int MAX_UNMIRRORED = 2000;
    /** After a failed open, the mirror is retried no sooner than this. */
    private static final long RETRY_MS = 10_000L;

    /**
     * One thread keeps mirror writes in record order. It is a daemon, so it never keeps the
     * process alive.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "InstaEclipse-Log");
        t.setDaemon(true);
        return t;
    });
    /** Writer thread only: the open mirror and the Application it was opened through. */
    private static OutputStream mirror;
    private static Context mirrorApp;
    /**
     * 0 until the first failure, which openMirror treats as no wait.
     */
    private static long lastOpenFailure;

    private ModuleLog() {}

    public static void line(String message) {
        try {
            XposedBridge.log(message);
            if (!inHost()) {
                Logging.line(message);
                return;
            }
            // Stamped once, so the buffer and the mirror hold identical text.
            String record = LogBuffer.record(message);
            BUFFER.add(record);
            synchronized (UNMIRRORED) {
                UNMIRRORED.addLast(record);
                if (UNMIRRORED.size() > MAX_UNMIRRORED) UNMIRRORED.pollFirst();
            }
            // One flush task per record; a task that finds the queue already drained by an earlier
            // one returns at the empty check.
            WRITER.execute(ModuleLog::flush);
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }

    /** A diagnostic line: only the framework's log gets it, not the Logs tab. */
    public static void probe(String message) {
        try {
            XposedBridge.log(message);
        } catch (Throwable ignored) {
            // Same rule as line.
        }
    }

    /** The buffered records, oldest first, one per line. */
    public static String snapshot() {
        return BUFFER.snapshot();
    }

    public static void clear() {
        BUFFER.clear();
        synchronized (UNMIRRORED) {
            UNMIRRORED.clear();
        }
    }

    /** A hook backend exists only in the host process, where the module was loaded. */
    private static boolean inHost() {
        try {
            // An IllegalStateException from backend() means no backend was installed. Any other
            // exception propagates to line's catch, which drops the record.
            XposedBridge.backend();
            return true;
        } catch (IllegalStateException none) {
            return false;
        }
    }

    private static void flush() {
        try {
            // When the current Application differs from the one the stream was opened through,
            // including when it becomes null, the stream is closed and reopened through the
            // current one.
            if (mirrorApp != AndroidAppHelper.currentApplication()) closeMirror();
            // If opening fails, the records stay queued for a later flush.
            if (mirror == null && !openMirror()) return;
            StringBuilder text = new StringBuilder();
            // All waiting records are taken under the lock and written outside it, so callers of
            // line never wait on I/O.
            synchronized (UNMIRRORED) {
                while (!UNMIRRORED.isEmpty()) text.append(UNMIRRORED.pollFirst()).append('\n');
            }
            if (text.length() == 0) return;
            mirror.write(text.toString().getBytes(StandardCharsets.UTF_8));
            mirror.flush();
        } catch (Throwable t) {
            // The companion may have been updated or killed; reopen on a later record.
            closeMirror();
            // Records drained before a failed write are lost. The timestamp makes openMirror wait
            // RETRY_MS before trying again.
            lastOpenFailure = System.currentTimeMillis();
        }
    }

    private static boolean openMirror() {
        // Example: a failure at t = 1000 ms blocks reopening until t = 11000 ms; earlier flushes
        // return false and leave records queued.
        if (lastOpenFailure != 0 && System.currentTimeMillis() - lastOpenFailure < RETRY_MS) return false;
        Context app = AndroidAppHelper.currentApplication();
        if (app == null) return false;
        try {
            ParcelFileDescriptor pfd = app.getContentResolver()
                    .openFileDescriptor(LogMirrorProvider.URI, "wa");
            if (pfd == null) throw new IllegalStateException("no descriptor");
            // AutoCloseOutputStream closes the descriptor when the stream is closed.
            mirror = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            mirrorApp = app;
            return true;
        } catch (Throwable t) {
            lastOpenFailure = System.currentTimeMillis();
            XposedBridge.log("(InstaEclipse) log mirror unavailable: " + t);
            return false;
        }
    }

    private static void closeMirror() {
        try {
            if (mirror != null) mirror.close();
        } catch (Throwable ignored) {
            // Already broken.
        }
        mirror = null;
        mirrorApp = null;
    }
}
