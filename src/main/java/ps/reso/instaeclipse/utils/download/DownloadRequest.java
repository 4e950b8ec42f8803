/*
 * Builds an immutable description of one download whose constructor bounds every string, copies
 * and re-checks each rendition, fills in defaults and enforces the original-selection rules.
 * toJson serializes it with Gson and refuses output over the IPC cap. fromJson caps the input,
 * lets Gson fill the fields, then passes them back through the constructor so parsed data meets
 * the same checks as data built locally. Rendition and Options normalize their own numbers:
 * out-of-range sizes, frame rates and bitrates become zero instead of failing, while an invalid
 * resolution ceiling throws.
 */
package ps.reso.instaeclipse.utils.download;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Complete, self-contained description of one download: the DASH manifest, direct media URLs,
// quality policy, and expected audio.
public final class DownloadRequest {
    public static final int MAX_JSON_CHARS = 256 * 1024;
    public static final int MAX_MANIFEST_CHARS = 128 * 1024;
    public static final int MAX_RENDITIONS = 32;

    public enum AudioExpectation { PRESENT, SILENT, UNKNOWN }

    public final String mediaId;
    public final String owner;
    public final String filename;
    public final String manifest;
    public final List<Rendition> direct;
    public final Options options;
    public final AudioExpectation audio;

    public DownloadRequest(String mediaId, String owner, String filename, String manifest,
                           List<Rendition> direct, Options options, AudioExpectation audio) {
        this.mediaId = text(mediaId, 256);
        this.owner = text(owner, 128);
        this.filename = text(filename, 255);
        this.manifest = text(manifest, MAX_MANIFEST_CHARS);
        // The size limit counts the raw list, null entries included, before those entries are
        // dropped below.
        if (direct != null && direct.size() > MAX_RENDITIONS) {
            throw new IllegalArgumentException("Too many renditions");
        }
        List<Rendition> safe = new ArrayList<>();
        if (direct != null) {
            for (Rendition item : direct) {
                if (item != null) {
                    // Rebuilding each item reruns Rendition's clamping, which also covers
                    // renditions that Gson filled by reflection in fromJson.
                    safe.add(new Rendition(item.url, item.width, item.height, item.frameRate,
                            item.codecs, item.bitrate));
                }
            }
        }
        this.direct = Collections.unmodifiableList(safe);
        // Normalize defaults instead of relying on Gson leaving object fields null.
        this.options = options == null ? new Options(0, false, false)
                : new Options(options.maxShortSide, options.compatibility, options.allowFallback,
                options.originalSelection);
        this.audio = audio == null ? AudioExpectation.UNKNOWN : audio;
        // Checked after normalization, so a null audio counts as UNKNOWN. Example: a direct list
        // of [null, r] fails because direct.size() is 2, even though safe holds one entry.
        if (this.options.originalSelection && (!this.manifest.isEmpty() || direct == null
                || direct.size() != 1 || safe.size() != 1
                || safe.get(0).url.isEmpty() || this.audio != AudioExpectation.UNKNOWN)) {
            throw new IllegalArgumentException(
                    "Original selection requires one direct file, no manifest, and unknown audio");
        }
    }

    // Serialized form; oversized requests fail before transmission.
    public String toJson() {
        // Serializes the public fields, including the nested renditions and options, so the size
        // check covers the whole payload.
        String result = new Gson().toJson(this);
        if (result.length() > MAX_JSON_CHARS) {
            throw new IllegalArgumentException("Download request exceeds IPC limit");
        }
        return result;
    }

    // Parses and then re-validates every field through the constructor.
    public static DownloadRequest fromJson(String value) {
        if (value == null || value.length() > MAX_JSON_CHARS) {
            throw new IllegalArgumentException("Invalid download request");
        }
        try {
            DownloadRequest parsed = new Gson().fromJson(value, DownloadRequest.class);
            // Gson yields null for empty or "null" input; it is rejected like any other malformed
            // request.
            if (parsed == null) throw new IllegalArgumentException();
            return new DownloadRequest(parsed.mediaId, parsed.owner, parsed.filename, parsed.manifest,
                    parsed.direct, parsed.options, parsed.audio);
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Invalid download request");
        }
    }

    /**
     * Null becomes "", so no string field is ever null. Overlong values throw rather than being
     * truncated.
     */
    private static String text(String value, int max) {
        if (value == null) return "";
        if (value.length() > max) throw new IllegalArgumentException("Download metadata exceeds limit");
        return value;
    }

    private static int dimension(int value) {
        // Zero stands for an unknown size. For example, -1 and 40000 both give 0, while 1080 stays
        // 1080.
        return value <= 0 || value > 32768 ? 0 : value;
    }

    // One candidate file with its validated dimensions, frame rate, codec and bitrate.
    public static final class Rendition {
        public final String url;
        public final String codecs;
        public final int width;
        public final int height;
        public final double frameRate;
        public final long bitrate;

        public Rendition(String url, int width, int height, double frameRate, String codecs, long bitrate) {
            this.url = text(url, 4096);
            // Lowercased with Locale.ROOT so that the codec prefix checks in RenditionPicker match
            // whatever the input case or default locale.
            this.codecs = text(codecs, 128).toLowerCase(Locale.ROOT);
            this.width = dimension(width);
            this.height = dimension(height);
            // NaN, infinities, zero, negatives and values above 1000 all become 0. For example,
            // 29.97 is kept and 1500 becomes 0.
            this.frameRate = !Double.isFinite(frameRate) || !(frameRate > 0) || !(frameRate <= 1000)
                    ? 0D : frameRate;
            // Negative bitrates become 0, which the ranking treats as unknown.
            this.bitrate = Math.max(0, bitrate);
        }

        // Orientation-independent.
        public int shortSide() { return Math.min(width, height); }

        @Override
        public String toString() {
            return width + "x" + height + " fps=" + frameRate + " codec=" + codecs;
        }
    }

    public static final class Options {
        public final boolean originalSelection;
        public final int maxShortSide;
        public final boolean compatibility;
        public final boolean allowFallback;

        public Options(int maxShortSide, boolean compatibility, boolean allowFallback) {
            this(maxShortSide, compatibility, allowFallback, false);
        }

        public Options(int maxShortSide, boolean compatibility, boolean allowFallback,
                       boolean originalSelection) {
            // The ceiling is validated only outside original selection. In that mode it is forced
            // to 0 and both flags to false, so quality settings are ignored.
            if (!originalSelection && (maxShortSide < 0 || maxShortSide > 32768)) {
                throw new IllegalArgumentException("Invalid resolution ceiling");
            }
            this.originalSelection = originalSelection;
            this.maxShortSide = originalSelection ? 0 : maxShortSide;
            this.compatibility = !originalSelection && compatibility;
            this.allowFallback = !originalSelection && allowFallback;
        }
    }
}
