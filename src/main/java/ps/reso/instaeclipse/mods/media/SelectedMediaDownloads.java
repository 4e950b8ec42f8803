/*
 * Turns a selected post, story or carousel item into an immutable Captured snapshot of requests
 * and filenames, then walks the user through dialogs down to one media kind and runs that
 * download. capture reads the adapter snapshot and the current feature flags. showPost,
 * showItemList and showItemChoices narrow the selection, and startChoice sends it to the photo,
 * video, frame or audio path. Photo and video downloads go to the companion when it has a
 * destination, and are redone locally on the shared WORKER thread when the companion reports it is
 * unreachable. All user feedback is posted to the main handler as toasts.
 */
package ps.reso.instaeclipse.mods.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntUnaryOperator;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.download.DownloadEngine;
import ps.reso.instaeclipse.utils.download.DownloadRequest;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.ipc.CompanionBridge;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/** Capture and download entry points for the selected media. */
final class SelectedMediaDownloads {

    /**
     * A single thread, so local photo, video and original downloads run one at a time in
     * submission order; startAll's items queue behind each other, and a fallback prompt blocks
     * this thread while it waits, holding back every queued job.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Progress sink that drops every update, because these paths report only through toasts.
     */
    private static final DownloadEngine.Progress NO_PROGRESS = (stage, current, total) -> {};

    /**
     * Immutable snapshot of one media item with precomputed requests and filenames; children holds
     * one Captured per carousel item, built recursively with the parent's type, options, original
     * flag and audio permission.
     */
    static final class Captured {
        final SelectedMediaSnapshot media;
        final String type;
        final DownloadRequest.Options options;
        final boolean original;
        final DownloadRequest video;
        final DownloadRequest originalVideo;
        final String customPhotoFilename;
        final String originalPhotoFilename;
        final String photoUrl;
        final String photoFilename;
        final List<Captured> children;
        final String audioFilename;
        final boolean audioAllowed;

        Captured(SelectedMediaSnapshot media, String type, DownloadRequest.Options options) {
            this(media, type, options, false);
        }

        Captured(SelectedMediaSnapshot media, String type,
                 DownloadRequest.Options options, boolean original) {
            // The audio setting is read when this constructor runs, so the snapshot keeps the
            // value it had at capture time even if the flag changes later.
            this(media, type, options, original, FeatureFlags.offerAudioDownload);
        }

        private Captured(SelectedMediaSnapshot media, String type,
                         DownloadRequest.Options options, boolean original,
                         boolean audioSettingEnabled) {
            this.media = media;
            this.type = type;
            this.options = options;
            this.original = original;

            // Stories always allow audio; other types follow the setting.
            this.audioAllowed = "story".equals(type) || audioSettingEnabled;

            // The owner and id go through DownloadFiles.segment with limits 64 and 112 before the
            // name is built; every other name here is derived from this one base.
            String base = FeedVideoDownloadHook.buildFilename(
                    DownloadFiles.segment(media.owner, 64), type,
                    DownloadFiles.segment(media.id, 112), false);
            // Cuts the text after the last dot, so a base of "a_b.mp4" gives stem "a_b" and audio
            // name "a_b_audio.m4a"; buildFilename must return a name containing a dot, since
            // lastIndexOf gives -1 otherwise and substring then throws.
            String stem = base.substring(0, base.lastIndexOf('.'));
            this.audioFilename = stem + "_audio.m4a";
            // Null for non-video media, which showItemChoices and startAll use to decide whether
            // to offer or run the video path.
            this.video = media.video
                    ? media.request(filename(stem, true, false), options) : null;
            // The original request has one direct rendition with zero dimensions and no manifest,
            // and its Options set originalSelection, so frameRequest and allowFallback keep that
            // flag as it is.
            this.originalVideo = media.video && media.originalVideoUrl != null
                    ? new DownloadRequest(media.id, media.owner,
                    filename(stem, true, true), null,
                    List.of(new DownloadRequest.Rendition(media.originalVideoUrl,
                            0, 0, 0.0, "", 0L)),
                    new DownloadRequest.Options(0, false, false, true),
                    DownloadRequest.AudioExpectation.UNKNOWN)
                    : null;
            // May be null when the chosen URL is missing; start checks this before any download
            // begins.
            this.photoUrl = original ? media.originalImageUrl : media.imageUrl;
            this.customPhotoFilename = filename(stem, false, false);
            this.originalPhotoFilename = filename(stem, false, true);
            this.photoFilename = original ? originalPhotoFilename : customPhotoFilename;
            ArrayList<Captured> snapshots = new ArrayList<>();
            // Children receive the parent's audioAllowed as their setting, so every child of a
            // story carousel also allows audio, whatever the flag says.
            for (SelectedMediaSnapshot child : media.children) {
                snapshots.add(new Captured(
                        child, type, options, original, audioAllowed));
            }
            // Wrapped as unmodifiable so the snapshot and its children cannot change after
            // construction.
            this.children = Collections.unmodifiableList(snapshots);
        }

