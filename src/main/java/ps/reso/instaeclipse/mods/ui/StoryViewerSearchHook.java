/*
 * Finds the story viewer adapter through DexKit string searches, hooks its row-list method so
 * viewer rows are filtered by username, and lazily adds an EditText above the list view showing
 * that adapter. install must run first: it fills the static recordClass and rebuild fields, then
 * installs a before-hook on the row method. Each hooked call first tries to add the box (at most
 * once per adapter, tracked in INJECTED), then filters argument 0 using that adapter's text from
 * QUERIES. Typing in the box stores a normalized query and, when a rebuild method was found,
 * invokes it on the same adapter.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Adds a search box to the story viewer list, and lets you filter by username.
 *
 * We add a small EditText above that list and hook the adapter's row-list method so every
 * time the rows would change, anything whose username does not match your text is dropped first.
 */
public class StoryViewerSearchHook {
    private static final String TAG = "(IE|ViewerSearch) ";

    // per viewer-list filter text
    private static final Map<Object, String> QUERIES = new WeakHashMap<>();
    // viewer lists we already added a box to
    private static final Map<Object, Boolean> INJECTED = new WeakHashMap<>();

    /**
     * Stays null when no class matches, and then every row is treated as a viewer row and filtered
     * by username.
     */
    private static Class<?> recordClass;                      // the per-viewer row class (if found)
    /**
     * May stay null, in which case typing updates the stored query but triggers no call on the
     * adapter.
     */
    private static Method rebuild;           // the adapter's no-arg rebuild method

