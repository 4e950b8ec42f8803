/*
 * Models a comments screen's data for tests. ViewModel.state bundles a caption and a comment list
 * into State. serialize writes one comment as a JSON object straight into the Writer held by a
 * Generator that JsonFactory creates. Generator.flush only forwards to that Writer.
 */
package com.instagram.comments;

import android.os.Bundle;
import android.view.View;

import com.instagram.user.model.User;

import org.json.JSONObject;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/** Test stand-ins for the host's comments sheet: its view-model state, models and JSON writer. */
public final class Comments {

    private Comments() {}

    /** The post's caption, shown above the comments. */
    public static class Caption {
        public final User user;
        public final String text;

        public Caption(User user, String text) {
            this.user = user;
            this.text = text;
        }
    }

    public static class Comment {
        public final User user;
        public final String pk;
        public final String text;
        public final String parentId;
        public final String gifUrl;

        public Comment(User user, String pk, String text, String parentId, String gifUrl) {
            this.user = user;
            this.pk = pk;
            this.text = text;
            this.parentId = parentId;
            this.gifUrl = gifUrl;
        }
    }

    /** What the sheet draws. */
    public static class State {
        public final Caption caption;
        public final List<Comment> comments;

        public State(Caption caption, List<Comment> comments) {
            this.caption = caption;
            this.comments = comments;
        }
    }

    public static class ViewModel {
        /**
         * Only the caption and comments are used; the seven Object parameters are accepted and
         * ignored.
         */
        public static State state(ViewModel vm, Caption caption, List<Comment> comments, Object a, Object b,
                                  Object c, Object d, Object e, Object f, Object g) {
            return new State(caption, comments);
        }
    }

    public static class Generator implements Flushable {
        final Writer out;

        Generator(Writer out) { this.out = out; }

        @Override public void flush() throws IOException { out.flush(); }
    }

    public static class JsonFactory {
        public Generator create(Writer out) { return new Generator(out); }
    }

    /** The host's comment serializer: the API's JSON fields. */
    public static void serialize(Generator gen, Comment c) throws Exception {
        // created_at is derived from pk, so pk must be a decimal number or parseLong throws
        // NumberFormatException; pk "5" gives 1700000005. A null parentId is written as JSON null,
        // while a null text makes put leave that key out.
        JSONObject json = new JSONObject().put("pk", c.pk).put("text", c.text)
                .put("parent_comment_id", c.parentId != null ? c.parentId : JSONObject.NULL)
                .put("created_at", 1700000000L + Long.parseLong(c.pk)).put("media_id", "3100000000000000000_42");
        // The gif URL is nested under giphy_media_info.images.fixed.url, and the whole object is
        // left out when there is no gif.
        if (c.gifUrl != null) {
            json.put("giphy_media_info", new JSONObject().put("images",
                    new JSONObject().put("fixed", new JSONObject().put("url", c.gifUrl))));
        }
        // No separator is written, so repeated calls on one Generator produce back-to-back JSON
        // objects.
        gen.out.write(json.toString());
    }

    public static class Screen {
        /**
         * Empty body: calling it has no effect.
         */
        public void onViewCreated(View view, Bundle savedInstanceState) { }
    }
}
