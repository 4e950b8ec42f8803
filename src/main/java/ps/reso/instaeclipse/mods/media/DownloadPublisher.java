/*
 * Copies an already downloaded local file into user-visible storage by one of three routes: a raw
 * file in a chosen or legacy folder, a MediaStore item on Android Q and later, or a document in a
 * Storage Access Framework tree. The main save tries a plain filesystem path first. Below Q it
 * falls back to the legacy InstaEclipse folder; otherwise it inserts a pending MediaStore row,
 * taking the relative path from mediaStorePath and the collection from collection. Each route
 * checks the cancellation token around the copy and removes its partial output when a step fails.
 * saveFrame reads its settings from the companion cache preferences and prefers a SAF tree URI
 * when one is set.
 */
package ps.reso.instaeclipse.mods.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

final class DownloadPublisher {
    /**
     * Top-level folders under external storage that mediaStorePath keeps as they are; any other
     * first folder is moved under Download/.
     */
    private static final Set<String> MEDIA_ROOTS = new HashSet<>(Arrays.asList(
            "Download", "Downloads", "Pictures", "DCIM", "Movies", "Music", "Ringtones",
            "Alarms", "Notifications", "Podcasts", "Audiobooks"));
    /**
     * First folders under which collection places audio MIME types in the audio collection.
     */
    private static final Set<String> AUDIO_ROOTS = new HashSet<>(Arrays.asList(
            "Music", "Ringtones", "Alarms", "Notifications", "Podcasts", "Audiobooks"));

    static void save(
            Context ctx,
            File src,
            String displayName,
            String mimeType,
            String username,
            DownloadEngine.Cancellation cancel) throws Exception {
        // Takes the path and username-folder choice from the global feature flags rather than from
        // stored preferences.
        save(ctx, src, displayName, mimeType, username, FeatureFlags.downloaderCustomPath,
                FeatureFlags.downloaderUsernameFolder, cancel);
    }

    static void saveFrame(
            Context ctx,
            File src,
            String displayName,
            String username,
            DownloadEngine.Cancellation cancel) throws Exception {
        SharedPreferences prefs = CommonUtils.companionCache(ctx);
        String treeUri = prefs.getString("downloaderCustomUri", "");
        boolean useUser = prefs.getBoolean("downloaderUsernameFolder", false);
        // A non-empty tree URI takes precedence over the plain path, and frames are written as PNG
        // on either route.
        if (!treeUri.isEmpty()) {
            saveToSaf(ctx, src, displayName, "image/png", treeUri, username, useUser, cancel);
            return;
        }
        save(ctx, src, displayName, "image/png", username,
                prefs.getString("downloaderCustomPath", ""), useUser, cancel);
    }

    static void save(
            Context ctx,
            File src,
            String displayName,
            String mimeType,
            String username,
            String path,
            boolean useUser,
            DownloadEngine.Cancellation cancel) throws Exception {
        DownloadFiles.check(cancel);
        if (!path.isEmpty() && !path.startsWith("content://")) {
            try {
                saveRaw(ctx, src, new File(path), displayName, mimeType, username, useUser, cancel);
                return;
            } catch (IOException ignored) {
                DownloadFiles.check(cancel);
            }
        }

        // Below Android Q, without scoped storage, files go into an InstaEclipse folder at the
        // external storage root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveRaw(ctx, src, new File(Environment.getExternalStorageDirectory(), "InstaEclipse"),
                    displayName, mimeType, username, useUser, cancel);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        String relative = mediaStorePath(
                path, Environment.getExternalStorageDirectory().getAbsolutePath(),
                DownloadFiles.segment(username, 64), useUser);
        // Each collection takes only its own top folders (Downloads only Download/), so a folder
        // no collection takes for this type goes under Download/.
        Uri collection = collection(relative, mimeType);
        // Example: relative "Movies/x" with image/png matches no collection, so it becomes
        // "Download/Movies/x" in Downloads.
        if (collection == null) {
            relative = "Download/" + relative;
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        // IS_PENDING 1 keeps the item hidden until the bytes are written and the flag is cleared
        // below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = ctx.getContentResolver().insert(collection, values);
        if (uri == null) throw new IOException("Cannot create gallery item");
        try {
            try (OutputStream output = ctx.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("Cannot write gallery item");
                DownloadFiles.copy(src, output, cancel);
            }
            DownloadFiles.check(cancel);
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing must update exactly one row; any other count is treated as failure.
            if (ctx.getContentResolver().update(uri, values, null, null) != 1) {
                throw new IOException("Cannot publish gallery item");
            }
        } catch (Throwable failure) {
            // Any failure, including a cancellation thrown by check or copy, deletes the inserted
            // row so no pending item is left behind, then rethrows the original.
            ctx.getContentResolver().delete(uri, null, null);
            throw failure;
        }
    }

