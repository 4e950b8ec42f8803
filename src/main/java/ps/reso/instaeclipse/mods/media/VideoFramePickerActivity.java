/*
 * A single-thread worker does all slow work in order. prepare downloads the clip and opens the
 * extractor, then each slider release and each Save press queues a preview or a save behind it,
 * and results reach the UI through the main-looper handler. session, clip and extractor are
 * written by prepare and read by the worker tasks that follow it. onDestroy cancels the shared
 * Cancellation and queues cleanup last, so cleanup runs after any queued decode.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.download.VideoFrameExtractor;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * Saves one frame of a video: the clip is downloaded into a frame session, a slider previews
 * frames, and Save writes the chosen one as a PNG into the download folder.
 */
public class VideoFramePickerActivity extends Activity {

    /**
     * One thread, so prepare, previews, saves and cleanup run strictly in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by download, decode and publish; onDestroy cancels it.
     */
    private final DownloadEngine.Cancellation cancel = new DownloadEngine.Cancellation();

    private DownloadRequest request;
    // Worker thread only, once prepared.
    private FrameSessionCache.Session session;
    private DownloadEngine.Result clip;
    private VideoFrameExtractor extractor;

    private ImageView preview;
    private TextView status;
    private SeekBar slider;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A request that fails to parse ends the activity before any UI is built.
            DownloadRequest sent = DownloadRequest.fromJson(getIntent().getStringExtra("selectedDownloadRequest"));
            // The broker resets a frame request's options; a frame needs a decodable rendition,
            // so compatibility first and lower renditions allowed, as the host asked.
            request = new DownloadRequest(sent.mediaId, sent.owner, sent.filename, sent.manifest,
                    sent.direct, new DownloadRequest.Options(0, true, true), sent.audio);
        } catch (RuntimeException invalid) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp of padding converted to pixels.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        status = new TextView(this);
        status.setText(R.string.ie_frame_preparing);
        root.addView(status);
        slider = new SeekBar(this);
        // Slider and Save stay disabled until prepare has an extractor.
        slider.setEnabled(false);
        root.addView(slider);
        save = new Button(this);
        save.setText(R.string.ie_frame_save);
        save.setEnabled(false);
        root.addView(save);
        setContentView(root);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int ms, boolean fromUser) {
                // The label updates while dragging, but decoding waits for the release, so one
                // drag queues one preview rather than one per step.
                status.setText(getString(R.string.ie_frame_time, time(ms)));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                showFrame(bar.getProgress());
            }
        });
        save.setOnClickListener(v -> saveFrame(slider.getProgress()));
        worker.execute(this::prepare);
    }

    private void prepare() {
        try {
            session = FrameSessionCache.create(getCacheDir());
            clip = DownloadEngine.execute(this, request, cancel, (stage, current, total) -> { });
            extractor = VideoFrameExtractor.open(clip.file, clip.metadata, cancel);
            // Microseconds become milliseconds, capped at Integer.MAX_VALUE for the SeekBar. For
            // example, 12345678 µs gives 12345 ms and a slider max of 12344.
            int durationMs = (int) Math.min(Integer.MAX_VALUE, clip.metadata.durationUs / 1000);
            Bitmap first = extractor.preview(0, cancel);
            main.post(() -> {
                slider.setMax(Math.max(0, durationMs - 1));
                slider.setEnabled(true);
                save.setEnabled(true);
                preview.setImageBitmap(first);
                status.setText(getString(R.string.ie_frame_time, time(0)));
            });
        } catch (Exception e) {
            // failed re-enables Save only if the extractor had already opened.
            failed(e);
        }
    }

    void showFrame(int ms) {
        worker.execute(() -> {
            try {
                // ms * 1000L converts to microseconds in long arithmetic, so the value cannot
                // overflow int.
                Bitmap frame = extractor.preview(ms * 1000L, cancel);
                main.post(() -> preview.setImageBitmap(frame));
            } catch (Exception e) {
                failed(e);
            }
        });
    }

    void saveFrame(int ms) {
        // Save stays disabled until the save finishes or fails, so a second tap cannot queue a
        // second save.
        save.setEnabled(false);
        status.setText(R.string.ie_frame_saving);
        worker.execute(() -> {
            try {
                // The PNG is written into the session directory first, then handed to
                // DownloadPublisher under its public name.
                File png = new File(session.directory(), "frame_" + ms + ".png");
                extractor.savePng(ms * 1000L, png, cancel);
                // Strips the last extension; for example, clip.mp4 at 1500 ms gives
                // clip_frame_1500.png.
                String base = request.filename.replaceAll("\\.[^.]*$", "");
                String name = base + "_frame_" + ms + ".png";
                DownloadPublisher.saveFrame(this, png, name, request.owner, cancel);
                main.post(() -> {
                    IeToast.makeText(this, getString(R.string.ie_frame_saved, name), Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                failed(e);
            }
        });
    }

    private void failed(Exception e) {
        main.post(() -> {
            status.setText(getString(R.string.ie_frame_failed, String.valueOf(e.getMessage())));
            // Save comes back only when an extractor exists, so a failed prepare keeps it off
            // while a failed save can be retried.
            save.setEnabled(extractor != null);
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling first signals any running download or decode through the shared Cancellation
        // before cleanup is queued behind it.
        cancel.cancel();
        // The worker closes what it opened, after any frame still being decoded.
        worker.execute(() -> {
            try {
                if (extractor != null) extractor.close();
            } catch (Exception ignored) {
                // Closing anyway.
            }
            if (clip != null) clip.close();
            try {
                if (session != null) session.close();
            } catch (Exception ignored) {
                // Left for cleanupOrphans.
            }
        });
        // shutdown still lets the queued cleanup run but accepts no new tasks.
        worker.shutdown();
        super.onDestroy();
    }

    private static String time(int ms) {
        // For example, 75123 ms formats as 1:15.123.
        return String.format(Locale.US, "%d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }
}
