/*
 * Copies one host media object into immutable fields by asking an Access for each property by
 * name, then builds the DownloadRequest from those fields. The constructor reads in a fixed order
 * because later values depend on earlier ones. video depends on the manifest and renditions,
 * children inherit the owner, the original plan needs the original video URL, and the separate
 * audio takes the first rendition. Children are captured with recurse false, so only one carousel
 * level is copied.
 */
package ps.reso.instaeclipse.mods.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ps.reso.instaeclipse.utils.download.DownloadRequest;

/**
 * A plain copy of one selected host Media (and its carousel children), read once through an
 * Access, so downloads never touch the host's objects again.
 */
final class SelectedMediaSnapshot {

    /** Reads the host's media properties by their API names. */
    interface Access {
        /**
         * Returns Value.missing() or a wrapped value; the snapshot only reads .value, so a missing
         * property and a null one are treated alike.
         */
        Value read(Object media, String name) throws Exception;

        /**
         * The defaults return null, so an Access only overrides the originals it can supply.
         */
        default String originalVideo(Object media) {
            return null;
        }

        default OriginalMediaSelection.Plan originalPlan(Object media, String label) {
            return null;
        }

        default OriginalMediaSelection.Audio audio(Object media, Object rendition) {
            return null;
        }

        default String originalImage(Object media, boolean preferFullQuality) {
            return null;
        }
    }

    /** A property's value; missing() when the host object has no such property. */
    static final class Value {
        /**
         * One shared instance stands for every missing or null property, and of(null) returns it
         * too.
         */
        private static final Value MISSING = new Value(null);
        final Object value;

        private Value(Object value) {
            this.value = value;
        }

        static Value missing() {
            return MISSING;
        }

        static Value of(Object v) {
            return v == null ? MISSING : new Value(v);
        }
    }

    /** Instagram's media_type codes. */
    private static final int VIDEO = 2;

    final String id;
    final String owner;
    final boolean video;
    final String manifest;
    final List<DownloadRequest.Rendition> renditions;
    final List<SelectedMediaSnapshot> children;
    final String imageUrl;
    final String originalImageUrl;
    final String originalVideoUrl;
    final OriginalMediaSelection.Plan originalPlan;
    final OriginalMediaSelection.Audio separateAudio;
    private final DownloadRequest.AudioExpectation audio;

    private SelectedMediaSnapshot(Object media, Access access, String parentOwner, boolean recurse)
            throws Exception {
        id = string(access.read(media, "id"));
        // A media without a user takes the parent's owner, which gives carousel children the
        // post's owner; at the top level parentOwner is null.
        Object user = access.read(media, "user").value;
        String name = user == null ? null : string(access.read(user, "username"));
        owner = name != null ? name : parentOwner;

        String dash = string(access.read(media, "video_dash_manifest"));
        // A manifest over the request's limit is dropped; the direct renditions still work.
        manifest = dash != null && dash.length() <= DownloadRequest.MAX_MANIFEST_CHARS ? dash : null;
        List<DownloadRequest.Rendition> found = new ArrayList<>();
        for (Object version : list(access.read(media, "video_versions"))) {
            String url = string(access.read(version, "url"));
            // Versions without a URL are skipped, and once MAX_RENDITIONS are kept, the remaining
            // versions are read but not added.
            if (url == null || found.size() == DownloadRequest.MAX_RENDITIONS) continue;
            found.add(new DownloadRequest.Rendition(url, number(access.read(version, "width")),
                    number(access.read(version, "height")),
                    decimal(access.read(version, "frame_rate")),
                    string(access.read(version, "codecs")),
                    (long) decimal(access.read(version, "bitrate"))));
        }
        renditions = Collections.unmodifiableList(found);
        Integer type = integer(access.read(media, "media_type"));
        // Without a media_type, an item counts as video when it has a manifest or any rendition.
        video = type != null ? type == VIDEO : manifest != null || !found.isEmpty();

        String largest = null;
        long area = -1;
        Object images = access.read(media, "image_versions2").value;
        for (Object candidate : images == null ? List.of() : list(access.read(images, "candidates"))) {
            String url = string(access.read(candidate, "url"));
            // Width and height are multiplied as long so large sizes cannot overflow int. A
            // candidate with missing dimensions has area 0, which still beats the starting -1.
            long a = (long) number(access.read(candidate, "width")) * number(access.read(candidate, "height"));
            // With equal areas, the first candidate is kept.
            if (url != null && a > area) {
                area = a;
                largest = url;
            }
        }
        imageUrl = largest;

        Object hasAudio = access.read(media, "has_audio").value;
        // Only a real Boolean gives PRESENT or SILENT; any other value gives UNKNOWN.
        audio = hasAudio instanceof Boolean
                ? ((Boolean) hasAudio ? DownloadRequest.AudioExpectation.PRESENT : DownloadRequest.AudioExpectation.SILENT)
                : DownloadRequest.AudioExpectation.UNKNOWN;

        List<SelectedMediaSnapshot> kids = new ArrayList<>();
        if (recurse) {
            for (Object child : list(access.read(media, "carousel_media"))) {
                // Children pass false, so a child's own carousel_media is never read.
                kids.add(new SelectedMediaSnapshot(child, access, owner, false));
            }
        }
        children = Collections.unmodifiableList(kids);

        originalVideoUrl = video ? access.originalVideo(media) : null;
        // A plan is only kept beside the original video it belongs to.
        originalPlan = originalVideoUrl != null ? access.originalPlan(media, id) : null;
        // Asked for every item, whether video or image.
        originalImageUrl = access.originalImage(media, true);
        boolean storyMusic = Boolean.TRUE.equals(access.read(media, "is_story_image_with_music").value);
        // Separate audio is only requested for videos or story images with music, passing the
        // first rendition or null.
        separateAudio = video || storyMusic
                ? access.audio(media, found.isEmpty() ? null : found.get(0)) : null;
    }

    static SelectedMediaSnapshot capture(Object selected, Access access) throws Exception {
        return new SelectedMediaSnapshot(selected, access, null, true);
    }

    /** The download request for this item's video, within DownloadRequest's limits. */
    DownloadRequest request(String filename, DownloadRequest.Options options) {
        // manifest may be null, and renditions never holds more than MAX_RENDITIONS.
        return new DownloadRequest(id, owner, filename, manifest, renditions, options, audio);
    }

    private static String string(Value v) {
        return v.value == null ? null : String.valueOf(v.value);
    }

    private static List<?> list(Value v) {
        // A value that is not a list reads as empty, so loops over missing properties do nothing.
        return v.value instanceof List ? (List<?>) v.value : List.of();
    }

    private static Integer integer(Value v) {
        return v.value instanceof Number ? ((Number) v.value).intValue() : null;
    }

    private static int number(Value v) {
        Integer i = integer(v);
        // A missing or non-numeric value reads as 0.
        return i == null ? 0 : i;
    }

    private static double decimal(Value v) {
        return v.value instanceof Number ? ((Number) v.value).doubleValue() : 0;
    }
}
