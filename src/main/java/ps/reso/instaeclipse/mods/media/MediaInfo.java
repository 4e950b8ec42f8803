/*
 * Builds a text summary of an Instagram media item's metadata on a background executor, then shows
 * it in a dialog with copy and open-with actions. show hands the work to build. build narrows a
 * carousel to its viewed child and reads fields through get. It also lists DASH video
 * representations via representations and attr, and sizes the first direct URL with headSize. get
 * finds each no-argument getter on the Media class by the key string the getter uses and its
 * return type. It checks a persisted DexKit cache first, then a live DexKit query, and keeps the
 * result in concurrent maps shared by all threads. The summary travels as "key: value" lines,
 * which the UI step splits back into two-column rows.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.mods.misc.StoryInfoHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Collects and shows metadata for an Instagram media item: media type,
 * original size, duration, codec, audio, the DASH quality representations,
 * the direct URL and its file size.
 *
 * The Media getters are resolved at runtime through DexKit and cached.
 */
final class MediaInfo {

    /**
     * Only methods declared on this class are searched when resolving getters.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";

    // Getter key -> resolved java.lang.reflect.Method; MISSING marks keys without a unique match.
    private static final Map<String, Method> GETTERS = new ConcurrentHashMap<>();
    /**
     * Entries are only ever added here, so a key that once failed to resolve is skipped for the
     * rest of the process.
     */
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();

    private MediaInfo() {
    }

    /** Build the metadata off the UI thread, then show it in a dialog. */
    static void show(Context ctx, Object mediaOrItem, Object anchor) {
        ModuleLog.line("(IE|MediaInfo) requested for "
                + (mediaOrItem == null ? "null" : mediaOrItem.getClass().getName()));
        // build may run a DexKit query and an HTTP HEAD request, so it runs on the executor.
        // Android forbids network calls on the main thread, and views must be built on it, hence
        // the post to mainHandler.
        FeedVideoDownloadHook.executor.submit(() -> {
            // A one-element array lets build hand the chosen URL back out of the lambda, since
            // captured locals must be effectively final.
            final String[] urlHolder = new String[]{null};
            String info;
            try {
                info = build(ctx, mediaOrItem, anchor, urlHolder);
            } catch (Throwable t) {
                // On failure the exception text becomes the dialog body, so a dialog still
                // appears.
                info = String.valueOf(t);
                ModuleLog.line("(IE|MediaInfo) ❌ " + t);
            }
            final String text = info;
            FeedVideoDownloadHook.mainHandler.post(() -> {
                try {
                    Context host = UIHookManager.dialogHost(ctx);
                    ModuleLog.line("(IE|MediaInfo) showing (" + text.length()
                            + " chars) on " + host.getClass().getSimpleName());

                    IeDialog dlg = new IeDialog(host).title(I18n.t(ctx, R.string.ig_media_info_title));
                    LinearLayout body = new LinearLayout(dlg.ctx);
                    body.setOrientation(LinearLayout.VERTICAL);
                    body.setBackground(dlg.cardBg());
                    body.setPadding(dlg.dp(14), dlg.dp(6), dlg.dp(14), dlg.dp(6));
                    // Text before the first colon becomes the grey label and the rest the bold
                    // value. For example, "Original: 1080 × 1920" gives "Original" and "1080 ×
                    // 1920". Lines with no colon, such as "Video (2/5)" or "• 1080×1920 · 5.96
                    // Mbps", get only the label view.
                    for (String line : text.split("\n")) {
                        if (line.trim().isEmpty()) continue;
                        int sep = line.indexOf(':');
                        LinearLayout row = new LinearLayout(dlg.ctx);
                        row.setPadding(0, dlg.dp(7), 0, dlg.dp(7));
                        TextView k = new TextView(dlg.ctx);
                        k.setText(sep > 0 ? line.substring(0, sep).trim() : line.trim());
                        k.setTextColor(dlg.sub); k.setTextSize(14f);
                        // Zero width with weights 1 and 1.3 splits the row roughly 43/57 between
                        // label and value.
                        row.addView(k, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        if (sep > 0) {
                            TextView v = new TextView(dlg.ctx);
                            v.setText(line.substring(sep + 1).trim());
                            v.setTextColor(dlg.text); v.setTextSize(14f); v.setTypeface(Typeface.DEFAULT_BOLD);
                            v.setGravity(Gravity.END);
                            v.setTextIsSelectable(true);
                            row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
                        }
                        body.addView(row);
                    }
                    dlg.view(body);
                    // Shared music section from StoryInfoHook.
                    StoryInfoHook.addMusic(dlg, host, mediaOrItem);

                    dlg.secondary(I18n.t(ctx, R.string.ig_media_info_copy), () -> {
                        ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("media info", text));
                    });
                    // The holder stays null when build threw or found no URL, so the button is
                    // offered only for a real link.
                    if (urlHolder[0] != null) {
                        final String url = urlHolder[0];
                        dlg.secondary(I18n.t(ctx, R.string.ig_media_open_with), () -> openWith(host, url));
                    }
                    dlg.primary(I18n.t(ctx, R.string.ig_dialog_ok), null);
                    dlg.show();
                } catch (Throwable t2) {
                    ModuleLog.line("(IE|MediaInfo) dialog: " + t2);
                }
            });
        });
    }

