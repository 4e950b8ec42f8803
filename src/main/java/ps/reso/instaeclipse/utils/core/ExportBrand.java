/*
 * Builds the fixed marks that exports carry: an HTML banner and footer as inline-styled divs, and
 * a CSV comment line, each naming the module. The methods keep no state and can be called in any
 * order.
 */
package ps.reso.instaeclipse.utils.core;

import android.text.TextUtils;

/** The module's mark on exported files: plain inline text, no external assets. */
public final class ExportBrand {

    private static final String NAME = "InstaEclipse";

    private ExportBrand() {}

    /** A strip at the top of an HTML export naming the module and what was exported. */
    public static String htmlBanner(String title) {
        // Only the title is HTML-encoded, so markup in it shows as text; NAME is a constant and
        // goes in unencoded.
        return "<div style=\"font:600 12px/1.6 system-ui,sans-serif;color:#8e8e93;text-align:center;"
                + "letter-spacing:.04em;margin:4px 0 12px\">" + NAME + " · " + TextUtils.htmlEncode(title)
                + "</div>";
    }

    /** A line near the end of an HTML export. */
    public static String htmlFooter() {
        return "<div style=\"font:12px/1.6 system-ui,sans-serif;color:#8e8e93;text-align:center;"
                + "margin:8px 0 20px\">Exported with " + NAME + "</div>";
    }

    /** Appended after the CSV rows; newline-terminated so the file ends cleanly. */
    public static String csvFooter() {
        // The leading newline keeps the footer off the last row's line when that row lacks a line
        // break, and the "#" marks it as a comment line.
        return "\n# Exported with " + NAME + "\n";
    }
}
