package ps.reso.instaeclipse.utils.ipc;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.download.DownloadRequest;

/** Validation for payloads relayed through the companion broker. */
public final class BrokerPayload {
    private BrokerPayload() {
    }

    public static final String HOST = "com.instagram.android";
    public static final String THEME = "ps.reso.instaeclipse.ui.theme.ThemeCustomizerActivity";
    public static final String IMPORT =
            "ps.reso.instaeclipse.mods.devops.config.JsonImportActivity";
    public static final String EXPORT =
            "ps.reso.instaeclipse.mods.devops.config.JsonExportActivity";
    public static final String DATA_IMPORT =
            "ps.reso.instaeclipse.mods.devops.config.DataImportActivity";
    public static final String PROFILE_PHOTO =
            "ps.reso.instaeclipse.ui.ProfilePhotoPickerActivity";
    public static final String LOCATION =
            "ps.reso.instaeclipse.mods.location.LocationPickerActivity";
    public static final String FRAME =
            "ps.reso.instaeclipse.mods.media.VideoFramePickerActivity";
    public static final String FRAME_REQUEST = "selectedDownloadRequest";

    public static final int MAX_PARCEL_BYTES = 600 * 1024;

    /** Maximum characters accepted for a configuration JSON document. */
    public static final int MAX_CONFIG_CHARS = 200_000;

