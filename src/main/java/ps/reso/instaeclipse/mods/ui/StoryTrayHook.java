package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/** Modules that touch the story ring / tray. */
public final class StoryTrayHook {

    private static final String TAG = "(IE|StoryTray) ";
    private static final int ORIGINAL_HEIGHT_TAG = 0x7E1E0283;
    private static final String SPINNER = "com.instagram.ui.widget.gradientspinner.GradientSpinner";

    private StoryTrayHook() {
    }

    /**
     * Recolor the story ring gradient.
     * <p>
     * Hooks every static GradientSpinner method that returns a LinearGradient and takes an int[]
     * of color stops, and replaces those stops with the user's color(s). Stops that all look like
     * the green Close Friends ring are left untouched.
     */
    public static void install(final ClassLoader classLoader) {
        try {
            final Class<?> spinner = classLoader.loadClass(SPINNER);
            int hooked = 0;

            for (final Method method : SafeReflect.methods(spinner)) {
                if (!Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != LinearGradient.class) {
                    continue;
                }

                int colorsIndex = -1;
                final Class<?>[] parameters = method.getParameterTypes();

                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i] == int[].class) {
                        // If a method takes several int[] parameters, the last one is treated as
                        // the color stops.
                        colorsIndex = i;
                    }
                }

                if (colorsIndex < 0) {
                    continue;
                }

