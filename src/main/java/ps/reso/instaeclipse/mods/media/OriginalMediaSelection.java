/*
 * Immutable value holders that a SelectedMediaSnapshot.Access fills in and download code reads:
 * Plan gives the original file's sources, and Audio gives a separate audio track.
 */
package ps.reso.instaeclipse.mods.media;

/** What an "original" download fetches, as the snapshot's access reports it. */
final class OriginalMediaSelection {

    /**
     * Not instantiable; the class only groups the two holders.
     */
    private OriginalMediaSelection() {}

    /** The original file; a fallbackUrl, when set, is fetched in place of url and audioUrl. */
    static final class Plan {
        final String url;
        final String audioUrl;
        final String fallbackUrl;

        Plan(String url, String audioUrl, String fallbackUrl) {
            this.url = url;
            this.audioUrl = audioUrl;
            this.fallbackUrl = fallbackUrl;
        }
    }

    /** A separate audio source; extract pulls the sound out of a video file, trimmed by start/duration (-1: to the end). */
    static final class Audio {
        final String url;
        final boolean extract;
        final long startMs;
        final long durationMs;
        final boolean flag5;

        Audio(String url, boolean extract, long startMs, long durationMs, boolean flag5) {
            this.url = url;
            this.extract = extract;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.flag5 = flag5;
        }
    }
}
