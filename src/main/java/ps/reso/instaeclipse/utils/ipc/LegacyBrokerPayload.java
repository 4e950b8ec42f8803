/*
 * Validates and copies the extras Bundle for a LEGACY companion request. validate chooses one of
 * two key sets depending on whether chatExportSubdir is present. It copies only String, String[],
 * Boolean, Long and Integer values into a new Bundle and checks the chosen kind's fields with the
 * typed getters below. It ends by rejecting a copy whose parcel is too large, and every rejection
 * throws IllegalArgumentException through invalid.
 */
package ps.reso.instaeclipse.utils.ipc;

import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ps.reso.instaeclipse.utils.download.DownloadEngine;

public final class LegacyBrokerPayload {
    /**
     * Keys allowed for a single media download; EXPORT lists the keys for a chat or comment
     * export.
     */
    private static final Set<String> MEDIA = keys("url","audioUrl","fallbackUrl","filename","mimeType","username","extractAudio","trimStartMs","trimDurationMs");
    private static final Set<String> EXPORT = keys("chatExportSubdir","htmlFilename","htmlB64","saveUri","messageCount","mediaUrls","mediaNames","mediaMimes");

    /**
     * 24 hours in milliseconds.
     */
    private static final long MAX_TRIM_MS = 86_400_000L;

    private LegacyBrokerPayload() {}

    public static Bundle validate(Bundle source) {
        if (source == null || source.hasFileDescriptors() ||
                source.size() > 12)
            invalid();
        // The key's presence decides the mode even when its value is null; the required check
        // below then rejects that null.
        boolean export = source.containsKey("chatExportSubdir");
        Set<String> allowed = export ? EXPORT : MEDIA;
        Bundle b = new Bundle();
        for (String key : source.keySet()) {
            if (!allowed.contains(key)) invalid();
            Object value = source.get(key);
            // Null values are dropped, so required fields fail later in string().
            if (value == null) continue;
            else if (value instanceof String s) b.putString(key, s);
            else if (value instanceof String[] a) b.putStringArray(key, a.clone());
            else if (value instanceof Boolean flag) b.putBoolean(key, flag);
            else if (value instanceof Long n) b.putLong(key, n);
            else if (value instanceof Integer n) b.putInt(key, n);
            else invalid();
        }
        if (export) {
            String subdir = string(b, "chatExportSubdir", true);
            // "chats/thread_1" passes; "chats/a/b" fails because the class excludes '/', and
            // "chats/.." fails through endsWith.
            if (subdir.length() > 160 || !subdir.matches("(?:chats|comments)/[A-Za-z0-9._-]+")
                    || subdir.endsWith("/.") || subdir.endsWith("/..")) invalid();
            filename(string(b, "htmlFilename", true));
            String html = string(b, "htmlB64", true);
            // At most 240000 Base64 characters, about 180000 decoded bytes.
            if (html.length() > 240000 || !html.matches("[A-Za-z0-9+/=]*")) invalid();
            // saveUri is allowed in but always dropped from the copy.
            b.remove("saveUri");
            // messageCount is optional, but when present it must be an Integer no lower than 0.
            if (b.containsKey("messageCount") && !(b.get("messageCount") instanceof Integer)) invalid();
            if (b.getInt("messageCount", 0) < 0) invalid();
            String[] urls = array(b, "mediaUrls"), names = array(b, "mediaNames"), mimes = array(b, "mediaMimes");
            // A missing array counts as empty; the three arrays must be parallel, with at most 500
            // entries.
            if (urls.length > 500 || urls.length != names.length || urls.length != mimes.length) invalid();
            for (int i = 0; i < urls.length; i++) {
                filename(names[i]);
                if (!DownloadEngine.isAllowedMediaUrl(urls[i])) invalid();
                if (!keys("image/jpeg","image/png","image/webp","image/gif","video/mp4","audio/mp4","audio/mpeg","audio/webm").contains(mimes[i])) invalid();
            }
        } else {
            String mime = string(b, "mimeType", true);
            BrokerPayload.legacy(string(b, "url", true), string(b, "audioUrl", false),
                    string(b, "filename", true), mime, string(b, "username", false));
            String fallback = string(b, "fallbackUrl", false);
            if (fallback != null && !DownloadEngine.isAllowedMediaUrl(fallback)) invalid();
            if (b.containsKey("extractAudio") && !(b.get("extractAudio") instanceof Boolean)) invalid();
            // Audio extraction is only accepted for audio/mp4 requests.
            if (b.getBoolean("extractAudio", false) && !"audio/mp4".equals(mime)) invalid();
            // A duration of -1 means none was given; both values must stay within 24 hours.
            long start = number(b, "trimStartMs", 0), duration = number(b, "trimDurationMs", -1);
            if (start < 0 || start > MAX_TRIM_MS
                    || duration < -1 || duration > MAX_TRIM_MS) invalid();
        }
        Parcel p = Parcel.obtain();
        try {
            b.writeToParcel(p, 0);
            // 610304 bytes leaves 4096 bytes under CompanionBridge's 614400-byte parcel limit for
            // the token and framing.
            if (p.dataSize() > 610304) invalid();
        } finally { p.recycle(); }
        return b;
    }

    /**
     * A value of the wrong type is always rejected; a required value must also be non-empty, while
     * an optional one may come back null.
     */
    private static String string(Bundle b, String key, boolean required) {
        Object v = b.get(key);
        if (v != null && !(v instanceof String)) invalid();
        String s = (String)v;
        if (required && (s == null || s.isEmpty())) invalid();
        return s;
    }
    private static String[] array(Bundle b, String key) {
        Object v = b.get(key);
        if (v == null) return new String[0];
        if (!(v instanceof String[])) invalid();
        return (String[])v;
    }
    /**
     * Only a Long is accepted, so an Integer trim value is rejected.
     */
    private static long number(Bundle b, String key, long fallback) {
        Object v = b.get(key);
        if (v == null) return fallback;
        if (!(v instanceof Long)) invalid();
        return (Long)v;
    }
    /**
     * Rejects empty, over-255-character, "." and ".." names and any name with '/', '\\' or a
     * control character.
     */
    private static void filename(String s) {
        if (s == null || s.isEmpty() || s.length() > 255 || s.equals(".") || s.equals("..")) invalid();
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '/' || s.charAt(i) == '\\' ||
                java.lang.Character.isISOControl(s.charAt(i))) invalid();
    }
    private static Set<String> keys(String... k) { return new HashSet<>(Arrays.asList(k)); }
    private static void invalid() { throw new IllegalArgumentException("Invalid companion request"); }
}
