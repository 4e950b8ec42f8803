/*
 * Formats a date with a user-supplied pattern, falling back to the locale's medium date and short
 * time style whenever the pattern is blank or rejected.
 */
package ps.reso.instaeclipse.utils.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Absolute post and comment times in the user's chosen pattern. */
public final class TimestampFormat {

    private TimestampFormat() {}

    /**
     * The date in the SimpleDateFormat pattern; an empty or invalid pattern gives the locale's
     * default date and time. Never null, since the result replaces the host's own text.
     */
    public static String format(String pattern, Date date, Locale locale) {
        if (pattern != null && !pattern.trim().isEmpty()) {
            try {
                // A new SimpleDateFormat per call lets the method run on any thread, since that
                // class keeps mutable state and is not thread-safe.
                return new SimpleDateFormat(pattern, locale).format(date);
            } catch (IllegalArgumentException invalid) {
                // A pattern typed with an unknown letter falls back to the default below.
            }
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date);
    }
}