        /**
         * Copy that only flips the original selection: photoUrl and photoFilename are recomputed,
         * and children are copied recursively the same way, while requests, filenames and the
         * audio permission are shared with the source.
         */
        private Captured(Captured source, boolean original) {
            this.media = source.media;
            this.type = source.type;
            this.options = source.options;
            this.original = original;
            this.video = source.video;
            this.originalVideo = source.originalVideo;
            this.customPhotoFilename = source.customPhotoFilename;
            this.originalPhotoFilename = source.originalPhotoFilename;
            this.audioFilename = source.audioFilename;
            this.audioAllowed = source.audioAllowed;
            this.photoUrl = original ? media.originalImageUrl : media.imageUrl;
            this.photoFilename = original ? originalPhotoFilename : customPhotoFilename;
            ArrayList<Captured> children = new ArrayList<>();
            for (Captured child : source.children) {
                children.add(child.withOriginal(original));
            }
            this.children = Collections.unmodifiableList(children);
        }

        /**
         * Returns a new snapshot and leaves this one unchanged.
         */
        Captured withOriginal(boolean original) {
            return new Captured(this, original);
        }

        /**
         * Under original selection this is null when the snapshot had no originalVideoUrl.
         */
        DownloadRequest selectedVideo() {
            return original ? originalVideo : video;
        }

        /**
         * Audio needs both permission and a separate audio track in the snapshot; startChoice
         * checks this again before it touches the audio fields.
         */
        boolean offersAudio() {
            return audioAllowed && media.separateAudio != null;
        }
    }

    /**
     * Builds the options from the quality, compatibility and fallback flags, and takes the
     * original selection from downloaderUseOriginal; any adapter failure propagates to the caller.
     */
    static Captured capture(Context activity, Object media, String type)
            throws Exception {
        boolean audioSettingEnabled = FeatureFlags.offerAudioDownload;
        return new Captured(SelectedMediaAdapter.capture(activity, media, type),
                type,
                new DownloadRequest.Options(FeatureFlags.downloaderQualityMaxShortSide,
                        FeatureFlags.downloaderCompatibility, FeatureFlags.downloaderAllowFallback),
                FeatureFlags.downloaderUseOriginal, audioSettingEnabled);
    }

    /**
     * Same as the four-argument form, but with no carousel position, so the current-item choice is
     * never offered.
     */
    static void captureAndShowPost(
            Context activity, Object media, String type) {
        captureAndShowPost(activity, media, type, null);
    }

