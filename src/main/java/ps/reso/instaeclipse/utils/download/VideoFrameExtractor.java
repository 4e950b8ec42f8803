/*
 * Opens a local video through MediaMetadataRetriever and pulls single frames out of it, either as
 * a downscaled preview Bitmap or as a full-resolution PNG written to a caller-supplied file. open
 * checks the clip and its metadata, then builds an extractor that owns the retriever. preview and
 * savePng share that retriever under the instance lock, and both go through timestamp, decode and
 * the cancellation checks. Every public call refuses the main thread, and after close the session
 * rejects further frames. Failures surface as FrameFailure with a short code such as MEMORY,
 * DECODE or CANCELLED.
 */
package ps.reso.instaeclipse.utils.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class VideoFrameExtractor implements AutoCloseable {
    /**
     * Longest edge, in pixels, that a preview may have; a 1920x1080 frame is scaled by 960/1920 =
     * 0.5 to 960x540.
     */
    private static final int PREVIEW_EDGE = 960;

    /**
     * Upper bound on full-frame exports: 64 × 1024 × 1024 = 67,108,864 pixels.
     */
    private static final long MAX_EXPORT_PIXELS = 64L * 1024L * 1024L;
    /**
     * Heap headroom of 16 MiB that must stay free on top of the estimated frame cost in
     * guardFullFrameMemory.
     */
    private static final long MEMORY_RESERVE = 16L * 1024L * 1024L;
    /**
     * Compared byte for byte with the first bytes of the written file in verifyPng.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    /**
     * Compared with the last bytes of the written file, so a truncated write fails verification.
     */
    private static final byte[] PNG_END = new byte[]{
            0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    private final MediaMetadataRetriever retriever;
    private final long durationUs;
    /**
     * Width and height after rotation; they set the preview scale, and a full export must come
     * back at exactly this size.
     */
    private final int displayWidth;
    private final int displayHeight;
    /**
     * Set once by close and read under the same lock as preview and savePng, since all three are
     * synchronized.
     */
    private boolean closed;

    private VideoFrameExtractor(MediaMetadataRetriever retriever, DownloadEngine.Metadata metadata) {
        this.retriever = retriever;
        this.durationUs = metadata.durationUs;
        // floorMod keeps negative rotations in range, so -90 becomes 270 and swaps width and
        // height just as 90 does.
        int rotation = Math.floorMod(metadata.rotation, 360);
        this.displayWidth = rotation == 90 || rotation == 270 ? metadata.height : metadata.width;
        this.displayHeight = rotation == 90 || rotation == 270 ? metadata.width : metadata.height;
    }

    /**
     * Checks the input and opens a retriever off the main thread; the caller owns the returned
     * extractor and must close it to release the retriever.
     */
    public static VideoFrameExtractor open(
            File clip,
            DownloadEngine.Metadata metadata,
            DownloadEngine.Cancellation cancellation
    ) throws FrameFailure {
        requireWorkerThread();
        checkCancelled(cancellation);
        // Rejects a missing or empty file, a non-positive size or duration, a codec that is not a
        // video MIME type, and any rotation that is not a multiple of 90 degrees.
        if (clip == null || !clip.isFile() || clip.length() <= 0L || metadata == null
                || metadata.width <= 0 || metadata.height <= 0 || metadata.durationUs <= 0L
                || metadata.videoCodec == null || !metadata.videoCodec.startsWith("video/")
                || Math.floorMod(metadata.rotation, 90) != 0) {
            throw fail("INPUT", "A verified local video is required");
        }
        MediaMetadataRetriever retriever = null;
        boolean opened = false;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(clip.getAbsolutePath());
            checkCancelled(cancellation);
            VideoFrameExtractor extractor = new VideoFrameExtractor(retriever, metadata);
            opened = true;
            return extractor;
        } catch (FrameFailure e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw fail("MEMORY", "Not enough memory to open this video");
        } catch (RuntimeException e) {
            throw fail("DECODE", "This video could not be opened for frame decoding");
        } finally {
            // A retriever that failed to open is released here; an opened one belongs to the extractor
            if (retriever != null && !opened) releaseQuietly(retriever);
        }
    }

    /**
     * Decodes the frame nearest to timeUs, scaled to fit within PREVIEW_EDGE on its longer side;
     * the caller owns the returned bitmap and must recycle it.
     */
    public synchronized Bitmap preview(long timeUs, DownloadEngine.Cancellation cancellation)
            throws FrameFailure {
        requireWorkerThread();
        ensureOpen();
        checkCancelled(cancellation);
        long target = timestamp(timeUs);
        // The min with 1 means small videos are never upscaled: a 640x360 video keeps scale 1 and
        // decodes at 640x360.
        double scale = Math.min(1d, PREVIEW_EDGE / (double) Math.max(displayWidth, displayHeight));
        int scaledWidth = Math.max(1, (int) Math.floor(displayWidth * scale));
        int scaledHeight = Math.max(1, (int) Math.floor(displayHeight * scale));
        Bitmap bitmap = null;
        boolean complete = false;
        try {
            bitmap = decode(target, scaledWidth, scaledHeight);
            checkCancelled(cancellation);
            // The decoder may not honor the requested size, so the result is checked against the
            // preview bound again before it is handed out.
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0
                    || bitmap.getWidth() > PREVIEW_EDGE || bitmap.getHeight() > PREVIEW_EDGE) {
                throw fail("DECODE", "A bounded preview frame could not be decoded");
            }
            requireArgb8888(bitmap);
            complete = true;
            return bitmap;
        } catch (FrameFailure e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw fail("MEMORY", "Not enough memory to decode the preview");
        } catch (RuntimeException e) {
            throw fail("DECODE", "The preview frame could not be decoded");
        } finally {
            // A bitmap that is not returned, because of a failure or a cancellation, is recycled
            // here.
            if (!complete && bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Writes the full-resolution frame nearest to timeUs as a PNG into output and returns its
     * time, byte size and dimensions; output must be absent or an existing empty file, and it is
     * deleted on any failure.
     */
    public synchronized SavedFrame savePng(
            long timeUs,
            File output,
            DownloadEngine.Cancellation cancellation
    ) throws FrameFailure {
        requireWorkerThread();
        ensureOpen();
        long target = timestamp(timeUs);
        // This check runs before the try, so a rejected destination is not deleted by the finally
        // block.
        if (output == null || (output.exists() && (!output.isFile() || output.length() != 0L))) {
            throw fail("DESTINATION", "The frame destination must be an empty temporary file");
        }
        Bitmap bitmap = null;
        boolean complete = false;
        try {
            checkCancelled(cancellation);
            // Runs before decoding, so an oversized frame fails with MEMORY instead of attempting
            // the allocation.
            guardFullFrameMemory();
            // Zero width and height select the unscaled decode path.
            bitmap = decode(target, 0, 0);
            checkCancelled(cancellation);
            if (bitmap == null) {
                throw fail("DECODE", "The full-resolution frame could not be decoded");
            }
            requireArgb8888(bitmap);
            // For a 1920x1080 display size, a returned 1080x1920 bitmap fails here rather than
            // being saved.
            if (bitmap.getWidth() != displayWidth || bitmap.getHeight() != displayHeight) {
                throw fail("DIMENSIONS",
                        "The decoder did not return the video's full display resolution");
            }
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw fail("WRITE", "The frame could not be encoded as PNG");
                }
                stream.flush();
                // Forces the bytes to the storage device before verifyPng reads the file back.
                stream.getFD().sync();
            }
            checkCancelled(cancellation);
            verifyPng(output);
            checkCancelled(cancellation);
            complete = true;
            return new SavedFrame(target, output.length(), displayWidth, displayHeight);
        } catch (FrameFailure e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw fail("MEMORY", "Not enough memory to export a full-resolution frame");
        } catch (IOException e) {
            throw fail("WRITE", "The PNG frame could not be written completely");
        } catch (RuntimeException e) {
            throw fail("DECODE", "The frame could not be decoded or encoded");
        } finally {
            // The bitmap is always recycled, because only the file leaves this method.
            if (bitmap != null) bitmap.recycle();
            if (!complete) //noinspection ResultOfMethodCallIgnored
                output.delete();
        }
    }

    /**
     * A positive width selects a decode scaled to width by height, while zero selects the full
     * frame; OPTION_CLOSEST asks for the frame nearest timeUs rather than a nearby sync frame.
     */
    private Bitmap decode(long timeUs, int width, int height) {
        // From API 30, ARGB_8888 is requested through BitmapParams; older releases use the
        // decoder's default config, which requireArgb8888 then checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaMetadataRetriever.BitmapParams params = new MediaMetadataRetriever.BitmapParams();
            params.setPreferredConfig(Bitmap.Config.ARGB_8888);
            return width > 0
                    ? retriever.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    width,
                    height,
                    params
            )
                    : retriever.getFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    params
            );
        }
        return width > 0
                ? retriever.getScaledFrameAtTime(
                timeUs, MediaMetadataRetriever.OPTION_CLOSEST, width, height)
                : retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    private static void requireArgb8888(Bitmap bitmap) throws FrameFailure {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw fail("COLOR", "The decoder did not return the required 8-bit color frame");
        }
    }

    /**
     * Negative times fail, and later times are clamped to the last microsecond, so a 5,000,000 µs
     * clip asked for 9,000,000 µs decodes at 4,999,999.
     */
    private long timestamp(long requested) throws FrameFailure {
        if (requested < 0L) throw fail("TIME", "The frame time must be nonnegative");
        return Math.min(requested, durationUs - 1L);
    }

    /**
     * Estimates the full frame at 8 bytes per pixel and requires that cost plus MEMORY_RESERVE to
     * fit in the heap still obtainable; the 4-byte-per-pixel bitmap must also stay within a third
     * of the maximum heap.
     */
    private void guardFullFrameMemory() throws FrameFailure {
        long pixels = (long) displayWidth * displayHeight;
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable is the maximum heap size minus the bytes currently in use.
        long available = runtime.maxMemory()
                - (runtime.totalMemory() - runtime.freeMemory());
        // For 1920x1080 (2,073,600 pixels), 16,588,800 + 16,777,216 = 33,366,016 bytes must be
        // available, and 8,294,400 bytes must be at most maxMemory / 3; the division check keeps
        // pixels * 8 from overflowing.
        if (pixels <= 0L || pixels > MAX_EXPORT_PIXELS
                || pixels > (Long.MAX_VALUE - MEMORY_RESERVE) / 8L
                || (pixels * 8L) + MEMORY_RESERVE > available
                || pixels * 4L > runtime.maxMemory() / 3L) {
            throw fail("MEMORY", "This full-resolution frame exceeds the safe memory budget");
        }
    }

    /**
     * The file must start with the signature, end with the end marker and decode as image/png at
     * the display size; FrameFailure is an IOException, but savePng catches it first, so its code
     * is kept.
     */
    private void verifyPng(File output) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(output, "r")) {
            // Signature, IHDR chunk and IEND chunk make up the smallest possible PNG
            if (file.length() < 45L) {
                throw fail("PNG_VERIFY", "The PNG frame is incomplete");
            }
            byte[] signature = new byte[PNG_SIGNATURE.length];
            byte[] end = new byte[PNG_END.length];
            file.readFully(signature);
            file.seek(file.length() - end.length);
            file.readFully(end);
            if (!Arrays.equals(signature, PNG_SIGNATURE) || !Arrays.equals(end, PNG_END)) {
                throw fail("PNG_VERIFY", "The PNG frame is incomplete");
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels.
        BitmapFactory.decodeFile(output.getAbsolutePath(), options);
        if (options.outWidth != displayWidth || options.outHeight != displayHeight
                || !"image/png".equals(options.outMimeType)) {
            throw fail("PNG_VERIFY", "The PNG frame dimensions could not be verified");
        }
    }

    private void ensureOpen() throws FrameFailure {
        if (closed) throw fail("CLOSED", "The video frame session is closed");
    }

    private static void requireWorkerThread() throws FrameFailure {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw fail("THREAD", "Frame decoding must run on a worker thread");
        }
    }

    /**
     * A null cancellation means the call cannot be cancelled.
     */
    private static void checkCancelled(DownloadEngine.Cancellation cancellation)
            throws FrameFailure {
        if (cancellation != null && cancellation.isCancelled()) {
            throw fail("CANCELLED", "Frame extraction cancelled");
        }
    }

    private static FrameFailure fail(String code, String message) {
        return new FrameFailure(code, message);
    }

    /**
     * Used only on the failed-open path, where an error from release must not replace the original
     * failure.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * A second call returns at once; closed is set before release, so a failed release is not
     * retried and the session still counts as closed.
     */
    @Override
    public synchronized void close() throws FrameFailure {
        requireWorkerThread();
        if (closed) return;
        closed = true;
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            throw fail("DECODE", "The frame decoder could not be released cleanly");
        }
    }

    /**
     * Result of savePng: the clamped timestamp actually decoded, the PNG file size and the display
     * dimensions.
     */
    public static final class SavedFrame {
        public final long timeUs;
        public final long bytes;
        public final int width;
        public final int height;

        private SavedFrame(long timeUs, long bytes, int width, int height) {
            this.timeUs = timeUs;
            this.bytes = bytes;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Extends IOException so callers can handle it with other I/O errors; code is a short category
     * such as MEMORY or CANCELLED.
     */
    public static final class FrameFailure extends IOException {
        public final String code;

        private FrameFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
