package com.instagram.user.model;

/** Test stand-in for the host's user model. */
public class User {
    private final String username;

    public User(String username) { this.username = username; }

    public String getUsername() { return username; }
}