    /**
     * Captures the media and shows the download prompt, offering the current carousel item when
     * its position is known.
     */
    static void captureAndShowPost(Context activity, Object media, String type,
                                   IntUnaryOperator currentCarouselPosition) {
        try {
            Captured captured = capture(activity, media, type);
            // The position is asked for only when there are at least two children, and the
            // operator receives the child count; in every other case position is -1. For example,
            // a single-child post gives -1 and skips the current-item entry.
            int children = captured.children.size();
            int position = children > 1 && currentCarouselPosition != null
                    ? currentCarouselPosition.applyAsInt(children) : -1;
            showPost(activity, captured, position);
        } catch (Throwable failure) {
            // Catches Throwable, so any capture or dialog failure ends in the generic unavailable
            // toast rather than propagating.
            unavailable(activity, failure);
        }
    }

    static void showPost(Context activity, Captured captured) {
        showPost(activity, captured, -1);
    }

    /**
     * Offers the current item (when the position is valid), all items, or a manual pick of one
     * item. Posts without children go straight to the item choices.
     */
    static void showPost(Context activity, Captured captured, int currentPosition) {
        // A post with no children skips the canShow check here; showItemChoices makes its own
        // check before it opens a dialog.
        if (captured.children.isEmpty()) {
            showItemChoices(activity, captured);
            return;
        }
        if (!canShow(activity)) return;

        int count = captured.children.size();
        // The position must lie in the child range: with 3 children, 0 to 2 are accepted and 3 or
        // -1 drop the current-item entry.
        boolean knowsCurrent = currentPosition >= 0 && currentPosition < count;
        ArrayList<String> choices = new ArrayList<>();
        if (knowsCurrent) {
            // The label shows a 1-based position out of the count, for example "2 of 5" for index
            // 1.
            choices.add(I18n.t(activity, R.string.ig_dl_carousel_current,
                    currentPosition + 1, count));
        }
        choices.add(I18n.t(activity, R.string.ig_dl_carousel_all, count));
        choices.add(I18n.t(activity, R.string.ie_download_select_item));

        IeDialog dialog = new IeDialog(activity)
                .title(I18n.t(activity, R.string.ig_dl_title));
        dialog.choices(choices.toArray(new CharSequence[0]), -1, choice -> {
            // The index mapping depends on knowsCurrent: with it, 0 is the current item, 1 is all
            // and 2 is the list; without it, 0 is all and 1 is the list.
            if (knowsCurrent && choice == 0) {
                showItemChoices(activity, captured.children.get(currentPosition));
            } else if (choice == (knowsCurrent ? 1 : 0)) {
                startAll(activity, captured);
            } else {
                showItemList(activity, captured);
            }
        });
        dialog.show();
    }

    /**
     * Labels are 1-based, but the chosen index maps directly to the children list.
     */
    private static void showItemList(Context activity, Captured captured) {
        if (!canShow(activity)) return;

        List<String> choices = new ArrayList<>();
        for (int i = 0; i < captured.children.size(); i++) {
            choices.add(I18n.t(activity, R.string.ie_download_item, i + 1));
        }
        IeDialog dialog = new IeDialog(activity)
                .title(I18n.t(activity, R.string.ie_download_select_item));
        dialog.choices(choices.toArray(new CharSequence[0]), -1,
                choice -> showItemChoices(activity, captured.children.get(choice)));
        dialog.show();
    }

    /** Starts every item quietly after a single toast; videos download as video. */
    private static void startAll(Context activity, Captured captured) {
        toast(activity, I18n.t(activity, R.string.ig_toast_downloading_all_n_items,
                captured.children.size()));
        // Each item goes down the video path only when it has a regular video request; quiet mode
        // suppresses the per-item start and success toasts, while failures are still reported.
        for (Captured item : captured.children) {
            start(activity, item, item.video != null, true);
        }
    }

