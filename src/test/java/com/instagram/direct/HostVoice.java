package com.instagram.direct;

import com.instagram.api.schemas.AudioInfoIntf;

import java.util.Map;

/** Test stand-ins for the host's voice message, its audio info and their lookups. */
public final class HostVoice {

    private HostVoice() {}

    public static class Audio implements AudioInfoIntf {
        final String src;

        public Audio(String src) { this.src = src; }
    }

    public static class VoiceMessage {
        public final Audio audio;

        public VoiceMessage(Audio audio) { this.audio = audio; }
    }

    /** The message the host resolves next. */
    public static VoiceMessage next;

    /**
     * Returns the same object for any id, and null until a test sets next.
     */
    public static VoiceMessage message(String id) { return next; }

    public static Map<String, Object> audio(AudioInfoIntf info) {
        // The cast is unchecked, so an AudioInfoIntf that is not an Audio throws
        // ClassCastException.
        return Map.of("audio_src", ((Audio) info).src);
    }
}
