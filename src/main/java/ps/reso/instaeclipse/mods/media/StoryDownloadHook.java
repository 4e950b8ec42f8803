/*
 * Adds a Download row to the story options menu and provides helpers that read a story media's
 * best image and video URL. Builders and dispatchers come from the one anchor string but are
 * cached under separate keys. The locator asks SelectedMediaAdapter for the story media using the
 * hooked method, its receiver and its arguments.
 */
package ps.reso.instaeclipse.mods.media;

import android.content.Context;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.result.MethodDataList;

import java.lang.reflect.Method;
import java.util.List;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Story downloads: the story options menu gets a Download row, and story media are read for it. */
public final class StoryDownloadHook {

    static final String ANCHOR = "[INTERNAL] Pause Playback";

    private StoryDownloadHook() {}

    public static void install(DexKitBridge bridge, ClassLoader cl) {
        List<Method> builders = OptionMenu.find(bridge, cl, ANCHOR, "MentionButtons", true);
        List<Method> dispatchers = storyClickDispatchers(bridge, cl);
        int hooked = new OptionMenu("(IE|StoryDL) ",
                param -> SelectedMediaAdapter.findStoryMedia((Method) param.method, param.thisObject, param.args))
                .row(R.string.ig_dl_title, (activity, media, sheet) ->
                        SelectedMediaDownloads.captureAndShowPost(activity, media, "story"))
                .install(builders, dispatchers);
        ModuleLog.line("(IE|StoryDL) " + (hooked > 0 ? "✅ story menu hooks: " : "❌ story menu not found: ") + hooked);
    }

    /** {url, pixel area} of the largest image candidate, or null. */
    static Object[] largestImage(Object media) {
        Object images = SelectedMediaAdapter.property(media, "image_versions2");
        Object candidates = SelectedMediaAdapter.property(images, "candidates");
        // Null when the media has no candidates list; FeedVideoDownloadHook.largest makes the pick
        // itself.
        return candidates instanceof List ? FeedVideoDownloadHook.largest((List<?>) candidates) : null;
    }

    /**
     * Returns element 0 of largestImage's pair, or null.
     */
    static String originalImageFromSelected(Context ctx, Object media) {
        Object[] image = largestImage(media);
        return image == null ? null : (String) image[0];
    }

    static String originalVideoFromSelected(Object media) {
        return FeedVideoDownloadHook.bestVideoUrlFromMedia(media);
    }

    /** The story options builders among the anchor's hits: those returning CharSequence[]. */
    public static List<Method> storyOptionBuilders(MethodDataList hits, ClassLoader cl) throws Exception {
        // Applies the same selection as find, for a caller that already holds the search hits.
        return OptionMenu.select(hits, cl, true);
    }

    /** The methods a story-options click goes through, taking the item title; never null. */
    public static List<Method> storyClickDispatchers(DexKitBridge bridge, ClassLoader cl) {
        return OptionMenu.find(bridge, cl, ANCHOR, "StoryClickDispatchers", false);
    }
}
