/*
 * Runs a whole download on the calling thread. RenditionPicker ranks the choices, fetch pulls each
 * file into a cache temp file, Mp4 joins DASH video with audio and inspects the result, and the
 * first choice that passes becomes a Result that owns its files. Every fetch checks its URL before
 * connecting and again after redirects, and sizes are capped at 1 GiB. Cancellation is polled
 * between steps and between buffers, so it takes effect at the next check. Callers only ever get a
 * Failure, and its message is shown to the user.
 */
package ps.reso.instaeclipse.utils.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fetches, checks and prepares the media a download asks for. Every call blocks. */
public final class DownloadEngine {

    /** The host app's media CDNs. */
    private static final String[] MEDIA_HOST_SUFFIXES = {".cdninstagram.com", ".fbcdn.net"};
    /**
     * A system property naming one more media origin ("http://127.0.0.1:8080"), so runs and tests
     * on this machine can serve media locally; unset on a device.
     */
    static final String LOCAL_MEDIA_ORIGIN = "instaeclipse.mediaOrigin";
    /**
     * 1 GiB, checked against the declared length and again while copying.
     */
    private static final long MAX_BYTES = 1024L * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private DownloadEngine() {}

    /** Called as the work goes on; total is -1 when unknown. */
    public interface Progress {
        void onProgress(String stage, long current, long total);
    }

    public static final class Cancellation {
        /**
         * volatile, so a cancel made on another thread is seen at the download loop's next check.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** A failure whose message is shown to the user. */
    public static class Failure extends IOException {
        /** True when a lower rendition could still be tried. */
        public final boolean canOfferFallback;

        public Failure(String message, boolean canOfferFallback) {
            super(message);
            this.canOfferFallback = canOfferFallback;
        }
    }

    /** What a downloaded clip holds, as VideoFrameExtractor needs it. */
    public static final class Metadata {
        public final long durationUs;
        public final int width;
        public final int height;
        public final int rotation;
        public final String videoCodec;

        Metadata(long durationUs, int width, int height, int rotation, String videoCodec) {
            this.durationUs = durationUs;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.videoCodec = videoCodec;
        }
    }

    /** A verified video; close() deletes its temporary files, the result's file among them. */
    public static final class Result implements AutoCloseable {
        public final File file;
        public final String mime;
        public final String summary;
        public final boolean lowerFallback;
        public final Metadata metadata;
        private final List<File> temporary;

        Result(File file, String mime, String summary, boolean lowerFallback, Metadata metadata,
               List<File> temporary) {
            this.file = file;
            this.mime = mime;
            this.summary = summary;
            this.lowerFallback = lowerFallback;
            this.metadata = metadata;
            this.temporary = temporary;
        }

        @Override
        public void close() {
            // A Result that is never closed leaves its files in the cache directory.
            for (File f : temporary) f.delete();
        }
    }

    /**
     * Tries the picker's choices best first. A DASH video choice is joined with the chosen audio,
     * and every result is checked before it is returned. Without allowFallback, an unusable best
     * choice ends in a Failure that offers the lower ones.
     */
    public static Result execute(Context context, DownloadRequest request, Cancellation cancel,
                                 Progress progress) throws Failure {
        RenditionPicker.Plan plan = RenditionPicker.plan(request);
        if (plan.choices.isEmpty()) {
            // excludedByCeiling only picks which message is shown when no choice is left.
            throw new Failure(plan.excludedByCeiling > 0
                    ? "No rendition fits the resolution limit" : "No usable rendition", false);
        }
        // The first failure met; its message is shown if every choice fails.
        Failure best = null;
        for (int i = 0; i < plan.choices.size(); i++) {
            RenditionPicker.Choice choice = plan.choices.get(i);
            // Reached only after choice i-1 failed, so best is set. Without allowFallback the run
            // stops here and reports the first failure with canOfferFallback true.
            if (i > 0 && !request.options.allowFallback) {
                throw new Failure(best.getMessage(), true);
            }
            // A new list for each attempt: it passes to the Result on success, and its files are
            // deleted on failure.
            List<File> temporary = new ArrayList<>();
            try {
                // An unsupported choice counts as a failed attempt, and the next choice is tried.
                if (choice.unsupported != null) throw new Failure(choice.unsupported, false);
                File video = temp(context, temporary);
                fetch(context, choice.video.url, video, "video/mp4", cancel, progress);
                File out = video;
                if (choice.dash && choice.audio != null) {
                    File audio = temp(context, temporary);
                    fetch(context, choice.audio.url, audio, "audio/mp4", cancel, progress);
                    out = temp(context, temporary);
                    // A total of -1 marks the mux step as having no measurable progress.
                    progress.onProgress("mux", 0, -1);
                    Mp4.mux(video, audio, out);
                }
                // A cancel during the mux is caught here, before the file is inspected.
                check(cancel);
                Metadata metadata = verify(out, choice);
                return new Result(out, "video/mp4", summary(choice, metadata), i > 0, metadata, temporary);
            } catch (IOException failure) {
                for (File f : temporary) f.delete();
                // A cancel ends the whole run rather than moving on to the next choice.
                if (cancel.isCancelled()) throw new Failure("Download cancelled", false);
                if (best == null) {
                    // Any other IOException, such as a damaged MP4, is wrapped with a readable
                    // message.
                    best = failure instanceof Failure ? (Failure) failure
                            : new Failure("The video could not be read: " + failure.getMessage(), false);
                }
            }
        }
        // Every choice failed, and the lower ones were already tried, so no fallback is offered.
        throw new Failure(best.getMessage(), false);
    }

