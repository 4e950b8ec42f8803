/*
 * Gives the host-side features static helpers for reading media out of the host's model and saving
 * it. Readers take a host Media object and query named properties through SelectedMediaAdapter,
 * which install must bind first, to pick carousel children, the largest video rendition, DASH
 * tracks or the largest image. Every save follows one rule: when a SAF folder is set in
 * FeatureFlags, the job goes to the companion through CompanionBridge; otherwise the file is
 * fetched into a cache temp file, checked by MediaTypeDetector and handed to DownloadPublisher.
 * Background work runs on the shared executor, and toasts are posted to the main thread through
 * mainHandler.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import org.luckypray.dexkit.DexKitBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.UserUtils;

/**
 * The host-side download helpers shared by the media, DM and export features: reading a Media's
 * URLs, naming files, and saving either in-process or through the companion. Nothing here touches
 * the network on the caller's thread except the blocking download methods, which callers run on
 * {@link #executor}.
 */
public final class FeedVideoDownloadHook {

    private static final String TAG = "(IE|Download) ";
    private static final DownloadEngine.Progress NO_PROGRESS = (stage, current, total) -> {};

    /** Ready at class load: several features use it without any install. */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "InstaEclipse-Media");
        t.setDaemon(true);
        return t;
    });
    /**
     * Lets code running on executor threads post toasts to the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FeedVideoDownloadHook() {}

    /** Binds the host's media model, which every reader here goes through. */
    public static void install(DexKitBridge bridge, ClassLoader cl) {
        // Must run before any reader below, since every property lookup depends on these bindings.
        SelectedMediaAdapter.install(bridge, cl);
    }

    // ---- reading the host's Media (through SelectedMediaAdapter's bindings; no network) ----

    /** The carousel's child Media in order, or null when the media is no carousel. */
    static List<?> carouselChildren(Object media) {
        Object children = SelectedMediaAdapter.property(media, "carousel_media");
        // Any List is returned unchecked; an absent or non-list property gives null.
        return children instanceof List ? (List<?>) children : null;
    }

    static String dashManifest(Object media) {
        Object manifest = SelectedMediaAdapter.property(media, "video_dash_manifest");
        return manifest instanceof String ? (String) manifest : null;
    }

    /** One URL per item: the best video, else the largest image. A new list the caller may change. */
    public static List<String> extractAllUrlsFromMedia(Context ctx, Object media) {
        List<String> urls = new ArrayList<>();
        List<?> children = carouselChildren(media);
        // A missing or empty carousel is read as a single item, the media itself.
        for (Object item : children != null && !children.isEmpty() ? children : List.of(media)) {
            String url = bestVideoUrlFromMedia(item);
            if (url == null) {
                // A media with no video URL falls back to its largest image, taken from element 0
                // of largestImage's array.
                Object[] image = StoryDownloadHook.largestImage(item);
                url = image == null ? null : (String) image[0];
            }
            // Items with neither a video nor an image are skipped, so the list can be shorter than
            // the carousel and later indices shift.
            if (url != null) urls.add(url);
        }
        return urls;
    }

    public static String extractUsernameFromMediaObject(Object media) {
        Object user = SelectedMediaAdapter.property(media, "user");
        Object name = SelectedMediaAdapter.property(user, "username");
        // When the username property is not a String, the user object's getter is asked instead.
        return name instanceof String ? (String) name : UserUtils.callUsernameGetter(user);
    }

    /** The largest single-file video rendition (else the best DASH video file), or null for a photo. */
    static String bestVideoUrlFromMedia(Object media) {
        Object versions = SelectedMediaAdapter.property(media, "video_versions");
        // A missing or non-list video_versions falls through to the DASH manifest.
        Object[] best = versions instanceof List ? largest((List<?>) versions) : null;
        if (best != null) return (String) best[0];
        String[] dash = DashAudio.bestVideo(dashManifest(media), false);
        return dash == null ? null : dash[0];
    }

    /** {url, width x height} of the largest item in a list of host size models, or null. */
    static Object[] largest(List<?> items) {
        String best = null;
        // Starting at -1 lets an item with a URL but no size (area 0) still be picked when nothing
        // larger exists. Example: (A, 640x640 = 409600) then (B, 1080x1080 = 1166400) gives {B,
        // 1166400}; because the test is strict, the first of two equal areas is kept.
        int area = -1;
        for (Object item : items) {
            Object url = SelectedMediaAdapter.property(item, "url");
            int a = number(SelectedMediaAdapter.property(item, "width"))
                    * number(SelectedMediaAdapter.property(item, "height"));
            // Items without a String URL are never chosen, whatever their size.
            if (url instanceof String && a > area) {
                area = a;
                best = (String) url;
            }
        }
        // The area is returned boxed as an Integer in element 1.
        return best == null ? null : new Object[]{best, area};
    }

    private static int number(Object value) {
        // Null or non-Number values count as 0, so an item with a missing width or height has area
        // 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The original upload: the best single file, which carries its own sound. */
    static OriginalMediaSelection.Plan originalPlan(Object media, String label) {
        String url = bestVideoUrlFromMedia(media);
        // One URL, with both other plan fields null.
        return url == null ? null : new OriginalMediaSelection.Plan(url, null, null);
    }

    /**
     * {url, extract, startMs, durationMs, flag}: the DASH audio track, or else the sound of the
     * video file itself; null when the media has none.
     */
    static Object[] audioSource(Object media, Object rendition) {
        String dash = DashAudio.audioUrl(dashManifest(media));
        // A DASH audio track is used as is (extract false); 0L and -1L mean no trim, as in
        // downloadAudio.
        if (dash != null) return new Object[]{dash, false, 0L, -1L, false};
        String video = bestVideoUrlFromMedia(media);
        // Sound is assumed unless has_audio is exactly Boolean.FALSE, so a missing property counts
        // as sound; a video file is marked extract true.
        boolean sound = !Boolean.FALSE.equals(SelectedMediaAdapter.property(media, "has_audio"));
        return video != null && sound ? new Object[]{video, true, 0L, -1L, false} : null;
    }

    static String originalImageFromSelected(Context ctx, Object media, boolean preferFullQuality) {
        return StoryDownloadHook.originalImageFromSelected(ctx, media);
    }

    static boolean isVideoUrl(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mov|webm|m4v)$");
    }

    /** user_type_id_yyyyMMdd_HHmmss.mp4 for a video, .jpg otherwise. */
    static String buildFilename(String user, String type, String id, boolean video) {
        // A new SimpleDateFormat per call, because that class is not thread-safe and executor
        // threads call this; the stamp uses the device's local time.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Each part is passed through DownloadFiles.segment with its own cap: 64, 32 and 112.
        return DownloadFiles.segment(user, 64) + "_" + DownloadFiles.segment(type, 32) + "_"
                + DownloadFiles.segment(id, 112) + "_" + stamp + (video ? ".mp4" : ".jpg");
    }

    // ---- saving ----

    /** Saves go through the companion when a SAF folder is chosen, which only it can write. */
    static boolean hasCompanionDestination() {
        // A null or empty URI means no SAF folder is set, so saves stay in this process.
        return FeatureFlags.downloaderCustomUri != null && !FeatureFlags.downloaderCustomUri.isEmpty();
    }

    /**
     * Blocks until saved. Returns false when the file was saved here, true when the companion took
     * the job (it reports on its own); throws on failure.
     */
    public static boolean downloadAndSave(Context ctx, String url, String filename, boolean video,
                                          String owner) throws Exception {
        // The MIME type follows the video flag only as the expected type; on the local path the
        // saved type comes from sniffing the bytes.
        String mime = video ? "video/mp4" : "image/jpeg";
        if (hasCompanionDestination()) {
            // The companion path returns true without a success toast here; only an error from the
            // callback is toasted.
            CompanionBridge.downloadLegacy(ctx, url, null, filename, mime, owner, error -> {
                if (error != null) toast(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, error));
            });
            return true;
        }
        // Uses the application context, or ctx when that is null.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DownloadEngine.Cancellation cancel = new DownloadEngine.Cancellation();
        File temporary = File.createTempFile("ie_media_", ".part", app.getCacheDir());
        try {
            DownloadEngine.fetch(app, url, temporary, mime, cancel, NO_PROGRESS);
            // Throws when the bytes are not media; the exception reaches the caller, and finally
            // still deletes the temp file.
            MediaTypeDetector.Result type = MediaTypeDetector.verified(temporary, filename);
            DownloadPublisher.save(app, temporary, type.filename, type.mimeType, owner, cancel);
            ModuleLog.line(TAG + "saved " + type.filename);
            return false;
        } finally {
            temporary.delete();
        }
    }

    /** downloadAndSave for an original file; URLs the plan's fallback replaced are never fetched. */
    static boolean downloadCapturedOriginal(Context ctx, String url, String filename, boolean video,
                                            String owner, String[] suppressedUrls) throws Exception {
        // Compares by exact string equality, so only a URL identical to a suppressed one is
        // refused.
        if (suppressedUrls != null && Arrays.asList(suppressedUrls).contains(url)) {
            throw new IllegalArgumentException("Replaced URL requested");
        }
        return downloadAndSave(ctx, url, filename, video, owner);
    }

    static void downloadAudio(Context ctx, String url, String filename, String owner) {
        // Whole track, with no extraction and no trim.
        downloadAudio(ctx, url, filename, owner, false, 0L, -1L);
    }

    /** Saves an audio track (.m4a), pulled out of a video file when extract is set, trimmed as asked. */
    static void downloadAudio(Context ctx, String url, String filename, String owner,
                              boolean extract, long startMs, long durationMs) {
        // The toast appears at once on both paths, before any work starts.
        toast(ctx, I18n.t(ctx, R.string.ig_toast_downloading));
        if (hasCompanionDestination()) {
            // Builds the legacy extras that DownloadSaveService reads; extractAudio is added only
            // when true, since the service defaults it to false.
            Intent job = new Intent().putExtra("url", url).putExtra("filename", filename)
                    .putExtra("mimeType", "audio/mp4").putExtra("username", owner)
                    .putExtra("trimStartMs", startMs).putExtra("trimDurationMs", durationMs);
            if (extract) job.putExtra("extractAudio", true);
            CompanionBridge.downloadLegacy(ctx, job, error -> {
                if (error != null) toast(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, error));
            });
            return;
        }
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Errors are caught inside the task and shown as a toast, so nothing escapes through the
        // Future.
        executor.submit(() -> {
            List<File> temporary = new ArrayList<>();
            try {
                DownloadEngine.Cancellation cancel = new DownloadEngine.Cancellation();
                File source = File.createTempFile("ie_audio_", ".part", app.getCacheDir());
                temporary.add(source);
                DownloadEngine.fetch(app, url, source, "audio/mp4", cancel, NO_PROGRESS);
                File audio = source;
                // The same rule as the service's legacy path: extraction, a positive start or a
                // non-negative duration triggers a remux, with milliseconds scaled by 1000.
                if (extract || startMs > 0 || durationMs >= 0) {
                    audio = File.createTempFile("ie_audio_", ".m4a", app.getCacheDir());
                    temporary.add(audio);
                    DownloadFiles.remux(audio, startMs * 1000, durationMs < 0 ? -1 : durationMs * 1000,
                            extract, source);
                }
                // Saved under the given name as audio/mp4, without a MediaTypeDetector check.
                DownloadPublisher.save(app, audio, filename, "audio/mp4", owner, cancel);
                toast(ctx, I18n.t(ctx, R.string.ig_toast_file_saved, filename));
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ audio: " + t);
                toast(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())));
            } finally {
                for (File f : temporary) f.delete();
            }
        });
    }

    /** Offers all the URLs or one of them, then saves off the UI thread. */
    static void showPostDownloadDialog(Context ctx, List<String> urls, String type, String owner, int index) {
        // A null or empty list gives a toast and no dialog.
        if (urls == null || urls.isEmpty()) {
            toast(ctx, I18n.t(ctx, R.string.ie_download_unavailable));
            return;
        }
        // A single URL is saved at once, with no dialog.
        if (urls.size() == 1) {
            save(ctx, urls, type, owner, index);
            return;
        }
        // Choice 0 saves all URLs. Choice k saves only urls[k-1] and passes first = k-1 so its
        // number stays k: with 3 URLs, pick 2 gives subList(1, 2), numbered "2".
        CharSequence[] choices = new CharSequence[urls.size() + 1];
        choices[0] = I18n.t(ctx, R.string.ig_dl_carousel_all, urls.size());
        for (int i = 0; i < urls.size(); i++) choices[i + 1] = I18n.t(ctx, R.string.ie_download_item, i + 1);
        new IeDialog(ctx).title(I18n.t(ctx, R.string.ig_dl_title))
                .choices(choices, -1, pick -> save(ctx,
                        pick == 0 ? urls : urls.subList(pick - 1, pick), type, owner, pick == 0 ? 0 : pick - 1))
                .show();
    }

    private static void save(Context ctx, List<String> urls, String type, String owner, int first) {
        // A copy, since the list may be a subList view that would change with its backing list
        // before the worker runs.
        List<String> chosen = new ArrayList<>(urls);
        executor.submit(() -> {
            for (int i = 0; i < chosen.size(); i++) {
                String url = chosen.get(i);
                boolean video = isVideoUrl(url);
                // The number is the item's one-based position in the original list.
                String name = buildFilename(owner, type, String.valueOf(first + i + 1), video);
                try {
                    // false means the file was saved here, so the toast is shown; true means the
                    // companion reports on its own.
                    if (!downloadAndSave(ctx, url, name, video, owner)) {
                        toast(ctx, I18n.t(ctx, R.string.ig_toast_file_saved, name));
                    }
                } catch (Throwable t) {
                    toast(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())));
                }
            }
        });
    }

    // ---- exports (text files written by the host into the download folder) ----

    public static OutputStream openChatExportFile(Activity activity, String folder, String filename,
                                                  String mime) throws IOException {
        // The folder name is capped at 120 characters and nested under "chats".
        return open(activity, "chats/" + DownloadFiles.segment(folder, 120), filename, mime);
    }

    public static OutputStream openExport(Context ctx, String filename, String mime) throws IOException {
        return open(ctx, "", filename, mime);
    }

    public static OutputStream openCommentsExport(Context ctx, String filename) throws IOException {
        return open(ctx, "comments", filename, "text/html");
    }

    /** A new file in the chosen folder (a path) or else in the gallery's Download/InstaEclipse. */
    private static OutputStream open(Context ctx, String subdir, String filename, String mime)
            throws IOException {
        // The file name is capped at 255 characters.
        String name = DownloadFiles.segment(filename, 255);
        String path = FeatureFlags.downloaderCustomPath;
        if (path != null && !path.isEmpty() && !path.startsWith("content://")) {
            File dir = subdir.isEmpty() ? new File(path) : new File(path, subdir);
            // When the directory can't be made, the code falls through to MediaStore instead of
            // failing; a file with the same name in the directory is overwritten.
            if (dir.isDirectory() || dir.mkdirs()) return new FileOutputStream(new File(dir, name));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                "Download/InstaEclipse" + (subdir.isEmpty() ? "" : "/" + subdir));
        // The file goes under Download/InstaEclipse, plus "/" and subdir when subdir is not empty.
        Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        OutputStream out = uri == null ? null : ctx.getContentResolver().openOutputStream(uri);
        // A failed insert and a null stream both become IOException; the caller closes the stream.
        if (out == null) throw new IOException("Cannot create " + name);
        return out;
    }

    private static void toast(Context ctx, String text) {
        // Posted to the main thread, so it may be called from executor threads.
        mainHandler.post(() -> IeToast.makeText(ctx, text, Toast.LENGTH_SHORT).show());
    }
}
