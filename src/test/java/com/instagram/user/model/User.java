/*
 * Immutable user record in which only pk is public. The one- and two-argument constructors leave
 * the fields they don't take null.
 */
package com.instagram.user.model;

/** Test stand-in for the host's user model: the numeric pk is its first final all-digit field. */
public class User {
    private final String username;
    public final String pk;
    private final String fullName;

    /**
     * pk and fullName both stay null, so a user built this way has no numeric id.
     */
    public User(String username) { this(username, null, null); }

    public User(String username, String pk) { this(username, pk, null); }

    public User(String username, String pk, String fullName) {
        this.username = username;
        this.pk = pk;
        this.fullName = fullName;
    }

    public String getUsername() { return username; }
    public String getFullName() { return fullName; }
}
