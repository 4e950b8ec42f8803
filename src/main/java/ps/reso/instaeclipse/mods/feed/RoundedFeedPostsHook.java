/*
 * Hooks the constructors of a media frame class loaded from the app so that each new instance runs
 * the rounding step after every layout. That step picks the view to clip, reads the configured
 * radius, and then installs or removes a rounded outline. The state shared across views is a
 * lazily looked-up resource id, plus a per-view tag holding the last applied radius in pixels,
 * which lets repeated layouts skip redundant work.
 */
package ps.reso.instaeclipse.mods.feed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Clips Instagram media views to the configured "feed corner radius".
 *
 * Every constructed {@code MediaFrameLayout} gets a layout listener that
 * reapplies the rounded outline. If a {@code video_container} ancestor within
 * a bounded depth has the same size as the media view, that ancestor is
 * clipped instead.
 */
public final class RoundedFeedPostsHook {

    private static final String MEDIA_FRAME =
            "com.instagram.ui.widget.framelayout.MediaFrameLayout";

    /**
     * The tag holds a Float pixel radius while a view is rounded by this code, and null otherwise.
     */
    private static final int RADIUS_TAG = 0x7E1E0276; // arbitrary unique tag
    /**
     * -1 means not yet looked up; getIdentifier returns 0 when the id is absent, which disables
     * the video_container match below.
     */
    private static int videoContainerId = -1;

    private RoundedFeedPostsHook() {}

    public static void install(ClassLoader cl) {
        try {
            Class<?> mediaFrameCls = cl.loadClass(MEDIA_FRAME);
            // A single listener instance is shared by all views; it ignores the reported bounds
            // and re-resolves the target on each call.
            View.OnLayoutChangeListener relayout =
                    (v, l, t, r, b, ol, ot, or, ob) -> apply(v);

            XposedBridge.hookAllConstructors(mediaFrameCls, new XC_MethodHook() {
                @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    JitGuard.tick(param.method);
                    Object host = param.thisObject;
                    if (host instanceof View) {
                        ((View) host).addOnLayoutChangeListener(relayout);
                    }
                }
            });
            FeatureStatusTracker.setHooked("RoundedFeedPosts");
            ModuleLog.line("(IE|RoundedPosts) ✅ hooked " + MEDIA_FRAME);
        } catch (Throwable t) {
            ModuleLog.line("(IE|RoundedPosts) ❌ " + t);
        }
    }

    private static View resolveMediaTarget(View media) {
        if (videoContainerId == -1) {
            videoContainerId = media.getResources().getIdentifier(
                    "video_container",
                    "id",
                    media.getContext().getPackageName());
        }

        View target = media;
        ViewParent parent = media.getParent();
        int depth = 0;
        // At most four ancestors are checked, and the farthest qualifying one wins; for example,
        // if both the parent and the grandparent match, the grandparent is returned.
        while (parent instanceof View && depth < 4) {
            View parentView = (View) parent;
            // A same-sized video_container wrapper is used as the clipping surface.
            if (videoContainerId != 0 && parentView.getId() == videoContainerId
                    && parentView.getWidth() == media.getWidth() && parentView.getHeight() == media.getHeight()) {
                target = parentView;
            }
            parent = parentView.getParent();
            depth++;
        }
        return target;
    }

    private static void apply(View target) {
        try {
            target = resolveMediaTarget(target);
            // The user-facing "feed corner radius": 0 turns the effect off.
            int cornerRadiusDp = FeatureFlags.feedCornerRadius;
            Object tag = target.getTag(RADIUS_TAG);

            // Only views this code rounded earlier (tag set) are restored; untouched views keep
            // whatever outline they had.
            if (cornerRadiusDp <= 0) {
                if (tag == null) return;
                target.setTag(RADIUS_TAG, null);
                target.setClipToOutline(false);
                target.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                return;
            }

            // Converts dp to pixels; for example, 12 dp at density 2.75 gives 33 px.
            float radius = cornerRadiusDp * target.getResources().getDisplayMetrics().density;
            // A changed radius or density, or clipping turned off elsewhere, falls through and
            // reinstalls the outline.
            if (tag instanceof Float && (float) tag == radius && target.getClipToOutline()) return;

            target.setTag(RADIUS_TAG, radius);
            target.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline out) {
                    // Width and height are read each time the outline is queried, so only the
                    // radius is fixed here.
                    out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            target.setClipToOutline(true);
            target.invalidateOutline();
        } catch (Throwable ignored) {
            // never let rounding break layout
        }
    }
}