    /** Downloads url into dest; only allowed media URLs are fetched. Returns dest. */
    public static File fetch(Context context, String url, File dest, String expectedMime,
                             Cancellation cancel, Progress progress) throws Failure {
        if (!isAllowedMediaUrl(url)) throw new Failure("This media address is not allowed", false);
        HttpURLConnection connection = null;
        try {
            check(cancel);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", expectedMime == null ? "*/*" : expectedMime + ", */*");
            // getResponseCode sends the request and follows any redirects the connection allows,
            // so getURL is the final address.
            int code = connection.getResponseCode();
            // A redirect may only end on another allowed media URL.
            if (!isAllowedMediaUrl(connection.getURL().toString())) {
                throw new Failure("The media server redirected elsewhere", false);
            }
            if (code != HttpURLConnection.HTTP_OK) throw new Failure("The media server answered " + code, false);
            // -1 when no length is declared; then only the running count limits the size.
            long total = connection.getContentLengthLong();
            if (total > MAX_BYTES) throw new Failure("The file is too large", false);
            long copied = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    check(cancel);
                    copied += n;
                    // Checked before writing, so dest never grows past MAX_BYTES.
                    if (copied > MAX_BYTES) throw new Failure("The file is too large", false);
                    out.write(buffer, 0, n);
                    progress.onProgress("download", copied, total);
                }
            }
            // An empty body, or one that differs from the declared length, counts as incomplete.
            if (copied == 0 || (total >= 0 && copied != total)) throw new Failure("The download was incomplete", false);
            return dest;
        } catch (Failure f) {
            throw f;
        } catch (IOException e) {
            throw cancel.isCancelled() ? new Failure("Download cancelled", false)
                    : new Failure("The download failed: " + e.getMessage(), false);
        } finally {
            // dest is left in place on failure; the caller owns it.
            if (connection != null) connection.disconnect();
        }
    }

    /** An https URL on one of the host app's media CDNs (or the local origin); null or empty never. */
    public static boolean isAllowedMediaUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            String local = System.getProperty(LOCAL_MEDIA_ORIGIN);
            if (local != null && !local.isEmpty() && url.startsWith(local + "/")) return true;
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String suffix : MEDIA_HOST_SUFFIXES) {
                // Each suffix starts with a dot, so only subdomains match; the bare domain, or a
                // host ending in it without the dot, fails.
                if (host.endsWith(suffix)) return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A video track must be there, and audio too when the request expects it. */
    private static Metadata verify(File file, RenditionPicker.Choice choice) throws IOException {
        // inspect throws IOException for a file that is not an MP4, which execute treats as a
        // failed choice.
        Mp4.Info info = Mp4.inspect(file);
        if (!info.hasVideo) throw new Failure("The download holds no video", false);
        if (choice.expectAudio && !info.hasAudio) throw new Failure("The video came without its sound", false);
        return new Metadata(info.durationUs, info.width, info.height, info.rotation, info.videoCodec);
    }

    private static String summary(RenditionPicker.Choice choice, Metadata metadata) {
        // Manifest codecs come first; otherwise the MIME type from inspect is shown, e.g.
        // "1080x1920 video/avc".
        String codec = choice.video.codecs.isEmpty() ? metadata.videoCodec : choice.video.codecs;
        return metadata.width + "x" + metadata.height + " " + codec;
    }

    private static File temp(Context context, List<File> temporary) throws IOException {
        // The file is listed as soon as it exists, so cleanup covers it even if the next step
        // fails.
        File f = File.createTempFile("ie_dl_", ".part", context.getCacheDir());
        temporary.add(f);
        return f;
    }

    private static void check(Cancellation cancel) throws Failure {
        // A null cancel never cancels.
        if (cancel != null && cancel.isCancelled()) throw new Failure("Download cancelled", false);
    }
}
