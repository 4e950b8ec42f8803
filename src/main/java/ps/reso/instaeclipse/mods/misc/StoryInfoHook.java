package ps.reso.instaeclipse.mods.misc;

import android.content.Context;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.SafeReflect;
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

    /** Breadth-first over host objects' fields, a few levels deep. */
    private static Object findMusic(Object root) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> pending = new ArrayDeque<>();
        if (root != null) pending.add(new Object[]{root, 4});
        while (!pending.isEmpty() && seen.size() < 256) {
            Object[] node = pending.removeFirst();
            Object value = node[0];
            if (!seen.add(value)) continue;
            if (isMusic(value.getClass())) return value;
            String name = value.getClass().getName();
            if ((int) node[1] == 0 || name.startsWith("java.") || name.startsWith("android.")) continue;
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        Object child = f.get(value);
                        if (child != null) pending.addLast(new Object[]{child, (int) node[1] - 1});
                    } catch (Throwable ignored) {
                        // Next field.
                    }
                }
            }
        }
        return null;
    }

    private static boolean isMusic(Class<?> c) {
        try {
            Method title = c.getMethod("getTitle"), artist = c.getMethod("getDisplayArtist");
            return title.getReturnType() == String.class && artist.getReturnType() == String.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