    /**
     * Offers the available photo, video, frame and audio choices; a single choice starts
     * directly.
     */
    private static void showItemChoices(Context activity, Captured captured) {
        // labels and choices are parallel lists, so a dialog index picks the Choice at that same
        // position. The photo entry depends on imageUrl even when original is selected, and the
        // frame entry always comes with the video entry.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Choice> choices = new ArrayList<>();
        if (captured.media.imageUrl != null) {
            labels.add(I18n.t(activity, R.string.ig_story_download_photo));
            choices.add(Choice.PHOTO);
        }
        if (captured.video != null) {
            labels.add(I18n.t(activity, R.string.ie_download_video));
            choices.add(Choice.VIDEO);
            labels.add(I18n.t(activity, R.string.ie_save_video_frame));
            choices.add(Choice.FRAME);
        }
        if (captured.offersAudio()) {
            labels.add(I18n.t(activity, R.string.ig_download_choice_audio));
            choices.add(Choice.AUDIO);
        }
        // A lone choice starts at once, without a dialog and before the canShow check, and no
        // choices at all ends in the unavailable toast.
        if (choices.size() == 1) {
            startChoice(activity, captured, choices.get(0));
            return;
        }
        if (choices.isEmpty()) {
            unavailable(activity, null);
            return;
        }
        if (!canShow(activity)) return;
        IeDialog dialog = new IeDialog(activity)
                .title(I18n.t(activity, R.string.ig_dl_title));
        dialog.choices(labels.toArray(new CharSequence[0]), -1,
                choice -> startChoice(activity, captured, choices.get(choice)));
        dialog.show();
    }

    /**
     * Maps a Choice to its path: PHOTO and VIDEO use start, FRAME uses startFrame on a reworked
     * request, and AUDIO downloads the separate track under the precomputed audio filename.
     */
    static void startChoice(Context activity, Captured captured, Choice choice) {
        switch (choice) {
            case PHOTO -> start(activity, captured, false);
            case VIDEO -> start(activity, captured, true);
            case FRAME -> startFrame(activity, frameRequest(captured));
            case AUDIO -> {
                OriginalMediaSelection.Audio audio = captured.media.separateAudio;
                // separateAudio is null whenever offersAudio is false, so this check keeps a
                // direct call with AUDIO from reading its fields.
                if (captured.offersAudio()) {
                    FeedVideoDownloadHook.downloadAudio(activity, audio.url,
                            captured.audioFilename, captured.media.owner,
                            audio.extract, audio.startMs, audio.durationMs);
                }
            }
        }
    }

    /**
     * Unless the original is selected, frame requests force compatibility and allow fallback.
     */
    static DownloadRequest frameRequest(Captured captured) {
        // Returns null when there is no video, and returns an original-selection request
        // unchanged. Otherwise it keeps the short side and sets compatibility and fallback, so
        // options of (1080, false, false) become (1080, true, true).
        DownloadRequest request = captured.video;
        if (request == null || request.options.originalSelection) return request;
        return new DownloadRequest(request.mediaId, request.owner, request.filename,
                request.manifest, request.direct, new DownloadRequest.Options(
                request.options.maxShortSide, true, true), request.audio);
    }

    static void startFrame(Context activity, DownloadRequest request) {
        if (request == null) {
            unavailable(activity, null);
            return;
        }
        try {
            // A non-null message in the callback is treated as a failure, while an exception from
            // the bridge itself becomes a fixed failure toast.
            CompanionBridge.saveFrame(activity, request,
                    message -> { if (message != null) failed(activity, message); });
        } catch (Throwable failure) {
            failed(activity, "Could not open video frame picker");
        }
    }

    // ---- execution ----

    static void start(Context activity, Captured captured, boolean video) {
        start(activity, captured, video, false);
    }

    static void start(Context activity, Captured captured, boolean video, boolean quiet) {
        start(activity, captured, video, quiet, false);
    }

    /** Errors that mean the companion could not be reached. */
    static boolean companionUnreachable(String error) {
        // Matching is by message prefix. Any of these four errors makes the caller redo the
        // download locally, and any other non-null error is shown as a failure.
        return error != null && (error.startsWith("Companion connection")
                || error.startsWith("Companion unavailable")
                || error.startsWith("Companion disconnected")
                || error.startsWith("Companion is busy"));
    }

