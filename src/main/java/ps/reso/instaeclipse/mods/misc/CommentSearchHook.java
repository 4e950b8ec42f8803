package ps.reso.instaeclipse.mods.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Flushable;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.FeedVideoDownloadHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.mods.ui.theme.IgThemeEngine;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.ExportBrand;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Comment search on the Instagram comments sheet.
 *
 * The comment rows are captured from the results of the comment
 * view-model's static state builders (the view-model is found by its
 * select_comment_screen_pin_comment_tap string). The comments screen
 * fragment, found by its "Failed to ingest comments close signal" log,
 * gets a search pill that opens a dialog with filtering, a "load all"
 * sweep and an HTML export.
 */
public class CommentSearchHook {
    private static final String TAG = "(IE|CommentSearch) ";

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    // ---- SNAPSHOT + CONTROL ----
    /**
     * Latest comment snapshot, rows as {username, text, pk, parent_comment_id,
     * likes, replies, created_at, media_id, media_url, media_kind}.
     */
    private static volatile List<String[]> latest = new ArrayList<>();
    private static volatile Object lastState =

            null;

    /**
     * Static serializer writing one comment model as JSON, plus the JSON
     * generator factory class and its Writer-taking method that feed it.
     */
    private static Method commentSerializer, jsonWriterMethod;
    private static Class<?> jsonFactory;
    private static boolean rowLogged;

    private static final String USER = "com.instagram.user.model.User";

    /** Last comments screen fragment (weak), a root for the post media walk. */
    private static WeakReference<Object> lastFragment = new WeakReference<>(null);

    /** The active comments sheet view (weak), for the "load all" scrolling. */
    private static WeakReference<View> sheet = new WeakReference<>(null);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Non-null while a "load all" sweep is running. */
    private static volatile Runnable loading;
    private static Method childIdMethod, parentIdMethod;
    private static boolean a11yLogged;
    /** Matches the "View N replies" labels in the list's accessibility tree. */
    private static final java.util.regex.Pattern VIEW_REPLIES =

            java.util.regex.Pattern.compile(
                    "(?i)^\\s*view\\s+(all\\s+)?\\d[\\d,.]*\\s+(more\\s+)?repl(y|ies)\\s*$");

