/*
 * Runs save jobs handed over by Intent inside a foreground service. onStartCommand shows an
 * ongoing notification and queues the job on a single worker thread. The job's extras pick one of
 * three paths: a JSON selected-media request, a chat or comment export when chatExportSubdir is
 * present, or the legacy extras. Downloads go into cache temp files that are deleted afterwards,
 * and publish sends media to the companion's chosen SAF tree, path or gallery. Every job ends with
 * its own outcome notification and stopSelf(startId), so the service stops only after the last
 * started job.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * The companion's save service, started only through the broker's PendingIntents. Jobs run one at
 * a time on a worker; each ends in a notification and stops its own start. Three payloads: a
 * selected-media request, the legacy media extras, and a chat or comment export.
 */
public final class DownloadSaveService extends Service {

    private static final String CHANNEL = "downloads";
    /**
     * Used as the foreground notification id and as the seed of outcomeIds, so the first outcome
     * id is 2 and an outcome never replaces the ongoing notification.
     */
    private static final int ONGOING = 1;
    /**
     * Discards progress, because the service reports only a job's start and its end.
     */
    private static final DownloadEngine.Progress NO_PROGRESS = (stage, current, total) -> {};

    /**
     * One thread, so jobs run one at a time in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * incrementAndGet yields 2, 3, 4 and so on, so each outcome stays as a separate notification.
     */
    private final AtomicInteger outcomeIds = new AtomicInteger(ONGOING);

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and works only through started Intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started as foreground must say so at once.
        Notification ongoing = notification(getString(R.string.ig_toast_downloading), true);
        // From Q on, the three-argument form also declares the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ONGOING, ongoing);
        }
        worker.execute(() -> {
            try {
                // Catching Throwable means any failure, including errors, still leads to a failure
                // notification and reaches stopSelf; a null message is shown as "null" through
                // String.valueOf.
                String saved = run(intent);
                notifyOutcome(getString(R.string.ig_toast_file_saved, saved));
            } catch (Throwable t) {
                ModuleLog.line("(IE|SaveService) ❌ " + t);
                notifyOutcome(getString(R.string.ig_toast_download_failed, String.valueOf(t.getMessage())));
            } finally {
                // stopSelf(startId) stops the service only when startId is the most recent start,
                // so an earlier job that finishes while later jobs are still queued leaves the
                // service running.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not recreated with a null Intent, so queued
        // jobs are dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets tasks already submitted run to the end.
        worker.shutdown();
        super.onDestroy();
    }

    /** Returns the name of what was saved. */
    private String run(Intent intent) throws Exception {
        // A new Cancellation for each job; this class only passes it on and never triggers it.
        DownloadEngine.Cancellation cancel = new DownloadEngine.Cancellation();
        // A selected-media request takes precedence over any export or legacy extras in the same
        // Intent.
        String json = intent.getStringExtra("selectedDownloadRequest");
        if (json != null) {
            DownloadRequest request = DownloadRequest.fromJson(json);
            // try-with-resources closes the Result only after publish has copied result.file.
            try (DownloadEngine.Result result = DownloadEngine.execute(this, request, cancel, NO_PROGRESS)) {
                publish(result.file, request.filename, result.mime, request.owner, cancel);
            }
            return request.filename;
        }
        // The export path is chosen by the key's presence alone, whatever its value.
        if (intent.hasExtra("chatExportSubdir")) return export(intent, cancel);
        return legacy(intent, cancel);
    }

    private String legacy(Intent intent, DownloadEngine.Cancellation cancel) throws Exception {
        String filename = intent.getStringExtra("filename");
        String mime = intent.getStringExtra("mimeType");
        String fallback = intent.getStringExtra("fallbackUrl");
        String audioUrl = intent.getStringExtra("audioUrl");
        boolean extractAudio = intent.getBooleanExtra("extractAudio", false);
        long trimStart = intent.getLongExtra("trimStartMs", 0L);
        // -1 means "to the end" and a start of 0 means "from the beginning", so the defaults need
        // no trim.
        long trimDuration = intent.getLongExtra("trimDurationMs", -1L);
        // Every temp file is registered here, so the finally block deletes all of them whichever
        // step fails.
        List<File> temporary = new ArrayList<>();
        try {
            File media = temp(temporary);
            try {
                DownloadEngine.fetch(this, intent.getStringExtra("url"), media, mime, cancel, NO_PROGRESS);
            } catch (DownloadEngine.Failure failure) {
                // The fallback is tried only for DownloadEngine.Failure; other exceptions
                // propagate at once, and with no fallback URL the first failure is rethrown.
                if (fallback == null) throw failure;
                // The second fetch writes into the same temp file.
                DownloadEngine.fetch(this, fallback, media, mime, cancel, NO_PROGRESS);
            }
            // The check runs before any remux, so an error page is rejected early; the name and
            // type it derives come from the primary download even when audio is joined later.
            MediaTypeDetector.Result type = MediaTypeDetector.verified(media, filename);
            if (audioUrl != null && !audioUrl.isEmpty()) {
                File audio = temp(temporary);
                DownloadEngine.fetch(this, audioUrl, audio, "audio/mp4", cancel, NO_PROGRESS);
                // The result is discarded; the call only throws when the audio download is not
                // media.
                MediaTypeDetector.verified(audio, filename);
                File joined = temp(temporary);
                // Start 0 and duration -1 join the whole video and audio files with no extraction.
                DownloadFiles.remux(joined, 0, -1, false, media, audio);
                media = joined;
            }
            // Example: trimStartMs 1500 and trimDurationMs 3000 give remux(cut, 1500000, 3000000,
            // false, media); the cut is taken from the joined file when audio was added.
            if (extractAudio || trimStart > 0 || trimDuration >= 0) {
                File cut = temp(temporary);
                DownloadFiles.remux(cut, trimStart * 1000, trimDuration < 0 ? -1 : trimDuration * 1000, extractAudio, media);
                media = cut;
            }
            // Extracted audio keeps the name and type asked for; anything else is named by content.
            String name = extractAudio ? filename : type.filename;
            publish(media, name, extractAudio ? mime : type.mimeType, intent.getStringExtra("username"), cancel);
            return name;
        } finally {
            for (File f : temporary) f.delete();
        }
    }

    /** The HTML and the media it refers to, side by side in chats/<x> or comments/<x> of the chosen folder. */
    private String export(Intent intent, DownloadEngine.Cancellation cancel) throws Exception {
        // Reads the same preference key as publish; exports work only with a SAF tree and never
        // fall back to a path.
        String tree = CommonUtils.companionCache(this).getString("downloaderCustomUri", "");
        if (tree.isEmpty()) throw new IOException("No download folder is chosen");
        DocumentFile dir = DocumentFile.fromTreeUri(this, Uri.parse(tree));
        if (dir == null || !dir.canWrite()) throw new IOException("The download folder is not writable");
        // Example: "chats/alice" reuses or creates "chats", then "alice" inside it; an existing
        // entry that is not a directory leads to createDirectory being called.
        for (String segment : intent.getStringExtra("chatExportSubdir").split("/")) {
            DocumentFile sub = dir.findFile(segment);
            dir = sub != null && sub.isDirectory() ? sub : dir.createDirectory(segment);
            if (dir == null) throw new IOException("Cannot create " + segment);
        }
        String htmlName = intent.getStringExtra("htmlFilename");
        // The HTML is written before any media is fetched, so a media failure never loses the
        // text.
        write(dir, htmlName, "text/html", Base64.decode(intent.getStringExtra("htmlB64"), Base64.NO_WRAP));
        // The three arrays are matched by index, so names and mimes must be at least as long as
        // urls.
        String[] urls = intent.getStringArrayExtra("mediaUrls");
        String[] names = intent.getStringArrayExtra("mediaNames");
        String[] mimes = intent.getStringArrayExtra("mediaMimes");
        int saved = 0;
        if (urls != null) {
            for (int i = 0; i < urls.length; i++) {
                File media = File.createTempFile("ie_export_", ".part", getCacheDir());
                try {
                    DownloadEngine.fetch(this, urls[i], media, mimes[i], cancel, NO_PROGRESS);
                    try (OutputStream out = open(dir, names[i], mimes[i])) {
                        DownloadFiles.copy(media, out, cancel);
                    }
                    saved++;
                } catch (IOException failure) {
                    // One missing picture leaves the rest of the export intact.
                    ModuleLog.line("(IE|SaveService) ⚠️ export media " + names[i] + ": " + failure.getMessage());
                } finally {
                    media.delete();
                }
            }
        }
        ModuleLog.line("(IE|SaveService) export " + htmlName + ": "
                + intent.getIntExtra("messageCount", 0) + " messages, " + saved + " media");
        // The HTML name is what the outcome notification reports.
        return htmlName;
    }

    private void write(DocumentFile dir, String name, String mime, byte[] data) throws IOException {
        try (OutputStream out = open(dir, name, mime)) {
            out.write(data);
        }
    }

    private OutputStream open(DocumentFile dir, String name, String mime) throws IOException {
        // Both a null from createFile and a null stream become IOException; the caller closes the
        // returned stream.
        DocumentFile file = dir.createFile(mime, name);
        OutputStream out = file == null ? null : getContentResolver().openOutputStream(file.getUri());
        if (out == null) throw new IOException("Cannot create " + name);
        return out;
    }

    /** Into the companion's chosen folder: a SAF tree when set, otherwise a path or the gallery. */
    private void publish(File file, String name, String mime, String owner,
                         DownloadEngine.Cancellation cancel) throws Exception {
        // A set tree URI wins over downloaderCustomPath; the username-folder flag is passed to
        // both branches.
        SharedPreferences prefs = CommonUtils.companionCache(this);
        String tree = prefs.getString("downloaderCustomUri", "");
        boolean byUser = prefs.getBoolean("downloaderUsernameFolder", false);
        if (!tree.isEmpty()) {
            DownloadPublisher.saveToSaf(this, file, name, mime, tree, owner, byUser, cancel);
        } else {
            // An empty path is passed when none is set, and DownloadPublisher.save chooses the
            // destination.
            DownloadPublisher.save(this, file, name, mime, owner,
                    prefs.getString("downloaderCustomPath", ""), byUser, cancel);
        }
    }

    private File temp(List<File> temporary) throws IOException {
        // createTempFile creates the file on disk at once, so it is registered immediately for
        // deletion.
        File f = File.createTempFile("ie_save_", ".part", getCacheDir());
        temporary.add(f);
        return f;
    }

    private Notification notification(String text, boolean ongoing) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    private void notifyOutcome(String text) {
        getSystemService(NotificationManager.class)
                .notify(outcomeIds.incrementAndGet(), notification(text, false));
    }
}
