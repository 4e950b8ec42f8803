/*
 * Recolors the host app's colors where they enter drawing rather than where they are painted. It
 * hooks resource resolvers that return color state lists, drawables and color filters that receive
 * color arguments, and paint color setters while a Compose view draws. install() must run once
 * with the host class loader; each helper returns 1 or 0 and the sum is logged. Each hook checks
 * active() before remapping, and remapped color state lists are cached weakly per instance until
 * the remap engine's generation changes.
 */
package ps.reso.instaeclipse.mods.ui.theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

/**
 * Remaps colors at their sources: color state lists returned by resource
 * resolvers, color arguments passed to drawables and color filters, and
 * paint colors set while Compose views draw.
 */
final class IgThemeColorSourceHooks {

    /**
     * Maps each original list to its themed twin, or to UNCHANGED when remapping altered nothing;
     * keys are weak, so entries go once the original is collected.
     */
    private static final Map<ColorStateList, ColorStateList> CSL_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds lists built by theme(), so a themed list that comes back through a resolver or setter
     * is returned as is instead of being remapped a second time.
     */
    private static final Set<ColorStateList> THEMED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Starts at -1, so the first theme() call that sees a different generation clears the still
     * empty cache and records it.
     */
    private static volatile int cacheGeneration = -1;
    /**
     * Cached for a list that theme() leaves as it is: a value equal to its weak key would hold the
     * key strongly and keep the entry forever.
     */
    private static final ColorStateList UNCHANGED = new ColorStateList(new int[][]{{}}, new int[]{0});

    private IgThemeColorSourceHooks() { }

