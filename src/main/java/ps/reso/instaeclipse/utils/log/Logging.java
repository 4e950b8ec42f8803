/*
 * Collects the companion's log lines in one LogBuffer capped at 400,000 counted characters, fed
 * only through ModuleLog.line and read or emptied through getSnapshot and clear.
 */
package ps.reso.instaeclipse.utils.log;

/**
 * The companion app's own log, in the module log's record form. ModuleLog writes here when it runs
 * in the companion, where no hook backend exists; the Logs tab shows it beside the host's.
 */
public final class Logging {

    private static final LogBuffer BUFFER = new LogBuffer(400_000);

    private Logging() {}

    /**
     * Package-private: only ModuleLog decides when a line belongs here.
     */
    static void line(String message) {
        BUFFER.add(LogBuffer.record(message));
    }

    /** The records, oldest first, one per line. */
    public static String getSnapshot() {
        return BUFFER.snapshot();
    }

    public static void clear() {
        BUFFER.clear();
    }
}
