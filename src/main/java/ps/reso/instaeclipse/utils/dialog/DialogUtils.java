/*
 * Small helpers for the module's dialogs: loading a tinted drawable from the module's own
 * resources, and parsing a count the user typed.
 */
package ps.reso.instaeclipse.utils.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;

public final class DialogUtils {

    private DialogUtils() {}

    /** A module drawable tinted for the host's UI, or null when it can't be loaded. */
    public static Drawable moduleIcon(int drawableRes, int tint) {
        try {
            Context app = AndroidAppHelper.currentApplication();
            if (app == null) return null;
            // mutate gives this drawable its own state, so the tint does not reach other drawables
            // loaded from the same resource.
            Drawable d = I18n.moduleResources(app).getDrawable(drawableRes, null).mutate();
            d.setTint(tint);
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Digits give a count of 0 or more (clamped to Integer.MAX_VALUE); anything else is -1, "keep". */
    public static int parseSpoofCount(String text) {
        if (text == null) return -1;
        String s = text.trim();
        // A sign, inner space or decimal point fails the pattern: "-5" and "1.5" give -1, while "
        // 42 " gives 42.
        if (s.isEmpty() || !s.matches("\\d+")) return -1;
        try {
            long v = Long.parseLong(s);
            return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
        } catch (NumberFormatException tooLong) {
            return Integer.MAX_VALUE;
        }
    }
}