                final int arg = colorsIndex;
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(final MethodHookParam param) {
                        JitGuard.tick(param.method);
                        // The preference is parsed on every call, so a changed color applies
                        // without hooking again.
                        final int[] custom = parseColors(FeatureFlags.storyRingColor);

                        // Nothing (valid) picked -> keep the app's own ring color
                        if (custom == null) {
                            return;
                        }

                        final Object stops = param.args[arg];

                        if (!(stops instanceof int[])) {
                            return;
                        }

                        final int[] stopColors = (int[]) stops;

                        if (stopColors.length == 0) {
                            return;
                        }

                        // Leave the Close Friends ring as it is.
                        if (isCloseFriends(stopColors)) {
                            return;
                        }
                        // Regular story: paint it user's color(s), any number of stops.
                        param.args[arg] = spread(custom, stopColors.length);
                    }
                });

                hooked++;
            }

            ModuleLog.line(TAG + "ring gradient hooks=" + hooked);

            if (hooked > 0) {
                FeatureStatusTracker.setHooked("StoryRingColor");
            }
        } catch (final Throwable throwable) {
            ModuleLog.line(TAG + "❌ ring: " + throwable);
        }
    }

    /**
     * Parses a comma-separated list of up to four "#RRGGBB" colors into opaque ARGB ints.
     * Null, empty, any invalid entry or more than four colors = null (keep Instagram's look).
     */
    public static int[] parseColors(final String prefColor) {
        if (prefColor == null || prefColor.trim().isEmpty()) {
            return null;
        }

        final String[] hexValues = prefColor.split(",");

        // split drops trailing empty entries, so "#112233," counts as one color. An empty entry in
        // the middle fails the pattern below.
        if (hexValues.length > 4) {
            return null;
        }

        final int[] out = new int[hexValues.length];

        for (int i = 0; i < hexValues.length; i++) {
            final String h = hexValues[i].trim();

            if (!h.matches("#?[0-9A-Fa-f]{6}")) {
                return null;
            }
            // The six hex digits carry no alpha, so it is forced to opaque: "#FF8800" becomes
            // 0xFFFF8800.
            out[i] = (0xFF000000 | Integer.parseInt(h.startsWith("#") ? h.substring(1) : h, 16));
        }

        return out;
    }

    /** Stretch the user's colors across however many stops the app sent. */
    static int[] spread(final int[] colors, final int count) {
        final int[] out = new int[count];

        for (int i = 0; i < count; i++) {
            // A single color or a single stop: nothing to interpolate.
            if (colors.length == 1 || count == 1) {
                out[i] = colors[0];
            } else {
                // With 3 colors over 5 stops, pos is 0, 0.5, 1, 1.5, 2.
                final float pos = i / (float) (count - 1) * (colors.length - 1);
                // Clamping sends the last stop to the final pair with t = 1, so lo + 1 stays in
                // bounds and the last color is hit exactly.
                final int lo = Math.min((int) pos, colors.length - 2);

                out[i] = blend(colors[lo], colors[lo + 1], pos - lo);
            }
        }

        return out;
    }

    private static int blend(final int a, final int b, final float t) {
        // The alpha of both inputs is ignored, and the result is always opaque.
        return 0xFF000000
                | lerp(Color.red(a), Color.red(b), t) << 16
                | lerp(Color.green(a), Color.green(b), t) << 8
                | lerp(Color.blue(a), Color.blue(b), t);
    }

    private static int lerp(final int a, final int b, final float t) {
        return Math.round(a + (b - a) * t);
    }

    /** True when every stop is a saturated green, as on the Close Friends ring. */
    private static boolean isCloseFriends(final int[] colors) {
        final float[] hsv = new float[3];

        for (final int c : colors) {
            Color.colorToHSV(c, hsv);

            // All of the stops need to match: hue between 80 and 170, saturation at least 0.3.
            if (hsv[0] < 80f || hsv[0] > 170f || hsv[1] < 0.3f) {
                return false;
            }
        }
        return true;
    }
    // ------------------------------------------------------------------
    //  Story tray: smaller circles + matching tray height
    // ------------------------------------------------------------------

    private static final Set<View> watched = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private static final Set<View> pending = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int trayId;

    /** Watch this screen for a story tray; no-op on every screen that doesn't have one. */
    public static void watchActivity(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // The resolved id is cached. 0 means not found, and the lookup is retried on the next
            // activity.
            if (trayId == 0) {
                trayId = activity.getResources().getIdentifier("reels_tray_container", "id", activity.getPackageName());
            }

            if (trayId == 0) {
                return;
            }

            final View root = activity.getWindow() != null
                    ? activity.getWindow().getDecorView() : null;

            if (root == null) {
                return;
            }

            apply(root);
            // The weak set attaches at most one listener per decor view and lets closed windows be
            // collected. apply still runs on every call.
            if (!watched.add(root)) {
                return;
            }
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Do nothing when the tray is stock size and untouched.
                if (FeatureFlags.storyTrayScale >= 100 && !anyScaled(root)) {
                    return;
                }

                // Coalesce layout storms: ONE re-apply a short while after the bursts die down.
                if (!pending.add(root)) {
                    return;
                }

                MAIN.postDelayed(() -> {
                    pending.remove(root);
                    apply(root);
                }, 150L);
            });
        } catch (final Throwable throwable) {
            ModuleLog.line(TAG + "⚠️ " + throwable);
        }
    }

    /** Whether any tray's list on this screen carries the original-height tag. */
    private static boolean anyScaled(final View root) {
        final List<View> trays = new ArrayList<>();

        collect(root, trays);

        for (final View tray : trays) {
            // scale() tags the tray's first child, the scrolling list.
            final ViewGroup group = (ViewGroup) tray;
            if (group.getChildCount() > 0 && group.getChildAt(0).getTag(ORIGINAL_HEIGHT_TAG) != null) {
                return true;
            }
        }
        return false;
    }

    private static void apply(final View root) {
        final List<View> trays = new ArrayList<>();

        collect(root, trays);

        for (final View tray : trays) {
            // The cast holds because collect only adds ViewGroups.
            scale((ViewGroup) tray, FeatureFlags.storyTrayScale);
        }
    }

    private static void collect(final View view, final List<View> out) {
        // Recursion stops at the tray, so nested views with the same id are not collected.
        if (view.getId() == trayId && view instanceof ViewGroup) {
            out.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void scale(final ViewGroup tray, final int percent) {
        // The first child is taken to be the scrolling list. An empty tray is left alone.
        if (tray.getChildCount() == 0) {
            return;
        }
        final View list = tray.getChildAt(0);
        final Object stored = list.getTag(ORIGINAL_HEIGHT_TAG);

        // 100% or more (or below 30%) = restore what was stored.
        if (percent >= 100 || percent < 30) {
            if (stored == null) {
                return;
            }

            list.setScaleX(1f);
            list.setScaleY(1f);

            final ViewGroup.LayoutParams listLp = list.getLayoutParams();

            listLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listLp.height = (int) stored;
            list.setLayoutParams(listLp);

            final ViewGroup.LayoutParams trayLp = tray.getLayoutParams();

            trayLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tray.setLayoutParams(trayLp);

            // Clearing the tag makes anyScaled false, so the layout listener stops scheduling work
            // once the tray is back to stock.
            list.setTag(ORIGINAL_HEIGHT_TAG, null);
            return;
        }

        // Remember the ORIGINAL height once - re-deriving it from scaled values would drift.
        final int originalHeight = stored instanceof Integer ? (Integer) stored : list.getHeight();
        final int width = tray.getWidth();

        if (originalHeight <= 0 || width <= 0) {
            return;
        }

        final float scale = percent / 100f;
        // The list is laid out wider by 1/scale and then scaled down, so it still spans the tray
        // on screen: width 1080 at 50% gives a 2160 layout width that shows as 1080. At 75%, an
        // original height of 300 makes the tray 225 tall.
        final int layoutWidth = Math.round(width / scale);
        final int visualHeight = Math.round(originalHeight * scale);
        final ViewGroup.LayoutParams listLp = list.getLayoutParams();
        final ViewGroup.LayoutParams trayLp = tray.getLayoutParams();

        // Idempotent short-circuit: already scaled to this value AND properly laid out.
        if (stored != null && list.getScaleX() == scale && listLp.width == layoutWidth && trayLp.height == visualHeight) {
            return;
        }

        // The tag is set before any change, so anyScaled and the restore branch can find the
        // original height later.
        list.setTag(ORIGINAL_HEIGHT_TAG, originalHeight);

        // Widen the list, then shrink it back with the matching scale from the top-left corner.
        list.setPivotX(0f);
        list.setPivotY(0f);
        list.setScaleX(scale);
        list.setScaleY(scale);

        listLp.width = layoutWidth;
        listLp.height = originalHeight;
        list.setLayoutParams(listLp);

        trayLp.height = visualHeight;
        tray.setLayoutParams(trayLp);
        // Keeps list content drawn past the shorter tray height from showing outside it.
        tray.setClipChildren(true);
        FeatureStatusTracker.setHooked("StoryTraySize");
    }

}