    /**
     * Writes into root through a hidden temp file that is synced and then renamed, so the final
     * name never shows partial content.
     */
    private static void saveRaw(
            Context ctx,
            File src,
            File root,
            String displayName,
            String mimeType,
            String username,
            boolean useUser,
            DownloadEngine.Cancellation cancel) throws IOException {
        // With useUser and a non-empty username, the DownloadFiles.segment result for the username
        // becomes a subfolder.
        if (useUser && username != null && !username.isEmpty()) {
            root = new File(root, DownloadFiles.segment(username, 64));
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create download folder");
        }
        File pending = File.createTempFile(".ie_pending_", ".tmp", root);
        try {
            try (FileOutputStream out = new FileOutputStream(pending)) {
                DownloadFiles.copy(src, out, cancel);
                out.getFD().sync();
            }
            DownloadFiles.check(cancel);
            File target = new File(root, displayName);
            // createNewFile reserves a name only if it is free. On a clash a counter goes before
            // the extension, e.g. clip.mp4, then clip_1.mp4, then clip_2.mp4, and the method gives
            // up after 1000 tries.
            for (int i = 0; !target.createNewFile(); ) {
                if (++i > 1000) throw new IOException("Too many duplicate filenames");
                int split = displayName.lastIndexOf('.');
                target = new File(root,
                        (split < 0 ? displayName : displayName.substring(0, split))
                                + "_" + i
                                + (split < 0 ? "" : displayName.substring(split)));
            }
            // If the rename fails, the reserved empty target is removed so no zero-length file
            // remains.
            if (!pending.renameTo(target)) {
                target.delete();
                throw new IOException("Cannot publish downloaded file");
            }
            MediaScannerConnection.scanFile(ctx, new String[]{target.getAbsolutePath()},
                    new String[]{mimeType}, null);
        } finally {
            // Runs on every path; after a successful rename the temp name no longer exists, so
            // this only clears leftovers from failures.
            pending.delete();
        }
    }

    /**
     * True only when path lies inside Download directly under external storage. For example,
     * external + "/Download/x" qualifies, while external + "/Downloadx" and the external root
     * itself do not.
     */
    static boolean reachesChosenFolder(String path) {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path == null || !path.startsWith(external + "/")) return false;
        return path.substring(external.length() + 1).split("/")[0].equals("Download");
    }

    static String mediaStorePath(
            String path, String external, String username, boolean useUser) {
        String relative;
        if (path.isEmpty() || path.startsWith("content://")
                || !path.startsWith(external + "/")) {
            relative = "Download/InstaEclipse";
        } else {
            relative = path.substring(external.length() + 1);
            String root = relative.split("/")[0];
            if (!MEDIA_ROOTS.contains(root)) relative = "Download/" + relative;
        }
        return useUser && username != null && !username.isEmpty()
                ? relative + "/" + username : relative;
    }

    /** The MediaStore collection that accepts mimeType under relative's top folder, or null. */
    static Uri collection(String relative, String mimeType) {
        // Only the first folder matters. Download accepts any type; Images, Video and Audio need
        // both a matching MIME prefix and one of their folders, so a null MIME type matches
        // Download alone.
        String root = relative.split("/")[0];
        String type = mimeType == null ? "" : mimeType;
        if (root.equals("Download")) return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        if (type.startsWith("image/") && (root.equals("Pictures") || root.equals("DCIM"))) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // Video is also accepted under DCIM and Pictures, alongside images.
        if (type.startsWith("video/") && (root.equals("Movies") || root.equals("DCIM") || root.equals("Pictures"))) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (type.startsWith("audio/") && AUDIO_ROOTS.contains(root)) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    /**
     * Writes into a SAF document tree and returns the new document's URI.
     */
    static Uri saveToSaf(
            Context ctx,
            File src,
            String displayName,
            String mimeType,
            String treeUri,
            String username,
            boolean useUser,
            DownloadEngine.Cancellation cancel) throws Exception {
        DownloadFiles.check(cancel);
        DocumentFile dir = DocumentFile.fromTreeUri(ctx, Uri.parse(treeUri));
        if (dir == null || !dir.canWrite()) throw new IOException("SAF folder not writable — was the permission revoked?");
        // An existing directory with the username segment's name is reused; if the name is absent
        // or belongs to a non-directory, createDirectory is called instead.
        if (useUser && username != null && !username.isEmpty()) {
            String subName = DownloadFiles.segment(username, 64);
            DocumentFile sub = dir.findFile(subName);
            if (sub != null && sub.isDirectory()) {
                dir = sub;
            } else {
                dir = dir.createDirectory(subName);
            }
            if (dir == null) throw new IOException("Cannot create username sub-folder");
        }

        DocumentFile file = dir.createFile(mimeType, displayName);
        if (file == null) throw new IOException("SAF createFile returned null");
        boolean done = false;
        try {
            try (OutputStream out = ctx.getContentResolver().openOutputStream(file.getUri())) {
                if (out == null) throw new IOException("SAF openOutputStream returned null");
                DownloadFiles.copy(src, out, cancel);
            }
            DownloadFiles.check(cancel);
            // The size check is skipped when the provider reports 0, so only a nonzero length that
            // differs from the source fails.
            long copied = file.length();
            if (copied > 0 && copied != src.length()) throw new IOException("Incomplete SAF copy");
            done = true;
            return file.getUri();
        } finally {
            // done is set only after every check passes, so any exception removes the created
            // document.
            if (!done) file.delete();
        }
    }
}
