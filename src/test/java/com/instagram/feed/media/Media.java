/*
 * Plain media record for tests. Every field is public and mutable, and each getter returns one
 * field unchanged, so a test sets fields directly and the code under test reads them back through
 * the getters. Boxed fields default to null, so an unset type, audio flag, size or duration reads
 * as null rather than zero or false. Only likes is a primitive, so it defaults to 0.
 */
package com.instagram.feed.media;

import com.instagram.model.mediasize.ImmutablePandoImageInfo;
import com.instagram.user.model.User;

import java.util.List;

/** Test stand-in for the host's media model; the tests bind its getters through DexKitCache. */
public class Media {
    public String id;
    public Integer type;
    public List<?> versions;
    public ImmutablePandoImageInfo images;
    public List<Media> carousel;
    public User user;
    public Boolean audio;
    public String manifest;
    public Integer width;
    public Integer height;
    public Double duration;
    public String codec;
    public int likes;
    public Boolean liked;
    public List<?> linkStickers;

    public Media() { }

    /**
     * Sets only id and likes; every other field stays null.
     */
    public Media(String id, int likes) {
        this.id = id;
        this.likes = likes;
    }

    public String getId() { return id; }
    public int getLikeCount() { return likes; }
    public Integer mediaType() { return type; }
    public List<?> videoVersions() { return versions; }
    public ImmutablePandoImageInfo imageVersions() { return images; }
    public List<Media> carouselMedia() { return carousel; }
    public User owner() { return user; }
    public Boolean hasAudio() { return audio; }
    public String dashManifest() { return manifest; }
    public Integer originalWidth() { return width; }
    public Integer originalHeight() { return height; }
    public Double videoDuration() { return duration; }
    public String videoCodec() { return codec; }
    public Boolean hasLiked() { return liked; }
    public List<?> storyLinkStickers() { return linkStickers; }
}
