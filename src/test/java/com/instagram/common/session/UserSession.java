/*
 * Holds a fixed user id; hasEnded always returns false, so a session built here never counts as
 * ended.
 */
package com.instagram.common.session;

/** Test stand-in for the host's signed-in account. */
public class UserSession {
    private final String userId;

    public UserSession(String userId) { this.userId = userId; }

    public String getUserId() { return userId; }

    public boolean hasEnded() { return false; }
}
