/*
 * Reads at most the first 16 bytes of a downloaded file and tests them against signatures in a
 * fixed order. The first match gives an extension and MIME type, which verified puts in place of
 * the requested name's extension. No match throws, so callers never publish the file and their
 * finally blocks delete it.
 */
package ps.reso.instaeclipse.mods.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Tells what a downloaded file really is from its first bytes, so a file is saved under the right
 * extension and type, and a server's error page is never saved as media.
 */
final class MediaTypeDetector {

    private MediaTypeDetector() {}

    static final class Result {
        final String filename;
        final String mimeType;

        Result(String filename, String mimeType) {
            this.filename = filename;
            this.mimeType = mimeType;
        }
    }

    /** The requested name with the extension of what the file holds; throws when it is not media. */
    static Result verified(File file, String requestedFilename) throws IOException {
        byte[] head = new byte[16];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            // A short file yields fewer than 16 bytes; every test checks n first, so an empty file
            // matches nothing and throws.
            n = in.readNBytes(head, 0, head.length);
        }
        String[] kind = sniff(head, n);
        if (kind == null) throw new IOException("The server did not send a media file");
        int dot = requestedFilename.lastIndexOf('.');
        // Example: "clip.mp4" holding a JPEG becomes "clip.jpg"; "clip" becomes "clip.jpg";
        // ".hidden" keeps its whole name and becomes ".hidden.jpg".
        String base = dot > 0 ? requestedFilename.substring(0, dot) : requestedFilename;
        return new Result(base + "." + kind[0], kind[1]);
    }

    /** {extension, MIME type}, or null when the bytes are no media this app saves. */
    private static String[] sniff(byte[] b, int n) {
        if (n >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) {
            return new String[]{"jpg", "image/jpeg"};
        }
        if (n >= 8 && (b[0] & 0xff) == 0x89 && ascii(b, 1, 3).equals("PNG")) return new String[]{"png", "image/png"};
        if (n >= 12 && ascii(b, 0, 4).equals("RIFF") && ascii(b, 8, 4).equals("WEBP")) {
            return new String[]{"webp", "image/webp"};
        }
        if (n >= 6 && ascii(b, 0, 4).equals("GIF8")) return new String[]{"gif", "image/gif"};
        // A box container: the brand in bytes 8 to 11 picks HEIC or M4A, and any other brand is
        // treated as MP4.
        if (n >= 12 && ascii(b, 4, 4).equals("ftyp")) {
            String brand = ascii(b, 8, 4);
            if (brand.equals("heic") || brand.equals("heix") || brand.equals("mif1")) {
                return new String[]{"heic", "image/heic"};
            }
            if (brand.startsWith("M4A")) return new String[]{"m4a", "audio/mp4"};
            return new String[]{"mp4", "video/mp4"};
        }
        if (n >= 4 && (b[0] & 0xff) == 0x1A && (b[1] & 0xff) == 0x45 && (b[2] & 0xff) == 0xDF
                && (b[3] & 0xff) == 0xA3) {
            return new String[]{"webm", "audio/webm"};
        }
        if (n >= 3 && (ascii(b, 0, 3).equals("ID3") || ((b[0] & 0xff) == 0xFF && (b[1] & 0xE0) == 0xE0))) {
            return new String[]{"mp3", "audio/mpeg"};
        }
        return null;
    }

    private static String ascii(byte[] b, int offset, int length) {
        // ISO_8859_1 maps each byte to exactly one char, so decoding never fails and lengths stay
        // equal.
        return new String(b, offset, length, StandardCharsets.ISO_8859_1);
    }
}
