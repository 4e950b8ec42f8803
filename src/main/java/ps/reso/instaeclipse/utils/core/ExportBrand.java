package ps.reso.instaeclipse.utils.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The module's mark on its exports (chats, comments, follow lists). The HTML pieces carry their
 * own inline styles and no outside assets, so an exported page still shows them offline.
 */
public final class ExportBrand {

    private static final String NAME = "InstaEclipse";

    private ExportBrand() {}

    /** A strip at the top of the page: the module's name and what the page holds. */
    public static String htmlBanner(String title) {
        return "<div style=\"display:flex;gap:8px;align-items:center;margin:0 0 10px;"
                + "font:600 12px/1.4 system-ui,sans-serif;color:#8a8a92;letter-spacing:.3px\">"
                + "<span style=\"background:#c13584;color:#fff;border-radius:999px;padding:2px 10px\">"
                + NAME + "</span><span>" + escape(title) + "</span></div>";
    }

    /** A closing line with the export time. */
    public static String htmlFooter() {
        return "<div style=\"text-align:center;margin:24px 0 8px;font:12px/1.4 system-ui,sans-serif;"
                + "color:#8a8a92\">Exported with " + NAME + " · " + now() + "</div>";
    }

    /** The same line for a CSV file, as a comment row ending in a newline. */
    public static String csvFooter() {
        return "# Exported with " + NAME + " " + now() + "\n";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
