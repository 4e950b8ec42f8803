/*
 * Builds host Media objects for tests, plus the lookup map that ModuleHost.start takes to bind the
 * module's media adapter to accessor methods. Each key is MediaAdapter_, a class name, # and a
 * host field name, mapped to the reflected Method that returns that field. video, photo and
 * carousel set Media fields directly, and the tests nest video and photo items inside a carousel.
 */
package ps.reso.instaeclipse.mods.media;

import com.instagram.api.schemas.ImmutablePandoVideoVersion;
import com.instagram.common.typedurl.ImageUrl;
import com.instagram.feed.media.Media;
import com.instagram.model.mediasize.ImmutablePandoImageInfo;
import com.instagram.user.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds test stand-in host media, and the DexKit lookups that bind the module to them. */
final class HostMedia {

    private HostMedia() {}

    /** The media adapter's bindings, as DexKit would find them in the host. */
    static Map<String, Object> lookups() throws Exception {
        // A mutable HashMap, so callers can add their own keys, as the menu and media-info tests
        // do.
        Map<String, Object> m = new HashMap<>();
        String media = "MediaAdapter_com.instagram.feed.media.Media#";
        m.put(media + "media_type", Media.class.getMethod("mediaType"));
        m.put(media + "video_versions", Media.class.getMethod("videoVersions"));
        m.put(media + "image_versions2", Media.class.getMethod("imageVersions"));
        m.put(media + "carousel_media", Media.class.getMethod("carouselMedia"));
        m.put(media + "user", Media.class.getMethod("owner"));
        m.put(media + "has_audio", Media.class.getMethod("hasAudio"));
        m.put(media + "video_dash_manifest", Media.class.getMethod("dashManifest"));
        m.put("MediaAdapter_com.instagram.user.model.User#username", User.class.getMethod("getUsername"));
        String version = "MediaAdapter_com.instagram.api.schemas.ImmutablePandoVideoVersion#";
        // These accessors share their names with the keys, so one loop binds url, width and
        // height.
        for (String name : new String[]{"url", "width", "height"}) {
            m.put(version + name, ImmutablePandoVideoVersion.class.getMethod(name));
        }
        m.put("MediaAdapter_com.instagram.model.mediasize.ImmutablePandoImageInfo#candidates",
                ImmutablePandoImageInfo.class.getMethod("candidates"));
        return m;
    }

    static Media video(String id, String url, boolean audio) {
        Media m = new Media();
        m.id = id;
        m.type = 2;
        m.audio = audio;
        // The full 160 × 90 version comes first and an 80 × 45 one at url?small second; the
        // request test expects both as direct renditions, 160 first.
        m.versions = List.of(new ImmutablePandoVideoVersion(url, 160, 90),
                new ImmutablePandoVideoVersion(url + "?small", 80, 45));
        // The thumbnail URL is the video URL with .jpg appended.
        m.images = new ImmutablePandoImageInfo(List.of(new ImageUrl(url + ".jpg", 160, 90)));
        return m;
    }

    static Media photo(String id, String url) {
        Media m = new Media();
        m.id = id;
        m.type = 1;
        // The 32 × 32 candidate comes first and the 64 × 64 one second; snapshots are expected to
        // take the second, which is the bare url.
        m.images = new ImmutablePandoImageInfo(List.of(new ImageUrl(url + "?small", 32, 32),
                new ImageUrl(url, 64, 64)));
        return m;
    }

    static Media carousel(String owner, Media... children) {
        Media m = new Media();
        // Only the carousel has an id this fixed and an owner; its children have none, yet the
        // snapshot test expects the video child's owner to be bob.
        m.id = "9_1";
        m.type = 8;
        m.user = new User(owner);
        m.carousel = List.of(children);
        return m;
    }
}