    public void install(DexKitBridge dexKit, ClassLoader classLoader) {
        try {
            // The adapter is the class of the first method using "search_result_rendered".
            Class<?> adapter = null;
            // Only the first result is used, so the order of DexKit's results decides which class
            // becomes the adapter.
            for (MethodData m : DexKitQueryCache.findMethod(dexKit, FindMethod.create().matcher(
                    MethodMatcher.create().usingStrings("search_result_rendered")))) {
                adapter = classLoader.loadClass(m.getClassName());
                break;
            }
            for (MethodData m : DexKitQueryCache.findMethod(dexKit, FindMethod.create().matcher(
                    MethodMatcher.create().usingStrings("XDTViewerFeedbackDict")))) {
                recordClass = classLoader.loadClass(m.getClassName());
                break;
            }
            if (adapter == null) { ModuleLog.line(TAG + "❌ viewer adapter not found"); return; }

            // Receive rows: the last void (List, boolean, boolean, boolean) method of the adapter.
            Method submit = null;
            // The loop never breaks, so when several methods fit the signature, the last one in
            // SafeReflect's order is hooked.
            for (Method m : SafeReflect.methods(adapter)) {
                Class<?>[] pt = m.getParameterTypes();
                if (m.getReturnType() == void.class && pt.length == 4 && pt[0] == List.class
                        && pt[1] == boolean.class && pt[2] == boolean.class && pt[3] == boolean.class) {
                    submit = m;
                }
            }
            // Rebuild: a no-arg void method of the adapter using "dismissed_reel_viewers_list_megaphone".
            for (MethodData m : DexKitQueryCache.findMethod(dexKit, FindMethod.create().matcher(
                    MethodMatcher.create().declaredClass(adapter.getName()).paramCount(0).returnType("void")
                            .usingStrings("dismissed_reel_viewers_list_megaphone")))) {
                rebuild = m.getMethodInstance(classLoader);
                break;
            }
            // When the adapter is found but no matching method is, nothing is hooked and the
            // feature is not marked as hooked.
            if (submit == null) { ModuleLog.line(TAG + "❌ row builder not found"); return; }
            submit.setAccessible(true);
            if (rebuild != null) rebuild.setAccessible(true);

            XposedBridge.hookMethod(submit, new XC_MethodHook() {
                @Override
                @SuppressWarnings("unchecked")
                protected void beforeHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.storyViewerSearch) return;
                    Object adapterObj = param.thisObject;
                    injectSearchBox(adapterObj);                      // lazily add the input box
                    String query = QUERIES.get(adapterObj);
                    // The query is null until the box's text first changes, and a whitespace-only
                    // entry becomes empty, so every row passes.
                    if (query == null || query.isEmpty()) return;     // empty -> show everything
                    Object arg = param.args[0];
                    if (!(arg instanceof List)) return;
                    List<Object> input = (List<Object>) arg;
                    List<Object> kept = new ArrayList<>();
                    for (Object row : input) {
                        // Worked case with query "ann": a viewer row for "Joanna" lowercases to
                        // "joanna" and is kept, "Bob" is dropped, and a viewer row whose username
                        // reads as null is also dropped.
                        if (recordClass != null && !recordClass.isInstance(row)) {
                            kept.add(row); // keep non-viewer rows untouched
                            continue;
                        }
                        String u = username(row);
                        if (u != null && u.toLowerCase(Locale.ROOT).contains(query)) kept.add(row);
                    }
                    // A new list replaces the argument, so the caller's list is never modified and
                    // the original method receives only the kept rows.
                    param.args[0] = kept;
                }
            });
            ModuleLog.line(TAG + "✅ adapter " + adapter.getName() + "." + submit.getName()
                    + " rebuild=" + (rebuild != null ? rebuild.getName() : "none"));
            FeatureStatusTracker.setHooked("StoryViewerSearch");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** Username of the row's first non-static User field, or null. */
    private static String username(Object row) {
        try {
            // Walks from the row's own class up through its superclasses, stopping before Object,
            // so a subclass's User field is found before an inherited one.
            Class<?> c = row.getClass();
            while (c != null && c != Object.class) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (!f.getType().getName().equals("com.instagram.user.model.User")) continue;
                    f.setAccessible(true);
                    // Returns on the first User-typed field even if its getter yields null; later
                    // fields are not tried.
                    return UserUtils.callUsernameGetter(f.get(row));
                }
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Insert the EditText into the viewer list's parent, directly above the viewer list
     */
    @SuppressWarnings("unchecked")
    private static void injectSearchBox(Object adapter) {
        // This check on the hook's thread avoids posting work, but it is repeated inside the
        // runnable because several posts can be queued before the first one marks the adapter.
        if (INJECTED.containsKey(adapter)) return;
        Activity activity = UIHookManager.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (INJECTED.containsKey(adapter)) return;
            // The list is identified by comparing getAdapter's result by identity with this exact
            // adapter instance, not by its class.
            View list = findListFor(activity.getWindow().getDecorView(), adapter);
            if (list == null) return;
            ViewParent parent = list.getParent();
            if (!(parent instanceof ViewGroup)) return;
            ViewGroup parentGroup = (ViewGroup) parent;
            INJECTED.put(adapter, Boolean.TRUE);

            // Sizes are given in dp and scaled by density; at density 3 the horizontal padding is
            // 42 px, the vertical padding 30 px and the corner radius 30 px.
            float density = activity.getResources().getDisplayMetrics().density;
            EditText box = new EditText(activity);
            box.setHint(I18n.t(activity, R.string.ig_viewer_search_hint));
            box.setSingleLine(true);
            box.setTextColor(0xFFFFFFFF);
            box.setHintTextColor(0x99FFFFFF);
            int padH = (int) (14 * density), padV = (int) (10 * density);
            box.setPadding(padH, padV, padH, padV);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x33FFFFFF);
            bg.setCornerRadius(10 * density);
            box.setBackground(bg);
            box.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence c, int s, int n, int a) {}
                public void onTextChanged(CharSequence c, int s, int b, int n) {}
                public void afterTextChanged(Editable e) {
                    // Stored normalized so the hook's lowercase contains check matches regardless
                    // of case or surrounding spaces.
                    QUERIES.put(adapter, e.toString().trim().toLowerCase(Locale.ROOT));
                    try { if (rebuild != null) rebuild.invoke(adapter); }
                    catch (Throwable ignored) { ModuleLog.line(TAG + "⚠️ rebuild: " + ignored); }
                }
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = (int) (12 * density);
            // At density 2, m is 24 px, giving 24 px side margins and 12 px above and below.
            lp.setMargins(m, m / 2, m, m / 2);
            try {
                // Inserting at the list's current index pushes the list one slot later, so the box
                // sits just before it in the parent's child order.
                parentGroup.addView(box, parentGroup.indexOfChild(list), lp);
                ModuleLog.line(TAG + "search box added in " + parentGroup.getClass().getSimpleName());
            } catch (Throwable ignored) { ModuleLog.line(TAG + "⚠️ add box: " + ignored); }
        });
    }

    /**
     * Depth-first search over the view tree using an explicit stack; views with no public
     * getAdapter method throw and are simply skipped.
     */
    private static View findListFor(View root, Object adapter) {
        ArrayDeque<View> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            View v = stack.pop();
            try {
                Object a = v.getClass().getMethod("getAdapter").invoke(v);
                if (a == adapter) return v;
            } catch (Throwable ignored) {}
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                // Children are pushed in order, so the last child of each group is popped and
                // examined first.
                for (int i = 0; i < g.getChildCount(); i++) stack.push(g.getChildAt(i));
            }
        }
        return null;
    }
}
