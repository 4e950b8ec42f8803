/*
 * install() registers this class as the MediaStore authority. Each insert is then mapped to a file
 * under root whose path is built from the URI's second path segment, RELATIVE_PATH and
 * DISPLAY_NAME, and is answered with a content URI carrying the next id. openFile() opens that
 * same file and creates it if needed, so bytes written through the resolver land on disk, where
 * saved() can find them. The row map lives only in this provider instance. update and delete just
 * report whether the URI is known, and query returns null.
 */
package ps.reso.instaeclipse;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media provider, which Robolectric lacks: a row per insert, kept as a file named by
 * its collection, relative path and display name, under one folder.
 */
public class FakeMediaStore extends ContentProvider {

    public static File root;
    private final Map<Uri, File> rows = new HashMap<>();
    private long next = 1;

    /**
     * Call before the code under test saves media. root is static, so the folder from the most
     * recent install applies.
     */
    public static void install(File folder) {
        root = folder;
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The saved file for a collection path such as "downloads", or null. */
    public static File saved(String collection, String relativePath, String name) {
        // Builds the same path layout as insert(), so the arguments must match the values written.
        // For example, downloads, Pictures/X and a.jpg give root/downloads/Pictures/X/a.jpg.
        File f = new File(root, collection + "/" + relativePath + "/" + name);
        return f.isFile() ? f : null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String collection = uri.getPathSegments().get(1);
        File file = new File(root, collection + "/" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Creates the folders up front; the file itself appears only when it is first opened.
        file.getParentFile().mkdirs();
        // Ids start at 1 and only grow, so no two inserts share a URI.
        Uri row = ContentUris.withAppendedId(uri, next++);
        rows.put(row, file);
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // MODE_CREATE is added to the mode string the caller passes, so opening a row for
            // writing creates its file.
            return ParcelFileDescriptor.open(rows.get(uri), ParcelFileDescriptor.parseMode(mode)
                    | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return rows.containsKey(uri) ? 1 : 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(uri) != null ? 1 : 0; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
