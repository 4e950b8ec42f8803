package com.instagram.feed.media;

/** Stands in for the host's post model: an id and a like count. */
public class Media {

    private final String id;
    private final int likes;

    public Media(String id, int likes) {
        this.id = id;
        this.likes = likes;
    }

    public String getId() {
        return id;
    }

    public int getLikeCount() {
        return likes;
    }
}
