/*
 * Exports the DM thread that is open in the host app as one HTML page, using the host's own
 * message store and JSON serialiser, which install resolves through the DexKit cache or by
 * structural search. install hooks every constructor of the store class so that live stores
 * collect in a weak map, and it registers a header-menu entry on each opened thread. Tapping the
 * entry opens a dialog, can jump to the first message, and then starts a worker thread. The worker
 * finds the store that refers to the thread id, lists and serialises its messages, maps user ids
 * to usernames, and builds the page. The page is either handed to the companion save service or
 * written locally with its media. Some static state is shared between steps: install fills the
 * reflected methods, the dialog updates loadAll and downloadMedia, and participants sets selfId,
 * which chatUsername and the alignment step read later in the same export.
 */
package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateUtils;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.FeedVideoDownloadHook;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.ExportBrand;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ghost.ThreadNames;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.ipc.LegacyBrokerPayload;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Ghost mode - export the open DM conversation to an offline HTML file.
 *
 * <p>This reads the conversation that is already loaded in Instagram's own local message store
 * and serialises each message to JSON with the app's own serialiser. The local store only holds
 * what has been loaded, so "load all" first jumps to the first message before exporting.</p>
 *
 * <p>Output is a single self-contained HTML file (chat colors, sender alignment, date separators,
 * system notices), optionally with the downloaded media. With a custom save location the export is
 * handed to the companion app's save service; otherwise it is written locally.</p>
 *
 * <p>The serialiser classes are obfuscated, so they are resolved structurally via DexKit and field
 * reads are name-agnostic.</p>
 */
public class ChatExportHook {

    private static final String TAG = "(IE|ChatExport) ";
    private static final String BTN_TAG = "ie_chat_export_btn";

    /**
     * Matched by exact class name in participants, so only instances of exactly this class count
     * as the session; a subclass would not match.
     */
    private static final String SESSION = "com.instagram.common.session.UserSession";
    /**
     * Also matched by exact class name; each match becomes one id-to-username pair in the
     * participants map.
     */
    private static final String USER = "com.instagram.user.model.User";

    /** Messages reader method ({@code ArrayList x(boolean)}) on the conversation store class. */
    private static Method messagesMethod;
    /** Static two-argument JSON serialiser: {@code (jsonWriter, message)}. */
    private static Method serializer;
    /** Factory method producing the serialiser's JSON writer from a {@code java.io.Writer}. */
    private static Method factoryWriterMethod;
    /**
     * Declaring class of factoryWriterMethod. It must have a public no-argument constructor,
     * because toJson builds a new instance for every message it serialises.
     */
    private static Class<?> factoryClass;

    // Live conversation stores, weakly keyed so closed threads can be collected.
    private static final Map<Object, Boolean> STORES =
            java.util.Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    /**
     * The dialog's last choices, kept for the life of the process and used as the checkbox
     * defaults the next time it opens. Both default to true.
     */
    private static boolean loadAll = true;
    private static boolean downloadMedia = true;

