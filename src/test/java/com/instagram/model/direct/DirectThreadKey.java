package com.instagram.model.direct;

/** Test stand-in for the host's DM thread key. */
public class DirectThreadKey {
    public final String mThreadId;

    public DirectThreadKey(String threadId) { mThreadId = threadId; }

    @Override public String toString() {
        return "DirectThreadKey{mThreadId='" + mThreadId + "', mThreadV2Id=''}";
    }
}
