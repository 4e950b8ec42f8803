package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.ghost.BulkUnsend;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.core.TextTranslator;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ghost.ThreadNames;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Adds rows to the DM long-press menu: download for voice messages and stickers, translate for
 * text messages and bulk unsend, and downloads DM media on Instagram's own save action.
 *
 * <p>Added rows are built with the row constructor and carry an existing action enum value
 * (COPY_TEXT for download, DEBUG for translate, REPORT_BUG_FOR_VISUAL_MEDIA for bulk unsend);
 * taps are caught in the dispatchers, in the compose click callbacks, or on the shown view.</p>
 */
public class VoiceMessageDownloadHook {

    private static final String TAG = "(IE|VoiceDL) ";
    private static final String MEDIA = "com.instagram.feed.media.Media";
    private static final String AUDIO_INFO = "com.instagram.api.schemas.AudioInfoIntf";
    private static final String ANIMATED_MEDIA = "com.instagram.model.direct.gifs.DirectAnimatedMedia";
    private static final String GIF_URL = "com.instagram.model.mediasize.GifUrlImpl";
    private static final String STORE_STICKER = "com.instagram.model.direct.stickerstore.DirectStoreSticker";
    private static final String TYPED_IMAGE_URL = "com.instagram.model.direct.stickerstore.TypedImageUrl";
    private static final String IMAGE_URL = "com.instagram.common.typedurl.ImageUrl";
    private static final String USER_CACHE = "com.instagram.user.model.UserCache";

    private static final String VIEW_MODEL = "com.instagram.direct.messagethread.messageactions.model.MessageActionsViewModel";
    private static final String ACTION_DATA =
            "com.instagram.direct.messagethread.interaction.longpressaction.LongPressActionData";
    private static final String TRANSLATE_CARRIER = "DEBUG";
    private static final String CARRIER = "COPY_TEXT";
    private static final String BULK_CARRIER = "REPORT_BUG_FOR_VISUAL_MEDIA";

    private static Method audioMapper;
    private static Class<?> audioInfoClass;
    private static Object copyTextAction;
    private static Class<?> messageClass;
    private static volatile Object lastMessage;
    private static volatile long lastMessageAt;
    private static volatile long lastTranslateAt;
    private static volatile Field labelFieldRef;
    private static volatile String pendingText;
    private static volatile String lastStickerUrl;
    private static volatile long lastDownloadAt;
    private static volatile String voiceMediaId;
    private static volatile Object pendingBulk;
    private static volatile long lastBulkAt;


    private static final List<WeakReference<Object>> userCaches =
            new CopyOnWriteArrayList<>();
    private static final Pattern URL_SIZE =
            Pattern.compile("[-.]w(\\d{2,5})h(\\d{2,5})");

    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            audioInfoClass = cl.loadClass(AUDIO_INFO);