    public void install(DexKitBridge bridge, ClassLoader classLoader) {
        try {
            // The view-model is found by a string it uses.
            // Each lookup is kept in DexKitCache, so a later start of this host build skips it.
            Method known = DexKitCache.loadMethod("CommentSearch_ViewModel", classLoader);
            Class<?> viewModel = known != null ? known.getDeclaringClass() : null;
            for (MethodData md : viewModel != null ? new MethodDataList() : DexKitQueryCache.findMethod(bridge, FindMethod.create().matcher(
                    MethodMatcher.create().usingStrings("select_comment_screen_pin_comment_tap")))) {
                viewModel = classLoader.loadClass(md.getClassName());
                if (md.isMethod()) DexKitCache.saveMethod("CommentSearch_ViewModel", md.getMethodInstance(classLoader));
                break;
            }
            if (viewModel == null) {
                ModuleLog.line(TAG + "❌ view-model not found");
                return;
            }

            // Static builders that take the view-model and ten or more
            // parameters return the panel state; every result with comments
            // becomes the latest snapshot.
            int builders = 0;
            for (Method m : SafeReflect.methods(viewModel)) {
                if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())
                        || m.getReturnType().isPrimitive()
                        || m.getReturnType() == void.class
                        || m.getParameterCount() < 10) continue;
                boolean takesViewModel = false;
                for (Class<?> p : m.getParameterTypes()) {
                    if (p == viewModel) takesViewModel = true;
                }
                if (!takesViewModel) continue;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                        JitGuard.tick(p.method);
                        if (!FeatureFlags.commentSearch || p.getResult() == null) return;
                        List<String[]> snap = collect(p.getResult());
                        if (!snap.isEmpty()) {
                            latest = snap;
                            lastState = p.getResult();
                        }
                    }
                });
                builders++;
            }
            // Comment JSON: a static two-parameter serializer that uses
            // parent_comment_id and child_comment_count, and a factory whose
            // instance method turns a java.io.Writer into the serializer's
            // generator type.
            try {
                commentSerializer = DexKitCache.loadMethod("CommentSearch_Serializer", classLoader);
                jsonWriterMethod = DexKitCache.loadMethod("CommentSearch_JsonWriter", classLoader);
                jsonFactory = jsonWriterMethod != null ? jsonWriterMethod.getDeclaringClass() : null;
                for (MethodData md : commentSerializer != null ? new MethodDataList() : DexKitQueryCache.findMethod(bridge, FindMethod.create().matcher(
                        MethodMatcher.create().usingStrings(
                                "parent_comment_id", "child_comment_count")
                                .returnType("void").paramCount(2)))) {
                    Method m = md.getMethodInstance(classLoader);
                    if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        commentSerializer = m;
                        DexKitCache.saveMethod("CommentSearch_Serializer", m);
                        break;
                    }
                }
                if (commentSerializer != null) {
                    Class<?> gen = commentSerializer.getParameterTypes()[0];
                    for (MethodData md : jsonFactory != null ? new MethodDataList() : DexKitQueryCache.findMethod(bridge, FindMethod.create().matcher(
                                MethodMatcher.create().paramTypes("java.io.Writer").returnType(gen.getName())))) {
                        Method m = md.getMethodInstance(classLoader);
                        if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) continue;
                        try {
                            // The first writer whose class has a public
                            // no-arg constructor is used.
                            m.getDeclaringClass().getConstructor();
                            jsonWriterMethod = m;
                            jsonFactory = m.getDeclaringClass();
                            DexKitCache.saveMethod("CommentSearch_JsonWriter", m);
                            break;
                        } catch (NoSuchMethodException ignored) { }
                    }
                    commentSerializer.setAccessible(true);
                }
                ModuleLog.line(TAG + "comment json: serializer="
                        + (commentSerializer != null) + " factory=" + (jsonFactory != null));
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ comment json: " + t);
            }

            // The comments screen is found by its log string; its
            // onViewCreated adds the search pill. The first class with that
            // method is hooked.
            int fragmentHooks = 0;
            Method knownScreen = DexKitCache.loadMethod("CommentSearch_Fragment", classLoader);
            List<Class<?>> screens = new ArrayList<>();
            if (knownScreen != null) screens.add(knownScreen.getDeclaringClass());
            else for (MethodData md : DexKitQueryCache.findMethod(bridge, FindMethod.create().matcher(
                    MethodMatcher.create().usingStrings("Failed to ingest comments close signal")))) {
                screens.add(classLoader.loadClass(md.getClassName()));
            }
            for (Class<?> screen : screens) {
                try {
                    XposedBridge.hookMethod(screen.getDeclaredMethod(
                            "onViewCreated", View.class, Bundle.class), new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                            JitGuard.tick(p.method);
                            if (p.thisObject != null) {
                                lastFragment = new WeakReference<>(p.thisObject);
                            }
                            if (!FeatureFlags.commentSearch) return;
                            if (!(p.args[0] instanceof View)) return;
                            View root = (View) p.args[0];
                            root.post(() -> addPill(CommentSearchHook.host(root)));
                        }
                    });
                    fragmentHooks++;
                    DexKitCache.saveMethod("CommentSearch_Fragment",
                            screen.getDeclaredMethod("onViewCreated", View.class, Bundle.class));
                    break;
                } catch (NoSuchMethodException ignored) { }
            }

            ModuleLog.line(TAG + "✅ vm " + viewModel.getName()
                    + " builders=" + builders + " fragments=" + fragmentHooks);
            // Reported installed only when the snapshot source and the pill
            // both hooked.
            if (builders > 0 && fragmentHooks > 0) {
                FeatureStatusTracker.setHooked("CommentSearch");
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** {username, text, pk, parent_comment_id, likes, replies, created_at, media_id, media_url, media_kind}. */
    private static List<String[]> collect(Object state) {
        Map<String, String[]> items = new LinkedHashMap<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        java.util.ArrayDeque<Object[]> queue = new java.util.ArrayDeque<>();
        queue.add(new Object[]{state, 0});
        int budget = 0;
        while (!queue.isEmpty() && budget < 6000) {
            Object[] top = queue.poll();
            Object o = top[0];
            int depth = (int) top[1];
            if (o == null || !seen.add(o)) continue;
            budget++;

            if (o instanceof List) {
                for (Object e : (List<?>) o) {
                    queue.add(new Object[]{e, depth + 1});
                }
                continue;
            }

            String cls = o.getClass().getName();
            // Only the app's own (obfuscated or instagram) models are walked.
            boolean hostModel = cls.startsWith("X.") || cls.startsWith("com.instagram.");

            if (hostModel) {
                // A comment-ish owner model: wants a user and some non-url
                // text among its fields.
                Object user = null;
                String text = null;
                Class<?> cur = o.getClass();
                while (cur != null && cur != Object.class) {
                    for (Field f : SafeReflect.fields(cur)) {
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                        try {
                            f.setAccessible(true);
                            Object v = f.get(o);
                            if (v == null) continue;
                            if (f.getType().getName().equals(USER)) {
                                user = v;
                            } else if (v instanceof String) {
                                String s = (String) v;
                                if (!s.startsWith("http") && !TOKEN.matcher(s).matches()
                                        && (text == null || s.length() > text.length())) {
                                    text = s;
                                }
                            } else if (depth < 4 && !f.getType().isPrimitive()
                                    && !(v instanceof Number) && !(v instanceof Boolean)) {
                                queue.add(new Object[]{v, depth + 1});
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    cur = cur.getSuperclass();
                }
                if (user == null) continue;
                // Prefer the serialized row; otherwise fall back to the user
                // plus the longest text field.
                if (commentSerializer != null
                        && commentSerializer.getParameterTypes()[1].isInstance(o)) {
                    String un = UserUtils.callUsernameGetter(user);
                    String[] row = un == null ? null : commentRow(o, un);
                    if (row != null) {
                        items.put(row[2], row);
                        continue;
                    }
                }
                if (text == null || text.isEmpty()) continue;
                if (text.matches("[0-9_:.-]+")) continue;
                String username = UserUtils.callUsernameGetter(user);
                if (username == null || text.equals(username)) continue;
                items.putIfAbsent(username + "\u0000" + text,
                        new String[]{username, text, "", "", "", "", "", "", "", ""});

            }
        }
        // Fallback rows (no pk) that repeat a serialized row's username and
        // text are dropped.
        Set<String> serializedKeys = new HashSet<>();
        for (String[] r : items.values()) {
            if (!r[2].isEmpty()) serializedKeys.add(r[0] + "\u0000" + r[1]);
        }
        List<String[]> out = new ArrayList<>();
        for (String[] r : items.values()) {
            if (r[2].isEmpty() && serializedKeys.contains(r[0] + "\u0000" + r[1])) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * One comment's row from its serialized JSON. Null when the serializer
     * is missing, the model does not match or the comment has no pk.
     */
    private static String[] commentRow(Object feedComment, String username) {
        if (commentSerializer == null || jsonFactory == null) return null;
        Class<?> model = commentSerializer.getParameterTypes()[1];
        if (!model.isInstance(feedComment)) {
            if (!rowLogged) {
                rowLogged = true;
                ModuleLog.line(TAG + "row class " + feedComment.getClass().getName()
                        + " is not " + model.getName());
            }
            return null;
        }
        String[] hit = ROW_CACHE.get(feedComment);
        if (hit != null) return hit;
        try {
            Object factory = jsonFactory.getConstructor().newInstance();
            StringWriter sw = new StringWriter();
            Object gen = jsonWriterMethod.invoke(factory, new Object[]{sw});
            commentSerializer.invoke(null, gen, feedComment);
            if (gen instanceof Flushable) ((Flushable) gen).flush();
            JSONObject json = new JSONObject(sw.toString());
            String pk = json.optString("pk", "");
            if (pk.isEmpty()) return null;
            // Top-level comments carry "null" or "0" as parent.
            String parent = json.optString("parent_comment_id", "");
            if (parent.equals("null") || parent.equals("0")) parent = "";
            String[] row = new String[]{username, json.optString("text", ""), pk, parent,
                    json.optString("comment_like_count", ""),
                    json.optString("child_comment_count", ""),
                    json.optString("created_at", ""),
                    json.optString("media_id", ""), "", ""};
            String[] media = commentMedia(json);
            row[8] = media[0];
            row[9] = media[1];
            if (row[1].isEmpty() && !media[0].isEmpty()) {
                row[1] = "gif".equals(media[1]) ? "🖼 GIF" : "🖼 Image";
            }
            ROW_CACHE.put(feedComment, row);
            return row;
        } catch (Throwable t) {
            if (!rowLogged) {
                rowLogged = true;
                ModuleLog.line(TAG + "⚠️ comment json: " + (t.getCause() != null ? t.getCause() : t));
            }
            return null;
        }
    }

    // Identity-keyed cache of serialized rows.
    private static final Map<Object, String[]> ROW_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    // ---- COMMENT MEDIA (row 8 url, row 9 kind; "" when textual) ----
    /**
     * The comment's attached media off its serialized JSON: giphy_media_info
     * first, then media_info / media_comment_info / media.
     */
    private static String[] commentMedia(JSONObject json) {
        JSONObject giphy = json.optJSONObject("giphy_media_info");
        if (giphy != null) {
            String url = firstUrl(giphy, 0);
            if (!url.isEmpty()) return new String[]{url, "gif"};
        }
        for (String key : new String[]{"media_info", "media_comment_info", "media"}) {
            Object sub = json.opt(key);
            if (sub instanceof JSONObject || sub instanceof JSONArray) {
                String url = firstUrl(sub, 0);
                if (!url.isEmpty()) return new String[]{url,
                        url.contains(".gif") || url.contains("giphy") ? "gif" : "image"};
            }
        }
        return new String[]{"", ""};
    }

    private static String firstUrl(Object node, int depth) {
        if (node == null || depth > 6) return "";
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            // Preferred keys first, then any nested value.
            for (String k : new String[]{"url", "uri", "image_url"}) {
                String v = o.optString(k, "");
                if (v.startsWith("https://")) return v;
            }
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String r = firstUrl(o.opt(it.next()), depth + 1);
                if (!r.isEmpty()) return r;
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length() && i < 10; i++) {
                String r = firstUrl(a.opt(i), depth + 1);
                if (!r.isEmpty()) return r;
            }
        }
        return "";
    }

    /** The nearest ancestor that is not a ComposeView; the view itself if there is none. */
    private static View host(View view) {
        View top = view;
        while (top != null && top.getClass().getName().contains("ComposeView")) {
            ViewParent parent = top.getParent();
            top = parent instanceof View ? (View) parent : null;
        }
        return top != null ? top : view;
    }

    private static void addPill(View root) {
        sheet = new WeakReference<>(root);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        if (root.findViewWithTag("ie_comment_search") != null) return;
        // The pill goes into the header row holding the title when there is
        // one; skip when that row already has a pill.
        ViewGroup headerRow = headerRow(group);
        if (headerRow != null && headerRow.findViewWithTag("ie_comment_search") != null) return;

        Context ctx = root.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;

        TextView pill = new TextView(ctx);
        pill.setTag("ie_comment_search");
        pill.setText("🔍 " + I18n.t(ctx, R.string.ig_comment_search));
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(13);
        int ph = (int) (12 * d), pv = (int) (6 * d);
        pill.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC3A3A3C);
        bg.setCornerRadius(16 * d);
        pill.setBackground(bg);
        pill.setOnClickListener(v -> {
            try {
                showSearch(v.getContext());
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ search dialog: " + t);
            }
        });

        // Handles the touch stream itself: parents may not intercept it
        // after the press, and a release inside the pill clicks.
        pill.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                    v.setPressed(true);
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (e.getX() >= 0 && e.getY() >= 0 && e.getX() <= v.getWidth()
                            && e.getY() <= v.getHeight()) {
                        v.performClick();
                    }
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    return true;
            }
            return true;
        });
        // Overlay placement: top-start corner with margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        lp.topMargin = (int) (34 * d);
        lp.leftMargin = ph;
        // Raised above the sheet content.
        pill.setClickable(true);
        pill.setElevation(30 * d);
        pill.setTranslationZ(30 * d);
        if (headerRow != null) {
            try {
                ViewGroup.LayoutParams hp = headerParams(headerRow, ph);
                if (hp != null) {
                    // In the header only the magnifier is shown; the full
                    // label goes to the content description.
                    pill.setText("🔍");
                    pill.setContentDescription(I18n.t(ctx, R.string.ig_comment_search));
                    headerRow.addView(pill, hp);
                    // Outside a FrameLayout, the pill is pinned at the
                    // row's start inset after every layout.
                    if (!(headerRow instanceof FrameLayout)) {
                        pill.addOnLayoutChangeListener((v, l0, t0, r0, b0, l1, t1, r1, bb) -> {
                            boolean rtl = headerRow.getLayoutDirection()
                                    == android.util.LayoutDirection.RTL;
                            float tx = rtl ? headerRow.getWidth() - ph - r0 : ph - l0;
                            v.setTranslationX(tx);
                        });
                    }
                    return;
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ header pill: " + t);
            }
        }
        try {
            // Directly into a FrameLayout; otherwise inside an added layer.
            if (group instanceof FrameLayout) {
                group.addView(pill, lp);
                pill.bringToFront();
            } else {
                FrameLayout layer = new FrameLayout(ctx);
                layer.addView(pill, lp);
                group.addView(layer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ pill: " + t);
        }
    }

    // ---- HEADER PILL ----
    /**
     * The parent of the first title_text_view found from the view or one
     * of its ancestors; null when the resource or the view is missing.
     */
    private static ViewGroup headerRow(View root) {
        android.content.res.Resources res = root.getResources();
        int id = res.getIdentifier("title_text_view", "id", root.getContext().getPackageName());
        if (id == 0) return null;
        View cur = root;
        while (cur != null) {
            View hit = cur.findViewById(id);
            if (hit != null) {
                ViewParent p = hit.getParent();
                return p instanceof ViewGroup ? (ViewGroup) p : null;
            }
            ViewParent p = cur.getParent();
            cur = p instanceof View ? (View) p : null;
        }
        return null;
    }

    /** Layout params for the pill inside the header row; null when the row has no title. */
    private static ViewGroup.LayoutParams headerParams(
            ViewGroup row, int margin) throws Exception {
        if (row instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL);
            lp.setMarginStart(margin);
            return lp;
        }
        // The title's LayoutParams class is cloned, with its primitive
        // fields copied, so the row's own layout rules apply to the pill.
        View title = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            if (c instanceof TextView && ((TextView) c).getId()
                    != View.NO_ID && "title_text_view".equals(
                    row.getResources().getResourceEntryName(((TextView) c).getId()))) {
                title = c;
            }
        }
        if (title == null) return null;
        ViewGroup.LayoutParams src = title.getLayoutParams();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                src.getClass().getConstructor(int.class, int.class)
                        .newInstance(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Class<?> cur = src.getClass();
        while (cur != null && cur != Object.class) {
            for (Field f : SafeReflect.fields(cur)) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                if (!f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    f.set(lp, f.get(src));
                } catch (Throwable ignored) {
                }
            }
            cur = cur.getSuperclass();
        }
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    private static void showSearch(Context context) {
        Context activityRef = null;
        for (Context c = context; c != null; ) {
            if (c instanceof Activity) {
                activityRef = c;
                break;
            } else if (c instanceof android.content.ContextWrapper) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            } else {
                c = null;
            }
        }
        if (activityRef == null) activityRef = UIHookManager.getCurrentActivity();
        if (activityRef == null) activityRef = context;
        final Context activity = activityRef;

        float d = activity.getResources().getDisplayMetrics().density;
        // The palette follows the system night mode; the accent follows
        // the app theme.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        final int cBg = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        final int cCard = dark ? 0xFF2C2C2E : 0xFFEFEFF2;
        final int cText = dark ? 0xFFF5F5F5 : 0xFF111111;
        final int cSub = dark ? 0xFF9A9AA0 : 0xFF6B6B70;
        final int cLine = dark ? 0x22FFFFFF : 0x14000000;
        final int cAccent = IgThemeEngine.accentOr(0xFF0095F6);
        final int cMark = dark ? 0x660095F6 : 0x400095F6;
        final List<String[]> snapshot = new ArrayList<>(latest);
        final List<Object[]> rows = new ArrayList<>();
        final Set<String> expanded = new HashSet<>();
        final int[] matches = {0};
        final String[] query = {""};
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int ph = (int) (18 * d), pv = (int) (10 * d);
        root.setPadding(ph, ph, ph, pv);
        root.setBackground(round(cBg, 22 * d));

        // ---- dialog header ----
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(I18n.t(activity, R.string.ig_comment_search));
        title.setTextColor(cText);
        title.setTextSize(19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextSize(18);
        close.setTextColor(cSub);
        int cpad = (int) (4 * d);
        close.setPadding(pv, cpad, cpad, cpad);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        // ---- search field (magnifier + input + clear, one capsule) ----
        LinearLayout fieldRow = new LinearLayout(activity);
        fieldRow.setGravity(Gravity.CENTER_VERTICAL);
        fieldRow.setBackground(round(cCard, 14 * d));
        int fpad = (int) (12 * d);
        fieldRow.setPadding(fpad, 0, (int) (6 * d), 0);
        TextView glass = new TextView(activity);
        glass.setText("🔍");
        glass.setTextSize(15);
        fieldRow.addView(glass);
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setTextColor(cText);
        input.setHintTextColor(cSub);
        input.setTextSize(15);
        input.setHint(I18n.t(activity, R.string.ig_comment_search_field_hint));
        input.setPadding((int) (8 * d), fpad, (int) (8 * d), fpad);
        fieldRow.addView(input, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView clear = new TextView(activity);
        clear.setText("✕");
        clear.setTextColor(cSub);
        clear.setTextSize(14);
        int xpad = (int) (10 * d);
        clear.setPadding(xpad, (int) (8 * d), xpad, (int) (8 * d));
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(v -> input.setText(""));
        fieldRow.addView(clear);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.topMargin = (int) (14 * d);
        root.addView(fieldRow, flp);

        // ---- action row (count + export + load all) ----
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView count = new TextView(activity);
        count.setTextColor(cSub);
        count.setTextSize(13);
        actionRow.addView(count, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView loadAll = new TextView(activity);
        loadAll.setText(I18n.t(activity, R.string.ig_comment_search_load_all));
        loadAll.setTextColor(Color.WHITE);
        loadAll.setTextSize(13);
        loadAll.setTypeface(Typeface.DEFAULT_BOLD);
        int lpad = (int) (14 * d), lpv = (int) (7 * d);
        loadAll.setPadding(lpad, lpv, lpad, lpv);
        loadAll.setBackground(round(cAccent, 16 * d));
        // Export (HTML file plus media) of the comments shown in the dialog.
        final TextView exportBtn = new TextView(activity);
        exportBtn.setText(I18n.t(activity, R.string.ig_comment_export));
        exportBtn.setTextColor(cAccent);
        exportBtn.setTextSize(13);
        exportBtn.setTypeface(Typeface.DEFAULT_BOLD);
        int epad = (int) (14 * d), epv = (int) (6 * d);
        exportBtn.setPadding(epad, epv, epad, epv);
        GradientDrawable ebtnBg = round(Color.TRANSPARENT, 16 * d);
        ebtnBg.setStroke(Math.max(1, (int) (1.5f * d)), cAccent);
        exportBtn.setBackground(ebtnBg);
        final Context dialogCtx = activity;
        exportBtn.setOnClickListener(v -> {
            if (snapshot.isEmpty()) return;
            final List<String[]> exportSnap = new ArrayList<>(snapshot);
            IeDialog dlg = new IeDialog(dialogCtx)
                    .title(I18n.t(dialogCtx, R.string.ig_comment_export));
            final CheckBox withMedia = dlg.checkBox(
                    I18n.t(dialogCtx, R.string.ig_comment_export_post_media),
                    exportPostMedia);
            dlg.secondary(I18n.t(dialogCtx, R.string.ig_dialog_cancel), null);
            dlg.primary(I18n.t(dialogCtx, R.string.ig_comment_export), () -> {
                exportPostMedia = withMedia.isChecked();
                IeToast.makeText(dialogCtx, I18n.t(dialogCtx,
                        R.string.ig_comment_export_working), Toast.LENGTH_SHORT).show();
                exportComments(dialogCtx, exportSnap, exportPostMedia);
            });
            dlg.show();
        });
        LinearLayout.LayoutParams exlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exlp.setMarginEnd((int) (8 * d));
        actionRow.addView(exportBtn, exlp);
        actionRow.addView(loadAll);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = pv;
        root.addView(actionRow, alp);

        // Indeterminate bar under the action row while a sweep runs.
        final android.widget.ProgressBar bar =
                new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.INVISIBLE);
        bar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(cAccent));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (6 * d)));

        // ---- results ----
        final ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(cLine));
        list.setDividerHeight(Math.max(1, (int) d / 2));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public int getViewTypeCount() { return 2; }
            @Override public int getItemViewType(int i) { return (int) rows.get(i)[0]; }
            @Override public boolean isEnabled(int i) { return true; }

            @Override
            public View getView(int i, View convert, ViewGroup parent) {
                Object[] row = rows.get(i);
                String[] c = (String[]) row[1];
                boolean reply = (boolean) row[2];
                int indent = reply ? (int) (46 * d) : 0;

                if ((int) row[0] == 1) {
                    LinearLayout more = new LinearLayout(dialogCtx);
                    more.setGravity(Gravity.CENTER_VERTICAL);
                    more.setPadding((int) (48 * d), (int) (2 * d), 0, (int) (10 * d));
                    View tick = new View(dialogCtx);
                    tick.setBackgroundColor(cSub);
                    more.addView(tick, new LinearLayout.LayoutParams(
                            (int) (24 * d), Math.max(1, (int) d)));
                    TextView label = new TextView(dialogCtx);
                    label.setText((String) row[3]);
                    label.setTextColor(cSub);
                    label.setTextSize(13);
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    label.setPadding((int) (10 * d), 0, 0, 0);
                    more.addView(label);
                    return more;
                }

                LinearLayout r = new LinearLayout(dialogCtx);
                int topPad = (int) ((reply ? 7 : 11) * d), bottomPad = (int) ((reply ? 7 : 11) * d);
                r.setPadding(indent, topPad, 0, bottomPad);

                TextView avatar = new TextView(dialogCtx);
                String username = c[0];
                avatar.setText(username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase(Locale.ROOT));
                avatar.setGravity(Gravity.CENTER);
                avatar.setTextColor(Color.WHITE);
                avatar.setTypeface(Typeface.DEFAULT_BOLD);
                avatar.setTextSize(reply ? 12 : 14);
                GradientDrawable avBg = new GradientDrawable();
                avBg.setShape(GradientDrawable.OVAL);
                avBg.setColor(avatarColor(username));
                avatar.setBackground(avBg);
                int as = (int) ((reply ? 28 : 36) * d);
                r.addView(avatar, new LinearLayout.LayoutParams(as, as));

                LinearLayout textBox = new LinearLayout(dialogCtx);
                textBox.setOrientation(LinearLayout.VERTICAL);
                textBox.setPadding((int) (12 * d), 0, 0, 0);
                LinearLayout nameLine = new LinearLayout(dialogCtx);
                nameLine.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = new TextView(dialogCtx);
                name.setText(highlight(username, query[0], cMark));
                name.setTextColor(cText);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setTextSize(13.5f);
                name.setSingleLine(true);
                nameLine.addView(name);
                String infoText = meta(c);
                if (!infoText.isEmpty()) {
                    TextView info = new TextView(dialogCtx);
                    info.setText("  " + infoText);
                    info.setTextColor(cSub);
                    info.setTextSize(12);
                    info.setSingleLine(true);
                    nameLine.addView(info);
                }
                textBox.addView(nameLine);
                TextView body = new TextView(dialogCtx);
                body.setText(highlight(c[1], query[0], cMark));
                body.setTextColor(cText);
                body.setTextSize(14);
                body.setLineSpacing(2 * d, 1.0f);
                body.setPadding(0, (int) (2 * d), 0, 0);
                textBox.addView(body);
                r.addView(textBox, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                return r;
            }
        };
        list.setAdapter(adapter);

        final TextView empty = new TextView(activity);
        empty.setText(I18n.t(activity, R.string.ig_comment_search_empty));
        empty.setTextColor(cSub);
        empty.setTextSize(14);
        empty.setGravity(Gravity.CENTER);
        int epad2 = (int) (40 * d);
        empty.setPadding(0, epad2, 0, epad2);
        FrameLayout listArea = new FrameLayout(activity);
        listArea.addView(list);
        listArea.addView(empty);
        int sheetHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
        root.addView(listArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight));

        // ---- footer ----
        TextView footer = new TextView(activity);
        footer.setText(I18n.t(activity, R.string.ig_comment_search_tip));
        footer.setTextColor(cSub);
        footer.setTextSize(12);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, (int) (8 * d), 0, 0);
        root.addView(footer);

        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            filterComments(query, input, snapshot, rows, matches, expanded, dialogCtx, adapter, empty, clear, count);
        };
        // Re-reads the latest capture, then redraws.
        Runnable refresh = () -> {
            snapshot.clear();
            snapshot.addAll(latest);
            rebuild[0].run();
        };
        final Runnable[] finish = new Runnable[1];
        finish[0] = () -> {
            focusable(dialog, true);
            bar.setVisibility(View.INVISIBLE);
            loadAll.setText(I18n.t(dialogCtx, R.string.ig_comment_search_load_all));
            refresh.run();
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { rebuild[0].run(); }
        });
        loadAll.setOnClickListener(v -> {
            if (loading != null) {
                stopLoading();
                finish[0].run();
                return;
            }
            bar.setVisibility(View.VISIBLE);
            // The dialog gives up focus while the sweep runs.
            focusable(dialog, false);
            loadAll(sofar -> {
                loadAll.setText(I18n.t(dialogCtx, R.string.ig_comment_search_stop));
                if (sofar != snapshot.size()) refresh.run();
            }, finish[0]);
        });
        list.setOnItemClickListener((parent, v, position, id) -> {
            Object[] row = rows.get(position);
            String[] c = (String[]) row[1];
            if ((int) row[0] == 1) {
                if (!expanded.remove(c[2])) expanded.add(c[2]);
                rebuild[0].run();
            } else {
                ClipboardManager cm =
                        (ClipboardManager) dialogCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("comment", c[1]));
                IeToast.makeText(dialogCtx, I18n.t(dialogCtx, R.string.ig_toast_comment_copied), Toast.LENGTH_SHORT).show();
            }
        });

        rebuild[0].run();
        dialog.setContentView(root);
        // A sweep stops when the dialog goes away.
        dialog.setOnDismissListener(di -> stopLoading());
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Makes the dialog window focusable again, or not focusable; before
     * dropping focusability the keyboard is hidden and the focus cleared.
     */
    private static void focusable(Dialog dialog, boolean on) {
        Window window = dialog.getWindow();
        if (window == null) return;
        if (on) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return;
        }
        View focused = window.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) dialog.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // ---- FILTERING ----
    static void filterComments(String[] query, EditText input, List<String[]> snapshot,
                               List<Object[]> rows, int[] matches, Set<String> expanded,
                               Context dialogCtx, android.widget.BaseAdapter adapter,
                               TextView empty, TextView clear, TextView count) {
        String needleRaw = input.getText().toString().trim();
        query[0] = needleRaw;
        String needle = needleRaw.toLowerCase(Locale.ROOT);
        // Replies are grouped under their parent when the parent is in the
        // snapshot; all other rows are roots.
        Map<String, String[]> byPk = new HashMap<>();
        for (String[] c : snapshot) {
            if (!c[2].isEmpty()) byPk.put(c[2], c);
        }
        Map<String, List<String[]>> childrenOf = new HashMap<>();
        List<String[]> roots = new ArrayList<>();
        for (String[] c : snapshot) {
            if (!c[3].isEmpty() && byPk.containsKey(c[3])) {
                childrenOf.computeIfAbsent(c[3], k -> new ArrayList<>()).add(c);
            } else {
                roots.add(c);
            }
        }
        // Replies in creation order.
        for (List<String[]> kids : childrenOf.values()) {
            kids.sort((a, b) -> Long.compare(num(a[6]), num(b[6])));
        }
        rows.clear();
        matches[0] = 0;
        for (String[] c : roots) {
            List<String[]> kids = childrenOf.getOrDefault(c[2], Collections.emptyList());
            if (needle.isEmpty()) {
                // Collapsed threads: replies behind a "view N replies" row.
                rows.add(new Object[]{0, c, false, null});
                if (kids.isEmpty()) continue;
                if (expanded.contains(c[2])) {
                    for (String[] k : kids) {
                        rows.add(new Object[]{0, k, true, null});
                    }
                    rows.add(new Object[]{1, c, false, I18n.t(dialogCtx, R.string.ig_comment_search_hide_replies)});
                } else {
                    rows.add(new Object[]{1, c, false, I18n.t(dialogCtx,
                            R.string.ig_comment_search_view_replies, kids.size())});
                }
                continue;
            }
            boolean rootHit = hit(c, needle);
            List<String[]> hitKids = new ArrayList<>();
            for (String[] k : kids) if (hit(k, needle)) hitKids.add(k);
            if (!rootHit && hitKids.isEmpty()) continue;
            matches[0] += (rootHit ? 1 : 0) + hitKids.size();
            rows.add(new Object[]{0, c, false, null});
            for (String[] k : hitKids) rows.add(new Object[]{0, k, true, null});
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        clear.setVisibility(needle.isEmpty() ? View.GONE : View.VISIBLE);
        count.setText(needle.isEmpty()
                ? I18n.t(dialogCtx, R.string.ig_comment_search_count, snapshot.size())
                : I18n.t(dialogCtx, R.string.ig_comment_search_matches, snapshot.size(), matches[0]));
    }

    // ---- ROW DETAILS ----
    private static boolean hit(String[] c, String n) {
        return c[0].toLowerCase(Locale.ROOT).contains(n)
                || c[1].toLowerCase(Locale.ROOT).contains(n);
    }

    private static long num(String s) {
        try { return Long.parseLong(s); } catch (Throwable t) { return 0L; }
    }

    private static String meta(String[] c) {
        StringBuilder sb = new StringBuilder();
        long likes = num(c[4]);
        if (likes > 0) {
            sb.append(String.format(Locale.getDefault(), "%,d ♥", likes));
        }
        long created = num(c[6]);
        if (created > 0) {
            long ago = System.currentTimeMillis() / 1000 - created;
            if (ago < 0) ago = 0;
            String unit = ago < 60 ? ago + "s"
                    : ago < 3600 ? (ago / 60) + "m"
                    : ago < 86400 ? (ago / 3600) + "h"
                    : ago < 604800 ? (ago / 86400) + "d"
                    : (ago / 604800) + "w";
            if (sb.length() > 0) sb.append(" · ");
            sb.append(unit);
        }
        return sb.toString();
    }

    /** Instagram media id -> base-64 shortcode. */
    static String shortcode(String mediaId) {
        try {
            // Only the part before '_' is the number.
            if (mediaId.contains("_")) mediaId = mediaId.substring(0, mediaId.indexOf('_'));
            java.math.BigInteger n = new java.math.BigInteger(mediaId);
            if (n.signum() <= 0) return "";
            StringBuilder sb = new StringBuilder();
            java.math.BigInteger sixtyFour = java.math.BigInteger.valueOf(64);
            while (n.signum() > 0) {
                java.math.BigInteger[] qr = n.divideAndRemainder(sixtyFour);
                sb.append(ALPHABET.charAt(qr[1].intValue()));
                n = qr[0];
            }
            return sb.reverse().toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String esc(String s) {
        return android.text.Html.escapeHtml(s == null ? "" : s).replace("\n", "<br>");
    }

    /** Last choice of the export dialog's post media option (on by default). */
    private static boolean exportPostMedia = true;

    private static final java.util.regex.Pattern TOKEN =

            java.util.regex.Pattern.compile("[A-Za-z0-9+/=_-]{32,}");

    /**
     * Single-file HTML export on a background thread: inline CSS, an
     * in-page search and reply threads collapsed under their parents.
     */
    private static void exportComments(Context ctx, List<String[]> comments,

                                       boolean withPostMedia) {
        new Thread(() -> {
            try {
                List<String[]> rowsIn = new ArrayList<>();
                String caption = "";
                String shortcode = "";
                String mediaId = "";
                String postOwner = "";
                // The first row without a pk is the post itself (owner and caption).
                for (String[] c : comments) {
                    if (c[2].isEmpty() && postOwner.isEmpty()) {
                        postOwner = c[0];
                        caption = c[1];
                    } else if (!c[2].isEmpty()) {
                        rowsIn.add(c);
                        if (mediaId.isEmpty() && c.length > 7) mediaId = c[7];
                    }
                }
                shortcode = shortcode(mediaId);
                String postLink = shortcode.isEmpty() ? ""
                        : "https://www.instagram.com/p/" + shortcode + "/";

                // Post-level media, numbered separately from comment media.
                List<String[]> media = new ArrayList<>(); // {url, subpath, mime}
                int[] seq = {0};
                StringBuilder postMediaHtml = new StringBuilder();
                if (withPostMedia && !mediaId.isEmpty()) {
                    try {
                        int postCount = 0;
                        for (String url : postMediaUrls(
                                ctx, mediaId)) {
                            if (url == null || !url.startsWith("http")) continue;
                            boolean video = url.contains(".mp4");
                            String ext = video ? ".mp4"
                                    : mediaExt(url, "image");
                            String file = String.format(Locale.US,
                                    "post_%02d%s", ++postCount, ext);
                            media.add(new String[]{url, file,
                                    video ? "video/mp4" : mediaMime(ext)});
                            postMediaHtml.append(video
                                    ? "<video class=media controls preload=none src=\"" + file
                                    + "\" onerror=\"this.remove()\"></video>"
                                    : "<img class=media loading=lazy src=\"" + file
                                    + "\" onerror=\"this.remove()\">");
                        }
                        ModuleLog.line(TAG + "post media: " + postCount + " item(s) for " + mediaId);
                    } catch (Throwable t) {
                        ModuleLog.line(TAG + "post media failed: " + t);
                    }
                }

                // Threads: replies are associated by the serialized
                // parent_comment_id.
                Map<String, List<String[]>> childrenOf = new HashMap<>();
                Set<String> allPks = new HashSet<>();
                for (String[] c : rowsIn) allPks.add(c[2]);
                List<String[]> topLevel = new ArrayList<>();
                for (String[] c : rowsIn) {
                    // Orphans (parent not in the snapshot) surface as roots
                    // so nothing is lost from the export.
                    if (!c[3].isEmpty() && allPks.contains(c[3])) {
                        childrenOf.computeIfAbsent(c[3], k -> new ArrayList<>()).add(c);
                    } else {
                        topLevel.add(c);
                    }
                }
                for (List<String[]> kids : childrenOf.values()) {
                    kids.sort((a, b) -> Long.compare(num(a[6]), num(b[6])));
                }
                int replyCount = rowsIn.size() - topLevel.size();
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
                String now = fmt.format(new Date());

                StringBuilder html = new StringBuilder(65536);
                html.append("<!doctype html><html><head><meta charset=utf-8>")
                        .append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
                        .append("<title>Comments")
                        .append(postOwner.isEmpty() ? "" : " · @" + esc(postOwner)).append("</title><style>")
                        .append(":root{--bg:#fafafa;--card:#fff;--text:#111;--sub:#737373;--line:#ececec;--accent:#0095f6;--mark:#cfe8fd}")
                        .append("@media(prefers-color-scheme:dark){:root{--bg:#0b0b0c;--card:#18181a;--text:#f2f2f2;--sub:#9a9aa0;--line:#2a2a2d;--accent:#3aa8ff;--mark:#0b4a7a}}")
                        .append("*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--text);font:15px/1.45 -apple-system,system-ui,Segoe UI,Roboto,sans-serif}")
                        .append(".wrap{max-width:720px;margin:0 auto;padding:16px}")
                        .append(".hero{background:linear-gradient(135deg,#feda75,#fa7e1e 25%,#d62976 50%,#962fbf 75%,#4f5bd5);border-radius:20px;padding:2px;margin-bottom:14px}")
                        .append(".heroin{background:var(--card);border-radius:18px;padding:18px}")
                        .append(".hero h1{margin:0 0 4px;font-size:20px}.hero a{color:var(--accent);text-decoration:none;word-break:break-all}")
                        .append(".cap{margin-top:10px;color:var(--text);white-space:normal;max-height:9em;overflow:auto}")
                        .append(".stats{display:flex;gap:8px;flex-wrap:wrap;margin-top:12px}.chip{background:var(--bg);border:1px solid var(--line);border-radius:999px;padding:4px 12px;font-size:13px;color:var(--sub)}")
                        .append(".search{position:sticky;top:0;z-index:2;padding:8px 0;background:var(--bg)}")
                        .append(".search input{width:100%;padding:12px 16px;border-radius:14px;border:1px solid var(--line);background:var(--card);color:var(--text);font-size:15px;outline:none}")
                        .append(".c{display:flex;gap:12px;padding:12px 14px;background:var(--card);border:1px solid var(--line);border-radius:16px;margin-top:10px}")
                        .append(".av{flex:none;width:38px;height:38px;border-radius:50%;display:flex;align-items:center;justify-content:center;color:#fff;font-weight:700}")
                        .append(".body{min-width:0;flex:1}.u{font-weight:700}.m{color:var(--sub);font-size:12px;margin-left:6px}.t{margin-top:2px;overflow-wrap:anywhere}")
                        .append(".replies{margin:6px 0 0 50px;border-left:2px solid var(--line);padding-left:10px}")
                        .append(".replies .c{margin-top:6px;padding:10px 12px;border-radius:14px}.replies .av{width:28px;height:28px;font-size:12px}")
                        .append("details>summary{cursor:pointer;color:var(--sub);font-size:13px;font-weight:600;margin:6px 0 0 50px;list-style:none}")
                        .append("details>summary::before{content:'— ';}mark{background:var(--mark);color:inherit;border-radius:3px}")
                        .append(".foot{color:var(--sub);font-size:12px;text-align:center;margin:20px 0 8px}.hide{display:none!important}")
                        .append(".media{display:block;margin-top:8px;max-width:min(260px,100%);max-height:320px;border-radius:12px;border:1px solid var(--line)}")
                        .append(".postmedia{display:flex;flex-wrap:wrap;gap:8px;margin-top:12px}.postmedia .media{margin-top:0;max-width:min(200px,46%)}")
                        .append(".tag{display:inline-block;margin-top:6px;padding:2px 10px;border-radius:999px;background:var(--bg);border:1px solid var(--line);color:var(--sub);font-size:12px}")
                        .append("</style></head><body><div class=wrap>");
                html.append(ExportBrand.htmlBanner("Comments export"))
                        .append("<div class=hero><div class=heroin>")
                        .append("<h1>💬 Comments").append(postOwner.isEmpty() ? "" : " on @" + esc(postOwner) + "'s post").append("</h1>");
                if (!postLink.isEmpty()) {
                    html.append("<a href=\"").append(postLink).append("\">").append(postLink).append("</a>");
                }
                if (!caption.isEmpty()) {
                    html.append("<div class=cap>").append(esc(caption)).append("</div>");
                }
                if (postMediaHtml.length() > 0) {
                    html.append("<div class=postmedia>").append(postMediaHtml).append("</div>");
                }
                html.append("<div class=stats>")
                        .append("<span class=chip>").append(topLevel.size()).append(" comments</span>")
                        .append("<span class=chip>").append(replyCount).append(" replies</span>")
                        .append("<span class=chip>Exported ").append(esc(now)).append("</span>")
                        .append("</div></div></div>")
                        .append("<div class=search><input id=q placeholder=\"Search names or words…\" autocomplete=off></div><div id=list>");
                for (String[] c : topLevel) {
                    html.append("<div class=thread>");
                    commentHtml(html, c, fmt, media, seq);
                    List<String[]> kids = childrenOf.get(c[2]);
                    if (kids != null && !kids.isEmpty()) {
                        html.append("<details><summary>").append(kids.size())
                                .append(kids.size() == 1 ? " reply" : " replies")
                                .append("</summary><div class=replies>");
                        for (String[] k : kids) commentHtml(html, k, fmt, media, seq);
                        html.append("</div></details>");
                    }
                    html.append("</div>");
                }
                html.append("</div><div class=foot>Only comments loaded in the app are included</div>")
                        .append(ExportBrand.htmlFooter())
                        .append("</div>")
                        .append("<script>const q=document.getElementById('q');const th=[...document.querySelectorAll('.thread')];")
                        .append("th.forEach(t=>t.querySelectorAll('.u,.t').forEach(e=>e.dataset.o=e.innerHTML));")
                        .append("function mk(e,s){const o=e.dataset.o;if(!s){e.innerHTML=o;return false;}const i=e.textContent.toLowerCase().indexOf(s);")
                        .append("if(i<0){e.innerHTML=o;return false;}const re=new RegExp('('+s.replace(/[.*+?^${}()|[\\]\\\\]/g,'\\\\$&')+')','gi');")
                        .append("e.innerHTML=o.replace(/(^|>)([^<]+)/g,(m,a,b)=>a+b.replace(re,'<mark>$1</mark>'));return true;}")
                        .append("q.addEventListener('input',()=>{const s=q.value.trim().toLowerCase();th.forEach(t=>{")
                        .append("const cs=[...t.querySelectorAll('.c')];let any=false;cs.forEach((c,i)=>{let h=false;")
                        .append("c.querySelectorAll('.u,.t').forEach(e=>{if(mk(e,s))h=true;});c.dataset.h=h?1:0;if(h)any=true;")
                        .append("if(i>0)c.classList.toggle('hide',!!s&&!h);});t.classList.toggle('hide',!!s&&!any);")
                        .append("const d=t.querySelector('details');if(d)d.open=!!s&&cs.slice(1).some(c=>c.dataset.h==1);});});</script>")
                        .append("</body></html>");

                String safeOwner = (postOwner.isEmpty() ? "post" : postOwner).replaceAll("[^A-Za-z0-9._-]", "_");
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String base = "comments_" + safeOwner + (shortcode.isEmpty() ? "" : "_" + shortcode) + "_" + stamp;
                String fileName = base + ".html";

                // With a custom save location the page and its media go to
                // the companion service; otherwise, or when that fails, the
                // page is written locally.
                if (FeatureFlags.downloaderCustomUri != null
                        && !FeatureFlags.downloaderCustomUri.isEmpty()) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName(
                                "ps.reso.instaeclipse",
                                "ps.reso.instaeclipse.mods.media.DownloadSaveService");
                        intent.putExtra("chatExportSubdir", "comments/" + base);
                        intent.putExtra("htmlFilename", fileName);
                        intent.putExtra("htmlB64", android.util.Base64.encodeToString(
                                html.toString().getBytes(
                                        java.nio.charset.StandardCharsets.UTF_8),
                                android.util.Base64.NO_WRAP));
                        intent.putExtra("saveUri", FeatureFlags.downloaderCustomUri);
                        if (!media.isEmpty()) {
                            String[] urls = new String[media.size()];
                            String[] names = new String[media.size()];
                            String[] mimes = new String[media.size()];
                            for (int i = 0; i < media.size(); i++) {
                                urls[i] = media.get(i)[0];
                                names[i] = media.get(i)[1];
                                mimes[i] = media.get(i)[2];
                            }
                            intent.putExtra("mediaUrls", urls);
                            intent.putExtra("mediaNames", names);
                            intent.putExtra("mediaMimes", mimes);
                        }
                        // A request the broker would refuse (an oversized page, a media URL off
                        // the CDN) fails here, so the local writer below still saves the page.
                        ps.reso.instaeclipse.utils.ipc.LegacyBrokerPayload.validate(intent.getExtras());
                        ps.reso.instaeclipse.utils.ipc.CompanionBridge.downloadLegacy(
                                ctx, intent, error -> {
                                    if (error == null) return;
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            IeToast.makeText(ctx, error,
                                                    Toast.LENGTH_LONG).show());
                                });
                        ModuleLog.line(TAG + "delegated comment export (" + rowsIn.size()
                                + " comments, " + media.size() + " media) to companion service: "
                                + base);
                        return;
                    } catch (Throwable t) {
                        ModuleLog.line(TAG + "comment export delegate failed, writing locally: " + t);
                    }
                }
                // Local write: only the HTML, with media pointing at the
                // remote urls.
                try (OutputStream os = FeedVideoDownloadHook.openCommentsExport(ctx, fileName)) {
                    String page = html.toString();
                    for (String[] m : media) {
                        page = page.replace("src=\"" + m[1] + "\"",
                                "src=\"" + esc(m[0]) + "\"");
                    }
                    os.write(page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                ModuleLog.line(TAG + "exported " + rowsIn.size()
                        + " comments to " + fileName);
                MAIN.post(() -> IeToast.makeText(ctx, I18n.t(ctx,
                        R.string.ig_comment_export_done, rowsIn.size(), fileName),
                        Toast.LENGTH_LONG).show());
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ export: " + t);
                MAIN.post(() -> IeToast.makeText(ctx, I18n.t(ctx,
                        R.string.ig_toast_download_failed, String.valueOf(t.getMessage())),
                        Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private static void commentHtml(StringBuilder html, String[] c, SimpleDateFormat fmt,
                                    List<String[]> media, int[] seq) {
        String initial = c[0].isEmpty() ? "?" : c[0].substring(0, 1).toUpperCase(Locale.ROOT);
        html.append("<div class=c><div class=av style=\"background:#")
                .append(String.format(Locale.US, "%06X", avatarColor(c[0]) & 0xFFFFFF))
                .append("\">").append(esc(initial)).append("</div><div class=body>")
                .append("<span class=u>").append(esc(c[0])).append("</span><span class=m>");
        long likes = num(c[4]);
        long ts = num(c[6]);
        if (likes > 0) html.append(String.format(Locale.getDefault(), "%,d ♥", likes));
        if (ts > 0) html.append(likes > 0 ? " · " : "").append(esc(fmt.format(new Date(ts * 1000))));
        html.append("</span><div class=t>").append(esc(c[1])).append("</div>");
        if (c.length > 9 && !c[8].isEmpty()) {
            String kind = c[9].isEmpty() ? "image" : c[9];
            String ext = mediaExt(c[8], kind);
            String file = String.format(Locale.US, "c%04d_%s%s", ++seq[0], kind, ext);
            media.add(new String[]{c[8], file, mediaMime(ext)});
            String label = "gif".equals(kind) ? "GIF" : "Image";
            html.append("<img class=media loading=lazy referrerpolicy=no-referrer alt=\"")
                    .append(label).append("\" src=\"").append(file)
                    .append("\" onerror=\"this.outerHTML='<span class=tag>🖼 ")
                    .append(label).append(" (unavailable)</span>'\">");
        }
        html.append("</div></div>");
    }

    /** Filename extension from the url, else by kind (.gif or .jpg). */
    private static String mediaExt(String url, String kind) {
        try {
            String path = url.split("\\?")[0];
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/') && dot >= 0
                    && path.length() - dot <= 5) {
                return path.substring(dot).toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
        }
        return "gif".equals(kind) ? ".gif" : ".jpg";
    }

    private static String mediaMime(String ext) {
        switch (ext) {
            case ".gif": return "image/gif";
            case ".png": return "image/png";
            case ".webp": return "image/webp";
            case ".mp4": return "video/mp4";
            default: return "image/jpeg";
        }
    }

    /**
     * The post's media urls, searched from the last comments screen
     * fragment first and the last captured state second.
     */
    private static List<String> postMediaUrls(Context ctx, String mediaId) {
        if (mediaId == null || mediaId.isEmpty()) return new ArrayList<>();
        String targetPk = mediaId.split("_")[0];
        for (Object root : new Object[]{lastFragment.get(), lastState}) {
            if (root == null) continue;
            List<String> urls = walkForMedia(
                    ctx, root, mediaId, targetPk);
            if (!urls.isEmpty()) return urls;
        }
        return new ArrayList<>();
    }

    /**
     * Breadth-first walk for a model whose getId() matches the media id;
     * its urls come from the feed download hook's extractor.
     */
    private static List<String> walkForMedia(Context ctx, Object root,
                                             String mediaId, String targetPk) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        java.util.ArrayDeque<Object> queue = new java.util.ArrayDeque<>();
        queue.add(root);
        int budget = 0;
        int matched = 0;
        // Per-class getId lookup, misses cached too.
        Map<Class<?>, Method> getIds = new HashMap<>();
        while (!queue.isEmpty() && budget < 12000) {
            Object o = queue.poll();
            if (o == null || !seen.add(o)) continue;
            budget++;
            try {
                if (o instanceof List) {
                    for (Object e : (List<?>) o) queue.add(e);
                    continue;
                }
                if (o instanceof Map) {
                    for (Object v : ((Map<?, ?>) o).values()) queue.add(v);
                    continue;
                }
                if (!o.getClass().getName().startsWith("X.")
                        && !o.getClass().getName().startsWith("com.instagram.")) continue;
                if (!getIds.containsKey(o.getClass())) {
                    Method getId = null;
                    try {
                        getId = o.getClass().getMethod("getId");
                        if (getId.getReturnType() != String.class) getId = null;
                    } catch (Throwable ignored) {
                    }
                    getIds.put(o.getClass(), getId);
                }
                Method getId = getIds.get(o.getClass());
                if (getId != null) {
                    Object id = getId.invoke(o);
                    if (id instanceof String && !((String) id).isEmpty()) {
                        matched++;
                        if (((String) id).equals(mediaId) || ((String) id).split("_")[0].equals(targetPk)) {
                            List<String> hits;
                            try {
                                hits = FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, o);
                            } catch (Throwable t) {
                                hits = null;
                            }
                            ModuleLog.line(TAG + "post media candidate "
                                    + o.getClass().getName() + " id=" + id
                                    + " urls=" + (hits == null ? 0 : hits.size()));
                            if (hits != null && !hits.isEmpty()) return hits;
                        }
                    }
                }
                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : SafeReflect.fields(c)) {
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                        Class<?> t = f.getType();
                        if (t.isPrimitive() || t == String.class) continue;
                        try {
                            f.setAccessible(true);
                            Object v = f.get(o);
                            if (v != null) queue.add(v);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        ModuleLog.line(TAG + "walkForMedia: " + budget + " nodes, "
                + matched + " id-bearing, no match for " + mediaId);
        return new ArrayList<>();
    }

    // ---- DIALOG THEMING ----
    private static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    private static final int[] AVATAR_COLORS = {
            0xFFE1306C, 0xFF833AB4, 0xFFF77737, 0xFF0095F6, 0xFF00A86B,
            0xFFC13584, 0xFFFD1D1D, 0xFF5851DB
    };

    private static int avatarColor(String username) {
        return AVATAR_COLORS[(username.hashCode() & 0x7fffffff) % AVATAR_COLORS.length];
    }

    private static CharSequence highlight(String text, String query, int mark) {
        if (query.isEmpty()) return text;
        SpannableString out = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        int from = lower.indexOf(needle);
        while (from >= 0 && lower.length() == text.length()) {
            out.setSpan(new BackgroundColorSpan(mark), from, from + needle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new StyleSpan(Typeface.BOLD), from, from + needle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = lower.indexOf(needle, from + needle.length());
        }
        return out;
    }

    // ---- LOAD ALL ----
    private static void stopLoading() {
        if (loading != null) MAIN.removeCallbacks(loading);
        loading = null;
    }

    private static void loadAll(IntConsumer progress, Runnable finished) {
        View view = sheet.get();
        if (view != null && expandSheet(view)) {
            // Gives the sheet time to settle after the drag. Held as loading, so a dismiss or a
            // second tap cancels the delayed start too.
            loading = () -> startLoadAll(progress, finished);
            MAIN.postDelayed(loading, 700);
            return;
        }
        startLoadAll(progress, finished);
    }

    /**
     * Drags the sheet's handle toward the top of the window so the sheet
     * opens to full height. False when the handle is missing, hidden or
     * already in the upper quarter.
     */
    private static boolean expandSheet(View view) {
        try {
            View root = view.getRootView();
            int handleId = root.getResources().getIdentifier(
                    "bottom_sheet_drag_handle_frame", "id",
                    root.getContext().getPackageName());
            View handle = handleId == 0 ? null : root.findViewById(handleId);
            if (handle == null || !handle.isShown()) return false;
            int[] loc = new int[2];
            handle.getLocationInWindow(loc);
            float x = loc[0] + handle.getWidth() / 2f;
            float y = loc[1] + handle.getHeight() / 2f;
            // Drag target near the top of the window.
            float endY = root.getHeight() * 0.06f;
            if (y < root.getHeight() * 0.25f) return false; // already high
            long t0 = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent down = android.view.MotionEvent.obtain(
                    t0, t0, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
            root.dispatchTouchEvent(down);
            int steps = 12;
            for (int i = 1; i <= steps; i++) {
                float py = y + (endY - y) * i / steps;
                boolean last = i == steps;
                MAIN.postDelayed(() -> {
                    long now = android.os.SystemClock.uptimeMillis();
                    android.view.MotionEvent move = android.view.MotionEvent.obtain(
                            t0, now, android.view.MotionEvent.ACTION_MOVE, x, py, 0);
                    root.dispatchTouchEvent(move);
                    move.recycle();
                    if (last) {
                        android.view.MotionEvent up = android.view.MotionEvent.obtain(
                                t0, now + 10, android.view.MotionEvent.ACTION_UP, x, py, 0);
                        root.dispatchTouchEvent(up);
                        up.recycle();
                    }
                }, i * 16L);
            }
            ModuleLog.line(TAG + "load all: opening the sheet to full height");
            return true;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ expand sheet: " + t);
            return false;
        }
    }

    /** Scrolls the sheet's list to the bottom until comment-count growth settles. */
    private static void startLoadAll(IntConsumer progress, Runnable finished) {
        View view = sheet.get();
        View scrollList = view != null ? scrollable(view) : null;
        ModuleLog.line(TAG + "load all: list=" + (scrollList != null
                ? scrollList.getClass().getName() + " h=" + scrollList.getHeight() : null));
        if (scrollList == null) {
            ModuleLog.line(TAG + "⚠️ load all: comment list not found");
            finished.run();
            return;
        }
        final long started = System.currentTimeMillis();
        final long[] lastChange = {started};
        final int[] lastCount = {latest.size()};
        loading = new Runnable() {
            @Override
            public void run() {
                if (loading != this) return;
                if (!scrollList.isAttachedToWindow()
                        || System.currentTimeMillis() - started > 300_000) {
                    loading = null;
                    finished.run();
                    return;
                }
                // Open "view replies" entries first; scroll only when none
                // was opened in this tick.
                int opened = expandReplies(scrollList);
                if (opened > 0) {
                    lastChange[0] = System.currentTimeMillis();
                } else {
                    scrollDown(scrollList);
                }
                int now = latest.size();
                progress.accept(now);
                if (now != lastCount[0] || scrollList.canScrollVertically(1)) {
                    if (now != lastCount[0]) lastChange[0] = System.currentTimeMillis();
                    lastCount[0] = now;
                }
                // A RecyclerView is done after 3 s without growth at the
                // bottom; other lists after 4 s without growth.
                boolean recycler = isRecyclerView(scrollList.getClass());
                long quiet = System.currentTimeMillis() - lastChange[0];
                boolean idle = recycler
                        ? (quiet > 3000 && !scrollList.canScrollVertically(1))
                        : quiet > 4000;
                if (idle) {
                    loading = null;
                    ModuleLog.line(TAG + "load all: " + now + " comments");
                    finished.run();
                    return;
                }
                MAIN.postDelayed(this, recycler ? 300 : 450);
            }
        };
        MAIN.post(loading);
    }

    /**
     * The tallest visible RecyclerView, else the tallest vertically
     * scrollable view, else the tallest Compose host.
     */
    private static View scrollable(View root) {
        View best = null;
        View legacy = null;
        View compose = null;
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.push(root);
        while (!queue.isEmpty()) {
            View v = queue.pop();
            if (!v.isShown()) continue;
            if (isRecyclerView(v.getClass())) {
                if (best == null || v.getHeight() > best.getHeight()) best = v;
            }
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                if (legacy == null || v.getHeight() > legacy.getHeight()) {
                    legacy = v;
                }
            }
            if (v.getClass().getName().equals("androidx.compose.ui.platform.AndroidComposeView")
                    && (compose == null || v.getHeight() > compose.getHeight())) {
                compose = v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) queue.push(g.getChildAt(i));
            }
        }
        if (best != null) return best;
        return legacy != null ? legacy : compose;
    }

    /**
     * Clicks the "View N replies" entries in the list's accessibility
     * tree (through the nearest clickable ancestor, up to five levels);
     * returns how many clicks succeeded. Node ids come from the hidden
     * getChildId / getParentNodeId methods, read reflectively.
     */
    private static int expandReplies(View list) {
        try {
            android.view.accessibility.AccessibilityNodeProvider provider =
                    list.getAccessibilityNodeProvider();
            if (provider == null) { logA11y("no node provider"); return 0; }
            if (childIdMethod == null) {
                childIdMethod = android.view.accessibility.AccessibilityNodeInfo.class
                        .getDeclaredMethod("getChildId", int.class);
                childIdMethod.setAccessible(true);
            }
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(android.view.accessibility.AccessibilityNodeProvider.HOST_VIEW_ID);
            Set<Integer> seen = new HashSet<>();
            int expanded = 0;
            int inspected = 0;
            while (!queue.isEmpty() && inspected < 3000) {
                int id = queue.poll();
                if (!seen.add(id)) continue;
                android.view.accessibility.AccessibilityNodeInfo node =
                        provider.createAccessibilityNodeInfo(id);
                if (node == null) continue;
                inspected++;
                CharSequence label = node.getText() != null ? node.getText()
                        : node.getContentDescription();
                if (id != android.view.accessibility.AccessibilityNodeProvider.HOST_VIEW_ID
                        && label != null && VIEW_REPLIES.matcher(label).matches()) {
                    int actionId = id;
                    android.view.accessibility.AccessibilityNodeInfo cur = node;
                    for (int up = 0; up < 5 && cur != null && !cur.isClickable(); up++) {
                        long parent = (long) parentIdMethod().invoke(cur);
                        actionId = (int) (parent >> 32);
                        cur = provider.createAccessibilityNodeInfo(actionId);
                    }
                    boolean ok = cur != null && cur.isClickable()
                            && provider.performAction(actionId,
                            android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null);
                    logA11y("click '" + label + "' via "
                            + (actionId == id ? "itself" : "parent " + actionId)
                            + " -> " + ok);
                    if (ok) expanded++;
                }
                for (int i = 0; i < node.getChildCount(); i++) {
                    queue.add((int) (((long) childIdMethod.invoke(node, i)) >> 32));
                }
            }
            if (!a11yLogged) {
                a11yLogged = true;
                logA11y("nodes=" + inspected + " clicked=" + expanded);
            }
            if (expanded > 0) {
                ModuleLog.line(TAG + "load all: opened " + expanded + " reply thread(s)");
            }
            return expanded;
        } catch (Throwable t) {
            logA11y(String.valueOf(t.getCause() != null ? t.getCause() : t));
            return 0;
        }
    }

    private static Method parentIdMethod() throws NoSuchMethodException {
        if (parentIdMethod == null) {
            parentIdMethod = android.view.accessibility.AccessibilityNodeInfo.class
                    .getDeclaredMethod("getParentNodeId");
            parentIdMethod.setAccessible(true);
        }
        return parentIdMethod;
    }

    private static void logA11y(String message) {
        ModuleLog.line(TAG + "replies: " + message);
    }

    private static boolean isRecyclerView(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
        }
        return false;
    }

    /** scrollBy on a RecyclerView; a synthetic swipe for any other list. */
    private static void scrollDown(View list) {
        if (isRecyclerView(list.getClass())) {
            list.scrollBy(0, list.getHeight() * 3);
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // Upward swipe from 80% to 20% of the height.
        float fromY = list.getHeight() * 0.80f;
        float toY = list.getHeight() * 0.20f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(
                now, now, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0);
        list.dispatchTouchEvent(down);
        for (int i = 1; i <= 6; i++) {
            android.view.MotionEvent move = android.view.MotionEvent.obtain(
                    now, now + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * i / 6f, 0);
            list.dispatchTouchEvent(move);
            move.recycle();
        }
        android.view.MotionEvent up = android.view.MotionEvent.obtain(
                now, now + 70, android.view.MotionEvent.ACTION_UP, x, toY, 0);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
