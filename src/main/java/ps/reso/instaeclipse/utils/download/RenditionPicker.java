/*
 * Turns a DownloadRequest into a Plan: it parses the manifest, makes a Choice for each usable
 * direct URL and each DASH video track, drops those whose short side exceeds the ceiling, and
 * sorts the rest best first. Original selection skips the ranking and yields at most the one
 * direct file. Every DASH video choice shares the single audio track chosen by pickAudio. Unusable
 * DASH tracks stay in the list with a reason in unsupported rather than being removed, so callers
 * must check that field. excludedByCeiling reports how many choices the ceiling removed.
 */
package ps.reso.instaeclipse.utils.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Ranks renditions and carries the audio track the adaptive path needs: DASH video is merged
// with the selected DASH audio.
final class RenditionPicker {
    static final class Choice {
        final DownloadRequest.Rendition video;
        // Null for a direct (single-file) rendition, and for DASH video when no audio track fits.
        final DashManifest.Track audio;
        final boolean dash;
        final boolean expectAudio;
        // Why this rendition cannot be used, or null when it can.
        final String unsupported;

        Choice(DownloadRequest.Rendition video, DashManifest.Track audio, boolean dash,
               boolean expectAudio, String unsupported) {
            this.video = video;
            this.audio = audio;
            this.dash = dash;
            this.expectAudio = expectAudio;
            this.unsupported = unsupported;
        }
    }

    static final class Plan {
        final DashManifest manifest;
        final List<Choice> choices;
        final int excludedByCeiling;

        Plan(DashManifest manifest, List<Choice> choices, int excludedByCeiling) {
            this.manifest = manifest;
            this.choices = Collections.unmodifiableList(choices);
            this.excludedByCeiling = excludedByCeiling;
        }
    }

    static Plan plan(DownloadRequest request) {
        if (request.options.originalSelection) {
            DownloadRequest.Rendition original = request.direct.get(0);
            List<Choice> choices = new ArrayList<>();
            // A refused original URL gives an empty choice list rather than an exception. The
            // manifest is parsed from "" so that Plan.manifest is still set.
            if (MediaUrlPolicy.shapeRefusal(original.url) == null) {
                choices.add(new Choice(original, null, false, false, null));
            }
            return new Plan(DashManifest.parse(""), choices, 0);
        }
        DashManifest manifest = DashManifest.parse(request.manifest);
        List<Choice> choices = new ArrayList<>();
        // Audio is expected when the request says PRESENT or the manifest has any audio track, so
        // SILENT does not override audio found in the manifest.
        boolean expectAudio = request.audio == DownloadRequest.AudioExpectation.PRESENT
                || manifest.tracks.stream().anyMatch(DashManifest.Track::audio);

        Set<String> urls = new HashSet<>();
        for (DownloadRequest.Rendition direct : request.direct) {
            if (MediaUrlPolicy.shapeRefusal(direct.url) != null) continue;
            // Duplicate direct URLs keep only the first occurrence. DASH tracks are not checked
            // against this set.
            if (urls.add(direct.url)) choices.add(new Choice(direct, null, false, expectAudio, null));
        }
        DashManifest.Track audio = pickAudio(manifest.tracks);
        for (DashManifest.Track track : manifest.tracks) {
            if (!track.video()) continue;
            String reason = supportedVideo(track.codecs) ? null : "Selected DASH video codec is unsupported";
            // A missing audio track replaces any codec reason, so only this message is reported.
            if (expectAudio && audio == null)
                reason = "Selected DASH video has no supported corresponding audio";
            choices.add(new Choice(new DownloadRequest.Rendition(track.url, track.width, track.height,
                    track.frameRate, track.codecs, track.bandwidth), audio, true, expectAudio, reason));
        }
        // This count includes choices marked unsupported, so excludedByCeiling counts only
        // removals by the ceiling.
        int available = choices.size();
        // The ceiling never falls through into an over-ceiling rendition.
        if (request.options.maxShortSide > 0) {
            // A rendition of unknown size has a short side of 0, never exceeds the ceiling, and is
            // kept.
            choices.removeIf(choice -> choice.video.shortSide() > request.options.maxShortSide);
        }
        choices.sort((a, b) -> compare(a.video, b.video, request.options));
        return new Plan(manifest, choices, available - choices.size());
    }

