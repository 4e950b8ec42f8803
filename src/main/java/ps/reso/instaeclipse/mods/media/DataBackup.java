/*
 * Backs up and restores a fixed set of files from the app's files directory. export zips the
 * matching files plus a JSON manifest on a worker thread and publishes the archive through
 * DownloadPublisher. Restoring goes through the companion: pickAndRestore opens its import
 * activity, and archive data arrives as base64 pieces on the ACTION_RESTORE broadcast. The
 * receiver reassembles the pieces in PENDING, and restore then checks the manifest, writes the
 * entries atomically and merges the unsent queue, then restarts the process. pieces produces
 * chunks in the base64 form that restore decodes.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.IpcSecurity;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * Data backup / restore. Zips every included file in our private dir into one .zip, and
 * restores it back (having the user pick the file), then restarts the app once the files are
 * in place.
 */
public final class DataBackup {

    private static final String TAG = "(IE|DataBackup) ";
    /**
     * restore rejects any archive that lacks this entry or whose "type" field is not "data".
     */
    private static final String MANIFEST = "instaeclipse_data.json";
    private static final String UNSENT = "ie_unsent_log.json";
    /**
     * The merged unsent queue keeps at most this many entries, the newest by "t".
     */
    private static final int MAX_UNSENT = 1_000;
    /**
     * This 64 MiB limit applies both to the raw bytes read in pieces and to the total decompressed
     * bytes in unzip.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    public static final String ACTION_RESTORE = "ps.reso.instaeclipse.ACTION_RESTORE_DATA";

    private DataBackup() {}

    /**
     * Everything included: unsent queue, hidden threads, saved thread names, watch state, and
     * post-count / follower history.
     */
    private static boolean included(String name) {
        // The same filter runs on export and on restore, so restore only writes files with these
        // exact names or prefixes.
        return name.equals(UNSENT)
                || name.equals("ie_hidden_threads.json")
                // HiddenThreads writes v2 and still reads v1 as legacy, so both are kept.
                || name.equals("ie_hidden_threads_v2.json")
                || name.equals("ie_thread_names.json")
                || name.equals("ie_post_counts.json")
                || name.startsWith("ie_watch")
                || name.startsWith("ie_followers_history_");
    }

    /** Zips the included files from our private dir and saves the archive to Download/InstaEclipse. */
    public static void export(Activity a) {
        // The application context is captured so that the worker thread holds no reference to the
        // Activity.
        final Context ctx = a.getApplicationContext();
        new Thread(() -> {
            File tmp = null;
            try {
                File dir = ctx.getFilesDir();
                // listFiles returns null if the directory cannot be listed. The archive then
                // contains only the manifest.
                File[] all = dir.listFiles();
                // The temp archive lives in the cache dir and is deleted in finally, whether
                // saving succeeds or fails.
                tmp = File.createTempFile("ie_data_", ".zip", ctx.getCacheDir());
                int count = 0;
                // try-with-resources closes the zip, writing its central directory, before the
                // file is published.
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
                    if (all != null) {
                        for (File f : all) {
                            if (!f.isFile()) continue;
                            if (!included(f.getName())) continue;
                            zip.putNextEntry(new ZipEntry(f.getName()));
                            // Each file is read whole into memory before it is written to the
                            // entry.
                            zip.write(Files.readAllBytes(f.toPath()));
                            zip.closeEntry();
                            count++;
                        }
                    }
                    // Restore only checks "type". The other fields are informational.
                    JSONObject manifest = new JSONObject();
                    manifest.put("app", "InstaEclipse");
                    manifest.put("type", "data");
                    manifest.put("version", 1);
                    manifest.put("created", System.currentTimeMillis());
                    zip.putNextEntry(new ZipEntry(MANIFEST));
                    zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                // Locale.US keeps the digits of the timestamp in ASCII.
                String name = "instaeclipse_data_"
                        + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date())
                        + ".zip";
                // The finished temp archive is published under the generated name as
                // application/zip, with a fresh cancellation token that nothing cancels.
                DownloadPublisher.save(
                        ctx, tmp, name, "application/zip", "", "", false, new DownloadEngine.Cancellation());
                ModuleLog.line(TAG + "backup saved: " + count + " files, " + tmp.length() + " bytes");
                toast(ctx, I18n.t(ctx, R.string.ig_data_backup_saved, "Download/InstaEclipse/" + name), true);
            } catch (Throwable t) {
                ModuleLog.line(TAG + "backup failed: " + t);
                toast(ctx, I18n.t(ctx, R.string.ig_data_backup_failed), true);
            } finally {
                if (tmp != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            }
        }, "IE-DataBackup").start();
    }

