/*
 * Holds one image's URL and pixel size, immutable after construction and exposed only through
 * getters.
 */
package com.instagram.common.typedurl;

/** Test stand-in for the host's image URL model, read through its public getters. */
public class ImageUrl {
    private final String url;
    private final int width;
    private final int height;

    public ImageUrl(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