    /** Tells the user when a local fallback save does not reach the chosen folder. */
    static void savedLocally(Context activity) {
        // The notice appears only when the local publisher cannot reach the folder set in
        // downloaderCustomPath.
        if (!DownloadPublisher.reachesChosenFolder(FeatureFlags.downloaderCustomPath)) {
            toast(activity, I18n.t(activity, R.string.ig_dl_companion_fallback));
        }
    }

    private static void start(Context activity, Captured captured, boolean video, boolean quiet,
                              boolean localOnly) {
        // With original selected, video needs originalPlan and photo needs photoUrl, which is then
        // the original image URL; if either is missing the download stops with the
        // original-unavailable toast.
        if (captured.original
                && (video ? captured.media.originalPlan == null : captured.photoUrl == null)) {
            toast(activity, I18n.t(activity, R.string.ie_downloader_original_unavailable));
            return;
        }
        // Original video skips the companion and the DownloadRequest path and goes through the
        // original plan instead.
        if (video && captured.original) {
            startOriginal(activity, captured);
            return;
        }
        if (video) {
            // original is false here, so selectedVideo returns the regular video request.
            startVideo(activity, captured.selectedVideo(), quiet, localOnly);
            return;
        }
        String url = captured.photoUrl;
        if (url == null) {
            unavailable(activity, null);
            return;
        }
        try {
            // The companion callback redoes the download with localOnly set when the companion is
            // unreachable, so the retry cannot return to the companion. It shows other errors as
            // failures and toasts success only when not quiet.
            if (!localOnly && FeedVideoDownloadHook.hasCompanionDestination()) {
                CompanionBridge.downloadLegacy(activity, url, null, captured.photoFilename,
                        "image/jpeg", captured.media.owner,
                        error -> { if (companionUnreachable(error)) {
                            savedLocally(activity);
                            start(activity, captured, false, quiet, true);
                        } else if (error != null) failed(activity, error);
                        else if (!quiet) toast(activity,
                                I18n.t(activity, R.string.ig_toast_downloading_photo)); });
                return;
            }
        } catch (Throwable failure) {
            failed(activity, "Could not start download service");
            return;
        }

        // The worker fetches and publishes through the application context, and the cancellation
        // state is read only to choose the failure message.
        final DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
        final Context appContext = activity.getApplicationContext();
        if (!quiet) toast(activity, I18n.t(activity, R.string.ig_toast_downloading_photo));
        WORKER.submit(() -> {
            File temporary = null;
            try {
                // The temporary file lives in the cache directory and is deleted in finally, after
                // both success and failure.
                temporary = File.createTempFile("ie_photo_", ".bin", appContext.getCacheDir());
                // The file is saved under the detector's filename and mime type, so the saved name
                // can differ from photoFilename.
                MediaTypeDetector.Result type = MediaTypeDetector.verified(
                        DownloadEngine.fetch(appContext, url, temporary, "image/jpeg",
                                cancellation, NO_PROGRESS),
                        captured.photoFilename);
                DownloadPublisher.save(appContext, temporary, type.filename, type.mimeType,
                        captured.media.owner, cancellation);
                if (!quiet) toast(activity, I18n.t(
                        activity, R.string.ig_toast_file_saved, type.filename));
            } catch (Throwable failure) {
                // A cancellation message wins first, then a DownloadEngine.Failure message, and
                // any other throwable gets a fixed text.
                String message = cancellation.isCancelled()
                        ? I18n.t(activity, R.string.ie_download_cancelled)
                        : failure instanceof DownloadEngine.Failure
                        ? ((DownloadEngine.Failure) failure).getMessage()
                        : "Photo download failed";
                failed(activity, message);
            } finally {
                if (temporary != null) temporary.delete();
            }
        });
    }