    /** Opens the dedicated companion picker, telling it which package to restore into. */
    public static void pickAndRestore(Activity a) {
        // The explicit component targets the companion package. NEW_TASK is added and
        // target_package tells the picker which package to deliver into.
        Intent pick = new Intent();
        pick.setComponent(new ComponentName(
                "ps.reso.instaeclipse",
                "ps.reso.instaeclipse.mods.devops.config.DataImportActivity"));
        pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pick.putExtra("target_package", a.getPackageName());
        CompanionBridge.launchActivity(a, pick);
    }

    /** Registers the companion broadcast that delivers the restore archive in pieces. */
    public static void registerRestoreReceiver(Context ctx) {
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String id = i.getStringExtra("id");
                String piece = i.getStringExtra("piece");
                int index = i.getIntExtra("index", -1);
                int total = i.getIntExtra("total", 0);
                // A piece is dropped silently unless id and piece are present, total is between 1
                // and 2000, and index lies in 0..total-1.
                if (id == null || piece == null || total <= 0 || total > 2_000 || index < 0 || index >= total)
                    return;
                String[] done;
                synchronized (PENDING) {
                    String[] p = PENDING.get(id);
                    // The first piece of an unseen id discards every other partial transfer, so at
                    // most one id is buffered at a time.
                    if (p == null) {
                        PENDING.clear();
                        p = new String[total];
                        PENDING.put(id, p);
                    }
                    // A piece whose total disagrees with the buffered array for its id is ignored.
                    // A repeated index overwrites the earlier piece.
                    if (p.length != total) return;
                    p[index] = piece;
                    // The method returns while any slot is empty, so only the piece that completes
                    // the array triggers a restore.
                    for (String s : p) if (s == null) return;
                    // The id is removed under the lock, so a repeat of the final piece starts a
                    // new array instead of restoring twice.
                    PENDING.remove(id);
                    done = p;
                }
                Context app = c.getApplicationContext();
                // Decoding, unzipping and writing run on a new thread, off the receiver's main
                // thread.
                new Thread(() -> restore(app, done), "IE-DataRestore").start();
            }
        };
        try {
            // If registration throws, the failure is only logged and restore broadcasts go
            // unheard.
            IpcSecurity.registerCompanionOnlyReceiver(ctx, rx, new IntentFilter(ACTION_RESTORE));
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ receiver: " + t.getMessage());
        }
    }

    /**
     * Only the receiver touches this map, and it does so inside synchronized (PENDING).
     */
    private static final Map<String, String[]> PENDING = new HashMap<>();

    /** Validates the zip, writes the included files back (merging the unsent queue), then restarts. */
    private static void restore(Context ctx, String[] pieces) {
        try {
            // Pieces are joined in index order into one base64 string, which is decoded with
            // NO_WRAP.
            StringBuilder encoded = new StringBuilder();
            for (String piece : pieces) encoded.append(piece);
            Map<String, byte[]> entries =
                    unzip(Base64.decode(encoded.toString(), Base64.NO_WRAP));
            byte[] metadata = entries.get(MANIFEST);
            // A missing manifest, one that is not a JSON object, or a type other than "data" all
            // end in the failure toast.
            if (metadata == null
                    || !"data".equals(new JSONObject(new String(metadata, StandardCharsets.UTF_8)).optString("type")))
                throw new IllegalArgumentException("not an InstaEclipse data backup");
            File dir = ctx.getFilesDir();
            int count = 0;
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                String name = e.getKey();
                // The separator check matters because included also accepts prefixes. A name like
                // "ie_watch/../x" passes the prefix test but is skipped here, so entries land only
                // directly in the files dir.
                if (!included(name) || name.contains("/") || name.contains("\\")) continue;
                byte[] value = e.getValue();
                // The unsent queue is merged with the live file instead of replacing it.
                if (name.equals(UNSENT)) value = mergeUnsent(new File(dir, name), value);
                write(new File(dir, name), value);
                count++;
            }
            ModuleLog.line(TAG + "restored " + count + " files");
            toast(ctx, I18n.t(ctx, R.string.ig_data_restore_done, count), false);
            // Restart is delayed 1.8 s, which leaves time for the toast.
            new Handler(Looper.getMainLooper()).postDelayed(() -> restart(ctx), 1_800L);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "restore failed: " + t);
            toast(ctx, I18n.t(ctx, R.string.ig_data_restore_failed), true);
        }
    }

    /** Reads the zip into memory, one entry at a time, with a total size cap so a bad zip can't blow the heap. */
    private static Map<String, byte[]> unzip(byte[] input) throws Exception {
        // LinkedHashMap keeps archive order. If an entry name repeats, the later entry's bytes
        // win.
        Map<String, byte[]> out = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(input))) {
            byte[] buf = new byte[16384];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int r;
                // The running total covers all entries together. For example, three entries of 30
                // MiB each abort during the third.
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    if (total > MAX_BYTES) throw new IllegalArgumentException("backup too large");
                    bytes.write(buf, 0, r);
                }
                out.put(entry.getName(), bytes.toByteArray());
            }
        }
        return out;
    }

    /** Unions the backup's unsent queue with the live one (de-duped, trimmed to the cap). */
    static byte[] mergeUnsent(File existing, byte[] imported) throws Exception {
        // Entries are keyed by time, thread and message. Imported entries go in first and live
        // ones second, so a duplicate keeps its first position but takes the live object.
        LinkedHashMap<String, JSONObject> acc = new LinkedHashMap<>();
        List<JSONArray> sources = new ArrayList<>();
        sources.add(new JSONArray(new String(imported, StandardCharsets.UTF_8)));
        if (existing.exists()) {
            try {
                // An unreadable or malformed live file is ignored and only the imported list is
                // used. A malformed imported list throws and fails the restore.
                sources.add(new JSONArray(new String(new AtomicFile(existing).readFully(), StandardCharsets.UTF_8)));
            } catch (Throwable ignored) {
            }
        }
        for (JSONArray source : sources) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject o = source.optJSONObject(i);
                if (o == null) continue;
                acc.put(o.optLong("t") + "|" + o.optString("th") + "|" + o.optString("m"), o);
            }
        }
        List<JSONObject> all = new ArrayList<>(acc.values());
        // The list is sorted oldest first by "t". List.sort is stable, so entries with equal times
        // keep their merged order.
        all.sort((a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
        // Only the newest entries are kept. For example, 1200 merged entries keep indices
        // 200..1199.
        List<JSONObject> trimmed = all.size() > MAX_UNSENT ? all.subList(all.size() - MAX_UNSENT, all.size()) : all;
        JSONArray out = new JSONArray();
        for (JSONObject o : trimmed) out.put(o);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File target, byte[] data) throws Exception {
        // AtomicFile writes to a separate file and swaps it in on finishWrite. failWrite discards
        // that file and leaves the old content.
        AtomicFile file = new AtomicFile(target);
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }

    /** Relaunches our own LAUNCHER activity with a fresh task, then kills this process. */
    private static void restart(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 491 with FLAG_CANCEL_CURRENT replaces any earlier pending restart.
            PendingIntent pending = PendingIntent.getActivity(
                    ctx,
                    491,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                // The alarm fires about 400 ms later on the RTC clock, which does not wake the
                // device.
                alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pending);
            }
        }
        // The process is killed even when no launch intent or AlarmManager is available.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The toast is posted to the main looper because the export and restore paths call this from
     * worker threads.
     */
    private static void toast(Context ctx, String msg, boolean longer) {
        new Handler(Looper.getMainLooper())
                .post(() ->
                        IeToast.makeText(ctx, msg, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                                .show());
    }

    /**
     * Reads the whole stream under the 64 MiB cap, encodes it as NO_WRAP base64 and splits it into
     * 120000-character chunks. A 200000-character string gives chunks of 120000 and 80000, and an
     * empty stream gives an empty list. At the 67108864-byte cap the base64 is 89478488
     * characters, which makes 746 pieces, within the receiver's limit of 2000.
     */
    public static List<String> pieces(InputStream source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long total = 0;
        byte[] buffer = new byte[16384];
        int read;
        while ((read = source.read(buffer)) > 0) {
            total += read;
            if (total > MAX_BYTES) throw new IllegalArgumentException("backup too large");
            out.write(buffer, 0, read);
        }
        String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        List<String> result = new ArrayList<>();
        for (int offset = 0; offset < encoded.length(); offset += 120_000)
            result.add(encoded.substring(offset, Math.min(encoded.length(), offset + 120_000)));
        return result;
    }
}
