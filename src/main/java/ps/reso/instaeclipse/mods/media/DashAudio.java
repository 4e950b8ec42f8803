/*
 * Extracts media URLs from a DASH manifest string using regular expressions. audioUrl returns a
 * URL from the first audio AdaptationSet that yields one, and bestVideo compares every
 * Representation in every non-audio set. Both walk the AdaptationSet matches and treat a set as
 * audio when its own attributes, or those of its first Representation, declare an audio content or
 * MIME type. They then read the bandwidth, height and codecs attributes of each Representation.
 * Returned URLs are trimmed and have XML entities replaced, and the shared compiled patterns hold
 * no other state.
 */
package ps.reso.instaeclipse.mods.media;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks audio and video BaseURLs out of a DASH MPD. Regex-only: the MPD's element nesting is
 * regular, so no XML parser is needed.
 */
public final class DashAudio {

    /**
     * Group 1 is the opening tag's attribute text and group 2 is the body up to the nearest
     * closing tag. DOTALL lets a body span lines.
     */
    private static final Pattern ADAPTATION =
            Pattern.compile("<AdaptationSet\\b([^>]*)>(.*?)</AdaptationSet>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern REPRESENTATION =
            Pattern.compile("<Representation\\b([^>]*)>(.*?)</Representation>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The lazy group plus the surrounding \s* drop leading and trailing whitespace. The captured
     * text cannot contain '<'.
     */
    private static final Pattern BASE_URL =
            Pattern.compile("<BaseURL[^>]*>\\s*([^<]+?)\\s*</BaseURL>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * These attribute patterns are case-sensitive and need double quotes. When there is no match,
     * bandwidth counts as 0, and a Representation without a height is skipped in bestVideo.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("\\bbandwidth\\s*=\\s*\"(\\d+)\"");
    private static final Pattern HEIGHT = Pattern.compile("\\bheight\\s*=\\s*\"(\\d+)\"");
    private static final Pattern CODECS = Pattern.compile("\\bcodecs\\s*=\\s*\"([^\"]+)\"");

    private DashAudio() {}

    /** @return the highest-bandwidth audio {@code BaseURL} in the manifest, or {@code null}. */
    public static String audioUrl(String manifest) {
        // A null or empty manifest returns null without scanning.
        if (manifest == null || manifest.isEmpty()) return null;
        Matcher adaptation = ADAPTATION.matcher(manifest);
        while (adaptation.find()) {
            String setAttrs = adaptation.group(1);
            String setBody = adaptation.group(2);
            // audio is identified on the AdaptationSet or on its first Representation.
            boolean audio = isAudio(setAttrs) || isAudio(firstRepresentationAttrs(setBody));
            if (!audio) continue;
            // Starting at -1 lets a Representation with no bandwidth (read as 0) still win.
            // Because the test is a strict '>', the first of two equal bitrates is kept. For
            // example, reps at 64000 and 128000 pick the 128000 URL.
            long best = -1;
            String bestUrl = null;
            Matcher rep = REPRESENTATION.matcher(setBody);
            while (rep.find()) {
                Matcher baseUrl = BASE_URL.matcher(rep.group(2));
                // A Representation with no BaseURL of its own is ignored, even if it has the
                // highest bandwidth.
                if (!baseUrl.find()) continue;
                long bitrate = bandwidth(rep.group(1));
                if (bitrate > best) {
                    best = bitrate;
                    bestUrl = baseUrl.group(1);
                }
            }
            // If no Representation carries a BaseURL, the first BaseURL anywhere in the set body
            // is used, such as one placed at set level.
            if (bestUrl == null) {
                Matcher baseUrl = BASE_URL.matcher(setBody);
                if (baseUrl.find()) bestUrl = baseUrl.group(1);
            }
            // The method returns from the first audio set that yields a URL, so later audio sets
            // are never compared. A set that yields nothing falls through to the next one.
            if (bestUrl != null) return unescape(bestUrl.trim());
        }
        return null;
    }

    /**
     * Highest-resolution video rendition, as {@code [url, height]}. Skips AV1 when
     * {@code skipAv1} is set.
     */
    public static String[] bestVideo(String manifest, boolean skipAv1) {
        if (manifest == null || manifest.isEmpty()) return null;
        Matcher adaptation = ADAPTATION.matcher(manifest);
        // These track the best rendition across all sets together, not per set.
        long bestHeight = -1;
        long bestBandwidth = -1;
        String bestUrl = null;
        while (adaptation.find()) {
            String setAttrs = adaptation.group(1);
            String setBody = adaptation.group(2);
            // The same audio test as in audioUrl is applied here to skip the audio sets.
            if (isAudio(setAttrs) || isAudio(firstRepresentationAttrs(setBody))) continue;
            Matcher rep = REPRESENTATION.matcher(setBody);
            while (rep.find()) {
                String repAttrs = rep.group(1);
                Matcher baseUrl = BASE_URL.matcher(rep.group(2));
                Matcher height = HEIGHT.matcher(repAttrs);
                if (!baseUrl.find() || !height.find()) continue;
                long h = Long.parseLong(height.group(1));
                long bandwidth = bandwidth(repAttrs);
                Matcher codecs = CODECS.matcher(repAttrs);
                // AV1 is recognised by a case-insensitive "av01" prefix on the codecs value, such
                // as "AV01.0.08M.08". A Representation with no codecs attribute is never skipped.
                if (skipAv1 && codecs.find()
                        && codecs.group(1).toLowerCase(Locale.ROOT).startsWith("av01"))
                    continue;
                // Height decides first and bandwidth only breaks ties. For example, 1080 at
                // 1000000 beats 720 at 2000000, and 720 at 2000000 beats 720 at 1500000.
                if (h > bestHeight || (h == bestHeight && bandwidth > bestBandwidth)) {
                    bestHeight = h;
                    bestBandwidth = bandwidth;
                    bestUrl = baseUrl.group(1);
                }
            }
        }
        // Height is returned as its decimal string alongside the unescaped URL.
        return bestUrl == null ? null : new String[]{unescape(bestUrl.trim()), String.valueOf(bestHeight)};
    }

    /**
     * This is a lower-cased substring test, so it only matches attributes written exactly as
     * contentType="audio" or mimeType="audio/…", with no spaces around '='. A null input, meaning
     * the set had no Representation, is treated as not audio.
     */
    private static boolean isAudio(String attrs) {
        if (attrs == null) return false;
        String a = attrs.toLowerCase(Locale.ROOT);
        return a.contains("contenttype=\"audio\"") || a.contains("mimetype=\"audio/");
    }

    private static String firstRepresentationAttrs(String setBody) {
        Matcher rep = REPRESENTATION.matcher(setBody);
        return rep.find() ? rep.group(1) : null;
    }

    /**
     * A missing bandwidth attribute gives 0, so that Representation ranks below any that declare
     * one.
     */
    private static long bandwidth(String repAttrs) {
        Matcher b = BANDWIDTH.matcher(repAttrs);
        return b.find() ? Long.parseLong(b.group(1)) : 0;
    }

    /**
     * BaseURL text in XML escapes '&' in query strings, so "a?x=1&amp;y=2" comes back as
     * "a?x=1&y=2".
     */
    private static String unescape(String s) {
        return s.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'");
    }
}
