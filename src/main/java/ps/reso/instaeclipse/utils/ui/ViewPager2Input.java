/*
 * Switches a ViewPager2's user swiping on or off by reflection, for pagers whose class may have
 * renamed members. setEnabled first tries the setUserInputEnabled method and, only if that is
 * absent, writes the backing boolean field directly. The field is found by its usual name, then by
 * a name saved in the DexKit cache, then by a DexKit search of a child view's
 * onInterceptTouchEvent. Both lookups run once per process and keep their result, or null, in
 * static state guarded by the synchronized methods.
 */
package ps.reso.instaeclipse.utils.ui;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Enable/disable {@code ViewPager2} user input.
 */
public final class ViewPager2Input {

    private static final String VIEWPAGER2 = "androidx.viewpager2.widget.ViewPager2";
    private static final String CACHE_PAGER_INPUT = "ViewPager2_userInputEnabled";

    /**
     * Resolved from the first pager passed in and then reused for every instance; the flag stops a
     * failed lookup from being retried.
     */
    private static Field sField;
    private static boolean sFieldResolved;
    private static Method sSetter;
    private static boolean sSetterResolved;

    private ViewPager2Input() {}

    /** The class field backing ViewPager2's "user input enabled" flag. Cached. */
    public static synchronized Field field(View viewPager2) {
        if (sFieldResolved) return sField;
        // Set before any lookup, so a miss or exception below is remembered as null for the rest
        // of the process.
        sFieldResolved = true;
        try {
            Class<?> pager = viewPager2Class(viewPager2);
            if (pager == null) return null;

            try { // the real name where it exists
                Field f = pager.getDeclaredField("mUserInputEnabled");
                f.setAccessible(true);
                sField = f;
                return sField;
            } catch (NoSuchFieldException ignored) {
            }

            // A saved name is used only while the cache is valid; if the pager no longer has that
            // field, the search below runs instead.
            String cached = DexKitCache.isCacheValid()
                    ? DexKitCache.loadString(CACHE_PAGER_INPUT)
                    : null;
            if (cached != null) {
                try {
                    Field f = pager.getDeclaredField(cached);
                    f.setAccessible(true);
                    sField = f;
                    return sField;
                } catch (NoSuchFieldException ignored) {
                }
            }

            // The field is renamed: find a child class holding a ViewPager2-typed field, then
            // ask DexKit which boolean ViewPager2 field its onInterceptTouchEvent reads.
            Class<?> holderClass = null;
            // Only direct children are scanned, and the first child whose class has a field typed
            // as the resolved ViewPager2 class becomes the holder.
            if (viewPager2 instanceof ViewGroup g) {
                for (int i = 0; i < g.getChildCount() && holderClass == null; i++) {
                    Class<?> c = g.getChildAt(i).getClass();
                    for (Field f : SafeReflect.fields(c)) {
                        if (f.getType() == pager) { holderClass = c; break; }
                    }
                }
            }
            var dex = ps.reso.instaeclipse.Xposed.Module.dexKitBridge;
            // Without a holder or a DexKit bridge, the search is skipped without logging and null
            // is returned.
            if (holderClass != null && dex != null) {
                for (MethodData m : DexKitQueryCache.findMethod(dex,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .declaredClass(holderClass.getName())
                                .name("onInterceptTouchEvent")))) {
                    for (UsingFieldData use : m.getUsingFields()) {
                        FieldData fd = use.getField();
                        // The first boolean ViewPager2 field read by a matching method wins, and
                        // its name is saved so later processes can skip the DexKit query.
                        if (fd.getDeclaredClassName().equals(pager.getName())
                                && fd.getTypeName().equals("boolean")) {
                            Field f = pager.getDeclaredField(fd.getFieldName());
                            f.setAccessible(true);
                            DexKitCache.saveString(CACHE_PAGER_INPUT, f.getName());
                            ModuleLog.line("(IE|ViewPager2) user-input field = " + f.getName());
                            sField = f;
                            return sField;
                        }
                    }
                }
                ModuleLog.line("(IE|ViewPager2) user-input field not found");
            }
            return null;
        } catch (Throwable e) {
            ModuleLog.line("(IE|ViewPager2) user-input field: " + e);
            return null;
        }
    }

    public static boolean setEnabled(View viewPager2, boolean enabled) {
        try {
            Method m = setter(viewPager2);
            // The setter takes priority; the field is only used when the method was not found.
            if (m != null) { m.invoke(viewPager2, enabled); return true; }
            Field f = field(viewPager2);
            if (f == null) return false;
            // Writes only on a real change and returns true whether the value changed or already
            // matched; any reflection failure gives false.
            if (f.getBoolean(viewPager2) != enabled) f.setBoolean(viewPager2, enabled);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static synchronized Method setter(View viewPager2) {
        if (sSetterResolved) return sSetter;
        // Same once-only rule as the field: a missing method stays null without being looked up
        // again.
        sSetterResolved = true;
        Class<?> pager = viewPager2Class(viewPager2);
        if (pager == null) return null;
        try {
            Method m = pager.getDeclaredMethod("setUserInputEnabled", boolean.class);
            m.setAccessible(true);
            sSetter = m;
        } catch (NoSuchMethodException ignored) {
            ModuleLog.line("(IE|ViewPager2) setUserInputEnabled missing — using the field");
        }
        return sSetter;
    }

    private static Class<?> viewPager2Class(View viewPager2) {
        Class<?> pager = viewPager2 == null ? null : viewPager2.getClass();
        while (pager != null && !pager.getName().equals(VIEWPAGER2)) pager = pager.getSuperclass();
        return pager;
    }
}