    /**
     * Each helper catches its own failure and returns 0, so one missing method does not stop the
     * rest; hookComposeDrawing counts as 1 although it installs up to three hooks.
     */
    static void install(ClassLoader cl) {
        int hooked = 0;
        hooked += hookComposeDrawing(cl);
        hooked += hookCslResult(TypedArray.class, "getColorStateList", int.class);
        hooked += hookCslResult(Resources.class, "getColorStateList",
                int.class, Resources.Theme.class);
        hooked += hookCslResult(Resources.class, "getColorStateList", int.class);
        hooked += hookColorArg(ColorStateList.class, "valueOf", int.class);
        hooked += hookColorArg(ColorDrawable.class, "setColor", int.class);
        hooked += hookColorArgCtor(ColorDrawable.class, int.class);
        hooked += hookCachedColorDrawables();
        hooked += hookColorDrawableDraw();
        hooked += hookColorArg(GradientDrawable.class, "setColor", int.class);
        hooked += hookCslArg(GradientDrawable.class, "setColor", ColorStateList.class);
        hooked += hookColorArgCtor(PorterDuffColorFilter.class, int.class, PorterDuff.Mode.class);
        // BlendModeColorFilter exists only from API 29 (Q), so referencing its constructor on
        // older releases would fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hooked += hookColorArgCtor(BlendModeColorFilter.class, int.class, BlendMode.class);
        }
        ModuleLog.line("(InstaEclipse | Theme): color-source hooks installed=" + hooked);
    }

    /**
     * All three conditions must hold, so remapping stops when the theme is off, while the engine
     * bypasses on purpose, or before its table is ready.
     */
    private static boolean active() {
        return IgThemeEngine.isActive()
                && !IgColorRemapEngine.isBypassing()
                && IgColorRemapEngine.isReady();
    }

    /**
     * Themed twin of {@code csl} (same states, remapped colors), cached per
     * instance until the remap generation changes. Lists this method already
     * produced are returned unchanged.
     */
    static ColorStateList theme(ColorStateList csl) {
        if (csl == null || !active() || THEMED.contains(csl)) return csl;
        int gen = IgColorRemapEngine.generation();
        // A new generation means new remap rules, so every cached twin is dropped before it could
        // be served stale.
        if (gen != cacheGeneration) {
            CSL_CACHE.clear();
            cacheGeneration = gen;
        }
        ColorStateList cached = CSL_CACHE.get(csl);
        // UNCHANGED is translated back to the caller's own list, so the sentinel never escapes
        // this method.
        if (cached != null) return cached == UNCHANGED ? csl : cached;
        ColorStateList out = csl;
        try {
            // Reads the framework's private state and color arrays; a length mismatch or a failed
            // read leaves the list untouched.
            int[][] states = (int[][]) XposedHelpers.getObjectField(csl, "mStateSpecs");
            int[] colors = (int[]) XposedHelpers.getObjectField(csl, "mColors");
            if (states != null && colors != null && states.length == colors.length) {
                int[] remapped = new int[colors.length];
                boolean changed = false;
                for (int i = 0; i < colors.length; i++) {
                    remapped[i] = IgColorRemapEngine.remap(colors[i]);
                    // For example, colors {A, B} where only A remaps to A' give remapped {A', B},
                    // changed true, and a new list with the same state specs.
                    changed |= remapped[i] != colors[i];
                }
                if (changed) {
                    out = new ColorStateList(states, remapped);
                    THEMED.add(out);
                }
            }
        } catch (Throwable ignored) {
            // keep original csl
        }
        // The original is cached too (as UNCHANGED), when nothing changed or the fields could not
        // be read, so later calls skip the reflection until the generation moves.
        CSL_CACHE.put(csl, out == csl ? UNCHANGED : out);
        return out;
    }

    /**
     * Shared before-hook for setters and constructors whose first argument is an int color; it
     * writes the argument back only when the remap differs.
     */
    private static final XC_MethodHook REMAP_FIRST_INT = new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            JitGuard.tick(param.method);
            if (!active()) return;
            if (param.args[0] instanceof Integer) {
                int c = (int) param.args[0];
                int r = IgColorRemapEngine.remap(c);
                if (r != c) param.args[0] = r;
            }
        }
    };

    /** Themes a ColorStateList returned by a resolver call. */
    private static int hookCslResult(Class<?> clazz, String method, Object... params) {
        Object[] args = append(params, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                // A throwing resolver has no usable result, so the hook leaves it alone; the
                // result is replaced only when theme() returns a different instance.
                if (param.getThrowable() != null) return;
                if (param.getResult() instanceof ColorStateList) {
                    ColorStateList themed = theme((ColorStateList) param.getResult());
                    if (themed != param.getResult()) param.setResult(themed);
                }
            }
        });
        return hook(() -> XposedHelpers.findAndHookMethod(clazz, method, args), clazz, method);
    }

    /** Themes a ColorStateList passed INTO the call. */
    private static int hookCslArg(Class<?> clazz, String method, Object... params) {
        Object[] args = append(params, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                // No active() check here, because theme() already returns its input unchanged when
                // inactive or when given null.
                if (param.args[0] instanceof ColorStateList) {
                    param.args[0] = theme((ColorStateList) param.args[0]);
                }
            }
        });
        return hook(() -> XposedHelpers.findAndHookMethod(clazz, method, args), clazz, method);
    }

    /**
     * Remembers per drawable whether draw-time remapping is skipped; the callback is inspected
     * once, at the first active draw, and the answer is reused afterwards.
     */
    private static final Map<Drawable, Boolean> DRAW_SEEN =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static int hookColorArg(Class<?> clazz, String method, Object... params) {
        Object[] args = append(params, REMAP_FIRST_INT);
        return hook(() -> XposedHelpers.findAndHookMethod(clazz, method, args), clazz, method);
    }

    private static int hookColorArgCtor(Class<?> clazz, Object... params) {
        Object[] args = append(params, REMAP_FIRST_INT);
        // Constructors go under the name "<init>" only for the failure log.
        return hook(() -> XposedHelpers.findAndHookConstructor(clazz, args), clazz, "<init>");
    }

    /** Remaps the color of ColorDrawables built through the two-argument
     *  constructor, right after construction. */
    private static int hookCachedColorDrawables() {
        try {
            XposedBridge.hookAllConstructors(ColorDrawable.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    // Only the two-argument constructor is handled here; the int constructor
                    // already has its argument remapped beforehand, and other arities are ignored.
                    if (param.args.length != 2 || !active()) return;
                    ColorDrawable d = (ColorDrawable) param.thisObject;
                    int c = d.getColor();
                    int r = IgColorRemapEngine.remap(c);
                    if (r != c) {
                        // mutate() first, so the new color is written to this drawable's own state
                        // rather than to state it may share with other drawables from the same
                        // source.
                        d.mutate();
                        d.setColor(r);
                    }
                }
            });
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ ColorDrawable(state): " + t);
            return 0;
        }
    }

    /** Remaps ColorDrawable colors at draw time, skipping drawables whose
     *  callback is one of the module's own UI views. */
    private static int hookColorDrawableDraw() {
        try {
            Object[] args = append(new Object[] { Canvas.class }, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!active()) return;
                    ColorDrawable d = (ColorDrawable) param.thisObject;
                    Boolean skip = DRAW_SEEN.get(d);
                    if (skip == null) {
                        Drawable.Callback cb = d.getCallback();
                        // A drawable with no callback, or a callback that is not a View, is
                        // remapped.
                        skip = cb instanceof View
                                && IgColorRemapEngine.isModuleUiView((View) cb);
                        DRAW_SEEN.put(d, skip);
                    }
                    if (skip) return;
                    int c = d.getColor();
                    int r = IgColorRemapEngine.remap(c);
                    if (r != c) {
                        d.mutate();
                        d.setColor(r);
                    }
                }
            });
            XposedHelpers.findAndHookMethod(ColorDrawable.class, "draw", args);
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ ColorDrawable.draw: " + t);
            return 0;
        }
    }

    /**
     * A depth counter rather than a flag, so when a nested dispatchDraw returns, remapping
     * continues until the outermost one ends. One per thread, so paint colors set on other
     * threads while a Compose view draws are left alone.
     */
    private static final ThreadLocal<int[]> composeDrawDepth = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Remaps {@code Paint.setColor} colors (int and, on API 29+, sRGB long)
     * only while {@code AndroidComposeView.dispatchDraw} is running.
     */
    private static int hookComposeDrawing(ClassLoader cl) {
        try {
            XposedHelpers.findAndHookMethod(
                    "androidx.compose.ui.platform.AndroidComposeView",
                    cl, "dispatchDraw", Canvas.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            // Incremented before the draw, so every Paint.setColor issued during
                            // this dispatchDraw on this thread sees a nonzero depth.
                            composeDrawDepth.get()[0]++;
                        }

                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            int[] depth = composeDrawDepth.get();
                            // Floored at zero, so an after-hook without a matching before-hook
                            // cannot push the count negative and block later remapping.
                            if (depth[0] > 0) depth[0]--;
                        }
                    });
            final XC_MethodHook REMAP_PAINT_INT = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // The depth test comes before tick() and active(), so paint calls outside a
                    // Compose draw cost only a thread-local read.
                    if (composeDrawDepth.get()[0] == 0) return;
                    JitGuard.tick(param.method);
                    if (!active()) return;
                    int c = (int) param.args[0];
                    int r = IgColorRemapEngine.remap(c);
                    if (r != c) param.args[0] = r;
                }
            };
            XposedHelpers.findAndHookMethod(Paint.class, "setColor", int.class, REMAP_PAINT_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                XposedHelpers.findAndHookMethod(Paint.class, "setColor", long.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                if (composeDrawDepth.get()[0] == 0) return;
                                JitGuard.tick(param.method);
                                long lc = (long) param.args[0];
                                // Only sRGB packed colors are remapped; colors in other color
                                // spaces pass through, because toArgb and pack convert through
                                // sRGB.
                                if (!active() || !Color.isSrgb(lc)) return;
                                int c = Color.toArgb(lc);
                                int r = IgColorRemapEngine.remap(c);
                                if (r != c) param.args[0] = Color.pack(r);
                            }
                        });
            }
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ compose drawing: " + t);
            return 0;
        }
    }

    /**
     * Xposed expects the callback as the last argument after the parameter types, so the hook
     * object is placed after a copy of the given types.
     */
    private static Object[] append(Object[] head, Object tail) {
        Object[] out = new Object[head.length + 1];
        System.arraycopy(head, 0, out, 0, head.length);
        out[head.length] = tail;
        return out;
    }

    /**
     * Turns a hook attempt into a count of 1 or 0, logging the class and method name when it
     * throws.
     */
    private static int hook(Runnable h, Class<?> clazz, String method) {
        try {
            h.run();
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ " + clazz.getSimpleName()
                    + "." + method + ": " + t);
            return 0;
        }
    }
}
