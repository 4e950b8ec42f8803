/*
 * Reads a DASH manifest with a pull parser and yields one Track for each BaseURL inside a
 * Representation. Attributes come from the Representation, or from its AdaptationSet when the
 * Representation leaves them out. Missing or malformed numbers become 0. The track list is
 * unmodifiable, and any parse error gives an empty list rather than a partial one.
 */
package ps.reso.instaeclipse.utils.download;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The tracks of a DASH manifest: one per Representation that names a BaseURL. */
final class DashManifest {

    /**
     * In the document order of the BaseURLs; never null.
     */
    final List<Track> tracks;

    private DashManifest(List<Track> tracks) {
        this.tracks = Collections.unmodifiableList(tracks);
    }

    static final class Track {
        final String url;
        /** Lower-case, never null. */
        final String codecs;
        final String mimeType;
        final String contentType;
        final int width;
        final int height;
        final double frameRate;
        final long bandwidth;

        Track(String url, String codecs, String mimeType, String contentType, int width, int height,
              double frameRate, long bandwidth) {
            this.url = url;
            // Locale.ROOT keeps the lower-casing the same whatever the device locale.
            this.codecs = codecs == null ? "" : codecs.toLowerCase(Locale.ROOT);
            this.mimeType = mimeType == null ? "" : mimeType;
            this.contentType = contentType == null ? "" : contentType;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.bandwidth = bandwidth;
        }

        /**
         * Either attribute decides, so contentType "audio" with no mimeType still counts as audio;
         * a track can also be neither.
         */
        boolean audio() {
            return contentType.equals("audio") || mimeType.startsWith("audio/");
        }

        boolean video() {
            return contentType.equals("video") || mimeType.startsWith("video/");
        }
    }

    /** An empty, missing or unreadable manifest gives no tracks. */
    static DashManifest parse(String manifest) {
        List<Track> tracks = new ArrayList<>();
        if (manifest == null || manifest.isEmpty()) return new DashManifest(tracks);
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(manifest));
            String[] set = null;       // the AdaptationSet's attributes, which Representations inherit
            String[] rep = null;       // the open Representation's attributes
            StringBuilder baseUrl = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    // A BaseURL outside any Representation, such as one at AdaptationSet level,
                    // starts no buffer and is ignored.
                    String name = p.getName();
                    if ("AdaptationSet".equals(name)) set = attributes(p, null);
                    else if ("Representation".equals(name)) rep = attributes(p, set);
                    else if ("BaseURL".equals(name) && rep != null) baseUrl = new StringBuilder();
                } else if (e == XmlPullParser.TEXT && baseUrl != null) {
                    // The parser can split text into several TEXT events, so the parts are joined
                    // and trimmed at the end tag.
                    baseUrl.append(p.getText());
                } else if (e == XmlPullParser.END_TAG) {
                    String name = p.getName();
                    if ("BaseURL".equals(name) && baseUrl != null && rep != null) {
                        String url = baseUrl.toString().trim();
                        if (!url.isEmpty()) {
                            // rep's slots follow NAMES: 0 codecs, 1 mimeType, 2 contentType, 3
                            // width, 4 height, 5 frameRate, 6 bandwidth. A Representation with two
                            // BaseURLs gives two tracks with the same attributes.
                            tracks.add(new Track(url, rep[0], rep[1], rep[2], integer(rep[3]),
                                    integer(rep[4]), frameRate(rep[5]), longValue(rep[6])));
                        }
                        baseUrl = null;
                    } else if ("Representation".equals(name)) {
                        // End tags clear the state, so the next Representation inherits nothing
                        // from one that has closed.
                        rep = null;
                    } else if ("AdaptationSet".equals(name)) {
                        set = null;
                    }
                }
            }
        } catch (Exception unreadable) {
            // Cleared so that a manifest failing halfway yields nothing, not just the tracks read
            // before the error.
            tracks.clear();
        }
        return new DashManifest(tracks);
    }

    /**
     * This order fixes the indexes parse uses; adding or moving a name means updating those
     * indexes.
     */
    private static final String[] NAMES = {"codecs", "mimeType", "contentType", "width", "height",
            "frameRate", "bandwidth"};

    private static String[] attributes(XmlPullParser p, String[] inherited) {
        String[] out = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            String v = p.getAttributeValue(null, NAMES[i]);
            // A value comes from the element's own attribute first, then from the AdaptationSet,
            // else it is null; an AdaptationSet itself inherits nothing.
            out[i] = v != null ? v : inherited != null ? inherited[i] : null;
        }
        return out;
    }

    private static int integer(String v) {
        // Clamped to 0..Integer.MAX_VALUE: "-1" gives 0 and "5000000000" gives Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, longValue(v)));
    }

    private static long longValue(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "30", "29.97" or "30000/1001"; anything else is 0 (unknown). */
    private static double frameRate(String v) {
        if (v == null) return 0;
        try {
            int slash = v.indexOf('/');
            if (slash < 0) return Double.parseDouble(v.trim());
            double d = Double.parseDouble(v.substring(slash + 1).trim());
            // "30000/1001" gives about 29.97; a zero denominator gives 0 rather than infinity or
            // NaN; "30/x" fails to parse and gives 0.
            return d == 0 ? 0 : Double.parseDouble(v.substring(0, slash).trim()) / d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