    /**
     * When the plan has a fallbackUrl, that URL is downloaded and the plan's main and audio URLs
     * are passed as suppressed; otherwise the main URL is used with nothing suppressed. The saved
     * toast appears only when the hook returns false.
     */
    private static void startOriginal(Context activity, Captured captured) {
        final OriginalMediaSelection.Plan plan = captured.media.originalPlan;
        final String filename = captured.originalVideo.filename;
        WORKER.submit(() -> {
            try {
                final String url = plan.fallbackUrl == null ? plan.url : plan.fallbackUrl;
                final String[] suppressed = plan.fallbackUrl == null
                        ? null : new String[] { plan.url, plan.audioUrl };
                if (!FeedVideoDownloadHook.downloadCapturedOriginal(
                        activity, url, filename, true, captured.media.owner, suppressed)) {
                    toast(activity, I18n.t(activity, R.string.ig_toast_file_saved, filename));
                }
            } catch (Throwable failure) {
                failed(activity, "Original download failed");
            }
        });
    }

    static void startVideo(Context activity, DownloadRequest request) {
        startVideo(activity, request, false);
    }

    static void startVideo(Context activity, DownloadRequest request, boolean quiet) {
        startVideo(activity, request, quiet, false);
    }

    /**
     * Same routing as the photo path: the companion first unless localOnly is set, then a local
     * execute and publish on WORKER.
     */
    static void startVideo(Context activity, DownloadRequest request, boolean quiet,
                           boolean localOnly) {
        if (request == null) {
            unavailable(activity, null);
            return;
        }
        try {
            if (!localOnly && FeedVideoDownloadHook.hasCompanionDestination()) {
                CompanionBridge.download(activity, request,
                        error -> { if (companionUnreachable(error)) {
                            // Companion unreachable: retry as a local download.
                            savedLocally(activity);
                            startVideo(activity, request, quiet, true);
                        } else if (error != null) failed(activity, error);
                        else if (!quiet) toast(activity,
                                I18n.t(activity, R.string.ig_toast_downloading_video)); });
                return;
            }
        } catch (Throwable failure) {
            failed(activity, "Could not start download service");
            return;
        }

        final DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
        final Context appContext = activity.getApplicationContext();
        if (!quiet) toast(activity, I18n.t(activity, R.string.ig_toast_downloading_video));
        WORKER.submit(() -> {
            // try-with-resources closes the result after publishing, whether or not saving
            // succeeds.
            try (DownloadEngine.Result result = DownloadEngine.execute(
                    appContext, request, cancellation, NO_PROGRESS)) {
                DownloadPublisher.save(appContext, result.file, request.filename,
                        result.mime, request.owner, cancellation);
                // A lower-quality fallback is always announced, even in quiet mode, so a batch
                // started by startAll still reports reduced quality.
                if (!quiet || result.lowerFallback) toast(activity, I18n.t(
                        activity, result.lowerFallback
                                ? R.string.ie_download_fallback_used
                                : R.string.ie_download_verified, result.summary));
                ModuleLog.line("(IE|Download) published " + result.summary);
            } catch (DownloadEngine.Failure failure) {
                if (cancellation.isCancelled()) {
                    toast(activity, I18n.t(activity, R.string.ie_download_cancelled));
                } else if (failure.canOfferFallback && !request.options.allowFallback
                        && canShow(activity)) {
                    if (offerFallbackAndWait(activity, failure.getMessage(), cancellation)) {
                        startVideo(activity, allowFallback(request), quiet, localOnly);
                    }
                } else {
                    failed(activity, failure.getMessage());
                }
            } catch (Throwable failure) {
                String message = cancellation.isCancelled()
                        ? I18n.t(activity, R.string.ie_download_cancelled)
                        : "Could not save verified video";
                failed(activity, message);
            }
        });
    }

