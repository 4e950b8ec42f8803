/*
 * Hooks the host app's Media count getters so that, for posts with an entry in a per-post table,
 * they return user-entered like, comment, repost and share numbers instead of the stock values.
 * install finds the getters with DexKit by the hash codes of response key strings, caching them
 * per field. It hooks them and the boolean hide-count flags, then hooks View.setContentDescription
 * and TextView.setText so the visible count row is rewritten after the stock text changes. The
 * table COUNTS is loaded lazily from a JSON file by ensureLoaded and reloaded when the file's
 * modification time changes; edit shows a dialog that writes it back through save and refreshes
 * visible rows. Real values seen by the getters are kept in REAL, so a row can be matched to a
 * post by its displayed numbers when no Media object is reachable from the view.
 */
package ps.reso.instaeclipse.mods.feed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.ui.ProfileSpoofHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.DialogUtils;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Spoofs like / comment / repost / share counts of posts. The count getters of
 * com.instagram.feed.media.Media are hooked to return the values entered for that post.
 *
 * <p>Scope is per-post. A table keyed by media id maps to four numbers, persisted to
 * {@code ie_post_counts.json}. Posts with no entry are untouched.
 */
public final class PostCountSpoof {

    private static final String TAG = "(IE|PostCounts) ";
    // Likes, Comments, Reposts and shares.
    static final String[] FIELDS = {"likes", "comments", "reposts", "shares"};

    /**
     * Resolved under the application's files directory by file(); the JSON maps each media key to
     * an object holding up to four named counts, with fields at -1 left out.
     */
    public static final String FILE = "ie_post_counts.json";

    // Response keys per field; their hash codes are used to find the getters.
    private static final String[][] KEYS = {
            {"like_count"},
            {"comment_count"},
            {"media_repost_count", "repost_count", "reposts_count"},
            {"reshare_count", "share_count", "shares_count"},
    };

    /**
     * Loaded for getId, and named as the declared class in every DexKit getter and flag query.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";

    // media id -> spoofed value per field; -1 keeps the stock value.
    private static final ConcurrentHashMap<String, int[]> COUNTS = new ConcurrentHashMap<>();
    /**
     * loaded, checkedAt and fileTime throttle ensureLoaded together: after a load the file is
     * checked at most once per second, and COUNTS is rebuilt only when the modification time
     * differs from fileTime.
     */
    private static volatile boolean loaded;
    private static volatile long checkedAt;
    /**
     * Filled lazily from idGetter's declaring class by mediaIn and mediaForView, so it stays null
     * when getId could not be found.
     */
    private static volatile Class<?> mediaClass;
    /**
     * -1 never equals a real modification time or the 0 used for a missing file.
     */
    private static volatile long fileTime = -1L;

    /**
     * Media.getId; while null, countsFor always returns null so no getter is spoofed, and in edit
     * the invoke throws and is caught, so the dialog never opens.
     */
    private static Method idGetter;

    private PostCountSpoof() {
    }