    /** Open the direct media URL in an external app through a chooser. */
    private static void openWith(Context ctx, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The MIME type is guessed from the path alone, so query strings do not hide the
            // extension. Other extensions leave only the data URI set.
            String path = Uri.parse(url).getPath();
            String type = null;
            if (path != null) {
                if (path.toLowerCase(Locale.ROOT).endsWith(".mp4")) type = "video/*";
                else if (path.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|heic|gif)$")) type = "image/*";
            }
            if (type != null) intent.setDataAndType(Uri.parse(url), type);
            Intent chooser = Intent.createChooser(intent, I18n.t(ctx, R.string.ig_media_open_with));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
        } catch (Throwable t) {
            ModuleLog.line("(IE|MediaInfo) open with: " + t);
        }
    }

    private static String build(Context ctx, Object mediaOrItem, Object anchor, String[] urlHolder) {
        Object m = mediaOrItem;
        String carouselTag = "";
        // Only lists with more than one child count as a carousel. The index comes from the
        // visible view first, then from the anchor, and falls back to 0 when both fail or the
        // index is out of range.
        List<?> children = FeedVideoDownloadHook.carouselChildren(m);
        if (children != null && children.size() > 1) {
            // Carousel: pick the currently viewed child.
            int idx = ReelDownloadHook.findCarouselIndexFromView(ctx, children.size());
            if (idx < 0) idx = PostDownloadContextMenuHook.findCarouselIndex(anchor, children.size());
            if (idx < 0 || idx >= children.size()) idx = 0;
            m = children.get(idx);
            // For example, index 1 of 5 children gives " (2/5)".
            carouselTag = " (" + (idx + 1) + "/" + children.size() + ")";
        }

        StringBuilder sb = new StringBuilder();
        Integer type = (Integer) get(m, "media_type", Integer.class);
        // 2 maps to Video, 8 to Carousel, any other known value to Photo, and a missing value to
        // "?".
        sb.append(type == null ? "?" : type == 2 ? "Video" : type == 8 ? "Carousel" : "Photo")
                .append(carouselTag).append('\n');
        Integer ow = (Integer) get(m, "original_width", Integer.class);
        Integer oh = (Integer) get(m, "original_height", Integer.class);
        if (ow != null && oh != null) sb.append("Original: ").append(ow).append(" × ").append(oh).append('\n');
        Double dur = (Double) get(m, "video_duration", Double.class);
        // For example, 12.345 prints as "Duration: 12.3 s". Zero or negative durations are left
        // out.
        if (dur != null && dur > 0) sb.append(String.format(Locale.US, "Duration: %.1f s", dur)).append('\n');
        String codec = (String) get(m, "video_codec", String.class);
        if (codec != null && !codec.isEmpty()) sb.append("Codec: ").append(codec).append('\n');
        Boolean hasAudio = (Boolean) get(m, "has_audio", Boolean.class);
        if (hasAudio != null) sb.append("Audio: ").append(hasAudio ? "yes" : "no").append('\n');

        // Every video representation from the DASH manifest, highest bandwidth first.
        List<String> reps = representations(FeedVideoDownloadHook.dashManifest(m));
        if (!reps.isEmpty()) {
            sb.append("\nQualities:\n");
            for (String r : reps) sb.append("• ").append(r).append('\n');
        }

        List<String> urls = FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, m);
        // trim drops the trailing newline left by the last appended line.
        if (urls == null || urls.isEmpty()) return sb.toString().trim();
        urlHolder[0] = urls.get(0);
        // Only the first URL is sized. headSize's -1 for failure or an unknown length is filtered
        // out by the bytes > 0 check.
        long bytes = headSize(urls.get(0));
        if (bytes > 0) {
            // For example, 6,250,000 bytes gives 6250000 / 1048576 ≈ "5.96 MB".
            sb.append(String.format(Locale.US, "\nFile size: %.2f MB", bytes / (1024.0 * 1024.0)));
        }
        return sb.toString().trim();
    }

    /** Parse the video <Representation> entries of a DASH manifest -> "1080×1920 · 5.96 Mbps · avc1.640034". */
    static List<String> representations(String xml) {
        List<String> out = new ArrayList<>();
        if (xml == null) return out;
        // Captures the attribute text of each opening Representation tag, and attr then reads
        // single attributes from it.
        Matcher m = Pattern.compile("<Representation\\b([^>]*)>").matcher(xml);
        List<long[]> keys = new ArrayList<>();
        while (m.find()) {
            String a = m.group(1);
            String mime = attr(a, "mimeType");
            String w = attr(a, "width"), hgt = attr(a, "height");
            // Entries without both dimensions, such as audio tracks, are dropped. An entry with no
            // mimeType is still accepted.
            if (w == null || hgt == null) continue;
            if (mime != null && !mime.startsWith("video")) continue;
            String bwS = attr(a, "bandwidth"), codecs = attr(a, "codecs");
            // A non-numeric bandwidth throws here, and show's catch turns that into the dialog
            // text.
            long bw = bwS == null ? 0 : Long.parseLong(bwS);
            // For example, width 1080, height 1920, bandwidth 5960000 and codecs avc1.640034 give
            // "1080×1920 · 5.96 Mbps · avc1.640034". A bandwidth of 0 omits the Mbps part.
            String label = w + "×" + hgt +
                    (bw > 0 ? String.format(Locale.US, " · %.2f Mbps", bw / 1_000_000.0) : "") +
                    (codecs == null ? "" : " · " + codecs);
            // Each key pairs a bandwidth with its label's index in out. The sort reorders indices,
            // and List.sort is stable, so equal bandwidths keep manifest order.
            keys.add(new long[]{bw, out.size()});
            out.add(label);
        }
        keys.sort((a, b) -> Long.compare(b[0], a[0])); // highest bandwidth first
        List<String> sorted = new ArrayList<>();
        for (long[] k : keys) sorted.add(out.get((int) k[1]));
        return sorted;
    }

    private static String attr(String a, String name) {
        // The leading \b stops "width" from matching inside a longer name like "maxwidth". The
        // first match wins, and the name is inserted into the pattern unescaped.
        Matcher mm = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(a);
        return mm.find() ? mm.group(1) : null;
    }

    /** HEAD the URL for Content-Length (best-effort). */
    private static long headSize(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches headers only. Connect and read each time out after 6 seconds.
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            // Returns -1 when the server sends no Content-Length.
            return c.getContentLengthLong();
        } catch (Throwable ignored) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Invoke a no-arg Media getter matching the key string and return type, caching the Method. */
    private static Object get(Object media, String name, Class<?> retType) {
        // Null media, or a key already known to be unresolvable, returns null without any
        // reflection or query.
        if (media == null || MISSING.containsKey(name)) return null;
        try {
            Method m = GETTERS.get(name);
            if (m == null) {
                // The persisted cache is keyed "MediaInfo_" plus the getter key and is tried
                // before any DexKit search.
                Method cached = DexKitCache.isCacheValid()
                        ? DexKitCache.loadMethod("MediaInfo_" + name, Module.hostClassLoader)
                        : null;
                if (cached != null) {
                    m = cached;
                } else {
                    DexKitBridge bridge = Module.dexKitBridge;
                    // Matches a zero-parameter method on Media that uses the key as a constant
                    // string and returns retType by name. The boxed class name is used, so
                    // "has_audio" looks for java.lang.Boolean, not boolean. A null bridge yields
                    // an empty list.
                    List<MethodData> hits = bridge == null ? Collections.emptyList()
                            : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                            .matcher(MethodMatcher.create()
                                    .declaredClass(MEDIA)
                                    .paramCount(0)
                                    .usingEqStrings(List.of(name))
                                    .returnType(retType.getName())));
                    // No match or several matches are both treated as unresolvable and recorded in
                    // MISSING.
                    if (hits.size() != 1) { MISSING.put(name, true); return null; }
                    m = hits.get(0).getMethodInstance(Module.hostClassLoader);
                    DexKitCache.saveMethod("MediaInfo_" + name, m);
                }
                m.setAccessible(true);
                GETTERS.put(name, m);
            }
            // An object that is not an instance of the declaring class, such as a non-Media
            // wrapper, yields null instead of an invoke error. Any reflection failure also yields
            // null.
            if (!m.getDeclaringClass().isInstance(media)) return null;
            return m.invoke(media);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
