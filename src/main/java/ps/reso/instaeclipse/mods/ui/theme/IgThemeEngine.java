/*
 * Public face of theming: install delegates to IgThemeColorSourceHooks, and isActive and accentOr
 * both defer to IgColorRemapEngine's table. While that table is empty no theme is active and
 * accentOr returns its argument.
 */
package ps.reso.instaeclipse.mods.ui.theme;

/** The module's theming of the host: its colour-source hooks and its accent. */
public final class IgThemeEngine {

    private IgThemeEngine() { }

    /** Installs the colour-source hooks; they stay inert while no theme is active. */
    public static void install(ClassLoader cl) {
        IgThemeColorSourceHooks.install(cl);
    }

    public static boolean isActive() {
        return IgColorRemapEngine.isReady();
    }

    /** The theme's version of the host's accent, or the fallback when no theme is active. */
    public static int accentOr(int fallbackArgb) {
        // Even with a theme active, a colour absent from the table comes back unchanged from
        // remap.
        return isActive() ? IgColorRemapEngine.remap(fallbackArgb) : fallbackArgb;
    }
}