    /**
     * Resolves the three reflected members, hooks the store constructors and registers the menu
     * listener, in that order. Cached methods are used where present and searches fill the rest.
     */
    @SuppressWarnings("unchecked")
    public void install(DexKitBridge bridge, ClassLoader classLoader) {
        // A Throwable from any step is caught below and logged. If it is thrown before the last
        // statement, the thread-open listener is never registered, so no export entry appears.
        try {
            // Lookups found on an earlier launch of this host build skip the searches.
            boolean cached = DexKitCache.isCacheValid();
            // Each cached lookup can come back null on its own, so one launch may mix cached
            // methods with freshly searched ones.
            Method cachedMessages = cached ? DexKitCache.loadMethod("ChatExport_messages", classLoader) : null;
            serializer = cached ? DexKitCache.loadMethod("ChatExport_serializer", classLoader) : null;
            Method cachedFactory = cached ? DexKitCache.loadMethod("ChatExport_factory", classLoader) : null;

            // 1) Conversation store - message ArrayList is returned from one specific method.
            Class<?> storeClass = cachedMessages != null ? cachedMessages.getDeclaringClass() : null;
            // The store class is the declaring class of the first method that uses the
            // unseen-count string. The loop stops after the first result.
            if (storeClass == null) for (MethodData m : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings("getUnseenMessageCount directMessage is null")))) {
                storeClass = classLoader.loadClass(m.getClassName());
                break;
            }
            // Without a store class nothing is hooked and no menu entry is registered, because the
            // method returns before the listener is added.
            if (storeClass == null) {
                ModuleLog.line(TAG + "❌ message store not found");
                return;
            }
            // Every method is scanned without a break, so when several match the last one in
            // reflection order wins. The return type must be exactly ArrayList, not a subclass,
            // and the single parameter must be a primitive boolean.
            for (Method m : SafeReflect.methods(storeClass)) {
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == 1 && pt[0] == boolean.class && m.getReturnType() == ArrayList.class) {
                    messagesMethod = m;
                }
            }
            // Only stores constructed after these hooks are installed reach STORES. A conversation
            // store that already existed is never registered, and findStore cannot see it.
            for (Constructor<?> c : SafeReflect.constructors(storeClass)) {
                XposedBridge.hookMethod(c, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        // The Boolean value is never read; the map serves as a weak set of store
                        // instances, and findStore takes a snapshot of its keys.
                        STORES.put(p.thisObject, true);
                    }
                });
            }

            // 2) Static two-param serialiser using "timestamp_in_micro" + "client_context".
            if (serializer == null) for (MethodData m : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings("timestamp_in_micro", "client_context")
                            .returnType("void").paramCount(2)))) {
                // Non-static candidates are skipped, because toJson calls the serialiser with a
                // null receiver.
                Method c = m.getMethodInstance(classLoader);
                if (java.lang.reflect.Modifier.isStatic(c.getModifiers())) {
                    serializer = c;
                    break;
                }
            }
            // A cached factory is used even when the serialiser itself came from a fresh search in
            // this launch.
            if (cachedFactory != null) {
                factoryWriterMethod = cachedFactory;
                factoryClass = cachedFactory.getDeclaringClass();
            } else if (serializer != null) {
                // The factory search looks for a method that takes exactly a java.io.Writer and
                // returns exactly this writer type.
                Class<?> writerType = serializer.getParameterTypes()[0]; // JSON writer type, built from a java.io.Writer
                for (MethodData m : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                        .matcher(MethodMatcher.create().paramTypes("java.io.Writer").returnType(writerType.getName())))) {
                    Method c = m.getMethodInstance(classLoader);
                    // Only instance methods are kept, because toJson calls the factory method on a
                    // newly constructed object.
                    if (java.lang.reflect.Modifier.isStatic(c.getModifiers())) continue;
                    // getConstructor succeeds only for a public no-argument constructor, the same
                    // constructor toJson calls later, so a class without one is skipped here.
                    try { c.getDeclaringClass().getConstructor(); } catch (NoSuchMethodException ignored) { continue; }
                    factoryWriterMethod = c;
                    factoryClass = c.getDeclaringClass();
                    break;
                }
            }

            // The messages reader is called later from the worker thread on a store instance, and
            // it may not be public.
            if (messagesMethod != null) messagesMethod.setAccessible(true);
            ModuleLog.line(TAG + "✅ store " + storeClass.getName()
                    + " messages=" + (messagesMethod != null)
                    + " serializer=" + (serializer != null)
                    + " factory=" + (factoryClass != null ? factoryClass.getName() : "none"));
            // The hooked status is set and the cache is written only when all three members
            // resolved, so an incomplete result is searched again on the next launch.
            if (messagesMethod != null && serializer != null && factoryClass != null) {
                FeatureStatusTracker.setHooked("ChatExport");
                DexKitCache.saveMethod("ChatExport_messages", messagesMethod);
                DexKitCache.saveMethod("ChatExport_serializer", serializer);
                DexKitCache.saveMethod("ChatExport_factory", factoryWriterMethod);
            }
            // The entry is added once the opened thread's header is shown.
            CurrentThreadTracker.addListener((activity, threadId) ->
                    ThreadHeaderMenu.whenShown(() -> inject(activity)));
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** False while the thread header is not shown yet, so the caller retries. */
    static boolean inject(final Activity activity) {
        // Returns true, meaning done, when the feature flag is off or the entry is already
        // present. This stops the caller from retrying and avoids a second "export" entry on
        // repeated calls.
        if (!FeatureFlags.chatExport || ThreadHeaderMenu.has(activity, "export")) return true;
        // The entry is keyed "export" for the has-check above, and tapping it opens the options
        // dialog for the same activity.
        return ThreadHeaderMenu.add(activity, "export",
                I18n.t(activity, R.string.ig_chat_export), () -> ask(activity));
    }

    /**
     * Builds the options dialog. Its checkboxes start from the choices remembered in loadAll and
     * downloadMedia.
     */
    private static void ask(final Activity activity) {
        IeDialog dialog = new IeDialog(activity).title(
                I18n.t(activity, R.string.ig_chat_export));
        final CheckBox loadFull = dialog.checkBox(I18n.t(activity, R.string.ig_chat_export_load_all), loadAll);
        final CheckBox media = dialog.checkBox(I18n.t(activity, R.string.ig_chat_export_media), downloadMedia);
        // The cancel button has a null action, so it only closes the dialog and leaves the
        // remembered choices unchanged.
        dialog.secondary(I18n.t(activity, R.string.ig_dialog_cancel), null);
        // Both choices are saved before the export starts, so the next dialog shows them even if
        // this export fails.
        dialog.primary(I18n.t(activity, R.string.ig_chat_export), () -> {
            loadAll = loadFull.isChecked();
            downloadMedia = media.isChecked();
            if (loadAll) {
                // The export runs as the jump's completion callback, because the store only holds
                // messages that have already been loaded.
                JumpToFirstMessageHook.run(activity, () -> export(activity));
            } else {
                export(activity);
            }
        });
        dialog.show();
    }

    /**
     * Runs on the caller's thread until the worker starts. Store lookup and the toasts happen
     * here; message reading, serialising, network and file writes happen on the worker.
     */
    private static void export(final Activity activity) {
        String threadId = CurrentThreadTracker.currentThreadId();
        if (threadId == null) {
            // A failing get() is swallowed, which leaves threadId null. findStore then returns
            // null, and the "nothing to export" toast is shown.
            try { threadId = UnsentThreadButtonHook.openThread.get(); } catch (Throwable ignored) {}
        }
        final Object store = findStore(threadId);
        ModuleLog.line(TAG + "export thread=" + threadId + " store=" + (store != null));
        // The export stops early when no registered store refers to this thread id, or when
        // install never found the messages reader.
        if (store == null || messagesMethod == null) {
            IeToast.makeText(activity, I18n.t(activity, R.string.ig_chat_export_none), Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied into a local so that a later dialog change does not affect this export while it
        // is running.
        final boolean includeMedia = downloadMedia;
        IeToast.makeText(activity, I18n.t(activity, R.string.ig_chat_export_working), Toast.LENGTH_SHORT).show();

        // The lambda needs an effectively final copy, because threadId may be reassigned above.
        final String threadIdFinal = threadId;
        // Worker thread. Everything it shows in the UI goes through a main-looper Handler post.
        new Thread(() -> {
            try {
                @SuppressWarnings("unchecked")
                List<Object> messages = (List<Object>) messagesMethod.invoke(store, true);
                // participants also resets and sets selfId, which chatUsername and the self
                // detection further down read, so this call must come first.
                Map<String, String> names = participants(store);
                // Thread title as shown in the DM list; header text and fallback file name.
                String title = threadIdFinal != null ? ThreadNames.resolve(threadIdFinal) : null;
                if (title == null || title.isEmpty()) title = "chat";
                // Conversation owner = the other participant.
                String owner = chatUsername(messages, names);
                // stampFmt uses Locale.US so the file-name stamp always has ASCII digits. The
                // other two follow the device locale because they are shown to the reader. Each
                // export creates its own formatters, which are used only on this thread.
                SimpleDateFormat stampFmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                SimpleDateFormat dayFmt = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.getDefault());
                SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                String stamp = stampFmt.format(new Date());
                // Prefer the other participant's username; keep only filename-safe characters.
                String chatName = (owner != null ? owner : title).replaceAll("[^A-Za-z0-9._-]", "_");
                // base has the form chat_<name>_<yyyyMMdd_HHmmss>. It serves as the export folder
                // name, as the companion subdir after "chats/", and as the stem of the HTML file
                // name.
                String base = "chat_" + chatName + "_" + stamp;
                String htmlFile = base + ".html";

                // Serialise each message once; keep the raw object for the reply lookup.
                List<Object[]> rows = new ArrayList<>(); // {rawMessage, json}
                // Maps item_id to JSON for the reply lookup. Messages with no item_id are left
                // out, and on a duplicate id the later message wins.
                Map<String, JSONObject> byItemId = new HashMap<>();
                for (Object o : messages) {
                    JSONObject j = toJson(o);
                    // Messages that are not of the serialiser's model class, or that fail to
                    // serialise, are dropped. From here on, index i refers to rows, not to the
                    // original message list.
                    if (j == null) continue;
                    rows.add(new Object[]{o, j});
                    String id = j.optString("item_id", "");
                    if (!id.isEmpty()) byItemId.put(id, j);
                }

                // Resolve media URLs up front and give each a stable name (0001_<kind><ext>) and
                // mime, shared by the companion hand-off and the local writer.
                final Map<Integer, String[]> media = new HashMap<>(); // index -> {fileName, type}
                final List<String> mediaUrls = new ArrayList<>();
                final List<String> mediaNames = new ArrayList<>();
                final List<String> mediaMimes = new ArrayList<>();
                // File numbers follow row order starting at 1. For example, if the third row is a
                // video, its file is "0003_video.mp4". A voice URL ending in ".webm" maps to
                // audio/webm and the file ends in ".webm", while other voice URLs map to audio/mp4
                // and end in ".m4a".
                if (includeMedia) {
                    for (int i = 0; i < rows.size(); i++) {
                        JSONObject j = (JSONObject) rows.get(i)[1];
                        String type = j.optString("item_type", "");
                        String[] m = mediaForMessage(j, type);
                        // Only https URLs are collected, so a message whose resolved URL uses
                        // another scheme gets no media file and is shown as a description instead.
                        if (m == null || !m[0].startsWith("https://")) continue;
                        // m[2] only selects the MIME type, and the extension is then taken from
                        // that type. For example, a preview URL ending ".jpeg" gives image/jpeg
                        // and is saved as ".jpg".
                        String mime = mimeFor(m[1], m[2]);
                        String fname = String.format(Locale.US, "%04d_%s%s", i + 1, m[1], extForMime(mime));
                        // Keyed by row index and read by messageHtml. The bare file name is used
                        // as a relative src, so the page shows the media only while it sits in the
                        // same folder as the files, which both writers use.
                        media.put(i, new String[]{fname, m[1]});
                        mediaUrls.add(m[0]);
                        mediaNames.add(fname);
                        mediaMimes.add(mime);
                    }
                }

                // self is the display name whose messages are right-aligned. It stays null when no
                // rule below applies, and then every message is drawn on the left.
                String self = null;
                java.util.LinkedHashSet<String> speakers = new java.util.LinkedHashSet<>();
                for (Object[] row : rows) {
                    JSONObject j = (JSONObject) row[1];
                    // An unknown sender id maps to "", so speakers can hold a blank entry, which
                    // also counts toward the size check below.
                    speakers.add(names.getOrDefault(j.optString("user_id", ""), ""));
                }
                // names.get returns null when the session user's id was not among the User objects
                // found, which leads to the two-speaker fallback.
                if (selfId != null) self = names.get(selfId);
                // With exactly two speakers, self is the non-blank name that differs from the
                // title, ignoring case; if both qualify, the later one wins. For example, speakers
                // {alice, bob} with the title "alice" give self "bob".
                if (self == null && speakers.size() == 2) {
                    for (String s : speakers) if (!s.isEmpty() && !s.equalsIgnoreCase(title)) self = s;
                }

                StringBuilder body = new StringBuilder();
                Map<String, Integer> counts = new java.util.LinkedHashMap<>();
                // lastDay starts at -1 so the first timestamped message always gets a date
                // separator. first and last hold the header's time range.
                int msgs = 0; long lastDay = -1, first = 0, last = 0;
                for (int i = 0; i < rows.size(); i++) {
                    Object[] row = rows.get(i);
                    JSONObject j = (JSONObject) row[1];
                    String userId = j.optString("user_id", "");
                    // Senders missing from the participants map are shown by their raw user id,
                    // both in the bubbles and in the count chips.
                    String from = names.getOrDefault(userId, userId);
                    // counts keeps the order of first appearance, so the header chips list senders
                    // in the order they first spoke.
                    counts.merge(from, 1, Integer::sum);
                    long ts = timestampMs(j);
                    // Messages without a parseable timestamp get no separator and do not change
                    // the header range.
                    if (ts > 0) {
                        if (first == 0) first = ts;
                        last = ts;
                        // The day number is taken in local time: the zone offset at that instant
                        // is added, then the value is divided by 86,400,000. For example, with a
                        // +2h offset, a message at 23:30 UTC falls at 01:30 local time and lands
                        // on the next day number, so it gets a new separator.
                        long day = (ts + java.util.TimeZone.getDefault().getOffset(ts)) / DateUtils.DAY_IN_MILLIS;
                        if (day != lastDay) {
                            lastDay = day;
                            body.append("<div class=date-sep><span>").append(esc(dayFmt.format(new Date(ts)))).append("</span></div>");
                        }
                    }
                    // A message is right-aligned when its display name equals self, so two users
                    // sharing a username would both be drawn on the right.
                    body.append(messageHtml(j, self != null && from.equals(self), from, ts,
                            repliedTo(row[0], j.optString("item_id", ""), byItemId), names,
                            media.get(i), timeFmt));
                    msgs++;
                }

                // The page is built as one string and embeds its own stylesheet, so it needs no
                // external files apart from the media.
                StringBuilder html = new StringBuilder();
                html.append("<!doctype html><html><head><meta charset=utf-8>")
                        .append("<meta name=viewport content=\"width=device-width,initial-scale=1\">")
                        .append("<title>").append(esc(title)).append("</title><style>")
                        .append(CHAT_CSS)
                        .append("</style></head><body><div class=wrap>")
                        .append(ExportBrand.htmlBanner("Chat export"))
                        .append("<div class=head><h1>").append(esc(title))
                        .append(owner != null && !owner.equalsIgnoreCase(title)
                                ? " <span class=sub>@" + esc(owner) + "</span>" : "")
                        .append("</h1><div class=sub>").append(msgs).append(" messages");
                // first and last are the first and last timestamps in row order, not the minimum
                // and maximum, so the range assumes the store lists messages chronologically.
                if (first > 0) html.append(" · ").append(timeFmt.format(new Date(first)))
                        .append(" – ").append(timeFmt.format(new Date(last)));
                html.append("</div><div class=chips>");
                // One chip per display name with its message count, for example "bob · 12".
                for (Map.Entry<String, Integer> e : counts.entrySet())
                    html.append("<span class=chip>").append(esc(e.getKey()))
                            .append(" · ").append(e.getValue()).append("</span>");
                html.append("</div></div>")
                        .append(body)
                        .append(ExportBrand.htmlFooter())
                        .append("</div></body></html>");

                // With a custom save location, hand the whole export (HTML + resolved media URLs)
                // to the companion app's save service.
                String customUri = FeatureFlags.downloaderCustomUri;
                // A hand-off the broker accepts returns early and nothing is written locally. One it
                // refuses (over its size caps) throws in validate, as does any failure building the
                // intent, and falls through to the local writer below.
                if (customUri != null && !customUri.isEmpty()) {
                    // Every failure in this block, including a refusal from the validate call, is
                    // caught below and falls through to the local writer.
                    try {
                        android.content.Intent intent = new android.content.Intent();
                        // The explicit component targets the save service inside the module's own
                        // package, not a component of the host app.
                        intent.setClassName("ps.reso.instaeclipse",
                                "ps.reso.instaeclipse.mods.media.DownloadSaveService");
                        intent.putExtra("chatExportSubdir", "chats/" + base);
                        intent.putExtra("htmlFilename", htmlFile);
                        // The whole page travels inside the intent as Base64 without line breaks,
                        // so its size counts toward the payload checks that validate applies.
                        intent.putExtra("htmlB64", android.util.Base64.encodeToString(
                                html.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
                        intent.putExtra("saveUri", customUri);
                        intent.putExtra("messageCount", msgs);
                        // The three media arrays are parallel, so index k in each describes the
                        // same file. They are omitted completely when nothing was resolved.
                        if (!mediaUrls.isEmpty()) {
                            intent.putExtra("mediaUrls", mediaUrls.toArray(new String[0]));
                            intent.putExtra("mediaNames", mediaNames.toArray(new String[0]));
                            intent.putExtra("mediaMimes", mediaMimes.toArray(new String[0]));
                        }
                        // The bridge reports a refused request only through its callback, after this
                        // writer is gone, so the broker's own checks run here first.
                        LegacyBrokerPayload.validate(intent.getExtras());
                        // The callback's thread is not known here, so a non-null message is posted
                        // to the main looper before it is shown. A null message shows nothing.
                        CompanionBridge.downloadLegacy(activity, intent, uiMsg -> {
                            if (uiMsg == null) return;
                            new Handler(Looper.getMainLooper()).post(() ->
                                    IeToast.makeText(activity, uiMsg, Toast.LENGTH_LONG).show());
                        });
                        ModuleLog.line(TAG + "delegated export (" + msgs + " msgs, " + mediaUrls.size()
                                + " media) to companion service: " + base);
                        // Returning here skips both the local writing and the local completion
                        // toast; any result is reported through the bridge callback.
                        return;
                    } catch (Throwable delegateEx) {
                        // The delegate exception is logged and execution continues below, so the
                        // same export is written locally instead.
                        ModuleLog.line(TAG + "delegate failed, writing locally: " + delegateEx);
                    }
                }

                // Local fallback: no save location set, or the companion hand-off failed.
                int sent = msgs;
                // Counts only media that were both downloaded and copied, so it can be smaller
                // than mediaUrls.size().
                int mediaOk = 0;
                // Each file is downloaded to a temp file in the cache directory, then copied into
                // the export folder. An error on one item skips only that item.
                for (int i = 0; i < mediaUrls.size(); i++) {
                    File tmp = null;
                    try {
                        // A null suffix makes createTempFile use ".tmp". The temp name does not
                        // matter, because the copy uses mediaNames.
                        tmp = File.createTempFile("ie_chat_media", null, activity.getCacheDir());
                        boolean ok;
                        try (FileOutputStream out = new FileOutputStream(tmp)) {
                            ok = httpGet(mediaUrls.get(i), out);
                        }
                        // A failed or empty download is skipped. The finally block below still
                        // deletes its temp file.
                        if (!ok || tmp.length() <= 0) continue;
                        // Copy the downloaded file into the chat's export folder.
                        try (FileInputStream in = new FileInputStream(tmp);
                             OutputStream out = FeedVideoDownloadHook.openChatExportFile(
                                     activity, base, mediaNames.get(i), mediaMimes.get(i))) {
                            // The copy uses a 32 KiB buffer, the same size httpGet uses.
                            byte[] buf = new byte[32 * 1024];
                            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                            mediaOk++;
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // Runs on every path, including skips and exceptions, so no temp file is
                        // left in the cache directory.
                        if (tmp != null) tmp.delete();
                    }
                }

                // Write the HTML page into the same export folder.
                try (OutputStream out = FeedVideoDownloadHook.openChatExportFile(activity, base, htmlFile, "text/html")) {
                    // The page is written after the media. If this write throws, the outer catch
                    // shows the failure toast even though some media may already be saved.
                    out.write(html.toString().getBytes(StandardCharsets.UTF_8));
                }

                ModuleLog.line(TAG + "exported locally " + sent + " messages, " + mediaOk
                        + " media to " + base);
                // Effectively final copy for the posted lambda.
                int mediaFinal = mediaOk;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // With at least one media file the toast names the folder base; without any it
                    // names the HTML file.
                    if (mediaFinal > 0) {
                        IeToast.makeText(activity, I18n.t(activity, R.string.ig_chat_export_done_media,
                                sent, mediaFinal, base), Toast.LENGTH_LONG).show();
                    } else {
                        IeToast.makeText(activity, I18n.t(activity, R.string.ig_chat_export_done,
                                sent, htmlFile), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Throwable t) {
                // Catches anything from the message reading through the local writing, such as a
                // reflection failure or a failed HTML write.
                ModuleLog.line(TAG + "❌ export: " + t);
                // getMessage can be null; String.valueOf turns that into the text "null" for the
                // toast.
                new Handler(Looper.getMainLooper()).post(() ->
                        IeToast.makeText(activity, I18n.t(activity, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /** Stream a URL to {@code out}. Returns success; closes the connection. */
    private static boolean httpGet(String url, OutputStream out) {
        // Streams one GET response into out. Because every failure returns false instead of
        // throwing, the caller decides what to do with the result.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36");
            // Allows 20 seconds to connect and 30 seconds for each read.
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.connect();
            // Anything outside 2xx counts as failure. For example, 302 / 100 = 3.
            // HttpURLConnection follows same-protocol redirects on its own by default.
            if (c.getResponseCode() / 100 != 2) return false;
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[32 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            // A failure partway through returns false, but bytes already written stay in out. The
            // caller then discards its temp file.
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) { try { c.disconnect(); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Resolve the media URL + kind for a message.
     * Returns {url, type("photo"|"video"|"gif"|"voice"|"preview"), ext} or null.
     */
    static String[] mediaForMessage(JSONObject j, String type) {
        // Locates the payload the way payloadOf does, and additionally searches the whole message
        // when no payload node exists.
        Object v = j.opt(type);
        if (!(v instanceof JSONObject)) {
            // Non-text kinds may carry their payload under the generic "media" field instead.
            if (!"text".equals(type)) { Object m = j.opt("media"); if (m != null) v = m; }
            // With no node at all, the whole message JSON is searched, so a URL anywhere in it can
            // be picked.
            if (v == null) v = j;
        }
        switch (type) {
            case "raven_media": case "visual_media": case "media": {
                // Video when flagged as media_type "2" or when video renditions are present.
                if ("2".equals(first(v, "media_type")) || nodeFor(v, "video_versions", 0) != null) {
                    String url = deepUrl(nodeFor(v, "video_versions", 0), 0);
                    // If the video node yields no URL, the code falls through and tries an image
                    // URL, which then reports the message as a photo.
                    if (!url.isEmpty()) return new String[]{url, "video", ".mp4"};
                }
                String img = deepUrl(nodeFor(v, "image_versions2", 0), 0);
                // Without an image_versions2 node, any https URL under a known key in the payload
                // is taken as the photo.
                if (img.isEmpty()) img = deepUrl(v, 0);
                return img.isEmpty() ? null : new String[]{img, "photo", ".jpg"};
            }
            case "animated_media": {
                String url = deepUrl(v, 0);
                if (url.isEmpty()) return null;
                // A URL containing ".mp4" anywhere is treated as video; otherwise it is a gif. For
                // example, ".../a.webp?x=1" gives the type gif and the extension ".webp", so
                // mimeFor returns image/webp.
                return new String[]{url, url.contains(".mp4") ? "video" : "gif", extFromUrl(url, ".gif")};
            }
            case "voice_media": {
                // audio_src is tried at any depth first, then an audio node, then any URL in the
                // payload.
                String url = first(v, "audio_src");
                if (url.isEmpty()) url = deepUrl(nodeFor(v, "audio", 0), 0);
                if (url.isEmpty()) url = deepUrl(v, 0);
                return url.isEmpty() ? null : new String[]{url, "voice", extFromUrl(url, ".mp4")};
            }
            case "media_share": case "felix_share": case "xma_reel_share": case "reel_share":
            case "xma_media_share": case "xma_story_share": case "story_share": case "xma_felix_share":
            case "xma_reel_mention": case "xma_story_mention":
            case "xma": case "generic_xma": case "profile": case "xma_profile":
            case "xma_clip": case "clip": case "link": case "xma_link": {
                // Shared content: thumbnail from image_versions2, else any URL in the payload.
                String url = deepUrl(nodeFor(v, "image_versions2", 0), 0);
                if (url.isEmpty()) url = deepUrl(v, 0);
                return url.isEmpty() ? null : new String[]{url, "preview", extFromUrl(url, ".jpg")};
            }
            default:
                // text, like, action_log and any other unlisted kind have no media.
                return null;
        }
    }

    /** First https URL under a known URL key, searched at any depth (bounded). */
    private static String deepUrl(Object o, int depth) {
        // Depth is limited to 6 and arrays to 15 elements, which bounds the work. At each object,
        // the known keys are checked in the listed order before any child is searched, so a URL
        // under a known key beats deeper ones. Children follow the object's key iteration order.
        if (o == null || depth > 6) return "";
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            String[] keys = {"url", "uri", "image_url", "audio_src", "playable_url", "src"};
            for (String k : keys) {
                String v = j.optString(k, "");
                // A non-https value under a known key is ignored, and the search then continues
                // into the children.
                if (v.startsWith("https://")) return v;
            }
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String r = deepUrl(j.opt(it.next()), depth + 1);
                if (!r.isEmpty()) return r;
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length() && i < 15; i++) {
                String r = deepUrl(a.opt(i), depth + 1);
                if (!r.isEmpty()) return r;
            }
        }
        return "";
    }

    /** First object or array stored under {@code key}, searched at any depth (bounded). */
    private static Object nodeFor(Object o, String key, int depth) {
        // Only an object or array stored under key counts as a match. A scalar under that key is
        // ignored and the search goes on into the children, with the same depth 6 and 15-element
        // limits as deepUrl.
        if (o == null || depth > 6) return null;
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Object v = j.opt(key);
            if (v instanceof JSONObject || v instanceof JSONArray) return v;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                Object r = nodeFor(j.opt(it.next()), key, depth + 1);
                if (r != null) return r;
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length() && i < 15; i++) {
                Object r = nodeFor(a.opt(i), key, depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Extension of the URL path's last segment (at most 5 chars with the dot), else the fallback. */
    private static String extFromUrl(String url, String fallback) {
        try {
            String path = url.split("\\?")[0];
            int d = path.lastIndexOf('.');
            if (d > path.lastIndexOf('/') && d >= 0 && path.length() - d <= 5) {
                return path.substring(d).toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}
        return fallback;
    }

    /**
     * Maps a media type and URL extension to a MIME type. "photo", "preview" and any other type
     * share the default branch; for example, "photo" with ".png" gives image/png.
     */
    private static String mimeFor(String type, String ext) {
        switch (type) {
            case "video": return "video/mp4";
            case "gif":   return ".webp".equals(ext) ? "image/webp" : "image/gif";
            case "voice": return ".webm".equals(ext) ? "audio/webm" : "audio/mp4";
            default:      return ".png".equals(ext) ? "image/png"
                    : ".webp".equals(ext) ? "image/webp" : "image/jpeg";
        }
    }

    /** File extension for a resolved MIME type. */
    private static String extForMime(String mime) {
        // Inverse of mimeFor for the types it produces; any other type yields ".jpg".
        switch (mime) {
            case "video/mp4": return ".mp4";
            case "audio/webm": return ".webm";
            case "audio/mp4": return ".m4a";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            case "image/png": return ".png";
            default: return ".jpg";
        }
    }

    /**
     * "video" and "voice" get player elements, and every other type, including "gif" and
     * "preview", becomes an img. The onerror handler removes the element when its file is missing,
     * so the page shows no broken media.
     */
    private static String mediaHtml(String rel, String type) {
        switch (type) {
            case "video": return "<video class=media controls preload=none src=\"" + rel + "\" onerror=\"this.remove()\"></video>";
            case "voice": return "<audio class=media controls preload=none src=\"" + rel + "\" onerror=\"this.remove()\"></audio>";
            default:      return "<img class=media loading=lazy src=\"" + rel + "\" onerror=\"this.remove()\">";
        }
    }

    // ── HTML rendering ────────────────────────────────────────────────────────────────────
    private static final String CHAT_CSS =
            ":root{--bg:#f4f4f6;--panel:#fff;--text:#0b0b0c;--sub:#8a8a92;--line:#e7e7ec;--other:#fff;"
            + "--me:#3797f0;--meTx:#fff;--accent:#c13584}"
            + "@media(prefers-color-scheme:dark){:root{--bg:#0a0a0b;--panel:#161618;--text:#f2f2f3;"
            + "--sub:#9a9aa0;--line:#262629;--other:#232326;--me:#3797f0;--meTx:#fff;--accent:#e06ebb}}"
            + "*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--text);"
            + "font:15px/1.45 -apple-system,system-ui,Segoe UI,Roboto,sans-serif}"
            + ".wrap{max-width:760px;margin:0 auto;padding:16px}"
            + ".head{background:var(--panel);border:1px solid var(--line);border-radius:18px;padding:16px 18px;margin-bottom:8px}"
            + ".head h1{margin:0;font-size:21px;word-break:break-word}"
            + ".head .sub{color:var(--sub);font-size:13px;margin-top:4px}"
            + ".chips{display:flex;gap:8px;flex-wrap:wrap;margin-top:12px}"
            + ".chip{background:var(--bg);border:1px solid var(--line);border-radius:999px;padding:4px 12px;font-size:13px;color:var(--sub)}"
            + ".date-sep{text-align:center;margin:18px 0 8px}"
            + ".date-sep span{background:var(--panel);border:1px solid var(--line);color:var(--sub);font-size:12px;border-radius:999px;padding:4px 12px}"
            + ".row{display:flex;gap:8px;margin:8px 0;align-items:flex-end}.row.me{flex-direction:row-reverse}"
            + ".av{flex:none;width:30px;height:30px;border-radius:50%;display:flex;align-items:center;justify-content:center;color:#fff;font-weight:700;font-size:13px}"
            + ".bub{max-width:78%;background:var(--other);border:1px solid var(--line);border-radius:18px;padding:9px 13px;overflow-wrap:anywhere}"
            + ".row.me .bub{background:var(--me);color:var(--meTx);border-color:transparent}"
            + ".nm{font-weight:700;font-size:12.5px;color:var(--accent);margin-bottom:3px}"
            + ".txt{white-space:normal}.ph{opacity:.8;font-style:italic}"
            + ".meta{font-size:11px;color:var(--sub);margin-top:5px;display:flex;gap:6px;flex-wrap:wrap;align-items:center}"
            + ".row.me .meta{color:rgba(255,255,255,.82);justify-content:flex-end}"
            + ".badge{font-size:10.5px;padding:1px 7px;border-radius:999px;background:var(--bg);border:1px solid var(--line);color:var(--sub)}"
            + ".row.me .badge{background:rgba(255,255,255,.2);border-color:transparent;color:#fff}"
            + ".q{border-left:3px solid var(--accent);padding:4px 9px;margin:0 0 6px;font-size:13px;color:var(--sub);background:var(--bg);border-radius:9px}"
            + ".row.me .q{background:rgba(255,255,255,.16);color:rgba(255,255,255,.92);border-left-color:rgba(255,255,255,.65)}"
            + ".media{display:block;max-width:100%;max-height:420px;border-radius:14px;margin:3px 0}"
            + "audio.media{width:min(260px,70vw);height:40px}"
            + ".react{display:flex;gap:4px;flex-wrap:wrap;margin-top:5px}"
            + ".row.me .react{justify-content:flex-end}"
            + ".rx{font-size:12px;background:var(--panel);border:1px solid var(--line);border-radius:999px;padding:1px 8px;color:var(--text)}"
            + ".card{display:block;text-decoration:none;color:inherit;border:1px solid var(--line);border-radius:14px;overflow:hidden;margin:3px 0;background:var(--bg)}"
            + ".row.me .card{background:rgba(255,255,255,.14);border-color:rgba(255,255,255,.28)}"
            + ".card img{display:block;width:100%;max-height:280px;object-fit:cover}"
            + ".card .ci{padding:9px 12px}.card .cl{font-size:11px;text-transform:uppercase;letter-spacing:.4px;color:var(--accent);font-weight:800}"
            + ".row.me .card .cl{color:#fff}.card .cu{font-weight:700;font-size:13px;margin-top:2px}"
            + ".card .cc{font-size:12.5px;color:var(--sub);margin-top:3px}.row.me .card .cc{color:rgba(255,255,255,.86)}"
            + ".sys{text-align:center;color:var(--sub);font-size:12.5px;margin:12px 0}"
            + ".sys span{background:var(--panel);border:1px solid var(--line);border-radius:999px;padding:4px 12px}"
            + ".e{font-size:12px;opacity:.78;margin-top:4px;border-left:2px solid var(--line);padding-left:8px}"
            + ".row.me .e{border-left-color:rgba(255,255,255,.5)}.like{font-size:30px;line-height:1.1}";

    /**
     * Palette for avatar circles; avatarColor picks one entry by hashing the sender name.
     */
    private static final int[] AVATAR = {0xE1306C, 0x833AB4, 0xF77737, 0x0095F6, 0x00A86B,
            0xC13584, 0xFD1D1D, 0x5851DB};

    /**
     * Treats null as "", so callers can pass optional values directly.
     */
    private static String esc(String s) { return Html.escapeHtml(s == null ? "" : s); }

    /**
     * Masking the sign bit keeps the index non-negative. For example, a hash of -5 becomes
     * 2147483643, and 2147483643 % 8 = 3. String.hashCode is fixed by the language, so a given
     * name always gets the same colour. %06X zero-pads to six hex digits, and the caller adds the
     * '#'.
     */
    private static String avatarColor(String seed) {
        int h = seed == null ? 0 : seed.hashCode();
        return String.format(Locale.US, "%06X", AVATAR[(h & 0x7fffffff) % AVATAR.length]);
    }

    /**
     * Uses the first UTF-16 unit of the name upper-cased, or "?" when the name is null or empty.
     */
    private static String initial(String name) {
        return name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** Payload node for a message kind, falling back to "media" when the kind's own node isn't an object. */
    private static Object payloadOf(JSONObject j, String type) {
        // Unlike mediaForMessage, this never falls back to the whole message, so it can return
        // null. first() and findObj then yield "" and null for it.
        Object v = j.opt(type);
        if (!(v instanceof JSONObject) && !"text".equals(type)) {
            Object m = j.opt("media");
            if (m != null) v = m;
        }
        return v;
    }

    /** Strip the surrounding [ ] from a description. */
    private static String stripBrackets(String d) {
        // Only strips when the trimmed text both starts with "[" and ends with "]". For example,
        // "[call ended]" becomes "call ended", while "[x] y" stays unchanged.
        String s = d.trim();
        return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Builds one message row. When right is true, the row gets the "me" class and has no avatar or
     * sender name. reply, media and names may be absent; null media means no downloaded file for
     * this row.
     */
    private static String messageHtml(JSONObject j, boolean right, String from, long ts,
                                      JSONObject reply, Map<String, String> names,
                                      String[] media, SimpleDateFormat timeFmt) {
        String type = j.optString("item_type", "");
        // These four kinds return early, so they never show a reply quote, reactions, badges or
        // media.
        if (type.equals("action_log") || type.equals("video_call_event")
                || type.equals("placeholder") || type.equals("expired_placeholder")) {
            // System entries are described in brackets; show them as a centred notice without.
            String skel = stripBrackets(describe(j));
            // The time is appended only when the timestamp parsed, for example "call ended ·
            // <time>".
            return "<div class=sys><span>" + esc(skel) + (ts > 0 ? " · " + esc(timeFmt.format(new Date(ts))) : "") + "</span></div>";
        }
        StringBuilder h = new StringBuilder();
        h.append("<div class=\"row").append(right ? " me" : "").append("\">");
        if (!right) h.append("<div class=av style=\"background:#").append(avatarColor(from))
                .append("\">").append(esc(initial(from))).append("</div>");
        h.append("<div class=bub>");
        if (!right) h.append("<div class=nm>").append(esc(from)).append("</div>");
        // The quote shows the replied-to sender and their description cut to 100 characters, with
        // newlines flattened by clip.
        if (reply != null) {
            String rFrom = reply.optString("user_id", "");
            h.append("<div class=q><b>").append(esc(names.getOrDefault(rFrom, rFrom)))
                    .append("</b> ").append(esc(clip(describe(reply), 100))).append("</div>");
        }
        // The bubble content comes first, followed by the edit history, the meta line and then the
        // reactions.
        h.append(contentHtml(j, type, media));
        h.append(editHistory(j, timeFmt));
        h.append("<div class=meta>");
        if (ts > 0) h.append(esc(timeFmt.format(new Date(ts))));
        // The edited badge appears when edit_count is above zero or an edit_history key exists,
        // even if that history is an empty array.
        if (j.optInt("edit_count", 0) > 0 || j.has("edit_history")) h.append("<span class=badge>edited</span>");
        if (j.optBoolean("is_pinned", false)) h.append("<span class=badge>📌 pinned</span>");
        if (j.optBoolean("show_forward_attribution", false)) h.append("<span class=badge>↪ forwarded</span>");
        h.append("</div>");
        // reactions() joins its entries with ", ", and this loop splits them back into one chip
        // each.
        String reactions = reactions(j, names);
        if (!reactions.isEmpty()) {
            h.append("<div class=react>");
            for (String r : reactions.split(", "))
                h.append("<span class=rx>").append(esc(r)).append("</span>");
            h.append("</div>");
        }
        h.append("</div></div>");
        return h.toString();
    }

    /** Bubble body: media preview (when downloaded), then the readable text/description. */
    private static String contentHtml(JSONObject j, String type, String[] media) {
        // Chooses the bubble body by item type. Text is escaped before newlines become <br>, so
        // the inserted <br> tags are the only markup added from message text.
        String text = j.optString("text", "");
        switch (type) {
            case "like": return "<div class=like>❤️</div>";
            case "text": return "<div class=txt>" + esc(text).replace("\n", "<br>") + "</div>";
            case "raven_media": case "animated_media": case "media": case "voice_media": case "visual_media": {
                StringBuilder b = new StringBuilder();
                // Without a downloaded file, the bubble shows the readable description as an
                // italic placeholder instead.
                if (media != null) b.append(mediaHtml(media[0], media[1]));
                else b.append("<div class=ph>").append(esc(describe(j))).append("</div>");
                if (!text.isEmpty()) b.append("<div class=txt>").append(esc(text).replace("\n", "<br>")).append("</div>");
                return b.toString();
            }
            case "media_share": case "felix_share":
            case "xma_media_share": case "xma_story_share": case "story_share": case "xma_felix_share":
            case "xma_clip": case "clip":
                // Posts, clips and shared stories render as link cards. The boolean false marks
                // them as shares rather than story replies.
                return sharedCard(j, type, media, text, false);
            case "xma_reel_share": case "reel_share":
                // Story replies render with the reply label, "to @user", and a post-style link.
                return sharedCard(j, type, media, text, true);
            // Shows the downloaded thumbnail when there is one, otherwise a text-only mention
            // card.
            case "xma_story_mention": case "xma_reel_mention":
                // Story thumbnail when one was downloaded.
                return media != null
                        ? "<div class=card><img loading=lazy src=\"" + media[0] + "\" onerror=\"this.remove()\">"
                        + "<div class=ci><div class=cl>✨ Story mention</div></div></div>"
                        : "<div class=card><div class=ci><div class=cl>✨ Mentioned you in a story</div></div></div>";
            case "profile": case "xma_profile": {
                // The username is searched at any depth in the payload; when none is found, the
                // card shows only its label.
                Object p = payloadOf(j, type);
                String user = first(p, "username");
                return "<div class=card><div class=ci><div class=cl>👤 Shared profile</div>"
                        + (!user.isEmpty() ? "<div class=cu>@" + esc(user) + "</div>" : "") + "</div></div>";
            }
            // Unlisted kinds show any downloaded media, then the message text or, when the text is
            // empty, the description.
            default: {
                StringBuilder b = new StringBuilder();
                if (media != null) b.append(mediaHtml(media[0], media[1]));
                String desc = text.isEmpty() ? describe(j) : text;
                if (!desc.isEmpty()) b.append("<div class=txt>").append(esc(desc).replace("\n", "<br>")).append("</div>");
                return b.toString();
            }
        }
    }

    /** A shared post/reel/story/reply: link card (built from the shortcode) + thumb + caption. */
    private static String sharedCard(JSONObject j, String type, String[] media, String text, boolean reply) {
        // Builds the shared-item card. A reply, a "clips" product_type or a clips_metadata object
        // makes it a reel. The link uses reel/<code>/ for non-reply reels and p/<code>/ otherwise,
        // and with no code the card is a plain div rather than a link.
        Object p = payloadOf(j, type);
        String user = first(p, "username");
        String caption = first(findObj(p, "caption", 0), "text");
        String code = first(p, "code");
        boolean story = type.contains("story");
        boolean reel = reply || "clips".equals(first(p, "product_type")) || findObj(p, "clips_metadata", 0) != null;
        String label = reply ? "↩ Story reply" : story ? "↗ Shared story" : reel ? "↗ Shared reel" : "↗ Shared post";
        String href = code.isEmpty() ? "" : "https://www.instagram.com/" + (reel && !reply ? "reel/" : "p/") + code + "/";
        StringBuilder b = new StringBuilder();
        // Only "preview" media become the card's thumbnail; any other media type passed in is not
        // shown on a card.
        boolean isPreview = media != null && "preview".equals(media[1]);
        b.append(href.isEmpty() ? "<div class=card>" : "<a class=card href=\"" + esc(href) + "\" target=_blank rel=noopener>");
        if (isPreview) b.append("<img loading=lazy src=\"").append(media[0]).append("\" onerror=\"this.remove()\">");
        b.append("<div class=ci><div class=cl>").append(label).append("</div>");
        if (!user.isEmpty()) b.append("<div class=cu>").append(reply ? "to @" : "@").append(esc(user)).append("</div>");
        if (!caption.isEmpty()) b.append("<div class=cc>").append(esc(clip(caption, 220))).append("</div>");
        b.append("</div>").append(href.isEmpty() ? "</div>" : "</a>");
        if (!text.isEmpty()) b.append("<div class=txt>").append(esc(text).replace("\n", "<br>")).append("</div>");
        return b.toString();
    }

    /** Message timestamp in microseconds -> ms. */
    private static long timestampMs(JSONObject j) {
        // Works whether the value is stored as a number or a string, because optString stringifies
        // it. For example, 1234567890123456 µs becomes 1234567890123 ms. A value that is not
        // numeric gives 0, which callers treat as having no time.
        try { return Long.parseLong(j.optString("timestamp", "0")) / 1000L; } catch (Throwable t) { return 0L; }
    }

    /**
     * Newlines are flattened before measuring. For example, clip("hello world", 5) returns
     * "hello…".
     */
    private static String clip(String s, int n) {
        String flat = s.replace('\n', ' ');
        return flat.length() > n ? flat.substring(0, n) + "…" : flat;
    }

    /** Readable description for any message kind (text, share, attachment). */
    static String describe(JSONObject j) {
        String text = j.optString("text", "");
        String type = j.optString("item_type", "");
        Object p = j.opt(type);
        // Same payload rule as payloadOf: fall back to "media" when the kind's node is not an
        // object.
        if (!(p instanceof JSONObject) && !type.equals("text")) p = j.opt("media");
        String desc;
        switch (type) {
            case "text": desc = ""; break;
            case "media_share": case "xma_media_share": case "felix_share": case "xma_felix_share":
            case "xma_clip": case "clip":
                desc = shared(p, "post"); break;
            case "story_share": case "xma_story_share": desc = shared(p, "story"); break;
            case "xma_reel_share": case "reel_share":
                // trim removes the trailing space when the reply has no text, leaving "[story
                // reply]".
                desc = ("[story reply] " + first(p, "text")).trim(); break;
            case "xma_story_mention": case "xma_reel_mention": desc = "[mentioned you in a story]"; break;
            case "profile": case "xma_profile": {
                String user = first(p, "username");
                desc = user.isEmpty() ? "[shared profile]" : "[shared profile] @" + user; break;
            }
            case "xma_link": case "xma": case "generic_xma": {
                String title = first(p, "title_text", "header_title_text", "target_url");
                desc = title.isEmpty() ? "[shared content]" : "[shared] " + title; break;
            }
            case "link": desc = first(p, "text", "link_url"); break;
            case "raven_media": case "visual_media":
                // Prefers the message's visual_media node over the payload, so the view-once mode
                // summary can be read from it.
                desc = disappearing(j.opt("visual_media") != null ? j.opt("visual_media") : p); break;
            case "media": desc = mediaKind(p, false); break;
            case "animated_media": desc = "[GIF]"; break;
            case "voice_media": desc = "[voice message" + duration(p) + "]"; break;
            case "placeholder": case "expired_placeholder": desc = "[" + first(p, "message", "title") + "]"; break;
            case "video_call_event": desc = "[" + first(p, "description") + "]"; break;
            case "like": desc = "❤️"; break;
            case "action_log": desc = "[" + first(p, "description") + "]"; break;
            default: {
                String body = first(p, "title_text", "text", "description", "target_url");
                // Unknown kinds are labelled with underscores turned into spaces. For example,
                // type "some_kind" with no body gives "[some kind]".
                desc = type.isEmpty() ? "" : "[" + type.replace('_', ' ') + "]" + (body.isEmpty() ? "" : " " + body);
            }
        }
        // With no message text, the description is returned. If that is also empty, the result is
        // "[type]", or "[message]" when the type is blank too.
        if (text.isEmpty()) return desc.isEmpty() ? "[" + (type.isEmpty() ? "message" : type) + "]" : desc;
        // Attachments keep their own text under the description; "link" already carries it as text.
        if (desc.isEmpty() || type.equals("link") || desc.equals(text)) return text;
        return desc + "\n" + text;
    }

    /** "[photo]" / "[video]", prefixed with "disappearing " for view-once media. */
    private static String mediaKind(Object p, boolean raven) {
        // media_type "2" means video, anything else photo. For example, raven true with "2" gives
        // "[disappearing video]".
        boolean video = "2".equals(first(p, "media_type"));
        return "[" + (raven ? "disappearing " : "") + (video ? "video" : "photo") + "]";
    }

    /**
     * View-once photo/video, with the mode from "expiring_media_action_summary" (minus any
     * "RAVEN_" prefix) when present: "[disappearing photo · mode]".
     */
    private static String disappearing(Object p) {
        // Appends the summary type with RAVEN_ removed. For example, media_type "2" with type
        // "RAVEN_X" gives "[disappearing video · x]". The closing bracket is cut off and added
        // back after the mode.
        String kind = mediaKind(p, true);
        String mode = "";
        if (p instanceof JSONObject) {
            JSONObject o = (JSONObject) p;
            mode = o.optJSONObject("expiring_media_action_summary") != null
                    ? o.optJSONObject("expiring_media_action_summary").optString("type", "") : "";
        }
        if (mode.startsWith("RAVEN_")) mode = mode.substring("RAVEN_".length());
        return mode.isEmpty() ? kind : kind.substring(0, kind.length() - 1) + " · " + mode.toLowerCase(Locale.ROOT) + "]";
    }

    /** ", 2.1s" from the payload's duration in milliseconds. */
    private static String duration(Object p) {
        try {
            // For example, "2100" gives ", 2.1s", so a voice message reads "[voice message,
            // 2.1s]". A missing duration gives "", which parseDouble rejects, so the suffix is
            // empty.
            double ms = Double.parseDouble(first(p, "duration"));
            return String.format(Locale.US, ", %.1fs", ms / 1000.0);
        } catch (Throwable t) { return ""; }
    }

    /** Edit history rendered under the current text. */
    private static String editHistory(JSONObject msg, SimpleDateFormat fmt) {
        // Each previous version becomes one indented line under the bubble text. Entries that are
        // not objects are skipped, and a body is escaped before it is appended.
        JSONArray hist = msg.optJSONArray("edit_history");
        if (hist == null || hist.length() == 0) return "";
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < hist.length(); i++) {
            JSONObject e = hist.optJSONObject(i);
            if (e == null) continue;
            long ets = e.optLong("timestamp", 0);
            h.append("<div class=e>✎ ").append(Html.escapeHtml(e.optString("body", "")));
            if (ets > 0) h.append(" <span class=t>").append(fmt.format(new Date(ets))).append("</span>");
            h.append("</div>");
        }
        return h.toString();
    }

    /** Text marker for a shared post / reel / story, with author, link and caption. */
    private static String shared(Object p, String kind) {
        // Builds the text form of a shared item. For example, a post by "ana" with code "ABC" and
        // no clips data gives "[shared post by @ana]" followed by the p/ABC/ link. A clip found
        // through a "post" kind is labelled reel. The caption follows on a new line, cut to 300
        // characters.
        String user = first(p, "username");
        String caption = first(findObj(p, "caption", 0), "text");
        String code = first(p, "code");
        boolean reel = "clips".equals(first(p, "product_type")) || findObj(p, "clips_metadata", 0) != null;
        StringBuilder b = new StringBuilder("[shared ").append(reel && kind.equals("post") ? "reel" : kind);
        if (!user.isEmpty()) b.append(" by @").append(user);
        b.append("]");
        if (!code.isEmpty()) b.append(" https://www.instagram.com/").append(reel ? "reel/" : "p/").append(code).append("/");
        if (!caption.isEmpty()) b.append("\n").append(clip(caption, 300));
        return b.toString();
    }

    /** First non-empty scalar for any of the given keys, searched at any depth. */
    private static String first(Object o, String... keys) {
        for (String k : keys) {
            String v = find(o, k, 0);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * Returns scalars only. JSON null and "" are skipped, and numbers and booleans are
     * stringified. Search is limited to depth 6 and 20 elements per array, and children are
     * visited in key-iteration order.
     */
    private static String find(Object o, String key, int depth) {
        if (o == null || depth > 6) return null;
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Object v = j.opt(key);
            if (v != null && v != JSONObject.NULL && !"".equals(v)
                    && !(v instanceof JSONObject) && !(v instanceof JSONArray))
                return String.valueOf(v);
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String r = find(j.opt(it.next()), key, depth + 1);
                if (r != null && !r.isEmpty()) return r;
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length() && i < 20; i++) {
                String r = find(a.opt(i), key, depth + 1);
                if (r != null && !r.isEmpty()) return r;
            }
        }
        return null;
    }

    /**
     * Descends only through nested objects, never into arrays, and returns the first object stored
     * under key.
     */
    private static Object findObj(Object o, String key, int depth) {
        if (!(o instanceof JSONObject) || depth > 6) return null;
        JSONObject j = (JSONObject) o;
        Object v = j.opt(key);
        if (v instanceof JSONObject) return v;
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            Object r = findObj(j.opt(it.next()), key, depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Explicit emoji reactions are preferred. likes are used only when no emoji entry produced
     * output, and each appears as a heart. A missing emoji defaults to the heart, and an unknown
     * sender is shown by raw id.
     */
    private static String reactions(JSONObject msg, Map<String, String> names) {
        JSONObject r = msg.optJSONObject("reactions");
        if (r == null) return "";
        List<String> out = new ArrayList<>();
        JSONArray emojis = r.optJSONArray("emojis");
        if (emojis != null) for (int i = 0; i < emojis.length(); i++) {
            JSONObject e = emojis.optJSONObject(i);
            if (e == null) continue;
            String who = e.optString("sender_id", "");
            out.add(e.optString("emoji", "❤️") + " " + names.getOrDefault(who, who));
        }
        JSONArray likes = r.optJSONArray("likes");
        if (out.isEmpty() && likes != null) for (int i = 0; i < likes.length(); i++) {
            JSONObject l = likes.optJSONObject(i);
            String who = l != null ? l.optString("sender_id", "") : "";
            out.add("❤️ " + names.getOrDefault(who, who));
        }
        return String.join(", ", out);
    }

    /** The message this one is a reply to, found in the raw object graph (item-id string or inline model). */
    private static JSONObject repliedTo(Object rawMessage, String itemId, Map<String, JSONObject> byItemId) {
        Class<?> modelClass = serializer.getParameterTypes()[1];
        // Bounded scan of the raw graph: collect String ids + model instances up to depth 2.
        Set<Object> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        // Marking the message as seen stops a field that points back to it from being treated as
        // an inline reply.
        seen.add(rawMessage);
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        addFields(q, rawMessage, 1);
        while (!q.isEmpty() && seen.size() < 150) {
            Object[] e = q.poll(); Object o = e[0]; int d = (Integer) e[1];
            if (o == null || !seen.add(o)) continue;
            if (o instanceof String) {
                String s = (String) o;
                // The message's own item_id is skipped, so its id field is not mistaken for a
                // reply reference.
                if (!s.equals(itemId) && byItemId.containsKey(s)) return byItemId.get(s);
                continue;
            }
            if (modelClass.isInstance(o)) {
                JSONObject j = toJson(o);
                if (j != null && !itemId.equals(j.optString("item_id", ""))) return j;
                continue;
            }
            // Objects at depth 2 are only tested as strings or models, never expanded, which keeps
            // the scan to two levels of fields.
            if (d >= 2) continue;
            String cn = o.getClass().getName();
            // Only classes whose names start with X. or the host package prefix are expanded. JDK
            // collections are not entered, so ids held inside a list or map are not reached.
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            addFields(q, o, d + 1);
        }
        return null;
    }

    /**
     * Queues every non-static, non-primitive field of o and its superclasses at depth d. Fields
     * that cannot be read are skipped.
     */
    private static void addFields(ArrayDeque<Object[]> q, Object o, int d) {
        Class<?> c = o.getClass();
        while (c != null && c != Object.class) {
            for (Field f : SafeReflect.fields(c)) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try { f.setAccessible(true); q.add(new Object[]{f.get(o), d}); } catch (Throwable ignored) {}
            }
            c = c.getSuperclass();
        }
    }

    /**
     * Builds a new factory and writer for each message. The flush makes any buffered output reach
     * the StringWriter before it is parsed. Any failure, including a message of another class,
     * returns null.
     */
    private static JSONObject toJson(Object message) {
        try {
            Class<?> modelClass = serializer.getParameterTypes()[1];
            if (!modelClass.isInstance(message)) return null;
            StringWriter sw = new StringWriter();
            Object factory = factoryClass.getConstructor().newInstance();
            Object writer = factoryWriterMethod.invoke(factory, sw);
            serializer.invoke(null, writer, message);
            if (writer instanceof java.io.Flushable) ((java.io.Flushable) writer).flush();
            return new JSONObject(sw.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Conversation-store lookup ─────────────────────────────────────────────────────────

    private static Object findStore(String threadId) {
        // keySet must be iterated while holding the lock on a synchronized map, so a snapshot is
        // taken under the lock and the slow graph search runs outside it.
        if (threadId == null) return null;
        Object[] snapshot;
        synchronized (STORES) { snapshot = STORES.keySet().toArray(); }
        for (Object store : snapshot) {
            // The first registered store whose field graph contains the thread id string is used;
            // the order follows the snapshot.
            if (store != null && graphHasString(store, threadId)) return store;
        }
        return null;
    }

    /**
     * Breadth-first search over non-static, non-primitive fields, limited to 400 distinct objects
     * and depth 3. Lists are not entered, and only host-prefixed classes are expanded, so only a
     * string held directly in the store's own object fields can match.
     */
    private static boolean graphHasString(Object root, String needle) {
        Set<Object> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{root, 0});
        while (!queue.isEmpty() && seen.size() < 400) {
            Object[] entry = queue.poll();
            Object o = entry[0];
            int depth = (int) entry[1];
            if (o == null || !seen.add(o)) continue;
            if (o instanceof String) {
                if (((String) o).equals(needle)) return true;
                continue;
            }
            if (depth >= 3 || o instanceof List) continue;
            String cn = o.getClass().getName();
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            Class<?> c = o.getClass();
            while (c != null && c != Object.class) {
                for (Field f : SafeReflect.fields(c)) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        queue.add(new Object[]{f.get(o), depth + 1});
                    } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }
        }
        return false;
    }

    /**
     * Written by participants on the export worker and read later in the same export by
     * chatUsername and the self detection. volatile makes a later export on another worker see the
     * fresh value.
     */
    private static volatile String selfId;

    /** The other party of a 1:1 chat (own name for a self-chat); null when ambiguous. */
    private static String chatUsername(List<?> messages, Map<String, String> names) {
        String self = selfId;
        java.util.LinkedHashSet<String> others = new java.util.LinkedHashSet<>();
        for (String id : names.keySet()) if (!id.equals(self)) others.add(id);
        if (others.size() == 1) return names.get(others.iterator().next()); // 1:1 - only one counterpart
        if (others.isEmpty()) return self != null ? names.get(self) : null; // self-DM
        // Several known users - fall back to the senders seen in the messages.
        java.util.LinkedHashSet<String> senders = new java.util.LinkedHashSet<>();
        for (Object o : messages) {
            JSONObject j = toJson(o);
            String sid = j != null ? j.optString("user_id", "") : "";
            if (!sid.isEmpty() && !sid.equals(self) && names.containsKey(sid)) senders.add(sid);
        }
        // Only a single known sender other than self, with self known, names the chat; any other
        // case returns null, and the title is used instead.
        if (senders.size() == 1 && self != null) return names.get(senders.iterator().next());
        return null;
    }

    /**
     * Breadth-first search of the store graph, limited to 3000 objects and depth 4. Lists are
     * entered, and String fields are skipped so they do not use up the limit. Session and User
     * objects are matched before the depth check, so they are also picked up at depth 4.
     */
    private static Map<String, String> participants(Object store) {
        Map<String, String> out = new HashMap<>();
        selfId = null;
        Set<Object> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{store, 0});
        while (!queue.isEmpty() && seen.size() < 3000) {
            Object[] entry = queue.poll();
            Object o = entry[0];
            int depth = (int) entry[1];
            if (o == null || !seen.add(o)) continue;
            if (o instanceof List) {
                List<?> l = (List<?>) o;
                if (depth < 4) for (Object e : l) queue.add(new Object[]{e, depth + 1});
                continue;
            }
            // Only the first session found sets selfId; later ones are treated as ordinary
            // objects.
            if (selfId == null && o.getClass().getName().equals(SESSION)) {
                try { selfId = (String) o.getClass().getMethod("getUserId").invoke(o); } catch (Throwable ignored) {}
                continue;
            }
            if (o.getClass().getName().equals(USER)) {
                String u = UserUtils.callUsernameGetter(o);
                String uid = userId(o);
                // A user with both a username and a numeric id becomes one entry; a repeated id
                // overwrites the earlier entry.
                if (u != null && uid != null) out.put(uid, u);
                continue;
            }
            if (depth >= 4) continue;
            String cn = o.getClass().getName();
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            Class<?> c = o.getClass();
            while (c != null && c != Object.class) {
                for (Field f : SafeReflect.fields(c)) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()
                            || f.getType() == String.class) continue;
                    try {
                        f.setAccessible(true);
                        queue.add(new Object[]{f.get(o), depth + 1});
                    } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }
        }
        return out;
    }

    /**
     * Returns the first final, non-static String field whose value is all digits. For example,
     * "12345" matches, but "abc1" and "" do not, because the pattern needs at least one digit. The
     * choice follows the order in which fields come back.
     */
    private static String userId(Object user) {
        for (Field f : SafeReflect.fields(user.getClass())) {
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())
                    && java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(user);
                    if (v instanceof String && ((String) v).matches("\\d+")) return (String) v;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

}
