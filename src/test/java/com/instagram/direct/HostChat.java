/*
 * Models a conversation for tests. Store holds a thread id, a session, the participants and the
 * loaded messages. write serializes one Message into the Writer held by a JsonOut that JsonFactory
 * creates. Each Message builds its JSON once in the constructor, so write only prints that object.
 */
package com.instagram.direct;

import com.instagram.common.session.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** Test stand-ins for the host's conversation store, its messages and their JSON serialiser. */
public final class HostChat {

    private HostChat() {}

    public static class Store {
        public final String threadId;
        public final UserSession session;
        public final List<Object> people;
        private final List<Object> loaded;

        public Store(String threadId, UserSession session, List<Object> people, List<Object> loaded) {
            this.threadId = threadId;
            this.session = session;
            this.people = people;
            this.loaded = loaded;
        }

        /**
         * Returns a fresh copy each time, so callers can change the list without affecting the
         * store; the flag is ignored and every loaded message is returned.
         */
        public ArrayList<Object> messages(boolean all) { return new ArrayList<>(loaded); }
    }

    public static class Message {
        final JSONObject json = new JSONObject();

        /** A text message, or a photo when text is an https URL. */
        public Message(String itemId, String userId, long micros, String text) throws JSONException {
            // The timestamp is stored in microseconds, as passed.
            json.put("item_id", itemId).put("user_id", userId).put("timestamp", micros);
            if (!text.startsWith("https://")) {
                json.put("item_type", "text").put("text", text);
            } else {
                json.put("item_type", "media").put("media", new JSONObject().put("image_versions2",
                        new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("url", text)))));
            }
        }
    }

    public static class JsonOut {
        final Writer out;

        JsonOut(Writer out) { this.out = out; }
    }

    public static class JsonFactory {
        public JsonOut create(Writer out) { return new JsonOut(out); }
    }

    public static void write(JsonOut writer, Message message) throws IOException {
        // No separator is written between messages.
        writer.out.write(message.json.toString());
    }
}
