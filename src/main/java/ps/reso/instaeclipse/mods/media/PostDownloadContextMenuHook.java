/*
 * Builds an OptionMenu for the post options menu with three rows, each handing the located post to
 * another module, and hooks it onto the builders and dispatchers found through the shared anchor
 * string. The locator tries each parameter type of the hooked method as a container type inside
 * the sheet. For downloads, the carousel position is read from the visible screen first and,
 * failing that, from the sheet's View fields.
 */
package ps.reso.instaeclipse.mods.media;

import android.view.View;

import org.luckypray.dexkit.DexKitBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.feed.PostCountSpoof;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;

/** Download, Media info and Post counts rows in a post's options menu. */
public final class PostDownloadContextMenuHook {

    /** The host's internal-only menu entries share this prefix; their menus are built as title arrays. */
    private static final String ANCHOR = "[INTERNAL]";

    private PostDownloadContextMenuHook() {}

    public static void install(DexKitBridge bridge, ClassLoader cl) {
        // The download row passes a resolver that maps the carousel's child count to the index
        // being shown.
        int hooked = new OptionMenu("(IE|PostDL) ", PostDownloadContextMenuHook::media)
                .row(R.string.ig_dl_title, (activity, media, sheet) ->
                        SelectedMediaDownloads.captureAndShowPost(activity, media, "post",
                                count -> index(activity, sheet, count)))
                .row(R.string.ig_media_info_title, MediaInfo::show)
                .row(R.string.ig_post_counts_title, (activity, media, sheet) -> PostCountSpoof.edit(activity, media))
                .install(builders(bridge, cl), dispatchers(bridge, cl));
        // hooked counts builders and dispatchers together, so a nonzero count can still mean only
        // one side was hooked.
        ModuleLog.line("(IE|PostDL) " + (hooked > 0 ? "✅ post menu hooks: " : "❌ post menu not found: ") + hooked);
    }

    /**
     * Cached under its own key, apart from the story menu's lists; the reel menu reuses these
     * lists.
     */
    public static List<Method> builders(DexKitBridge bridge, ClassLoader cl) {
        return OptionMenu.find(bridge, cl, ANCHOR, "PostMenuBuilders", true);
    }

    public static List<Method> dispatchers(DexKitBridge bridge, ClassLoader cl) {
        return OptionMenu.find(bridge, cl, ANCHOR, "PostMenuDispatchers", false);
    }

    /** The post the menu is for: held by the one container of a parameter's type in the sheet. */
    private static Object media(XC_MethodHook.MethodHookParam param) {
        // Parameter types are tried in declaration order and the first non-null hit wins; builders
        // and dispatchers each use their own signature.
        for (Class<?> type : ((Method) param.method).getParameterTypes()) {
            Object media = SelectedMediaAdapter.findPostMenuMedia(param.thisObject, type);
            if (media != null) return media;
        }
        return null;
    }

    private static int index(android.app.Activity activity, Object sheet, int count) {
        int shown = ReelDownloadHook.findCarouselIndexFromView(activity, count);
        // For example, with 5 carousel items and a visible pager on page 2, this returns 2. With
        // no matching view on screen, the sheet's View fields are searched instead, and -1 comes
        // back if neither search finds one.
        return shown >= 0 ? shown : findCarouselIndex(sheet, count);
    }

    /** The carousel position shown in the view the menu was opened from (anchor or one of its View fields), or -1. */
    static int findCarouselIndex(Object anchor, int childCount) {
        // A View anchor is searched directly; otherwise each non-static View field along its class
        // chain is searched in turn.
        if (anchor instanceof View) return ReelDownloadHook.indexIn((View) anchor, childCount);
        if (anchor == null) return -1;
        for (Class<?> c = anchor.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers()) || !View.class.isAssignableFrom(f.getType())) continue;
                try {
                    // Access failures are swallowed per field, so one unreadable field does not
                    // stop the search.
                    f.setAccessible(true);
                    Object view = f.get(anchor);
                    int index = view == null ? -1 : ReelDownloadHook.indexIn((View) view, childCount);
                    if (index >= 0) return index;
                } catch (Throwable ignored) {
                    // Next field.
                }
            }
        }
        return -1;
    }
}