            // Sticker classes. Missing ones only disable sticker download.
            try {
                animatedMediaClass = cl.loadClass(ANIMATED_MEDIA);
                gifUrlClass = cl.loadClass(GIF_URL);
                storeStickerClass = cl.loadClass(STORE_STICKER);
                typedImageUrlClass = cl.loadClass(TYPED_IMAGE_URL);
                imageUrlClass = cl.loadClass(IMAGE_URL);

                // User caches, used later to resolve a sender id to a username.
                XposedBridge.hookAllConstructors(cl.loadClass(USER_CACHE),
                        new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam p) {
                                JitGuard.tick(p.method);
                                userCaches.removeIf(r -> r.get() == null);
                                userCaches.add(new WeakReference<>(p.thisObject));
                            }
                        });
            } catch (Throwable e) {
                ModuleLog.line(TAG + "sticker classes: " + e);
            }

            // Lookups found on an earlier launch of this host build skip the searches.
            boolean cached = DexKitCache.isCacheValid();
            audioMapper = cached ? DexKitCache.loadMethod("VoiceDL_audioMapper", cl) : null;
            Method lookup = cached ? DexKitCache.loadMethod("VoiceDL_messageLookup", cl) : null;

            // Audio mapper: the Map that holds the playback URL.
            if (audioMapper == null) for (MethodData found : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings("audio_src_expiration_timestamp_us",
                                    "waveform_sampling_frequency_hz")
                            .returnType("java.util.Map")))) {
                Method m = found.getMethodInstance(cl);
                if (Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == audioInfoClass) {
                    audioMapper = m;
                    DexKitCache.saveMethod("VoiceDL_audioMapper", m);
                    break;
                }
            }

            // Message lookups: remember the last message resolved, so a menu
            // opened right after knows which message it belongs to.
            int lookups = 0;
            Iterator<MethodData> lk = lookup != null ? Collections.emptyIterator()
                    : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(": null_direct_message")))
                    .iterator();
            if (lk.hasNext()) {
                lookup = lk.next().getMethodInstance(cl);
                DexKitCache.saveMethod("VoiceDL_messageLookup", lookup);
            }
            if (lookup != null) {
                Class<?> owner = lookup.getDeclaringClass();
                messageClass = lookup.getReturnType();
                for (Method m : SafeReflect.methods(owner)) {
                    if (m.getReturnType() != messageClass) continue;
                    if (Modifier.isAbstract(m.getModifiers())) continue;
                    XposedBridge.hookMethod(m, new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            if (param.getResult() == null) return;
                            lastMessage = param.getResult();
                            lastMessageAt = System.currentTimeMillis();
                            // Static lookups pass their key on to bulk unsend.
                            if (param.thisObject == null && param.args.length > 0
                                    && !(param.args[0] instanceof String)) {
                                BulkUnsend.onLookup(param.args[0]);
                            }
                        }
                    });
                    lookups++;
                }
            }

            // ---- Factory overloads ------------------------------------------
            Class<?> viewModel = cl.loadClass(VIEW_MODEL);

            // The 11-parameter constructor builds a row; its third parameter
            // is the action enum.
            Class<?> actionDataClass = cl.loadClass(ACTION_DATA);
            Constructor<?> rowCtor = null;
            for (Constructor<?> c : SafeReflect.constructors(actionDataClass)) if (c.getParameterCount() == 11) rowCtor = c;
            if (rowCtor != null) {
                for (Object value : rowCtor.getParameterTypes()[2].getEnumConstants()) {
                    if (CARRIER.equals(((Enum<?>) value).name())) copyTextAction = value;
                }
            }

            int factories = 0;
            final Constructor<?> ctor = rowCtor;
            for (Method m : SafeReflect.methods(viewModel)) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (m.getReturnType() != viewModel) continue;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if ((!downloadEnabled() && !FeatureFlags.translateMessages
                                && !FeatureFlags.bulkUnsend) || ctor == null) return;

                        Object message = recentMessage();
                        String url = null;
                        String text = null;
                        if (message != null) {
                            url = downloadUrl(message);
                            // Same menu for every message type. Only add
                            // translate where there is nothing to download.
                            if (FeatureFlags.translateMessages && url == null) {
                                text = messageText(message);
                            }
                        }
                        ModuleLog.line(TAG + "menu: message=" + (message != null)
                                + " voice=" + (url != null) + " text=" + (text != null));
                        // Find the row list argument.
                        for (int i = 0; i < param.args.length; i++) {
                            Object arg = param.args[i];
                            if (!(arg instanceof List)) continue;
                            List<?> rows = (List<?>) arg;
                            if (rows.isEmpty() || !actionDataClass.isInstance(rows.get(0))) continue;

                            boolean bulk = FeatureFlags.bulkUnsend
                                    && BulkUnsend.ready()
                                    && hasRow(rows, "UNSEND");
                            if (url == null && text == null && !bulk) {
                                // Tell us what is here when nothing offers.
                                if (message != null && downloadEnabled()) dumpTypes(message);
                                return;
                            }
                            Object anchor = rows.get(0);
                            for (Object r : rows) {
                                String name = actionName(r);
                                if ("FORWARD".equals(name) || "REPLY".equals(name)
                                        || "PIN".equals(name) || "UNPIN".equals(name)) {
                                    anchor = r;
                                    break;
                                }
                            }
                            Context ctx = (param.args[0] instanceof Context)
                                    ? (Context) param.args[0] : null;
                            List<Object> rebuilt = new ArrayList<>(rows);
                            if (url != null || text != null) {
                                Object row = url != null
                                        ? buildRow(ctor, anchor, ctx, downloadLabel(),
                                        "instagram_download_outline_24", CARRIER)
                                        : buildRow(ctor, anchor, ctx, translateLabel(),
                                        "instagram_translate_pano_outline_24",
                                        TRANSLATE_CARRIER);
                                if (row != null) {
                                    rebuilt.add(row);
                                    if (url != null) {
                                        final String u = url;
                                        wireRowWhenShown(downloadLabel(), a -> startDownload(a, u));
                                    } else {
                                        // Kept for the tap.
                                        pendingText = text;
                                        wireRowWhenShown(translateLabel(), VoiceMessageDownloadHook::translate);
                                    }
                                }
                            }
                            if (bulk) {
                                // Anchor on Instagram's own unsend row.
                                Object own = anchor;
                                for (Object r : rows) if ("UNSEND".equals(actionName(r))) own = r;
                                Object bulkRow = buildRow(ctor, own, ctx, bulkLabel(), "", BULK_CARRIER);
                                if (bulkRow != null) {
                                    rebuilt.add(bulkRow);
                                    pendingBulk = message;
                                    wireRowWhenShown(bulkLabel(), VoiceMessageDownloadHook::bulkUnsend);
                                }
                            }
                            // Replace the row list only when rows were added.
                            if (rebuilt.size() > rows.size()) param.args[i] = rebuilt;
                            return;
                        }
                    }
                });
                factories++;
            }

            // ---- Dispatcher fallback ----------------------------------------
            // Action dispatcher, found by a string it uses.
            int dispatchers = 0;
            Iterator<MethodData> dp = DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings("DirectReportDailyPromptInteractor.reportDailyPrompt")))
                    .iterator();
            while (dp.hasNext()) {
                XposedBridge.hookMethod(dp.next().getMethodInstance(cl), new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        // Bulk unsend rows carry REPORT_BUG_FOR_VISUAL_MEDIA.
                        if (FeatureFlags.bulkUnsend
                                && hasAction(param.args, BULK_CARRIER)) {
                            Activity act = null;
                            for (Object a : param.args) {
                                if (a instanceof Activity) act = (Activity) a;
                            }
                            param.setResult(null);
                            bulkUnsend(act);
                            return;
                        }
                        // Translate rows carry DEBUG.
                        if (FeatureFlags.translateMessages && hasAction(param.args, TRANSLATE_CARRIER)) {
                            Activity act = null;
                            for (Object a : param.args) {
                                if (a instanceof Activity) act = (Activity) a;
                            }
                            ModuleLog.line(TAG + "dispatch: translate");
                            param.setResult(null);
                            translate(act);
                            return;
                        }
                        // DM media download on Instagram's own save action.
                        if (FeatureFlags.enableDmMediaDownload
                                && hasAction(param.args, "SAVE_MEDIA")) {
                            Object media = null;
                            Activity act = null;
                            for (Object a : param.args) {
                                if (a == null) {
                                } else if (messageClass != null && messageClass.isInstance(a)) {
                                    media = mediaOf(a);
                                } else if (a instanceof Activity) {
                                    act = (Activity) a;
                                }
                            }
                            if (media != null && act != null) {
                                param.setResult(null);
                                downloadDmMedia(act, media);
                                return;
                            }
                        }

                        if (!downloadEnabled()) return;
                        boolean saving = false;
                        Object message = null;
                        Activity act = null;
                        // Our download row carries COPY_TEXT; the message argument is
                        // used when present, else the last looked-up one.
                        for (Object a : param.args) {
                            if (a instanceof Enum && CARRIER.equals(((Enum<?>) a).name())) {
                                saving = true;
                            } else if (a != null
                                    && messageClass != null && messageClass.isInstance(a)) {
                                message = a;
                            } else if (a instanceof Activity) {
                                act = (Activity) a;
                            }
                        }
                        if (!saving) return;
                        if (message == null) message = recentMessage();
                        String url = message != null ? downloadUrl(message) : null;
                        if (url == null) return;
                        param.setResult(null);
                        startDownload(act, url);
                    }
                });
                dispatchers++;
            }

            // Row taps: static methods taking (row, ?, String).
            for (MethodData found : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .paramTypes(ACTION_DATA, null, "java.lang.String")))) {
                Method m = found.getMethodInstance(cl);
                if (!Modifier.isStatic(m.getModifiers())) continue;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if (!downloadEnabled() && !FeatureFlags.translateMessages
                                && !FeatureFlags.bulkUnsend) return;
                        Object row = null;
                        for (Object a : param.args) {
                            if (actionDataClass.isInstance(a)) row = a;
                        }
                        if (row == null) return;
                        if (isOurRow(row, bulkLabel(), BULK_CARRIER)) {
                            param.setResult(null);
                            bulkUnsend(null);
                            return;
                        }
                        if (isOurRow(row, translateLabel(), TRANSLATE_CARRIER)) {
                            ModuleLog.line(TAG + "row tap: translate");
                            param.setResult(null);
                            translate(null);
                            return;
                        }
                        if (downloadEnabled() && carriesDownloadAction(row)) {
                            Object message = recentMessage();
                            String url = message != null ? downloadUrl(message) : null;
                            ModuleLog.line(TAG + "row tap: voice=" + (url != null));
                            if (url == null) return;
                            startDownload(null, url);
                        }
                    }
                });
                dispatchers++;
            }

            // Action selection: instance methods taking (action enum, String).
            if (ctor != null) {
                String actionEnum = ctor.getParameterTypes()[2].getName();
                for (MethodData found : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .paramTypes(actionEnum, "java.lang.String").returnType("void")))) {
                    Method m;
                    try { m = found.getMethodInstance(cl); } catch (Throwable t) { continue; }
                    if (Modifier.isStatic(m.getModifiers()) || Modifier.isAbstract(m.getModifiers())) continue;
                    XposedBridge.hookMethod(m, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            if (FeatureFlags.bulkUnsend) {
                                Object a = param.args[0];
                                if (a instanceof Enum && BULK_CARRIER.equals(((Enum<?>) a).name())) {
                                    param.setResult(null);
                                    bulkUnsend(null);
                                    return;
                                }
                            }
                            if (FeatureFlags.translateMessages) {
                                Object a = param.args[0];
                                if (a instanceof Enum && TRANSLATE_CARRIER.equals(((Enum<?>) a).name())) {
                                    ModuleLog.line(TAG + "action selected: translate");
                                    param.setResult(null);
                                    translate(null);
                                    return;
                                }
                            }
                            if (!downloadEnabled()) return;
                            Object a = param.args[0];
                            if (a instanceof Enum && CARRIER.equals(((Enum<?>) a).name())) {
                                Object message = recentMessage();
                                String url = message != null ? downloadUrl(message) : null;
                                ModuleLog.line(TAG + "action selected via "
                                        + param.method.getDeclaringClass().getName()
                                        + ": voice=" + (url != null));
                                if (url == null) return;
                                param.setResult(null);
                                startDownload(null, url);
                            }
                        }
                    });
                    dispatchers++;
                }
            }

            // Compose menus: find the row's label field by probing the constructor,
            // then wrap the click callbacks of the methods that read that field.
            int composeRows = 0;
            try {
                Field label = null;
                for (Field f : SafeReflect.fields(actionDataClass)) {
                    if (f.getType() != String.class) continue;
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Class<?>[] pt = ctor.getParameterTypes();
                    Object enumArg = pt[1].isEnum() ? pt[1].getEnumConstants()[0] : null;
                    Object action = pt[2].getEnumConstants()[0];
                    ctor.setAccessible(true);
                    Object probe = ctor.newInstance(null, enumArg, action,
                            null, null, null, null, "\u0001ie", null, null, null);
                    f.setAccessible(true);
                    if ("\u0001ie".equals(f.get(probe))) { label = f; break; }
                }
                if (label != null) {
                    labelFieldRef = label;

                    String labelSig = "L" + ACTION_DATA.replace('.', '/') + ";->"
                            + label.getName() + ":Ljava/lang/String;";
                    Class<?> fn1 = cl.loadClass("kotlin.jvm.functions.Function1");
                    for (MethodData d : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                            .matcher(MethodMatcher.create().addUsingField(labelSig)))) {
                        if (!d.isMethod()) continue;
                        Method m;
                        try { m = d.getMethodInstance(cl); } catch (Throwable t) { continue; }
                        boolean takesFn = false;
                        for (Class<?> pt : m.getParameterTypes()) if (pt == fn1) takesFn = true;
                        if (!takesFn) continue;
                        XposedBridge.hookMethod(m, new XC_MethodHook() {
                            @Override protected void beforeHookedMethod(MethodHookParam p) {
                                JitGuard.tick(p.method);
                                if (!downloadEnabled() && !FeatureFlags.translateMessages
                                        && !FeatureFlags.bulkUnsend) return;
                                // Wrap each Function1 argument, so taps on our rows are
                                // handled before the original callback.
                                for (int i = 0; i < p.args.length; i++) {
                                    Object a = p.args[i];
                                    if (a == null || !fn1.isInstance(a)) continue;
                                    if (Proxy.isProxyClass(a.getClass())) continue; // already ours
                                    p.args[i] = Proxy.newProxyInstance(cl, new Class<?>[]{fn1},
                                            (proxy, method, methodArgs) -> {
                                                if (method.getName().equals("invoke")
                                                        && methodArgs != null && methodArgs.length == 1
                                                        && actionDataClass.isInstance(methodArgs[0])
                                                        && isOurRow(methodArgs[0], bulkLabel(), BULK_CARRIER)) {
                                                    dismissMenu();
                                                    bulkUnsend(null);
                                                    return null;
                                                }
                                                if (method.getName().equals("invoke")
                                                        && methodArgs != null && methodArgs.length == 1
                                                        && actionDataClass.isInstance(methodArgs[0])
                                                        && isOurRow(methodArgs[0], translateLabel(), TRANSLATE_CARRIER)) {
                                                    ModuleLog.line(TAG + "compose row tap: translate");
                                                    dismissMenu();
                                                    translate(null);
                                                    return null;
                                                }
                                                if (method.getName().equals("invoke")
                                                        && methodArgs != null && methodArgs.length == 1
                                                        && actionDataClass.isInstance(methodArgs[0])
                                                        && isOurRow(methodArgs[0], downloadLabel(), CARRIER)) {
                                                    // Resolve at tap time, not dispatch time.
                                                    Object message = recentMessage();
                                                    String url = message != null ? downloadUrl(message) : null;
                                                    ModuleLog.line(TAG + "compose row tap: voice="
                                                            + (url != null));
                                                    if (url != null) {
                                                        startDownload(null, url);
                                                        dismissMenu();
                                                        return null;
                                                    }
                                                }
                                                if (method.getDeclaringClass() == Object.class) {
                                                    if (method.getName().equals("equals"))
                                                        return proxy == methodArgs[0];
                                                    if (method.getName().equals("hashCode"))
                                                        return System.identityHashCode(proxy);
                                                    if (method.getName().equals("toString"))
                                                        return "IEWrappedClick";
                                                }
                                                return method.invoke(a, methodArgs);
                                            });
                                }
                            }
                        });
                        composeRows++;
                    }
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ compose rows: " + t + " / " + t.getCause());
            }

            ModuleLog.line(TAG + "compose row hooks=" + composeRows
                    + " (label field " + (composeRows >= 0 ? "ok" : "") + ")");

            ModuleLog.line(TAG + "✅ lookups=" + lookups + " factories=" + factories
                    + " dispatchers=" + dispatchers + " mapper=" + (audioMapper != null)
                    + " message=" + (messageClass != null ? messageClass.getName() : "?"));

            if (factories > 0 && dispatchers > 0) {
                FeatureStatusTracker.setHooked("VoiceDownload");
                if (animatedMediaClass != null && gifUrlClass != null) {
                    FeatureStatusTracker.setHooked("StickerDownload");
                }
                FeatureStatusTracker.setHooked("DmMediaDownload");
            }
            if (factories > 0 && labelFieldRef != null) {
                FeatureStatusTracker.setHooked("ChatTranslate");
            }
            BulkUnsend.install(bridge, cl, messageClass);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    // Waits for the shown row with this label (up to 25 tries, 80 ms apart) and sets its click listener.
    private static void wireRowWhenShown(String label, Consumer<Activity> action) {
        Activity act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        Handler h = new Handler(Looper.getMainLooper());
        int[] tries = {0};
        h.post(new Runnable() {
            @Override public void run() {
                View row = findRow(act.getWindow().getDecorView(), label);
                if (row == null) {
                    if (++tries[0] < 25) h.postDelayed(this, 80);
                    return;
                }
                // Run the action, then close the menu with back.
                row.setOnClickListener(x -> {
                    action.accept(act);
                    act.dispatchKeyEvent(new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    act.dispatchKeyEvent(new KeyEvent(
                            KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                });
                ModuleLog.line(TAG + "row wired (" + row.getClass().getSimpleName() + ")");
            }
        });
    }

    private static View findRow(View root, String label) {
        ArrayDeque<View> q = new ArrayDeque<>();
        q.push(root);
        while (!q.isEmpty()) {
            View v = q.pop();
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.isShown() && label.contentEquals(tv.getText())) {
                    // Climb up to four parents to the first clickable one.
                    View row = v;
                    for (int i = 0; i < 4; i++) {
                        ViewParent p = row.getParent();
                        if (!(p instanceof View)) break;
                        row = (View) p;
                        if (row.isClickable()) return row;
                    }
                    ViewParent p = tv.getParent();
                    return p instanceof View ? (View) p : v;
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) q.push(vg.getChildAt(i));
            }
        }
        return null;
    }


    // Username for the file name: the Media owner, the sender, the chat header, then the chat title.
    private static String voiceUsername(Object message) {
        try {
            // Depth and count are both capped, since the reachable set can be large.
            if (message != null) {
                Set<Object> seen = Collections
                        .newSetFromMap(new IdentityHashMap<>());
                ArrayDeque<Object[]> q = new ArrayDeque<>();
                q.add(new Object[]{message, 0});
                while (!q.isEmpty() && seen.size() < 200) {
                    Object[] pair = q.poll();
                    Object o = pair[0];
                    int depth = (Integer) pair[1];
                    if (o == null || !seen.add(o)) continue;
                    if (o.getClass().getName().equals(MEDIA)) {
                        // Media id, used as the file stamp.
                        try {
                            Object id = o.getClass().getMethod("getId").invoke(o);
                            if (id instanceof String && !((String) id).isEmpty())
                                voiceMediaId = ((String) id).split("_")[0];
                        } catch (Throwable ignored) { }
                        String u = FeedVideoDownloadHook.extractUsernameFromMediaObject(o);
                        if (u != null && !u.isEmpty()) return u;
                        continue;
                    }
                    if (depth >= 3) continue;
                    String pkg = o.getClass().getName();
                    if (!pkg.startsWith("X.") && !pkg.startsWith("com.instagram.")) continue;
                    for (Class<?> c = o.getClass(); c != null && c != Object.class;
                         c = c.getSuperclass()) {
                        for (Field f : SafeReflect.fields(c)) {
                            if (Modifier.isStatic(f.getModifiers())) continue;
                            if (f.getType().isPrimitive() || f.getType() == String.class) continue;
                            try {
                                f.setAccessible(true);
                                q.add(new Object[]{f.get(o), depth + 1});
                            } catch (Throwable ignored) { }
                        }
                    }
                }
            }
            // Numeric sender id resolved through the user caches.
            String u = senderUsername(message);
            if (u == null) u = chatUsername();
            if (u != null) return u;
            // Fall back to the chat title, sanitised for a file name.
            String title = ThreadNames
                    .resolve(CurrentThreadTracker.currentThreadId());
            if (title != null && !title.isEmpty()) {
                return title.replaceAll("[^\\p{L}\\p{N}._-]", "_");
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ username: " + t);
        }
        return "voice";
    }


    private static String senderUsername(Object message) {
        if (message == null || userCaches.isEmpty()) return null;
        try {
            List<Map<?, ?>> maps = new ArrayList<>();
            for (WeakReference<Object> r : userCaches) {
                Object cache = r.get();
                if (cache == null) continue;
                for (Field f : SafeReflect.fields(cache.getClass())) {
                    if (!Modifier.isStatic(f.getModifiers())
                            && Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object m = f.get(cache);
                        if (m instanceof Map) maps.add((Map<?, ?>) m);
                    }
                }
            }
            // Candidate ids: String or long fields holding digits only.
            for (Class<?> c = message.getClass(); c != null && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Class<?> t = f.getType();
                    if (t != String.class && t != long.class && t != Long.class) continue;
                    f.setAccessible(true);
                    Object v = f.get(message);
                    if (v == null) continue;
                    String id = v.toString();
                    if (id.length() < 3 || id.length() > 20
                            || !id.chars().allMatch(Character::isDigit)) continue;
                    for (Map<?, ?> m : maps) {
                        Object user = m.get(id);
                        if (user == null) {
                            try { user = m.get(Long.valueOf(id)); } catch (Throwable ignored) { }
                        }
                        if (user == null) continue;
                        String name = UserUtils.callUsernameGetter(user);
                        if (name != null && !name.isEmpty()) return name;
                    }
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ sender: " + t);
        }
        return null;
    }


    private static String chatUsername() {
        try {
            Activity act = UIHookManager.getCurrentActivity();
            if (act == null || act.getWindow() == null) return null;
            int id = act.getResources().getIdentifier("header_subtitle", "id", act.getPackageName());
            View sub = id != 0 ? act.getWindow().getDecorView().findViewById(id) : null;
            if (sub == null) return null;
            CharSequence cd = sub.getContentDescription();
            if (cd == null || cd.length() == 0) {
                if (sub instanceof TextView) cd = ((TextView) sub).getText();
            }
            String t = cd != null ? cd.toString().trim() : "";
            if (t.matches("[A-Za-z0-9._]{1,30}")) return t;
        } catch (Throwable ignored) { }
        return null;
    }

    // Whether a row is ours: matched by its label and its action name.
    private static boolean isOurRow(Object row, String label, String action) {
        try {
            return labelFieldRef != null && label.equals(labelFieldRef.get(row))
                    && action.equals(actionName(row));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String downloadLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null
                ? I18n.t(app, R.string.ig_dl_title) : "Download";
    }

    private static String translateLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? I18n.t(app, R.string.ig_chat_translate_row)
                : "Translate with app";
    }

    private static String bulkLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? I18n.t(app, R.string.ig_bulk_unsend_row) : "Unsend multiple";
    }

    private static void bulkUnsend(Activity act) {
        if (System.currentTimeMillis() - lastBulkAt < 1500) return;
        lastBulkAt = System.currentTimeMillis();
        Object message = pendingBulk != null ? pendingBulk : recentMessage();
        if (act == null) act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        final Activity a = act;
        // After the menu finishes closing.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> BulkUnsend.show(a, message), 250L);
    }

    // Whether the menu has a row for this action.
    private static boolean hasRow(List<?> rows, String action) {
        for (Object r : rows) {
            if (action.equals(actionName(r))) return true;
        }
        return false;
    }

    private static void translate(Context ctx) {
        // One tap can reach several hooks; drop repeats within 1.5 s.
        if (System.currentTimeMillis() - lastTranslateAt < 1500) return;
        lastTranslateAt = System.currentTimeMillis();
        String text = pendingText;
        if (text == null) {
            Object m = recentMessage();
            text = m != null ? messageText(m) : null;
        }
        if (text == null) return;
        if (ctx == null) ctx = UIHookManager.getCurrentActivity();
        final Context target = ctx != null ? ctx : AndroidAppHelper.currentApplication();
        final String t = text;
        // On the main thread.
        new Handler(Looper.getMainLooper())
                .post(() -> TextTranslator.translate(target, t));
    }

    /**
     * The text of a text or link message, or null.
     */
    public static String messageText(Object message) {
        try {
            List<String> found = new ArrayList<>();
            List<Object> nested = new ArrayList<>();
            boolean textKind = false;
            for (Class<?> c = message.getClass(); c != null && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(message);
                    if (v instanceof Enum
                            && ("TEXT".equals(((Enum<?>) v).name())
                            || "LINK".equals(((Enum<?>) v).name()))) {
                        textKind = true;
                    }
                    if (v instanceof String) {
                        String s = (String) v;
                        if (isTextLike(s)) found.add(s);
                    } else if (v != null
                            && (v.getClass().getName().startsWith("X.")
                            || v.getClass().getName().startsWith("com.instagram."))) {
                        nested.add(v);
                    }
                }
            }
            if (found.isEmpty()) return null;
            if (!textKind) return null;
            // Strings held by the nested objects.
            Set<String> payload = new HashSet<>();
            for (Object o : nested) {
                for (Class<?> c = o.getClass(); c != null && c != Object.class;
                     c = c.getSuperclass()) {
                    for (Field f : SafeReflect.fields(c)) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        if (f.getType() != String.class) continue;
                        try {
                            f.setAccessible(true);
                            Object v = f.get(o);
                            if (v instanceof String) payload.add((String) v);
                        } catch (Throwable ignored) { }
                    }
                }
            }
            // Candidates that recur or that a nested object also holds; the longest wins.
            Map<String, Integer> count = new HashMap<>();
            for (String s : found) count.merge(s, 1, Integer::sum);
            String best = null;
            for (String s : found) {
                if (count.get(s) <= 1 && !payload.contains(s)) continue;
                if (best == null || s.length() > best.length()) best = s;
            }
            // A lone candidate stands on its own.
            if (best == null && found.size() == 1) best = found.get(0);
            return best;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ text: " + t);
            return null;
        }
    }

    // Not blank, not a message id, not a number.
    private static boolean isTextLike(String s) {
        if (s == null || s.trim().isEmpty()) return false;
        if (s.startsWith("mid.")) return false;
        if (s.matches("[0-9]+")) return false;
        return true;
    }

    private static void dismissMenu() {
        Activity act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            // Press back to close the menu.
            act.dispatchKeyEvent(new KeyEvent(
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            act.dispatchKeyEvent(new KeyEvent(
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
    }

    private static void startDownload(Context ctx, String url) {
        // One tap can reach several hooks, so a second call within 1.5 s is dropped.
        if (System.currentTimeMillis() - lastDownloadAt < 1500) return;
        lastDownloadAt = System.currentTimeMillis();
        if (ctx == null) ctx = UIHookManager.getCurrentActivity();
        if (ctx == null) return;
        if (url.equals(lastStickerUrl)) { downloadSticker(ctx, url); return; }
        voiceMediaId = null;
        String user = voiceUsername(recentMessage());
        // The media id found while resolving the user, else the current time.
        String stamp = voiceMediaId != null ? voiceMediaId
                : String.valueOf(System.currentTimeMillis());
        String filename = FeedVideoDownloadHook
                .buildFilename(user, "voice", stamp, true).replace(".mp4", ".m4a");
        FeedVideoDownloadHook.downloadAudio(ctx, url, filename, user);
    }

    // Largest w..h size component in a CDN URL, 0 when there is none.
    private static long urlArea(String url) {
        Matcher m = URL_SIZE.matcher(url);
        long best = 0;
        while (m.find()) {
            best = Math.max(best, Long.parseLong(m.group(1)) * Long.parseLong(m.group(2)));
        }
        return best;
    }

    // Breadth-first search for the Media inside a message.
    private static Object mediaOf(Object message) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        q.add(new Object[]{message, 0});
        while (!q.isEmpty() && seen.size() < 300) {
            Object[] pair = q.poll();
            Object o = pair[0];
            int depth = (Integer) pair[1];
            if (o == null || !seen.add(o)) continue;
            if (o.getClass().getName().equals(MEDIA)) return o;
            if (depth >= 3) continue;
            String pkg = o.getClass().getName();
            if (!pkg.startsWith("X.") && !pkg.startsWith("com.instagram.")) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()
                            || f.getType() == String.class) continue;
                    try {
                        f.setAccessible(true);
                        q.add(new Object[]{f.get(o), depth + 1});
                    } catch (Throwable ignored) { }
                }
            }
        }
        return null;
    }

    private static void downloadDmMedia(Context ctx, Object media) {
        String user = FeedVideoDownloadHook.extractUsernameFromMediaObject(media);
        if (user == null || user.isEmpty()) user = voiceUsername(null);
        String name = null;
        try {
            Object id = media.getClass().getMethod("getId").invoke(media);
            if (id instanceof String && !((String) id).isEmpty()) {
                name = ((String) id).split("_")[0];
            }
        } catch (Throwable ignored) { }
        final String prefix = name != null ? name : String.valueOf(System.currentTimeMillis());
        final String username = user;
        IeToast.makeText(ctx,
                I18n.t(ctx, R.string.ig_toast_downloading),
                android.widget.Toast.LENGTH_SHORT).show();
        FeedVideoDownloadHook.executor.submit(() -> {
            try {
                List<String> urls =
                        FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, media);

                // A single photo: take the largest rendition when it beats the served size.
                if (urls.size() == 1
                        && !FeedVideoDownloadHook.isVideoUrl(urls.get(0))) {
                    Object[] best = StoryDownloadHook.largestImage(media);
                    long ig = urlArea(urls.get(0));
                    ModuleLog.line(TAG + "DM photo: largest=" + (best != null ? best[1] : null)
                            + " ig=" + ig);
                    if (best != null && ig > 0 && ((Integer) best[1]) > ig) {
                        urls.set(0, (String) best[0]);
                    }
                }
                ModuleLog.line(TAG + "DM media: " + urls.size() + " item(s), user=" + username);
                if (urls.isEmpty()) throw new IllegalStateException("no media URL");

                boolean anyVideo = false, anySaved = false;
                for (int i = 0; i < urls.size(); i++) {
                    String u = urls.get(i);
                    boolean vid = FeedVideoDownloadHook.isVideoUrl(u);
                    anyVideo |= vid;
                    String base = urls.size() > 1 ? prefix + "_" + (i + 1) : prefix;
                    anySaved |= FeedVideoDownloadHook.downloadAndSave(ctx, u,
                            FeedVideoDownloadHook.buildFilename(username, "dm", base, vid), vid, username);
                }
                final int msg = anyVideo ? R.string.ig_toast_video_saved : R.string.ig_toast_photo_saved;

                if (!anySaved) FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                        .makeText(ctx, I18n.t(ctx, msg), android.widget.Toast.LENGTH_SHORT).show());
            } catch (Throwable t) {
                ModuleLog.line(TAG + "DM media download failed: " + t);
                FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                        .makeText(ctx, I18n.t(ctx,
                                        R.string.ig_toast_download_failed, String.valueOf(t.getMessage())),
                                android.widget.Toast.LENGTH_SHORT).show());
            }
        });
    }

    // Name of the row's action enum; once the action enum type is known, only values of that type count.
    private static String actionName(Object row) {
        try {
            for (Field f : SafeReflect.fields(row.getClass())) {
                if (Modifier.isStatic(f.getModifiers()) || !f.getType().isEnum()) continue;
                f.setAccessible(true);
                Object v = f.get(row);
                if (!(v instanceof Enum)) continue;
                Class<?> declaring = ((Enum<?>) v).getDeclaringClass();
                if (declaring != (copyTextAction != null
                        ? copyTextAction.getClass() : declaring)) {
                    continue;
                }
                String n = ((Enum<?>) v).name();
                if (n.equals(n.toUpperCase()) && n.length() > 2) {
                    return n;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // Whether a row carries the download carrier action.
    private static boolean carriesDownloadAction(Object row) {
        for (Field f : SafeReflect.fields(row.getClass())) {
            if (Modifier.isStatic(f.getModifiers()) || !f.getType().isEnum()) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(row);
                if (v instanceof Enum && CARRIER.equals(((Enum<?>) v).name())) return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    // Logs the object-typed fields of a message nothing could be offered for.
    private static void dumpTypes(Object root) {
        try {
            StringBuilder out = new StringBuilder();
            for (Class<?> c = root.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(root);
                    if (v == null || v instanceof String || v instanceof Number
                            || v instanceof Boolean) continue;
                    out.append(f.getName()).append('=')
                            .append(v.getClass().getName()).append(' ');
                }
            }
            ModuleLog.line(TAG + "message fields: " + out);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "dump: " + t);
        }
    }

    private static boolean hasAction(Object[] args, String action) {
        for (Object a : args) {
            if (a instanceof Enum && action.equals(((Enum<?>) a).name())) return true;
        }
        return false;
    }

    // The last looked-up message, if it is less than 15 s old.
    private static Object recentMessage() {
        return System.currentTimeMillis() - lastMessageAt < 15000 ? lastMessage : null;
    }

    private static Object buildRow(Constructor<?> ctor, Object anchor,
                                   Context ctx, String label, String icon, String action) {
        try {
            Class<?>[] pt = ctor.getParameterTypes();
            if (copyTextAction == null) {
                for (Object value : pt[2].getEnumConstants()) {
                    if (CARRIER.equals(((Enum<?>) value).name())) {
                        copyTextAction = value;
                    }
                }
            }
            if (copyTextAction == null) return null;

            // Copy the anchor's value of the second parameter type and its icon id.
            Object listener = null;
            Object drawable = null;
            for (Field f : SafeReflect.fields(anchor.getClass())) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType() == pt[1] && listener == null) listener = f.get(anchor);
                if (f.getType() == Integer.class && drawable == null) {
                    drawable = f.get(anchor);
                }
            }

            Context res = ctx != null ? ctx : UIHookManager.getCurrentActivity();
            if (res != null) {
                int id = res.getResources().getIdentifier(icon, "drawable", res.getPackageName());
                if (id != 0) drawable = id;
            }

            ctor.setAccessible(true);
            Object carrier = copyTextAction;
            for (Object value : pt[2].getEnumConstants()) {
                if (action.equals(((Enum<?>) value).name())) carrier = value;
            }

            return ctor.newInstance(null, listener, carrier, null, null, drawable, null,
                    label, null, null, null);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ row: " + t);
            return null;
        }
    }

    private static boolean downloadEnabled() {
        return FeatureFlags.enableVoiceDownload || FeatureFlags.enableStickerDownload;
    }

    // Voice URL first, then a sticker URL.
    private static String downloadUrl(Object message) {
        String url = FeatureFlags.enableVoiceDownload ? audioUrl(message) : null;
        if (url == null && FeatureFlags.enableStickerDownload) {
            url = stickerUrl(message);
            // Remember which one this is, so the tap can pick the path.
            if (url != null) lastStickerUrl = url;
        }
        return url;
    }

    // Sticker classes, loaded at install.
    private static Class<?> animatedMediaClass, gifUrlClass;
    private static Class<?> storeStickerClass, typedImageUrlClass, imageUrlClass;
    static String stickerUrl(Object message) {
        if (animatedMediaClass == null || gifUrlClass == null) return null;
        try {
            Set<Object> seen = Collections
                    .newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Object[]> q = new ArrayDeque<>();
            q.add(new Object[]{message, 0});
            while (!q.isEmpty() && seen.size() < 300) {
                Object[] pair = q.poll();
                Object o = pair[0];
                int depth = (Integer) pair[1];
                if (o == null || !seen.add(o)) continue;

                // Store stickers: read their renditions.
                if (storeStickerClass != null && storeStickerClass.isInstance(o)) {
                    String fromStore = storeStickerUrl(o);
                    if (fromStore != null) return fromStore;
                    continue;
                }

                if (animatedMediaClass.isInstance(o)) {
                    // Prefer a .gif URL among the GifUrlImpl fields, else the first http URL.
                    String gif = null;
                    for (Field f : SafeReflect.fields(animatedMediaClass)) {
                        if (f.getType() != gifUrlClass) continue;
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        f.setAccessible(true);
                        Object gifUrl = f.get(o);
                        if (gifUrl == null) continue;
                        for (Field u : SafeReflect.fields(gifUrlClass)) {
                            if (u.getType() != String.class) continue;
                            if (Modifier.isStatic(u.getModifiers())) continue;
                            u.setAccessible(true);
                            Object v = u.get(gifUrl);
                            if (!(v instanceof String)) continue;
                            String s = (String) v;
                            if (!s.startsWith("http")) continue;
                            if (s.split("\\?", 2)[0].toLowerCase(Locale.ROOT)
                                    .endsWith(".gif")) return s;
                            if (gif == null) gif = s;
                        }
                    }
                    return gif;
                }

                if (depth >= 3) continue;

                String pkg = o.getClass().getName();
                if (!pkg.startsWith("X.") && !pkg.startsWith("com.instagram.")) continue;
                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : SafeReflect.fields(c)) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        if (f.getType().isPrimitive()) continue;
                        if (f.getType() == String.class) continue;
                        try {
                            f.setAccessible(true);
                            q.add(new Object[]{f.get(o), depth + 1});
                        } catch (Throwable ignored) { }
                    }
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ sticker url: " + t);
        }
        return null;
    }

    // The largest http rendition of a store sticker.
    private static String storeStickerUrl(Object sticker) throws ReflectiveOperationException {
        if (typedImageUrlClass == null || imageUrlClass == null) return null;
        String best = null;
        long bestPixels = -1;
        for (Field f : SafeReflect.fields(storeStickerClass)) {
            if (f.getType() != typedImageUrlClass) continue;
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object set = f.get(sticker);
            if (set == null) continue;
            Object url = null;
            String name = null;
            for (Field g : SafeReflect.fields(typedImageUrlClass)) {
                if (Modifier.isStatic(g.getModifiers())) continue;
                g.setAccessible(true);
                if (g.getType() == String.class) name = (String) g.get(set);
                else if (imageUrlClass.isAssignableFrom(g.getType())) url = g.get(set);
            }
            if (url == null) continue;

            String s = (String) imageUrlClass.getMethod("getUrl").invoke(url);
            long pixels = (long) (Integer) imageUrlClass.getMethod("getWidth").invoke(url)
                    * (Integer) imageUrlClass.getMethod("getHeight").invoke(url);
            ModuleLog.line(TAG + "store sticker: " + name + " " + pixels + " " + s);
            if (s == null || !s.startsWith("http")) continue;
            if (pixels > bestPixels) { bestPixels = pixels; best = s; }
        }
        return best;
    }

    private static void downloadSticker(Context ctx, String url) {
        String user = voiceUsername(recentMessage());
        String name = FeedVideoDownloadHook.buildFilename(
                user, "sticker", String.valueOf(System.currentTimeMillis()), false);
        IeToast.makeText(ctx,
                        I18n.t(ctx, R.string.ig_toast_downloading),
                        android.widget.Toast.LENGTH_SHORT).show();
        FeedVideoDownloadHook.executor.submit(() -> {
            try {
                if (!FeedVideoDownloadHook.downloadAndSave(ctx, url, name, false, user)) {
                    FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                            .makeText(ctx, I18n.t(ctx, R.string.ig_toast_photo_saved),
                                    android.widget.Toast.LENGTH_SHORT).show());
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "sticker download failed: " + t);
                FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                        .makeText(ctx, I18n.t(
                                        ctx, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())),
                                        android.widget.Toast.LENGTH_SHORT).show());
            }
        });
    }

    static String audioUrl(Object message) {
        if (audioMapper == null || audioInfoClass == null) return null;
        try {
            Set<Object> seen = Collections
                    .newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Object[]> q = new ArrayDeque<>();
            q.add(new Object[]{message, 0});
            while (!q.isEmpty() && seen.size() < 300) {
                Object[] pair = q.poll();
                Object o = pair[0];
                int depth = (Integer) pair[1];
                if (o == null || !seen.add(o)) continue;

                // Audio info: map it and read "audio_src".
                if (audioInfoClass.isInstance(o)) {
                    Object m = audioMapper.invoke(null, o);
                    Object url = (m instanceof Map) ? ((Map<?, ?>) m).get("audio_src") : null;
                    if (url instanceof String && ((String) url).startsWith("http")) {
                        return (String) url;
                    }
                    continue;
                }

                // Media exposes its audio info through no-argument getters.
                if (o.getClass().getName().equals(MEDIA)) {
                    for (Method m : SafeReflect.publicMethods(o.getClass())) {
                        if (m.getParameterCount() == 0 && m.getReturnType() == audioInfoClass) {
                            try {
                                q.add(new Object[]{m.invoke(o), depth + 1});
                            } catch (Throwable ignored) { }
                        }
                    }
                    continue;
                }

                if (depth >= 3) continue;

                // Only walk Instagram's own classes.
                String pkg = o.getClass().getName();
                if (!pkg.startsWith("X.") && !pkg.startsWith("com.instagram.")) continue;

                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : SafeReflect.fields(c)) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        // Scalars and strings cannot hold an audio object.
                        if (f.getType().isPrimitive()) continue;
                        if (f.getType() == String.class) continue;
                        try {
                            f.setAccessible(true);
                            q.add(new Object[]{f.get(o), depth + 1});
                        } catch (Throwable ignored) { }
                    }
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ audio url: " + t);
        }
        return null;
    }
}
