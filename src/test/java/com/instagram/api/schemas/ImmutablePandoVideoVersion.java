/*
 * Models one video rendition as an immutable URL with pixel width and height, readable both
 * through public final fields and through same-named accessor methods.
 */
package com.instagram.api.schemas;

/** Test stand-in for one of the host's video renditions. */
public class ImmutablePandoVideoVersion {
    public final String url;
    public final int width;
    public final int height;

    public ImmutablePandoVideoVersion(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String url() { return url; }
    public int width() { return width; }
    public int height() { return height; }
}