    public static String readConfig(InputStream stream) throws IOException {
        if (stream == null) throw new IOException("No configuration stream");
        // A decoder from newDecoder reports malformed UTF-8 as an error instead of replacing it.
        Reader reader = new InputStreamReader(stream,
                StandardCharsets.UTF_8.newDecoder());
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            // Checked before appending, so the buffer never exceeds MAX_CONFIG_CHARS. The limit
            // counts chars before trimming.
            if (out.length() + count > MAX_CONFIG_CHARS)
                throw new IOException("Configuration too large");
            out.append(buffer, 0, count);
        }
        String config = out.toString().trim();
        jsonObject(config, MAX_CONFIG_CHARS);
        return config;
    }

    public static void validateConfig(String json) {
        jsonObject(json, MAX_CONFIG_CHARS);
    }

    public static DownloadRequest request(String json) {
        jsonObject(json, DownloadRequest.MAX_JSON_CHARS);
        DownloadRequest r = DownloadRequest.fromJson(json);
        filename(r.filename);
        // At least one source is required. Here only direct rendition URLs are checked against the
        // media allowlist.
        if (r.manifest.isEmpty() && r.direct.isEmpty()) invalid();
        for (DownloadRequest.Rendition item : r.direct) url(item.url);
        return r;
    }

    public static void legacy(String videoUrl, String audioUrl, String filename,
                              String mimeType, String owner) {
        url(videoUrl);
        if (audioUrl != null && !audioUrl.isEmpty()) {
            url(audioUrl);
            // A separate audio URL is accepted only with video/mp4.
            if (!"video/mp4".equals(mimeType)) invalid();
        }
        filename(filename);
        if (!set("image/jpeg", "image/png", "image/webp",
                "video/mp4", "audio/mp4", "audio/mpeg", "audio/webm")
                .contains(mimeType)) invalid();
        bounded(owner, 128, false);
    }

    public static Map<String, String> activity(String component,
                                               Map<String, String> extras) {
        // Null extras or more than four entries fail before the component is checked.
        if (extras == null || extras.size() > 4) invalid();
        Set<String> allow;
        if (IMPORT.equals(component)) allow = set("target_package",
                "broadcast_action");
        else if (EXPORT.equals(component)) allow = set("json_content",
                "file_name");
        else if (DATA_IMPORT.equals(component)) allow = set("target_package");
        else if (LOCATION.equals(component)) allow = set("lat", "lng");
        else if (THEME.equals(component)
                || PROFILE_PHOTO.equals(component)) allow = Collections.emptySet();
        else if (FRAME.equals(component))
            allow = set(FRAME_REQUEST);
        else {
            invalid();
            // invalid always throws. This return only lets the compiler treat allow as assigned.
            return Collections.emptyMap();
        }
        Map<String, String> clean = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : extras.entrySet()) {
            // Unknown keys and null values fail the request rather than being dropped.
            if (!allow.contains(item.getKey()) || item.getValue() == null)
                invalid();
            clean.put(item.getKey(), item.getValue());
        }
        if (IMPORT.equals(component)) {
            String target = clean.get("target_package");
            // The target may be absent, empty or the host. Whatever was given, the result names
            // the host.
            if (target != null && !target.isEmpty() && !HOST.equals(target)) invalid();
            clean.put("target_package", HOST);
            String action = clean.get("broadcast_action");
            if (action != null && !action.isEmpty()
                    && !action.equals("ps.reso.instaeclipse.ACTION_IMPORT_CONFIG")
                    && !action.equals("ps.reso.instaeclipse.ACTION_RESTORE_SETTINGS")) invalid();
            // A missing or empty action defaults to the config import action.
            clean.put("broadcast_action", action == null || action.isEmpty()
                    ? "ps.reso.instaeclipse.ACTION_IMPORT_CONFIG" : action);
        } else if (DATA_IMPORT.equals(component)) {
            String target = clean.get("target_package");
            if (target != null && !target.isEmpty() && !HOST.equals(target)) invalid();
            clean.put("target_package", HOST);
        } else if (EXPORT.equals(component)) {
            // json_content is required. file_name is optional but must pass the filename rules.
            jsonObject(clean.get("json_content"), MAX_CONFIG_CHARS);
            if (clean.containsKey("file_name")) filename(clean.get("file_name"));
        } else if (LOCATION.equals(component)) {
            if (clean.containsKey("lat")) coordinate(clean.get("lat"), 90.0);
            if (clean.containsKey("lng")) coordinate(clean.get("lng"), 180.0);
        } else if (FRAME.equals(component)) {
            DownloadRequest r = request(clean.get(FRAME_REQUEST));
            // Rebuilt so any caller-supplied options are replaced with fixed defaults.
            clean.put(FRAME_REQUEST, new DownloadRequest(r.mediaId, r.owner,
                    r.filename, r.manifest, r.direct,
                    new DownloadRequest.Options(0, false, false), r.audio)
                    .toJson());
        }
        // The result may hold keys the caller did not send, such as the default target and action.
        return Collections.unmodifiableMap(clean);
    }

    /**
     * At most 32 chars. NaN, infinities and values beyond the limit fail. For example, "-91" with
     * limit 90 is rejected.
     */
    public static double coordinate(String value, double limit) {
        bounded(value, 32, true);
        try {
            double parsed = Double.parseDouble(value);
            if (!Double.isFinite(parsed) || Math.abs(parsed) > limit) invalid();
            return parsed;
        } catch (RuntimeException rejected) {
            throw new IllegalArgumentException("Invalid companion request");
        }
    }

    private static void url(String value) {
        if (!DownloadEngine.isAllowedMediaUrl(value)) invalid();
    }

    /**
     * Required, 1 to 255 chars, no slash or backslash, not . or .., no control characters.
     */
    private static void filename(String value) {
        bounded(value, 255, true);
        if (value.equals(".") || value.equals("..")
                || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0) invalid();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) invalid();
        }
    }

    /**
     * A null value passes when not required. Length counts UTF-16 chars.
     */
    private static void bounded(String value, int max, boolean required) {
        if ((required && (value == null || value.isEmpty()))
                || (value != null && value.length() > max)) invalid();
    }


    private static Set<String> set(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    private static void jsonObject(String value, int maxCharacters) {
        bounded(value, maxCharacters, true);
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            // Strict mode rejects comments, single quotes, unquoted names and other lenient
            // syntax.
            reader.setLenient(false);
            if (reader.peek() != JsonToken.BEGIN_OBJECT) invalid();
            int depth = 0;
            int values = 0;
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                // Caps work at 16,384 tokens, counting names and closing brackets.
                if (++values > 16_384) invalid();
                switch (reader.peek()) {
                    case BEGIN_OBJECT: reader.beginObject(); depth++;
                        break;
                    case BEGIN_ARRAY: reader.beginArray(); depth++;
                        break;
                    case END_OBJECT: reader.endObject(); depth--; break;
                    case END_ARRAY: reader.endArray(); depth--; break;
                    case NAME: reader.nextName(); break;
                    // Numbers are read as strings, so no numeric conversion can overflow.
                    case STRING: case NUMBER: reader.nextString(); break;
                    case BOOLEAN: reader.nextBoolean(); break;
                    case NULL: reader.nextNull(); break;
                    default: invalid();
                }
                if (depth > 32 || depth < 0) invalid();
            }
            if (depth != 0) invalid();
        } catch (Exception rejected) {
            throw new IllegalArgumentException("Invalid companion request");
        }
    }

    private static void invalid() {
        throw new IllegalArgumentException("Invalid companion request");
    }
}
