/*
 * Adds a music row to a story-info dialog. addMusic asks findMusic for the first object reachable
 * from the media that isMusic accepts, using StoryMentionHook's depth-limited graph walk. It then
 * reads the track and artist by reflection and appends one selectable TextView to the dialog.
 * Nothing is kept between calls, since each call starts a fresh identity set.
 */
package ps.reso.instaeclipse.mods.misc;

import android.content.Context;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.i18n.I18n;

/** Story and post details shown in the module's dialogs. */
public final class StoryInfoHook {

    private StoryInfoHook() {}

    /**
     * Adds the media's music (track and artist) to dlg, when the media carries any: the host's
     * music models expose getTitle and getDisplayArtist.
     */
    public static void addMusic(IeDialog dlg, Context host, Object mediaOrItem) {
        Object music = findMusic(mediaOrItem);
        if (music == null) return;
        try {
            String title = (String) music.getClass().getMethod("getTitle").invoke(music);
            String artist = (String) music.getClass().getMethod("getDisplayArtist").invoke(music);
            // A missing title drops the row entirely, while a missing artist drops only the " —
            // artist" suffix; e.g. title "Song" with artist "" gives "<label>: Song".
            if (title == null || title.isEmpty()) return;
            TextView row = new TextView(dlg.ctx);
            row.setText(I18n.t(host, R.string.ig_si_music) + ": " + title
                    + (artist == null || artist.isEmpty() ? "" : " — " + artist));
            row.setTextColor(dlg.text);
            row.setTextSize(14f);
            row.setPadding(dlg.dp(14), dlg.dp(8), dlg.dp(14), dlg.dp(8));
            row.setTextIsSelectable(true);
            dlg.view(row);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // Not a music model after all.
        }
    }

    /** The first music model among the host objects reachable from root. */
    private static Object findMusic(Object root) {
        // Each call gets a fresh identity set, so objects searched for an earlier dialog are not
        // hidden from this one. The walk starts at depth 0 and so can reach down to
        // StoryMentionHook's MAX_DEPTH.
        return StoryMentionHook.findInGraph(root, 0, Collections.newSetFromMap(new IdentityHashMap<>()),
                o -> isMusic(o.getClass()));
    }

    private static boolean isMusic(Class<?> c) {
        try {
            // Only public methods count here (getMethod, inherited included), and both must return
            // exactly String, so a getTitle returning CharSequence is not accepted.
            Method title = c.getMethod("getTitle"), artist = c.getMethod("getDisplayArtist");
            return title.getReturnType() == String.class && artist.getReturnType() == String.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
