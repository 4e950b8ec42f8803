package ps.reso.instaeclipse.mods.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import ps.reso.instaeclipse.utils.download.DownloadEngine;

final class DownloadFiles {
    static String segment(String value, int maxLength) {
        // Characters outside [a-zA-Z0-9._-] become '_', so "a b/c" becomes "a_b_c". Null, empty,
        // "." and ".." become "unknown". The result is then cut to maxLength.
        String result = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (result.isEmpty() || result.equals(".") || result.equals("..")) result = "unknown";
        return result.substring(0, Math.min(maxLength, result.length()));
    }

    static void copy(File source, OutputStream out, DownloadEngine.Cancellation cancellation)
            throws IOException {
        long copied = 0L;
        try (FileInputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                // Cancellation is checked before each write and once more after flushing.
                check(cancellation);
                out.write(buffer, 0, read);
                copied += read;
            }
        }
        out.flush();
        check(cancellation);
        // An empty source, or a copied length differing from the source length, throws.
        if (copied != source.length() || copied == 0L) throw new IOException("Incomplete file copy");
    }

    static void check(DownloadEngine.Cancellation cancellation) throws IOException {
        if (cancellation != null && cancellation.isCancelled()) throw new IOException("Download cancelled");
    }
}
