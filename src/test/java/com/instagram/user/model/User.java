package com.instagram.user.model;

/** Test stand-in for the host's user model. */
public class User {
    private final String username;
    /** The numeric user id; empty when a test needs none. */
    private final String pk;

    public User(String username) { this(username, ""); }

    public User(String username, String pk) {
        this.username = username;
        this.pk = pk;
    }

    public String getUsername() { return username; }
}
