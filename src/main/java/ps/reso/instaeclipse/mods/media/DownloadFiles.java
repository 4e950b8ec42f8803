/*
 * File helpers for the download path. segment turns a string into a bounded, filesystem-safe name,
 * and copy streams a file into an output while checking for cancellation and completeness. remux
 * rewrites selected tracks from one or more source files into an MP4, optionally trimmed to a time
 * window, using MediaExtractor and MediaMuxer.
 */
package ps.reso.instaeclipse.mods.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.utils.download.DownloadEngine;

final class DownloadFiles {
    static String segment(String value, int maxLength) {
        // Every character outside [a-zA-Z0-9._-] becomes '_', so "my clip/1" becomes "my_clip_1".
        // Null becomes "unknown".
        String result = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Empty, "." and ".." become "unknown". The result is then cut to maxLength characters.
        if (result.isEmpty() || result.equals(".") || result.equals("..")) result = "unknown";
        return result.substring(0, Math.min(maxLength, result.length()));
    }

    static void copy(File source, OutputStream out, DownloadEngine.Cancellation cancellation)
            throws IOException {
        long copied = 0L;
        try (FileInputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[32 * 1024];
            // Cancellation is checked before every buffer write, so a cancel stops the copy within
            // one 32 KiB block.
            for (int read; (read = in.read(buffer)) != -1;) {
                check(cancellation);
                out.write(buffer, 0, read);
                copied += read;
            }
        }
        out.flush();
        check(cancellation);
        // The number of bytes copied must equal the source length, and an empty source also counts
        // as a failure.
        if (copied != source.length() || copied == 0L) throw new IOException("Incomplete file copy");
    }

    static void check(DownloadEngine.Cancellation cancellation) throws IOException {
        if (cancellation != null && cancellation.isCancelled()) throw new IOException("Download cancelled");
    }

    /**
     * Copies the tracks of sources into out, from startUs for durationUs (-1: to the end): every
     * track of the first source (only its audio when audioOnly), and the audio of a second one.
     */
    static void remux(File out, long startUs, long durationUs, boolean audioOnly,
                              File... sources) throws IOException {
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        List<MediaExtractor> extractors = new ArrayList<>();
        // Each entry is {source index, track index in that source, muxer track index}.
        List<int[]> tracks = new ArrayList<>(); // {extractor, source track, muxer track}
        try {
            for (int s = 0; s < sources.length; s++) {
                MediaExtractor extractor = new MediaExtractor();
                extractors.add(extractor);
                extractor.setDataSource(sources[s].getPath());
                for (int t = 0; t < extractor.getTrackCount(); t++) {
                    MediaFormat format = extractor.getTrackFormat(t);
                    boolean audio = String.valueOf(format.getString(MediaFormat.KEY_MIME)).startsWith("audio/");
                    // Every track of the first source is kept unless audioOnly is set. From later
                    // sources only audio tracks are kept.
                    if ((audioOnly || s > 0) && !audio) continue;
                    tracks.add(new int[]{s, t, muxer.addTrack(format)});
                }
            }
            if (tracks.isEmpty()) throw new IOException("No track to save");
            muxer.start();
            // This one 2 MiB buffer is reused for every sample of every track.
            ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Tracks are written one after another rather than interleaved. Each extractor has
            // only one track selected at a time.
            for (int[] track : tracks) {
                MediaExtractor extractor = extractors.get(track[0]);
                extractor.selectTrack(track[1]);
                // Seeking to the previous sync sample starts the output on a keyframe. Samples
                // before startUs get their time clamped to 0.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
                    long time = extractor.getSampleTime();
                    // For example, startUs 5000000 with durationUs 10000000 writes samples up to
                    // 15 s, with timestamps shifted to run from 0 to 10 s.
                    if (durationUs >= 0 && time > startUs + durationUs) break;
                    info.set(0, size, Math.max(0, time - startUs), extractor.getSampleFlags());
                    muxer.writeSampleData(track[2], buffer, info);
                }
                // Unselecting the track leaves the extractor ready to read the next track from the
                // same source on its own.
                extractor.unselectTrack(track[1]);
            }
            muxer.stop();
        } finally {
            // The muxer and every extractor created so far are released even when a step throws.
            muxer.release();
            for (MediaExtractor e : extractors) e.release();
        }
    }
}
