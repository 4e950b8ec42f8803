/*
 * Hands out per-session scratch directories in an ie_frames folder inside a caller-given cache
 * root, and removes them later. create makes a session-<UUID> directory with an empty marker file
 * and records it in ACTIVE. Session.close deletes that directory and drops it from ACTIVE, and
 * cleanupOrphans deletes session-named directories that are not in ACTIVE. All three lock on the
 * class, so the ACTIVE set and the directory scans never interleave. Deletion refuses anything
 * that is not a real session-named directory holding its empty marker and only regular files.
 */
package ps.reso.instaeclipse.mods.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Creates and cleans up marked per-session frame cache directories. */
public final class FrameSessionCache {
    private static final String DIRECTORY = "ie_frames";
    private static final String MARKER = ".ie_frame_session";
    /**
     * Matches the lowercase dashed form of UUID.randomUUID's text, which is how create names its
     * directories.
     */
    private static final Pattern SESSION = Pattern.compile(
            "session-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Past 256 root entries cleanup stops with false; a session with more than 128 entries, marker
     * included, is left undeleted.
     */
    private static final int MAX_ROOT_ENTRIES = 256;
    private static final int MAX_SESSION_ENTRIES = 128;
    /**
     * Directories of sessions not yet closed, which cleanupOrphans must skip; guarded by the class
     * lock.
     */
    private static final Set<Path> ACTIVE = new HashSet<>();

    public static final class Session implements AutoCloseable {
        private final Path root;
        private final Path directory;
        private boolean closed;

        private Session(Path root, Path directory) {
            this.root = root;
            this.directory = directory;
        }

        public File directory() {
            return directory.toFile();
        }

        @Override
        public void close() throws IOException {
            synchronized (FrameSessionCache.class) {
                // A repeat close is a no-op once cleanup has succeeded. A failed cleanup leaves
                // closed false so close can retry, but the directory leaves ACTIVE either way and
                // cleanupOrphans may then take it.
                if (closed) return;
                try {
                    if (!deleteSession(root, directory)) throw new IOException("Frame session cleanup incomplete");
                    closed = true;
                } finally {
                    ACTIVE.remove(directory);
                }
            }
        }
    }

    public static synchronized Session create(File cacheRoot) throws IOException {
        Path root = ownedRoot(cacheRoot, true);
        Path candidate = root.resolve("session-" + UUID.randomUUID());
        // createDirectory fails if the name already exists, so a session never reuses a directory.
        Files.createDirectory(candidate);
        try {
            // deleteSession demands this marker; if it cannot be made, the bare directory is
            // removed so no unmarked session is left.
            Files.createFile(candidate.resolve(MARKER));
        } catch (IOException failure) {
            Files.deleteIfExists(candidate);
            throw failure;
        }
        ACTIVE.add(candidate);
        return new Session(root, candidate);
    }

    public static synchronized boolean cleanupOrphans(File cacheRoot) {
        try {
            Path root = ownedRoot(cacheRoot, false);
            if (root == null) return true;
            boolean ok = true;
            int entries = 0;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path child : stream) {
                    // Exceeding the cap returns false at once, leaving later entries unscanned.
                    if (++entries > MAX_ROOT_ENTRIES) return false;
                    if (SESSION.matcher(child.getFileName().toString()).matches()
                            && !ACTIVE.contains(child)) {
                        try {
                            ok &= deleteSession(root, child);
                        } catch (IOException ignored) {
                            ok = false;
                        }
                    }
                }
            }
            return ok;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static Path ownedRoot(File requested, boolean create) throws IOException {
        if (requested == null) throw new IOException("Missing frame cache root");
        // toRealPath resolves symlinks and requires the path to exist, so a missing cache root
        // throws here.
        Path cache = requested.toPath().toRealPath();
        if (!Files.isDirectory(cache, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid frame cache root");
        }
        Path root = cache.resolve(DIRECTORY);
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            // For cleanup, a missing ie_frames folder yields null, which cleanupOrphans reports as
            // success.
            if (!create) return null;
            Files.createDirectory(root);
        }
        if (!safeDirectory(root)) throw new IOException("Invalid frame session root");
        return root;
    }

    /**
     * Safe here means not a symlink and a real path equal to the given path, so no component
     * resolves elsewhere.
     */
    private static boolean safeDirectory(Path path) throws IOException {
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                && path.toRealPath().equals(path);
    }

    private static boolean deleteSession(Path root, Path path) throws IOException {
        // The target must sit directly in root and carry a session name, and root must still be
        // safe.
        if (!path.getParent().equals(root)
                || !SESSION.matcher(path.getFileName().toString()).matches()
                || !safeDirectory(root)) return false;
        // A session that is already gone counts as deleted.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
        if (!safeDirectory(path)) return false;
        Path marker = path.resolve(MARKER);
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.size(marker) != 0) return false;
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path child : stream) {
                // Every child is checked before anything is deleted, so a symlink, a subdirectory
                // or too many entries aborts with nothing removed.
                if (children.size() >= MAX_SESSION_ENTRIES
                        || !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                        || !child.toRealPath().getParent().equals(path)) return false;
                children.add(child);
            }
        }
        for (Path child : children) {
            if (!child.equals(marker)) Files.deleteIfExists(child);
        }
        // The marker goes last, so a partly failed deletion leaves a still-marked directory that a
        // later cleanup can retry.
        Files.delete(marker);
        Files.delete(path);
        return true;
    }

    private FrameSessionCache() {}
}
