/*
 * Holds stamped log lines in a deque and drops the oldest while the counted size exceeds the cap;
 * every access goes through the instance lock.
 */
package ps.reso.instaeclipse.utils.log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** A capped list of stamped records, oldest dropped first. Thread-safe. */
final class LogBuffer {

    /** The stamp LoggingFragment parses: "yyyy-MM-dd HH:mm:ss.SSS" and one space. */
    private static final ThreadLocal<SimpleDateFormat> STAMP = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US));

    private final ArrayDeque<String> records = new ArrayDeque<>();
    private final int maxChars;
    /**
     * Characters of all records, plus one per record for the newline that snapshot joins them
     * with.
     */
    private int chars;

    LogBuffer(int maxChars) {
        this.maxChars = maxChars;
    }

    static String record(String message) {
        return STAMP.get().format(new Date()) + " " + message;
    }

    synchronized void add(String record) {
        records.addLast(record);
        // At least one record is always kept, so a single record longer than maxChars survives
        // whole. Example: cap 10, records of 4 and 6 chars count 5 + 7 = 12, so the 4-char one is
        // dropped.
        chars += record.length() + 1;
        while (chars > maxChars && records.size() > 1) chars -= records.pollFirst().length() + 1;
    }

    synchronized String snapshot() {
        return String.join("\n", records);
    }

    synchronized void clear() {
        records.clear();
        chars = 0;
    }
}