    /**
     * Runs on the worker: it posts the dialog to the main thread and waits on a latch that a
     * dismissal, a creation failure, or an unshowable or cancelled state releases. It returns true
     * only if the retry button was pressed and the activity is still showable and not cancelled.
     */
    private static boolean offerFallbackAndWait(
            Context activity, String message, DownloadEngine.Cancellation cancellation) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean retry = new AtomicBoolean(false);
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        FeedVideoDownloadHook.mainHandler.post(() -> {
            if (!canShow(activity) || cancellation.isCancelled()) {
                latch.countDown();
                return;
            }
            try {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(I18n.t(activity, R.string.ig_dl_title))
                        .setMessage(message + "\n\n"
                                + I18n.t(activity, R.string.ie_download_fallback_prompt))
                        .setPositiveButton(I18n.t(activity,
                                        R.string.ie_download_retry_lower),
                                (shown, button) -> retry.set(true))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(shown -> latch.countDown())
                        .create();
                dialogRef.set(dialog);
                dialog.show();
            } catch (Throwable failure) {
                latch.countDown();
            }
        });
        try {
            // The wait polls every 250 ms, so the worker stops waiting and returns false as soon
            // as the activity finishes or the download is cancelled, even with the dialog still
            // open.
            while (!latch.await(250L, TimeUnit.MILLISECONDS)) {
                if (!canShow(activity) || cancellation.isCancelled()) {
                    return false;
                }
            }
            return retry.get() && canShow(activity) && !cancellation.isCancelled();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the download cancelled, so the caller does not
            // retry.
            Thread.currentThread().interrupt();
            cancellation.cancel();
            return false;
        } finally {
            // The dismissal is posted even after an early return, closing any dialog that is still
            // open; errors from that dismissal are ignored.
            FeedVideoDownloadHook.mainHandler.post(() -> {
                try {
                    AlertDialog dialog = dialogRef.get();
                    if (dialog != null) dialog.dismiss();
                } catch (Throwable ignored) { }
            });
        }
    }

    /**
     * Copies the request with allowFallback set and keeps maxShortSide, compatibility and
     * originalSelection as they were.
     */
    static DownloadRequest allowFallback(DownloadRequest request) {
        return new DownloadRequest(request.mediaId, request.owner, request.filename,
                request.manifest, request.direct,
                new DownloadRequest.Options(request.options.maxShortSide,
                        request.options.compatibility, true,
                        request.options.originalSelection),
                request.audio);
    }

    static void unavailable(Context activity, Throwable failure) {
        // Only the failure's class name is logged, never its message.
        ModuleLog.line("(IE|MediaAdapter) capture unavailable"
                + (failure == null ? "" : " (" + failure.getClass().getSimpleName() + ")"));
        toast(activity, I18n.t(activity, R.string.ie_download_unavailable));
    }

    private static String filename(String stem, boolean video, boolean original) {
        // Appends ".mp4" for video and ".jpg" otherwise, so stem "a_b" becomes "a_b.mp4" or
        // "a_b.jpg".
        return stem + (video ? ".mp4" : ".jpg");
    }

    private static boolean canShow(Context activity) {
        // A ContextThemeWrapper hides the concrete Activity behind getBaseContext().
        for (int depth = 0; depth < 8; depth++) {
            if (activity instanceof Activity) {
                Activity resolved = (Activity) activity;
                return !resolved.isFinishing() && !resolved.isDestroyed();
            }
            if (!(activity instanceof ContextWrapper)) return false;
            Context base = ((ContextWrapper) activity).getBaseContext();
            if (base == activity) return false;
            activity = base;
        }
        return false;
    }

    private static void failed(Context activity, String detail) {
        // Inserts the detail into the localized failure message.
        toast(activity, I18n.t(
                activity, R.string.ig_toast_download_failed, detail));
    }

    private static void toast(Context activity, String message) {
        // Posting to the main handler lets WORKER and the bridge callbacks toast safely, and the
        // toast uses the application context rather than the passed one.
        FeedVideoDownloadHook.mainHandler.post(() -> IeToast.makeText(
                activity.getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }

    /** Download choices offered for a single item. */
    enum Choice { PHOTO, VIDEO, FRAME, AUDIO }
}
