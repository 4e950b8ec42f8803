package ps.reso.instaeclipse.mods.ads;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scrubs known Instagram tracking query parameters out of any
 * instagram.com URL found anywhere in a piece of text.
 *
 * URLs without a tracking param are left as they are; non-tracking params
 * and the fragment after "#" are kept. Pure static string work.
 */
public final class TrackingParamStripper {

    /** Captures a whole instagram.com URL in one match, including any query string. */
    private static final Pattern IG_URL =
            Pattern.compile("(?i)(?:https?://)?(?:[a-z0-9-]+\\.)*instagram\\.com/[^\\s]*");

    private TrackingParamStripper() {
    }

    private static boolean isTrackingParam(String key) {
        // Lowercased first, so "IGSH" also matches.
        String k = key.toLowerCase(Locale.ROOT);
        return k.equals("igshid")
                || k.equals("igsh")
                || k.equals("ig_rid")
                || k.equals("ig_mid")
                || k.equals("stkn")
                || k.startsWith("utm_")
                || k.equals("story_media_id")
                || k.equals("saved_by")
                || k.equals("saved-by")
                || k.equals("psln");
    }

    /**
     * Returns a copy of {@code text} with tracking params stripped from every
     * instagram.com URL found within it, or null if nothing needed cleaning.
     */
    public static String strip(String text) {
        // Cheap precheck so text with no instagram.com link never runs the regex. Null input also
        // returns null, the same as "nothing to clean".
        if (text == null || !text.toLowerCase(Locale.ROOT).contains("instagram.com/")) {
            return null;
        }
        Matcher m = IG_URL.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        boolean changed = false;
        int last = 0;
        while (m.find()) {
            String original = m.group();
            String cleaned = stripUrl(original);
            // Copies the unmatched text between the previous URL and this one, then the cleaned
            // URL.
            sb.append(text, last, m.start()).append(cleaned);
            last = m.end();
            if (!cleaned.equals(original)) {
                changed = true;
            }
        }
        // Null rather than an unchanged copy, so callers can tell when no URL actually lost a
        // parameter.
        if (!changed) {
            return null;
        }
        sb.append(text, last, text.length());
        return sb.toString();
    }

    private static String stripUrl(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int h = url.indexOf('#', q);
        String base = url.substring(0, q);
        String query = h >= 0 ? url.substring(q + 1, h) : url.substring(q + 1);
        String fragment = h >= 0 ? url.substring(h) : "";

        StringBuilder kept = new StringBuilder();
        boolean removedAny = false;
        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            // A bare key without "=" still counts, so "?igsh" alone is removed.
            String key = eq >= 0 ? param.substring(0, eq) : param;
            if (isTrackingParam(key)) {
                removedAny = true;
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(param);
        }

        // Keeps the URL byte-for-byte, including stray "&&", when no tracking key was found.
        if (!removedAny) {
            return url;
        }
        // If every param was tracking, the "?" is dropped too. For example,
        // "instagram.com/p/x/?igsh=ab&hl=en#c" becomes "instagram.com/p/x/?hl=en#c".
        return (kept.length() > 0) ? (base + "?" + kept + fragment) : (base + fragment);
    }
}