    /**
     * Hooks each Media count getter.
     */
    public static void install(DexKitBridge kit, ClassLoader cl) {
        // Collects a short summary of matched keys and getter names, logged once at the end of
        // install.
        StringBuilder found = new StringBuilder();
        try {
            // The class is loaded only to get getId; the DexKit queries below name it by string
            // and still run if this fails.
            Class<?> media = cl.loadClass(MEDIA);
            idGetter = media.getMethod("getId");
        } catch (Throwable t) {
            found.append(" no getId");
        }

        int hooked = 0;
        // Each pass handles one FIELDS index f, collecting every getter and helper for that field
        // before hooking them all with the same index.
        for (int f = 0; f < KEYS.length; f++) {
            List<Method> getters = new ArrayList<>();
            // The cache key carries the field name, so each field's method list is saved and
            // restored separately.
            String cacheFeature = "PostCountV3_" + FIELDS[f];

            // A cache hit skips both DexKit searches; cachedGetters is then non-null, which also
            // keeps the helper search below from running.
            List<Method> cachedGetters = DexKitCache.isCacheValid()
                    ? DexKitCache.loadMethods(cacheFeature, cl) : null;
            if (cachedGetters != null && !cachedGetters.isEmpty()) {
                getters.addAll(cachedGetters);
            } else {
                // Instance getters on Media that use the key's hash code.
                for (String key : KEYS[f]) {
                    // Boxed and primitive int and long return types are all queried; the hook
                    // later converts the spoof to the getter's declared return type.
                    for (String type : new String[]{"java.lang.Integer", "int",
                            "java.lang.Long", "long"}) {
                        try {
                            // Matches zero-argument methods declared on Media whose code uses the
                            // key string's hashCode() value as a number constant.
                            var md = DexKitQueryCache.findMethod(kit, FindMethod.create().matcher(
                                    MethodMatcher.create().declaredClass(MEDIA).paramCount(0)
                                            .returnType(type).usingNumbers(
                                                    key.hashCode())));
                            for (MethodData data : md) {
                                if (!data.isMethod()) continue;
                                Method m = data.getMethodInstance(cl);
                                if (!Modifier.isStatic(m.getModifiers())) getters.add(m);
                            }
                        } catch (Throwable ignore) {
                            // Query failed; try the next type.
                        }
                    }
                    // The first alternative key that yields any getter wins; later alternatives
                    // for the same field are not queried.
                    if (!getters.isEmpty()) {
                        found.append(" ").append(key);
                        break;
                    }
                }
                // Only non-empty results are cached, so a field with no match is searched again on
                // the next start.
                if (!getters.isEmpty()) DexKitCache.saveMethods(cacheFeature, getters);
            }

            // Also hook static one-argument helpers that use the key, and the Media getters calling them.
            if (!getters.isEmpty() && cachedGetters == null) {
                // This runs only after a fresh, non-empty direct search; the combined list,
                // including the direct getters, overwrites the cache entry saved just above.
                try {
                    for (String key : KEYS[f]) {
                        // Candidates are one-parameter int methods anywhere that use the key's
                        // hash code; only static ones are kept, and their Media is later found in
                        // the arguments by mediaIn.
                        var md = DexKitQueryCache.findMethod(kit, FindMethod.create().matcher(
                                MethodMatcher.create().usingNumbers(key.hashCode())
                                        .returnType("int").paramCount(1)));
                        for (MethodData data : md) {
                            // Media's own methods are not treated as helpers, since its getters
                            // come from the direct search and from the caller query below.
                            if (!data.isMethod() || data.getClassName().equals(MEDIA)) continue;
                            Method fetch = data.getMethodInstance(cl);
                            // The contains checks keep a method from being hooked twice when
                            // several keys or helpers lead to it.
                            if (Modifier.isStatic(fetch.getModifiers()) && !getters.contains(fetch))
                                getters.add(fetch);
                            // Media getters that call this helper.
                            var callers = DexKitQueryCache.findMethod(kit, FindMethod.create().matcher(
                                    MethodMatcher.create().declaredClass(MEDIA).paramCount(0)
                                            .returnType("int").addInvoke(MethodMatcher.create()
                                                    .declaredClass(data.getClassName())
                                                    .name(data.getName()))));
                            // Callers are Media's zero-argument int getters that invoke the helper
                            // by class and name; only non-static ones are added.
                            for (MethodData caller : callers) {
                                if (!caller.isMethod()) continue;
                                Method cm = caller.getMethodInstance(cl);
                                if (!Modifier.isStatic(cm.getModifiers()) && !getters.contains(cm))
                                    getters.add(cm);
                            }
                        }
                    }
                    // If a query throws, methods added before the failure are still hooked below,
                    // but this save is skipped.
                    DexKitCache.saveMethods(cacheFeature, getters);
                } catch (Throwable t) {
                    // Do nothing
                }
            }

            for (Method m : getters) {
                // Captured per method, so each hook spoofs the slot of the field it was found for.
                final int field = f;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // The flag is read on every call, so turning the feature off takes effect
                        // without removing hooks.
                        if (!FeatureFlags.postCountSpoof) return;
                        JitGuard.tick(param.method);
                        // Static helpers get the media from their arguments.
                        Object post = param.thisObject != null
                                ? param.thisObject : mediaIn(param.args);
                        // Null for posts without an entry, and a slot below 0 means that field was
                        // left blank; both keep the stock result.
                        int[] spoof = countsFor(post);

                        if (spoof == null || spoof[field] < 0) return;

                        // Recorded only for instance getters, where post is the Media itself, and
                        // before the result is replaced, so REAL keeps the stock number; e.g.
                        // stock likes 1234 with spoof 50000 stores 1234 in slot 0.
                        Object real = param.getResult();
                        if (real instanceof Number && param.thisObject != null) {
                            remember(post, field, ((Number) real).intValue());
                        }
                        // The int spoof is boxed as a Long for long or Long getters and as an
                        // Integer otherwise, matching the declared type; e.g. spoof 500 from a
                        // long getter returns 500L.
                        Class<?> rt = ((Method) param.method).getReturnType();
                        param.setResult(rt == long.class || rt == Long.class
                                ? (Object) (long) spoof[field] : spoof[field]);
                    }
                });
                hooked++;
                found.append("=").append(m.getName());
            }
            if (getters.isEmpty()) {
                found.append(" ").append(FIELDS[f]).append("=none");
            }
        }

        // These keys locate Media boolean getters that hide counts; the hook turns a true result
        // to false only for posts that have an entry in COUNTS.
        String[] flagKeys = {"like_and_view_counts_disabled", "is_like_and_view_counts_disabled",
                "share_count_disabled", "is_share_count_disabled", "hide_view_count"};
        for (String key : flagKeys) {
            try {
                for (String type : new String[]{"java.lang.Boolean", "boolean"}) {
                    var md = DexKitQueryCache.findMethod(kit, FindMethod.create().matcher(
                            MethodMatcher.create().declaredClass(MEDIA).paramCount(0)
                                    .returnType(type).usingNumbers(key.hashCode())));
                    for (MethodData data : md) {
                        if (!data.isMethod()) continue;
                        Method flag = data.getMethodInstance(cl);
                        if (Modifier.isStatic(flag.getModifiers())) continue;
                        XposedBridge.hookMethod(flag, new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (!FeatureFlags.postCountSpoof) return;
                                // False results are returned before any lookup, so countsFor runs
                                // only when the flag would hide something.
                                if (!Boolean.TRUE.equals(param.getResult())) return;
                                // Lift the hide flag only on posts with spoofed counts.
                                if (countsFor(param.thisObject) != null) param.setResult(Boolean.FALSE);
                            }
                        });
                        found.append(" ").append(key).append("=").append(flag.getName());
                    }
                }
            } catch (Throwable ignore) {
                // Query failed; try the next key.
            }
        }
        // The row hooks are installed however many getters were found.
        hookCountViews();
        // Flag hooks alone do not mark the feature as hooked; at least one count getter must be.
        if (hooked > 0) {
            FeatureStatusTracker.setHooked("PostCountSpoof");
        }
        ModuleLog.line(TAG + (hooked > 0 ? "\u2705" : "\u274c") + " getters=" + hooked + found);
    }

    /**
     * Returns the first argument that is a Media, or else the first non-static, non-primitive
     * field of an argument, over its class chain up to Object, whose value is a Media; unlike
     * mediaInObject it looks only one level deep.
     */
    private static Object mediaIn(Object[] args) {
        Class<?> media = mediaClass;
        if (media == null && idGetter != null) {
            media = idGetter.getDeclaringClass();
            mediaClass = media;
        }
        // Without getId there is no Media class, so static helpers cannot be tied to a post and
        // return stock values.
        if (media == null || args == null) return null;
        for (Object arg : args) {
            if (arg == null) continue;
            if (media.isInstance(arg)) return arg;
            for (Class<?> c = arg.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        Object v = f.get(arg);
                        if (media.isInstance(v)) return v;
                    } catch (Throwable t) {
                        // Ignore and continue
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the entry by the object's getId, normalised through key; a null id, an invoke
     * failure or a non-Media object gives null, which every caller treats as "leave stock".
     */
    private static int[] countsFor(Object m) {
        // Called first so counts saved to the file since the last check are picked up, at most
        // about a second late.
        ensureLoaded();
        if (idGetter == null || COUNTS.isEmpty() || m == null) return null;
        try {
            Object id = idGetter.invoke(m);
            return id == null ? null : COUNTS.get(key(id.toString()));
        } catch (Throwable t) {
            return null;
        }
    }

    // Drops the suffix after '_' from a media id.
    private static String key(String id) {
        // e.g. "123_456" gives "123"; an id without '_', or starting with it, is returned
        // unchanged because us must be above 0.
        int us = id.indexOf('_');
        return us > 0 ? id.substring(0, us) : id;
    }

    /**
     * One hook instance serves both setContentDescription and setText; it filters to the like
     * button and text views, then finds the count row and reapplies the spoof.
     */
    private static XC_MethodHook rowHook() {
        return new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                // SETTING is TRUE only during writeRow's own setText on this thread, so returning
                // here keeps a write by this class from re-entering applyRow.
                if (!FeatureFlags.postCountSpoof ||
                        SETTING.get() == Boolean.TRUE) return;
                ensureLoaded();
                if (COUNTS.isEmpty()) return;
                View v = (View) p.thisObject;
                // 0 means the ids were never resolved; afterwards each entry is a real id or -1,
                // so resolution runs once.
                if (BUTTON_IDS[0] == 0) resolveIds(v);
                // Only the like button or a text view can belong to a count row.
                if (v.getId() != BUTTON_IDS[0] && !(v instanceof TextView)) return;
                // Deferred so the row is updated after the stock change.
                v.post(() -> {
                    // rowOf returns null when the like button id is missing or the view is not in
                    // a row with that button, leaving the view as set.
                    ViewGroup row = rowOf(v);
                    if (row != null) applyRow(row);
                });
            }
        };
    }

    /**
     * Hooking at the framework level catches count updates whichever app class makes them; every
     * setText in the process passes through the cheap checks at the top of rowHook.
     */
    private static void hookCountViews() {
        try {
            XC_MethodHook byView = rowHook();
            XposedBridge.hookAllMethods(View.class, "setContentDescription", byView);
            XposedBridge.hookAllMethods(TextView.class, "setText", byView);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "row: " + t);
        }
    }

    /**
     * Ordered like FIELDS, so BUTTON_IDS[i] is the button for count i; writeRow and shownIn rely
     * on this pairing.
     */
    private static final String[] BUTTONS = {"row_feed_button_like", "row_feed_button_comment",
            "row_feed_button_repost", "row_feed_button_share"};
    /**
     * Each entry is 0 while unresolved, -1 when the resource is missing, or the resource id.
     */
    private static final int[] BUTTON_IDS = new int[BUTTONS.length];

    // Set while this class writes a count, so the view hook ignores its own setText.
    private static final ThreadLocal<Boolean> SETTING = new ThreadLocal<>();

    /**
     * Ids are looked up in the package of the view's own context, using whichever view first
     * reaches the hook.
     */
    private static void resolveIds(View v) {
        Resources res = v.getResources();
        for (int i = 0; i < BUTTONS.length; i++) {
            int id = res.getIdentifier(BUTTONS[i], "id", v.getContext().getPackageName());
            // -1 marks an id that does not exist, so lookup is not retried.
            BUTTON_IDS[i] = id == 0 ? -1 : id;
        }
    }

    /**
     * A count row is the parent of a container that directly holds the like button. From the
     * button, that container is its parent; from a TextView, it is a sibling ViewGroup holding the
     * button as a direct child. Null results when no container is found or its parent is not a
     * ViewGroup.
     */
    private static ViewGroup rowOf(View v) {
        // Like button id not resolved or missing.
        if (BUTTON_IDS[0] <= 0) return null;
        View buttonContainer = null;
        if (v.getId() == BUTTON_IDS[0] && v.getParent() instanceof View) {
            buttonContainer = (View) v.getParent();
        } else if (v instanceof TextView) {
            ViewParent vp = v.getParent();
            if (vp instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) vp;
                for (int i = 0; i < group.getChildCount() && buttonContainer == null; i++) {
                    View t = group.getChildAt(i);
                    if (t instanceof ViewGroup) {
                        ViewGroup ct = (ViewGroup) t;
                        View b = ct.findViewById(BUTTON_IDS[0]);
                        // Requiring the button as a direct child stops a sibling that only holds
                        // it deeper in its subtree from being taken as the container.
                        if (b != null && b.getParent() == ct) {
                            buttonContainer = ct;
                        }
                    }
                }
            }
        }
        ViewParent pp = buttonContainer != null ? buttonContainer.getParent() : null;
        return pp instanceof ViewGroup ? (ViewGroup) pp : null;
    }

    /**
     * The Media reachable from the row's views is tried first; matching the shown numbers against
     * REAL and COUNTS is used only when that gives no entry. Any exception is caught, leaving the
     * row as the stock code set it.
     */
    private static void applyRow(ViewGroup row) {
        try {
            int[] spoof = countsFor(mediaForView(row));
            if (spoof == null) spoof = byContent(row);
            if (spoof != null) writeRow(row, spoof);
        } catch (Throwable ignore) {
            // Ignore and continue
        }
    }

    // Writes each count into the text view that follows its button.
    private static void writeRow(ViewGroup row, int[] counts) {
        // Stops at n - 1 because each count is written into the child right after the child
        // holding its button; a button in the last child has no following view.
        int n = row.getChildCount();
        for (int c = 0; c < n - 1; c++) {
            View button = row.getChildAt(c);
            for (int i = 0; i < BUTTON_IDS.length; i++) {
                if (BUTTON_IDS[i] <= 0 || counts[i] < 0) continue;
                if (button.findViewById(BUTTON_IDS[i]) == null) continue;
                View sib = row.getChildAt(c + 1);
                if (!(sib instanceof TextView)) continue;
                TextView num = (TextView) sib;
                // Zero is written as empty text, which showsPost and byContent treat as zero when
                // they read rows back; other values go through ProfileSpoofHook.shortCount.
                String shown = counts[i] == 0 ? "" : ProfileSpoofHook.shortCount(counts[i]);
                // Visibility is forced so a spoofed count shows even where the row had hidden the
                // number view.
                if (num.getVisibility() != View.VISIBLE) num.setVisibility(View.VISIBLE);
                // Comparing first means an unchanged row causes no setText; SETTING is removed in
                // finally, so a throwing setText cannot leave the row hook disabled on this
                // thread.
                if (!shown.contentEquals(num.getText())) {
                    SETTING.set(Boolean.TRUE);
                    try {
                        num.setText(shown);
                    } finally {
                        SETTING.remove();
                    }
                }
                // Runs even when the text already matched, so a row laid out again at the old
                // width is corrected.
                fitWidth(row, num, shown);
            }
        }
    }

    // Adjust the width of the count view to the new text.
    private static void fitWidth(ViewGroup row, TextView num, String shown) {
        // Measured text width rounded up, plus horizontal padding; e.g. text of 31.2 px with 4 px
        // padding on each side needs 40 px. An exact match with the current width moves nothing.
        int needed = (int) Math.ceil(num.getPaint().measureText(shown))
                + num.getPaddingLeft() + num.getPaddingRight();
        int had = num.getRight() - num.getLeft();
        if (needed == had) return;

        int at = row.indexOfChild(num);
        int width = had;
        int left = num.getLeft();
        int top = num.getTop(), bottom = num.getBottom();
        // A view with no width has no usable position, so it is placed right after the previous
        // child with that child's vertical bounds, and the whole needed width becomes the shift.
        if (had <= 0 && at > 0) {
            View prev = row.getChildAt(at - 1);
            left = prev.getRight();
            width = 0;
            top = prev.getTop();
            bottom = prev.getBottom();
        }
        // e.g. growing from 20 to 40 px moves each later child 20 px to the right.
        int shift = needed - width;
        // Bounds are set directly on the laid-out view, so they hold only until the parent next
        // lays out the row.
        num.layout(left, top, left + needed, bottom);

        // Following views are shifted by the change in width.
        int saveId = row.getResources().getIdentifier(
                "row_feed_button_save", "id", row.getContext().getPackageName());
        for (int j = at + 1; j < row.getChildCount(); j++) {
            // The save button is not moved along with the rest.
            View sibling = row.getChildAt(j);
            // With no such resource (saveId 0), every following child is shifted.
            if (sibling.getId() != saveId || saveId == 0) {
                sibling.offsetLeftAndRight(shift);
            }
        }
    }

    // Rewrites rows on screen that show this post so the new counts appear at once.
    private static void refreshShown(Context c, String key, int[] stock, int[] spoof) {
        Activity act = UIHookManager.getCurrentActivity();
        View root = act != null ? act.getWindow().getDecorView() : null;
        // Without a current activity nothing is refreshed here; rows change only when the setText
        // hook next fires.
        if (root == null) return;
        root.post(() -> {
            // Iterative walk over the view tree.
            ArrayDeque<View> stack = new ArrayDeque<>();
            stack.push(root);
            while (!stack.isEmpty()) {
                View v = stack.pop();
                if (BUTTON_IDS[0] == 0) resolveIds(v);
                // A like button's children are not pushed; every other ViewGroup's are, so each
                // like button in the tree is visited once.
                if (v.getId() == BUTTON_IDS[0] && BUTTON_IDS[0] > 0) {
                    ViewGroup row = rowOf(v);
                    if (row != null && showsPost(row, key, stock)) {
                        if (spoof != null) writeRow(row, spoof);
                        else writeRow(row, realOf(key));
                    }
                } else if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) stack.push(g.getChildAt(i));
                }
            }
        });
    }

    /**
     * Copies the four count slots of the REAL entry to ints, leaving out the time slot; with no
     * entry all four are -1.
     */
    private static int[] realOf(String key) {
        long[] real = REAL.get(key);
        int[] out = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) out[i] = real == null ? -1 : (int) real[i];
        return out;
    }

    /**
     * A row matches when each field it shows equals the post's last real count or the spoof from
     * before the edit, both formatted as writeRow writes them; a shown "0" also matches a real
     * zero, and at least one field must be compared. Example: real likes 1200, old spoof 5000; a
     * row showing shortCount(5000) matches, one showing another post's likes does not.
     */
    private static boolean showsPost(ViewGroup row, String key, int[] stock) {
        long[] real = REAL.get(key);
        // No real counts were seen yet (a first edit): the row is recognised by the post it holds.
        if (real == null) {
            Object m = mediaForView(row);
            try {
                return m != null && key.equals(key(String.valueOf(idGetter.invoke(m))));
            } catch (Throwable t) {
                return false;
            }
        }
        String[] shown = shownIn(row);
        boolean any = false;
        // Fields whose button is absent from the row are skipped.
        for (int i = 0; i < FIELDS.length; i++) {
            // Null means the row has no button for this field or no text view after it.
            if (shown[i] == null) continue;
            String realStr = real[i] < 0 ? null
                    : real[i] == 0 ? "" : ProfileSpoofHook.shortCount((int) real[i]);
            // A previous spoof of 0 shows as empty text, as writeRow writes it.
            String stockStr = stock == null || stock[i] < 0 ? null
                    : stock[i] == 0 ? "" : ProfileSpoofHook.shortCount(stock[i]);
            // With real[i] below 0, realStr is null and equals(null) is false, so the field can
            // match only through the old spoof.
            if (!shown[i].equals(realStr) && !shown[i].equals(stockStr)
                    && !(real[i] == 0 && shown[i].equals("0"))) return false;
            any = true;
        }
        return any;
    }

    /**
     * Same child-pair scan as writeRow; a hidden count view or null text reads as "", like a zero
     * written by writeRow. Entries are null where the row has no matching button.
     */
    private static String[] shownIn(ViewGroup row) {
        String[] out = new String[BUTTON_IDS.length];
        for (int c = 0; c < row.getChildCount() - 1; c++) {
            for (int i = 0; i < BUTTON_IDS.length; i++) {
                if (BUTTON_IDS[i] <= 0) continue;
                if (row.getChildAt(c).findViewById(BUTTON_IDS[i]) == null) continue;
                View num = row.getChildAt(c + 1);
                if (num instanceof TextView) {
                    TextView t = (TextView) num;
                    out[i] = t.getVisibility() != View.VISIBLE || t.getText() == null
                            ? "" : t.getText().toString();
                }
            }
        }
        return out;
    }

    /**
     * Slots 0–3 hold counts in FIELDS order and start at -1 until their getter reports; slot 4
     * holds the time of the latest report, which byContent uses to prefer the most recent post.
     * Each call fills a single slot.
     */
    private static void remember(Object m, int field, int real) {
        try {
            String key = key(String.valueOf(idGetter.invoke(m)));
            long[] r = REAL.computeIfAbsent(key, k -> new long[]{-1, -1, -1, -1, 0});
            r[field] = real;
            r[4] = System.currentTimeMillis();
        } catch (Throwable ignore) {
            // Ignore and continue
        }
    }

    // media id -> real counts per field as returned by the getters; the last slot is when they were seen.
    private static final ConcurrentHashMap<String, long[]> REAL = new ConcurrentHashMap<>();

    // Finds the spoofed post whose real or spoofed counts match what the row shows,
    // preferring the most recently seen one.
    private static int[] byContent(ViewGroup row) {
        // Only rows whose author name matches the known username are matched.
        String mine = ProfileSpoofHook.knownUsername();
        // Climbs up to eight ancestors from the row, stopping at the top, to get a view that may
        // contain the profile name view searched below.
        View post = row;
        for (int up = 0; up < 8; up++) {
            ViewParent p = post.getParent();
            if (!(p instanceof View)) break;
            post = (View) p;
        }
        int nameId = row.getResources().getIdentifier(
                "row_feed_photo_profile_name", "id", row.getContext().getPackageName());
        View name = nameId == 0 ? null : post.findViewById(nameId);
        // The author check applies only when a username is known and the name view is a TextView;
        // otherwise any row may match.
        if (mine != null && name instanceof TextView && ((TextView) name).getText() != null
                && !((TextView) name).getText().toString().trim().equalsIgnoreCase(mine)) {
            return null;
        }
        String[] shown = shownIn(row);
        String bestKey = null;
        long bestSeenAt = -1;
        for (Map.Entry<String, long[]> e : REAL.entrySet()) {
            // Only posts that still have a spoof entry are candidates, so reset posts are never
            // matched.
            if (!COUNTS.containsKey(e.getKey())) continue;
            long[] r = e.getValue();
            boolean all = true;
            for (int i = 0; i < FIELDS.length && all; i++) {
                // Fields missing from the row or never reported by a getter are skipped, so an
                // entry with no comparable field still matches; the recency check then decides.
                if (shown[i] == null || r[i] < 0) continue;
                String real = r[i] == 0 ? "" : ProfileSpoofHook.shortCount((int) r[i]);
                // A spoof of 0 shows as empty text, as writeRow writes it.
                String spoof = COUNTS.get(e.getKey())[i] < 0 ? null
                        : COUNTS.get(e.getKey())[i] == 0 ? ""
                        : ProfileSpoofHook.shortCount(COUNTS.get(e.getKey())[i]);
                all = shown[i].equals(real) || shown[i].equals(spoof)
                        || (r[i] == 0 && shown[i].equals("0"));
            }
            // Strict > keeps the first entry seen on equal times; bestSeenAt starts at -1, so any
            // entry with a time qualifies.
            if (all && r[4] > bestSeenAt) {
                bestKey = e.getKey();
                bestSeenAt = r[4];
            }
        }
        return bestKey == null ? null : COUNTS.get(bestKey);
    }

    /**
     * Walks up from the view: at each level the tag is searched two levels deep, and non-framework
     * views also have their own fields searched two levels deep. When the parent is a
     * RecyclerView, the child's view holder is searched three levels deep and the walk ends there,
     * found or not.
     */
    private static Object mediaForView(View v) {
        Class<?> media = mediaClass;
        if (media == null && idGetter != null) {
            media = idGetter.getDeclaringClass();
            mediaClass = media;
        }
        if (media == null) return null;
        View cur = v;
        while (cur != null) {
            Object m = mediaInObject(cur.getTag(), media, 2);
            if (m != null) return m;
            // Framework views are only checked through their tags.
            if (!cur.getClass().getName().startsWith("android.")) {
                m = mediaInObject(cur, media, 2);
                if (m != null) return m;
            }
            // Inside a RecyclerView the search ends at the view holder.
            ViewParent parent = cur.getParent();
            if (parent instanceof ViewGroup && isRecyclerView(parent.getClass())) {
                try {
                    Object holder = parent.getClass().getMethod("getChildViewHolder",
                            View.class).invoke(parent, cur);
                    m = mediaInObject(holder, media, 3);
                    if (m != null) return m;
                } catch (Throwable ignore) {
                    // Ignore and continue
                }
                // Returning here keeps the search inside one list item.
                return null;
            }
            cur = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Matches by class name along the superclass chain, so subclasses are recognised without
     * referencing the RecyclerView class.
     */
    private static boolean isRecyclerView(Class<?> c) {
        for (; c != null; c = c.getSuperclass())
            if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
        return false;
    }

    // Walk object links until we reach Media.
    private static Object mediaInObject(Object obj, Class<?> media, int depth) {
        if (obj == null) return null;
        if (media.isInstance(obj)) return obj;
        if (depth == 0) return null;
        // Only app classes and RecyclerView classes are searched.
        String cn = obj.getClass().getName();
        // Only objects whose class name starts with one of these three prefixes are searched into.
        if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.") && !cn.startsWith("androidx.recyclerview."))
            return null;
        for (Class<?> c = obj.getClass(); c != null && c != Object.class
                && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() ||
                        f.getType() == String.class) continue;
                try {
                    f.setAccessible(true);
                    Object m = mediaInObject(f.get(obj), media, depth - 1);
                    if (m != null) return m;
                } catch (Throwable ignore) {
                    // Ignore and continue
                }
            }
        }
        return null;
    }

    /**
     * Null until an application context exists; ensureLoaded and save then return without doing
     * anything.
     */
    private static File file() {
        Context c = AndroidAppHelper.currentApplication();
        return c == null ? null : new File(c.getFilesDir(), FILE);
    }

    /**
     * The fast path skips the lock when the table was loaded under a second ago. If file() is
     * null, loaded stays false and the next call tries again.
     */
    private static void ensureLoaded() {
        long now = System.currentTimeMillis();
        if (loaded && now - checkedAt < 1000) return;
        synchronized (PostCountSpoof.class) {
            checkedAt = now;
            File f = file();
            if (f == null) return;
            // Reload only when the file changed.
            long mtime = f.exists() ? f.lastModified() : 0;
            if (loaded && mtime == fileTime) return;
            loaded = true;
            fileTime = mtime;
            // Cleared before parsing with fileTime already updated, so a parse error leaves the
            // table empty or partly filled, and the file is not parsed again until it changes.
            COUNTS.clear();
            // A missing file leaves the table empty, which makes countsFor and the row hook return
            // early.
            if (mtime == 0) return;
            try {
                JSONObject doc = new JSONObject(new String(new AtomicFile(f).readFully(),
                        StandardCharsets.UTF_8));
                Iterator<String> keys = doc.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject data = doc.getJSONObject(k);
                    int[] v = new int[FIELDS.length];
                    // Missing fields become -1, meaning stock; e.g. {"likes":100} gives [100, -1,
                    // -1, -1].
                    for (int i = 0; i < FIELDS.length; i++) v[i] = data.optInt(FIELDS[i], -1);
                    COUNTS.put(k, v);
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "could not read saved counts");
            }
        }
    }

    /**
     * Writes the whole table through AtomicFile, replacing the file only on finishWrite; fields
     * below 0 are left out, which ensureLoaded reads back as -1.
     */
    private static synchronized void save() {
        File f = file();
        if (f == null) return;
        AtomicFile af = new AtomicFile(f);
        FileOutputStream out = null;
        try {
            JSONObject doc = new JSONObject();
            for (Map.Entry<String, int[]> e : COUNTS.entrySet()) {
                JSONObject data = new JSONObject();
                for (int i = 0; i < FIELDS.length; i++) {
                    if (e.getValue()[i] >= 0) data.put(FIELDS[i], e.getValue()[i]);
                }
                doc.put(e.getKey(), data);
            }
            out = af.startWrite();
            out.write(doc.toString().getBytes(StandardCharsets.UTF_8));
            af.finishWrite(out);
            // Recording the new modification time stops the next ensureLoaded from parsing a file
            // whose content is already in COUNTS.
            fileTime = f.lastModified();
        } catch (Throwable t) {
            af.failWrite(out);
            ModuleLog.line(TAG + "could not save counts");
        }
    }

    /**
     * Shows a dialog for one post with one number field per count, each prefilled with its current
     * spoof; a blank field means keep stock. Returns without a dialog when getId cannot be invoked
     * on the object.
     */
    public static void edit(Context c, Object media) {
        String key;
        try {
            key = key(String.valueOf(idGetter.invoke(media)));
        } catch (Throwable t) {
            return;
        }
        ensureLoaded();
        int[] existing = COUNTS.get(key);

        IeDialog dlg = new IeDialog(c)
                .title(I18n.t(c, R.string.ig_post_counts_title))
                .message(I18n.t(c, R.string.ig_post_counts_hint));

        int[] labels = {R.string.ig_post_counts_likes, R.string.ig_post_counts_comments,
                R.string.ig_post_counts_reposts, R.string.ig_post_counts_shares};
        EditText[] inputs = new EditText[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            TextView label = new TextView(dlg.ctx);
            label.setText(I18n.t(c, labels[i]));
            label.setTextColor(dlg.sub);
            label.setTextSize(13);
            dlg.view(label);
            inputs[i] = dlg.input(I18n.t(c, R.string.ig_post_counts_keep));
            inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            // Input is capped at 10 digits; DialogUtils.parseSpoofCount turns each entry into the
            // stored value, and a result below 0 is treated as blank.
            inputs[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            if (existing != null && existing[i] >= 0)
                inputs[i].setText(String.valueOf(existing[i]));
        }

        // A copy of the spoof from before this edit, so refreshShown can still recognise rows
        // showing the old spoofed numbers after COUNTS changes.
        int[] baseline = existing == null ? null : existing.clone();
        // Reset drops the entry, saves, and rewrites matching rows with the last real counts seen.
        dlg.secondary(I18n.t(c, R.string.ig_post_counts_reset), () -> {
            COUNTS.remove(key);
            save();
            refreshShown(c, key, baseline, null);
        });
        dlg.primary(c.getString(android.R.string.ok), () -> {
            // The whole array replaces the old entry, so a field left blank also clears an earlier
            // spoof for that field.
            int[] all = new int[FIELDS.length];
            boolean any = false;
            for (int i = 0; i < FIELDS.length; i++) {
                all[i] = DialogUtils.parseSpoofCount(inputs[i].getText().toString());
                any |= all[i] >= 0;
            }
            // With every field blank the entry is removed, the same as reset.
            if (any) COUNTS.put(key, all);
            else COUNTS.remove(key);
            save();
            // Null instead of the array when nothing was entered, so matching rows go back to real
            // counts.
            refreshShown(c, key, baseline, any ? all : null);
            IeToast.makeText(c, I18n.t(c, R.string.ig_post_counts_saved), Toast.LENGTH_SHORT)
                    .show();
        });
        dlg.show();
    }
}