    /**
     * The order is: ceiling group, then avc preference when compatibility is set, then larger
     * short side, larger area, higher frame rate, known codec before empty, higher bitrate within
     * the same codec, codec string, and finally URL. Example: with compatibility on, 720x1280 avc1
     * ranks before 1080x1920 hvc1.
     */
    static int compare(DownloadRequest.Rendition a, DownloadRequest.Rendition b,
                       DownloadRequest.Options options) {
        if (options.maxShortSide > 0) {
            int ga = ceilingGroup(a, options.maxShortSide), gb = ceilingGroup(b, options.maxShortSide);
            if (ga != gb) return Integer.compare(ga, gb);
        }
        if (options.compatibility) {
            int ca = compatibility(a.codecs), cb = compatibility(b.codecs);
            if (ca != cb) return Integer.compare(cb, ca);
        }
        int byShort = Integer.compare(b.shortSide(), a.shortSide());
        if (byShort != 0) return byShort;
        int byArea = Long.compare((long) b.width * b.height, (long) a.width * a.height);
        if (byArea != 0) return byArea;
        int byFps = Double.compare(b.frameRate, a.frameRate);
        if (byFps != 0) return byFps;
        if (a.codecs.isEmpty() != b.codecs.isEmpty()) return a.codecs.isEmpty() ? 1 : -1;
        // Bitrate decides only between equal non-empty codecs when both bitrates are known (above
        // 0).
        if (!a.codecs.isEmpty() && a.codecs.equals(b.codecs) && a.bitrate > 0 && b.bitrate > 0) {
            int byBitrate = Long.compare(b.bitrate, a.bitrate);
            if (byBitrate != 0) return byBitrate;
        }
        int byCodec = a.codecs.compareTo(b.codecs);
        // The URL tie-break gives a total order, so the sort result is deterministic.
        return byCodec != 0 ? byCodec : a.url.compareTo(b.url);
    }

    private static int ceilingGroup(DownloadRequest.Rendition rendition, int ceiling) {
        // Unknown sizes rank after renditions within the ceiling and before those over it; in plan
        // only the first two groups remain.
        if (rendition.shortSide() == 0) return 1;
        return rendition.shortSide() <= ceiling ? 0 : 2;
    }

    private static int compatibility(String codecs) {
        // The result is compared in reverse, so avc1/avc3 come first, unknown codecs next and all
        // others last.
        if (codecs.startsWith("avc1") || codecs.startsWith("avc3")) return 2;
        return codecs.isEmpty() ? 1 : 0;
    }

    // Video codec prefixes accepted for DASH video.
    static boolean supportedVideo(String codecs) {
        return codecs.startsWith("avc1") || codecs.startsWith("avc3")
                || codecs.startsWith("hvc1") || codecs.startsWith("hev1")
                || codecs.startsWith("av01") || codecs.startsWith("vp09");
    }

    // Picks an AAC track, preferring AAC-LC, then HE-AAC, then by codec string, higher
    // bandwidth and URL.
    private static DashManifest.Track pickAudio(List<DashManifest.Track> tracks) {
        return tracks.stream()
                .filter(DashManifest.Track::audio)
                .filter(track -> track.codecs.startsWith("mp4a.40."))
                .min(Comparator.comparingInt((DashManifest.Track t) -> -audioCompatibility(t.codecs))
                        .thenComparing(t -> t.codecs)
                        .thenComparingLong(t -> -t.bandwidth)
                        .thenComparing(t -> t.url))
                .orElse(null);
    }

    private static int audioCompatibility(String codecs) {
        if (codecs.equals("mp4a.40.2")) return 2;
        if (codecs.equals("mp4a.40.5") || codecs.equals("mp4a.40.29")) return 1;
        return 0;
    }
}
