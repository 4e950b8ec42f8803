/*
 * Holds the colour table behind theming. isReady tells whether any mapping exists, and remap looks
 * a colour up. generation and isBypassing give the colour hooks a fixed version and a fixed
 * switch, and isModuleUiView lets them recognise the module's own views by tag.
 */
package ps.reso.instaeclipse.mods.ui.theme;

import android.view.View;

import java.util.Collections;
import java.util.Map;

/**
 * Maps the host's stock colours to a theme's. A colour that is already a theme colour maps to
 * itself, so remapping twice gives what remapping once gave (the colour hooks can meet one colour
 * more than once). No theme source is part of this build, so the table is empty: the engine is
 * not ready and every colour maps to itself.
 */
final class IgColorRemapEngine {

    private static final Map<Integer, Integer> TABLE = Collections.emptyMap();

    private IgColorRemapEngine() { }

    static boolean isReady() {
        return !TABLE.isEmpty();
    }

    /** The module never suspends remapping; kept as the hooks' switch. */
    static boolean isBypassing() {
        return false;
    }

    /** Changes whenever the table does; the table never changes here. */
    static int generation() {
        return 0;
    }

    static int remap(int argb) {
        Integer mapped = TABLE.get(argb);
        // A mapping is used only when its target is not itself a key, which keeps remap
        // idempotent; e.g. with A→B and B→C, remap(A) returns A unchanged.
        return mapped != null && !TABLE.containsKey(mapped) ? mapped : argb;
    }

    /** True inside a view the module added: those carry a String tag starting "ie_". */
    static boolean isModuleUiView(View view) {
        // Climbs from the view through parents while they are Views, so a tag on any ancestor
        // marks the whole subtree. The loop ends at a non-View parent or at null.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            Object tag = ((View) v).getTag();
            if (tag instanceof String && ((String) tag).startsWith("ie_")) return true;
        }
        return false;
    }
}
