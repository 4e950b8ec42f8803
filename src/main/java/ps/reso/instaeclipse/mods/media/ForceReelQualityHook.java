/*
 * Holds only the per-thread RAW flag; each thread sees its own value, null until set.
 */
package ps.reso.instaeclipse.mods.media;

/** Quality forcing for reels; while RAW is TRUE on a thread, it leaves the host's values untouched. */
final class ForceReelQualityHook {

    /** Set while a snapshot reads the host's own renditions. */
    static final ThreadLocal<Boolean> RAW = new ThreadLocal<>();

    private ForceReelQualityHook() {}
}
