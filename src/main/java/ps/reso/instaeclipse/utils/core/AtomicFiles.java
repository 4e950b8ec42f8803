/*
 * Writes a string as UTF-8 through android.util.AtomicFile, which writes a new copy and replaces
 * the old file only in finishWrite; missing parent directories are created first.
 */
package ps.reso.instaeclipse.utils.core;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Whole-file writes that a crash can't leave half done. */
public final class AtomicFiles {

    private AtomicFiles() {}

    public static void write(File target, String text) throws IOException {
        File dir = target.getParentFile();
        // A directory that cannot be created fails before any file is touched.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        AtomicFile file = new AtomicFile(target);
        FileOutputStream out = file.startWrite();
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | RuntimeException e) {
            // failWrite discards the partial copy and leaves the previous file intact; rethrowing
            // lets the caller still see the error.
            file.failWrite(out);
            throw e;
        }
    }
}
