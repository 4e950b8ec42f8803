/*
 * Shows a merged, filterable log view for the module and the packages it supports. loadLogs clears
 * cached live text and rebuilds the list from local mirror files. It then broadcasts a log
 * request, carrying a fresh nonce, to each installed supported package and waits up to three
 * seconds for replies. Each reply is stored per package and triggers another reload. reload parses
 * on a single background thread and posts the result back through a generation counter, so only
 * the newest load reaches the screen. applyFilter then drives the chips, counts, empty state and
 * the adapter, and copy, share and clear act on that state.
 */
package ps.reso.instaeclipse.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.core.IpcSecurity;
import ps.reso.instaeclipse.utils.ipc.ModuleReplies;
import ps.reso.instaeclipse.utils.log.LogMirrorProvider;
import ps.reso.instaeclipse.utils.log.Logging;
import ps.reso.instaeclipse.utils.toast.IeToast;

public class LoggingFragment extends Fragment {

    /**
     * Record kinds set by classify; they pick the text color in the adapter and are the values
     * filterKind compares against.
     */
    private static final int KIND_INFO = 0;
    private static final int KIND_OK = 1;
    private static final int KIND_WARN = 2;
    private static final int KIND_ERROR = 3;

    /**
     * Shares the value 0 with KIND_INFO, so selecting "all" skips filtering and no chip filters
     * info-only records.
     */
    private static final int FILTER_ALL = 0;

    /**
     * 23 characters, the length of a stamp such as the pattern itself; stamp slicing in parseInto
     * and makeEntry relies on it.
     */
    private static final int TS_LEN = "yyyy-MM-dd HH:mm:ss.SSS".length();

    /**
     * 3 MiB (3,145,728 bytes); readTail skips everything before the last this-many bytes of a
     * mirror file.
     */
    private static final long MAX_READ_BYTES = 3L * 1024 * 1024;

    /**
     * Upper bound on parsed records kept after sorting; readTail also caps its raw line window at
     * four times this (24,000 lines).
     */
    private static final int MAX_ENTRIES = 6000;

    /**
     * exportText stops adding entries once the next one would push the text past this many
     * characters.
     */
    private static final int MAX_EXPORT_CHARS = 250_000;

    /**
     * How long loadLogs keeps the progress indicator up while waiting for live replies before
     * falling back to showing saved logs only.
     */
    private static final long INSTAGRAM_REPLY_TIMEOUT_MS = 3000L;

    /**
     * DOTALL lets ".*" match the rest of a joined multi-line record; the required space after the
     * milliseconds means a matching line is at least TS_LEN + 1 characters long.
     */
    private static final Pattern TS_PREFIX = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} .*", Pattern.DOTALL);

    private final LogAdapter adapter = new LogAdapter();

    private RecyclerView listView;
    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyBody;
    private View emptyRefresh;
    private TextView countView;
    private TextView statusView;
    private View progressView;

    private Chip chipAll;
    private Chip chipHooked;
    private Chip chipErrors;
    private Chip chipWarnings;

    /**
     * Replaced as a whole on the main thread once a background load finishes, never changed in
     * place; applyFilter reads it for counts and filtering.
     */
    private List<Entry> allEntries = new ArrayList<>();
    private int filterKind = FILTER_ALL;

    /**
     * Live reply text keyed by source package, touched only on the main thread; reload hands the
     * worker a copy rather than this map.
     */
    private final Map<String, String> liveReplies = new HashMap<>();

    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each reload; a finished load is applied only if no newer reload started
     * meanwhile.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();

    /**
     * Outstanding reply registrations from the current request fan-out, cancelled before a new
     * fan-out and on stop.
     */
    private final List<ModuleReplies.Pending> logReplies = new ArrayList<>();
    /** Nonce of the current log request; a reply is accepted only if it carries it. */
    private String logsNonce;

    // Cancelled on stop so a late Instagram reply can't repopulate the
    // list after the Logging tab and adapter are offscreen.
    private boolean waitingForInstagram;
    /**
     * Set by the first applied load; until then the progress row stays up and the empty view stays
     * hidden.
     */
    private boolean loadedOnce;
    /**
     * Set by loadLogs; makes updateStatus show the "none installed" status ahead of any other.
     */
    private boolean noTargetInstalled;
    /**
     * The timeout runnable posted by loadLogs, kept so it can be removed when a reply arrives or
     * the fragment stops.
     */
    private Runnable pendingTimeout;

    /**
     * Receives log replies registered through IpcSecurity.requestReply for each target package.
     */
    private final BroadcastReceiver logReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"ps.reso.instaeclipse.ACTION_LOGS_REPLY".equals(intent.getAction())) return;
            // The view is gone after onDestroyView, so a reply that arrives late is dropped.
            if (listView == null) return;
            // Only accept a reply stamped with the token of the CURRENT request.
            if (!IpcSecurity.nonceMatches(logsNonce, intent)) return;

            String pkg = intent.getStringExtra("source_package");
            // A reply without a source package is filed under the default package, which
            // sourcePrefix shows without a bracketed prefix.
            if (pkg == null) pkg = "com.instagram.android";
            String text = intent.getStringExtra("log_text");
            // A null text is stored as "", so the package still counts as having replied in
            // updateStatus even with no lines.
            liveReplies.put(pkg, text != null ? text : "");

            cancelInstagramTimeout();
            waitingForInstagram = false;
            // Archive may already be shown; merge the fresh source in now
            // rather than waiting for the Instagram timeout.
            reload();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logging, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.logs_list);
        emptyView = view.findViewById(R.id.logs_empty);
        emptyTitle = view.findViewById(R.id.logs_empty_title);
        emptyBody = view.findViewById(R.id.logs_empty_body);
        emptyRefresh = view.findViewById(R.id.logs_empty_refresh);
        countView = view.findViewById(R.id.logs_count);
        statusView = view.findViewById(R.id.logs_status);
        progressView = view.findViewById(R.id.logs_progress);

        chipAll = view.findViewById(R.id.logs_chip_all);
        chipHooked = view.findViewById(R.id.logs_chip_hooked);
        chipErrors = view.findViewById(R.id.logs_chip_errors);
        chipWarnings = view.findViewById(R.id.logs_chip_warnings);

        // Colors are resolved from the view's theme once here; the adapter only picks among them
        // per entry kind.
        adapter.colorInfo = MaterialColors.getColor(view,
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        adapter.colorError = MaterialColors.getColor(view,
                androidx.appcompat.R.attr.colorError);
        adapter.colorWarn = ContextCompat.getColor(requireContext(), R.color.warning_yellow);
        // Fixed green for hooked/OK entries, independent of the theme.
        adapter.colorOk = Color.parseColor("#81C784");

        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(adapter);
        // Every reload swaps in a whole new list, so item animations would only animate that swap.
        listView.setItemAnimator(null); // mass setItems on repeated reload — skip per-item move anims

        ChipGroup filterGroup = view.findViewById(R.id.logs_filter_group);
        // Only the first checked chip is read; an empty selection is treated as "all", so
        // deselecting every chip shows everything.
        filterGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            int id = checkedIds.isEmpty() ? R.id.logs_chip_all : checkedIds.get(0);
            if (id == R.id.logs_chip_hooked) filterKind = KIND_OK;
            else if (id == R.id.logs_chip_errors) filterKind = KIND_ERROR;
            else if (id == R.id.logs_chip_warnings) filterKind = KIND_WARN;
            else filterKind = FILTER_ALL;
            applyFilter();
        });

        // Both refresh buttons rerun the full request cycle, not only a local reload.
        view.findViewById(R.id.logs_refresh).setOnClickListener(v -> loadLogs());
        emptyRefresh.setOnClickListener(v -> loadLogs());
        view.findViewById(R.id.logs_copy).setOnClickListener(v -> copyLogs());
        view.findViewById(R.id.logs_share).setOnClickListener(v -> shareLogs());
        view.findViewById(R.id.logs_clear).setOnClickListener(v -> clearLogs());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Logs are reloaded and re-requested each time the fragment resumes, so returning to the tab
     * shows fresh output.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadLogs();
    }

    /**
     * Drops the timeout, the waiting flag and all pending reply registrations, so nothing from the
     * current request can reach the list after the tab is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelInstagramTimeout();
        waitingForInstagram = false;
        cancelLogReplies();
    }

    /**
     * Views are nulled here; every callback that can run later (receiver, load result, timeout)
     * checks listView or the individual view for null first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelInstagramTimeout();
        listView = null;
        emptyView = null;
        countView = null;
        statusView = null;
        progressView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, execute throws, which is why reload and clearLogs wrap their execute calls
        // in a catch.
        loadExecutor.shutdownNow();
    }

    // ── loading ─────────────────────────────────────────────────────

    private void loadLogs() {
        // Needs both a context and a live view, since results are pushed straight into the list.
        Context ctx = getContext();
        if (ctx == null || listView == null) return;

        // Old live text is discarded before the first reload, so that reload shows only the
        // archive and the local snapshot until new replies arrive.
        liveReplies.clear();
        reload();

        // No supported target installed → nobody to ask for live logs.
        List<String> targets = findInstalledTargets(ctx);
        // With no target installed, no request is sent and no timeout is posted; the earlier
        // reload alone fills the list.
        noTargetInstalled = targets.isEmpty();
        if (noTargetInstalled) return;

        // Earlier registrations are cancelled before the nonce changes, so replies to an older
        // request cannot arrive through them.
        cancelLogReplies();
        // The receiver compares each reply against this field, so replying to a previous nonce
        // fails once it has been replaced here.
        logsNonce = IpcSecurity.newNonce(); // fresh token for THIS fan-out (cancelled on stop)
        for (String pkg : targets) {
            Intent request = new Intent("ps.reso.instaeclipse.ACTION_REQUEST_LOGS");
            request.setPackage(pkg);
            request.putExtra("ie_nonce", logsNonce);
            ModuleReplies.Pending pending = IpcSecurity.requestReply(ctx, request,
                    "ps.reso.instaeclipse.ACTION_LOGS_REPLY", logReplyReceiver);
            // A null result adds nothing to the list, so that package simply has nothing to cancel
            // later.
            if (pending != null) logReplies.add(pending);
        }

        // The waiting flag keeps reload from hiding the progress row and makes updateStatus hide
        // the status line while replies may still come in.
        waitingForInstagram = true;
        setProgress(true);
        cancelInstagramTimeout();
        // Runs only if no reply arrived within the timeout: it ends waiting, hides progress and
        // shows the saved-logs status.
        pendingTimeout = () -> {
            pendingTimeout = null;
            waitingForInstagram = false;
            setProgress(false);
            updateStatus();
        };
        mainHandler.postDelayed(pendingTimeout, INSTAGRAM_REPLY_TIMEOUT_MS);
    }

    /**
     * Cancels every outstanding reply registration and forgets them.
     */
    private void cancelLogReplies() {
        for (ModuleReplies.Pending pending : logReplies) pending.cancel();
        logReplies.clear();
    }

    /**
     * Rebuild the list from the file archive (runs off the main thread),
     * merged with the latest live replies. Safe to call repeatedly.
     */
    private void reload() {
        // Returns quietly when the fragment is detached; getString below would otherwise fail.
        Context ctx = getContext();
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // Captured per call, so the posted result can tell whether a newer reload superseded it.
        // For example, if this call gets 5 and a reply triggers call 6 before 5 finishes, result 5
        // is discarded.
        final int generation = loadGeneration.incrementAndGet();
        // Copied on the main thread so the worker never reads the map while a reply is being added
        // to it.
        final Map<String, String> liveSnapshot = new HashMap<>(liveReplies);
        // Resolved here because the worker is static and has no fragment to resolve resources
        // with.
        final String companion = getString(R.string.logs_source_companion);

        // Show the progress row only until the first load has finished.
        if (!loadedOnce) setProgress(true);

        try {
            // A single-thread executor runs loads one at a time in submission order, which
            // clearLogs relies on to read files only after truncating them.
            loadExecutor.execute(() -> {
                List<Entry> entries = readAllEntries(app, liveSnapshot, companion);
                mainHandler.post(() -> {
                    // Besides the generation check, a destroyed view also discards the result.
                    if (listView == null || generation != loadGeneration.get()) return;
                    loadedOnce = true;
                    allEntries = entries;
                    // Don't kill a still-running indicator that a live reply
                    // may merge entries into momentarily.
                    if (!waitingForInstagram) setProgress(false);
                    applyFilter();
                    updateStatus();
                });
            });
        } catch (Throwable ignored) {
            // Executor shut down because the fragment was destroyed.
        }
    }

    /** Builds the full, chronologically ordered entry list. Runs off the main thread. */
    private static List<Entry> readAllEntries(Context ctx,
                                              Map<String, String> liveSnapshot,
                                              String companion) {
        // Archive files come first, then live replies without a usable file, then the local
        // snapshot; the sort afterwards interleaves them by time.
        List<Entry> result = new ArrayList<>();
        // Marks sources whose records were already added, so their live reply is not added a
        // second time.
        Map<String, Boolean> fileParsed = new HashMap<>();

        File dir = LogMirrorProvider.mirrorDir(ctx);
        // listFiles returns null when the directory is missing or unreadable, which is handled as
        // "no files".
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        if (files != null) {
            for (File file : files) {
                // Strips the four-character ".log" suffix to get the source package, e.g.
                // "a.b.log" becomes "a.b".
                String source = file.getName().substring(0, file.getName().length() - 4);
                List<String> lines = readTail(file);
                // An empty mirror file falls back to the source's live reply text.
                if (lines.isEmpty()) {
                    String liveText = liveSnapshot.get(source);
                    if (liveText != null) lines = splitLines(liveText);
                }
                // Only sources that produced lines are marked; an empty file with no live text
                // leaves its source open for the loop below.
                if (!lines.isEmpty()) fileParsed.put(source, true);
                parseInto(result, lines, sourcePrefix(source));
            }
        }

        // Live replies whose source had no usable mirror file are shown directly.
        for (Map.Entry<String, String> live : liveSnapshot.entrySet()) {
            // Live replies with no mirror file at all, or only an empty one handled above, are
            // parsed here.
            if (fileParsed.containsKey(live.getKey())) continue;
            parseInto(result, splitLines(live.getValue()), sourcePrefix(live.getKey()));
        }

        // This app's own log snapshot.
        parseInto(result, splitLines(Logging.getSnapshot()), companion + " ");

        // Sources interleave by real time (same-format timestamps sort lexically).
        Collections.sort(result, (a, b) -> a.ts.compareTo(b.ts));
        // The sort is stable and compares stamp strings, which order like times since all share
        // one fixed-width format; records with "" sort first. The cap then keeps the newest 6000,
        // e.g. 6500 records drop the oldest 500.
        if (result.size() > MAX_ENTRIES) {
            result = new ArrayList<>(result.subList(result.size() - MAX_ENTRIES, result.size()));
        }
        return result;
    }

    /**
     * The default package gets no prefix; any other source becomes "[package] " so mixed lines
     * stay distinguishable.
     */
    private static String sourcePrefix(String source) {
        return "com.instagram.android".equals(source) ? "" : "[" + source + "] ";
    }

    /**
     * Returns an empty list for null or empty text.
     */
    private static List<String> splitLines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Blank lines are dropped so they do not become one-line continuation records in
        // parseInto.
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    /** Reads the last {@link #MAX_READ_BYTES} of a file, dropping a partial first line. */
    private static List<String> readTail(File file) {
        // A deque so the oldest line can be removed cheaply once the window is full.
        ArrayDeque<String> window = new ArrayDeque<>();
        // Missing, non-regular or empty files yield an empty list, which lets readAllEntries fall
        // back to live text.
        if (!file.isFile() || file.length() == 0) return new ArrayList<>();

        try (InputStream raw = new FileInputStream(file)) {
            boolean truncated = false;
            long len = file.length();
            // Example: a 5 MiB file skips 2 MiB and reads the last 3 MiB; skip may return less
            // than asked, so it loops until done or no progress is made.
            if (len > MAX_READ_BYTES) {
                long skip = len - MAX_READ_BYTES;
                while (skip > 0) {
                    long skipped = raw.skip(skip);
                    if (skipped <= 0) break;
                    skip -= skipped;
                }
                truncated = true;
            }
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(raw, StandardCharsets.UTF_8));
            String line;
            // Only after a skip is the first line dropped; a file read from its start keeps it.
            boolean dropFirst = truncated;
            while ((line = br.readLine()) != null) {
                if (dropFirst) {
                    dropFirst = false; // likely a partial record after a mid-file seek
                    continue;
                }
                if (line.isEmpty()) continue;
                window.addLast(line);
                // Holds at most 24,000 lines, discarding the oldest, so memory stays bounded even
                // for a long tail.
                if (window.size() > MAX_ENTRIES * 4) window.pollFirst();
            }
        } catch (Throwable ignored) {
            // treat as empty; merge with whatever else is readable
        }
        // Any read failure keeps the lines collected so far instead of losing the whole source.
        return new ArrayList<>(window);
    }

    /**
     * Folds {@code lines} into {@code out} as logical records: a line
     * starting with a {@code yyyy-MM-dd HH:mm:ss.SSS} stamp opens a new
     * record; every following non-stamped line is the same record (a
     * multi-line crash dump). Lines before the first stamp (a file opened
     * mid-record) are kept, untimestamped.
     */
    private static void parseInto(List<Entry> out, List<String> lines, String sourcePrefix) {
        // The stamp of the record currently being built; "" for a record without one.
        String entryTs = null;
        StringBuilder current = null;
        for (String line : lines) {
            // The length check also guards substring below: a matching line is longer than TS_LEN.
            boolean fresh = line.length() > TS_LEN && TS_PREFIX.matcher(line).matches();
            // The first line always opens a record, even without a stamp; that record gets an
            // empty timestamp.
            if (fresh || current == null) {
                if (current != null) out.add(makeEntry(entryTs, current.toString(), sourcePrefix));
                entryTs = fresh ? line.substring(0, TS_LEN) : "";
                current = new StringBuilder(line);
            } else {
                current.append('\n').append(line);
            }
        }
        // Flushes the last open record, which the loop only adds when a following stamp appears.
        if (current != null) out.add(makeEntry(entryTs, current.toString(), sourcePrefix));
    }

    /**
     * Builds the compact display text, the full export text and the kind for one record.
     */
    private static Entry makeEntry(String ts, String joined, String sourcePrefix) {
        String display;
        // Only a record that starts with its own non-empty stamp gets the shortened form; others
        // show the prefix plus the raw text.
        if (joined.length() > TS_LEN && joined.startsWith(ts) && !ts.isEmpty()) {
            // Characters 11 to 22 are the "HH:mm:ss.SSS" time part, so the date is dropped from
            // the list view. TS_LEN + 1 skips the space after the stamp, so the prefix sits
            // between time and message.
            display = joined.substring(11, TS_LEN) + "  " + sourcePrefix
                    + joined.substring(TS_LEN + 1);
        } else {
            display = sourcePrefix + joined;
        }
        // Classification runs on the raw text, so a bracketed package name cannot change the kind.
        return new Entry(ts == null ? "" : ts,
                sourcePrefix.isEmpty() ? joined : insertPrefix(joined, ts, sourcePrefix),
                display, classify(joined));
    }

    /** Inserts the source prefix right after the timestamp stamp, if present. */
    private static String insertPrefix(String joined, String ts, String sourcePrefix) {
        // Yields "stamp prefix message", keeping the stamp first so exported lines still begin
        // with it.
        if (ts != null && !ts.isEmpty() && joined.startsWith(ts) && joined.length() > TS_LEN) {
            return ts + " " + sourcePrefix + joined.substring(TS_LEN + 1);
        }
        return sourcePrefix + joined;
    }

    /**
     * Checks are ordered error, then warning, then OK, so the first match wins. "Hooked with
     * fallback" is a warning because "fallback" is tested before "hooked", and "hook failed" is an
     * error.
     */
    static int classify(String entry) {
        String lower = entry.toLowerCase(Locale.ROOT);
        if (entry.contains("\u274c") || lower.contains("exception") || lower.contains("error")
                || lower.contains("failed") || lower.contains("fatal") || lower.contains("crash")) {
            return KIND_ERROR;
        }
        // "skipp" matches both "skipped" and "skipping".
        if (entry.contains("\u26a0") || lower.contains("warn") || lower.contains("not found")
                || lower.contains("timeout") || lower.contains("timed out")
                || lower.contains("skipp") || lower.contains("fallback")) {
            return KIND_WARN;
        }
        // " ok " and a trailing " ok" need a leading space, so words such as "token" or "book" do
        // not count as OK.
        if (entry.contains("\u2705") || entry.contains("\u2714") || lower.contains("hooked")
                || lower.contains("success") || lower.contains("installed")
                || lower.contains(" ok ") || lower.endsWith(" ok")) {
            return KIND_OK;
        }
        return KIND_INFO;
    }

    // ── UI updates (main thread) ────────────────────────────────────

    private void applyFilter() {
        // Counts always cover all entries, so each chip shows its total regardless of the active
        // filter.
        if (listView == null) return;
        int total = allEntries.size();
        int hook = 0, warn = 0, err = 0;
        for (Entry e : allEntries) {
            if (e.kind == KIND_OK) hook++;
            else if (e.kind == KIND_WARN) warn++;
            else if (e.kind == KIND_ERROR) err++;
        }

        List<Entry> filtered;
        // For "all" the adapter receives the allEntries list object itself, not a copy.
        if (filterKind == FILTER_ALL) {
            filtered = allEntries;
        } else {
            filtered = new ArrayList<>();
            for (Entry e : allEntries) if (e.kind == filterKind) filtered.add(e);
        }

        // Each chip label is the shared count format filled with that chip's name and its count.
        chipAll.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_all), total));
        chipHooked.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_hooked), hook));
        chipErrors.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_errors), err));
        chipWarnings.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_warnings), warn));

        adapter.setItems(filtered);
        // Shows shown versus total, e.g. 12 of 340 with the errors filter on.
        countView.setText(getString(R.string.logs_count_format, filtered.size(), total));

        boolean empty = filtered.isEmpty();
        // Keep the empty view hidden until the first load actually finishes
        // — no "No logs yet" flash on open.
        emptyView.setVisibility(empty && loadedOnce ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the list's layout space while the empty view is shown.
        listView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);

        if (empty) {
            // Separates "no logs at all" from "this filter matches nothing"; the refresh button
            // appears only in the first case.
            boolean noLogsYet = total == 0;
            emptyTitle.setText(noLogsYet ? R.string.logs_empty_title
                    : R.string.logs_empty_filter_title);
            emptyBody.setText(noLogsYet ? R.string.logs_empty_body
                    : R.string.logs_empty_filter_body);
            emptyRefresh.setVisibility(noLogsYet ? View.VISIBLE : View.GONE);
        } else {
            // Entries are oldest-first, so this jumps to the newest record.
            listView.scrollToPosition(filtered.size() - 1);
        }
    }

    /**
     * Priority: no target installed, then any live reply received, then still waiting (status
     * hidden), else saved logs only.
     */
    private void updateStatus() {
        if (statusView == null) return;
        int res;
        if (noTargetInstalled) res = R.string.logs_status_none;
        else if (!liveReplies.isEmpty()) res = R.string.logs_status_live;
        else if (waitingForInstagram) {
            statusView.setVisibility(View.GONE);
            return;
        }
        else res = R.string.logs_status_saved;
        statusView.setText(res);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Null-safe because the timeout and load results can arrive after the view is destroyed.
     */
    private void setProgress(boolean active) {
        if (progressView != null) progressView.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the posted timeout if one is pending and forgets it.
     */
    private void cancelInstagramTimeout() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    // ── targets / export / actions ──────────────────────────────────

    private static List<String> findInstalledTargets(Context ctx) {
        // Returns the supported packages that are installed, in SUPPORTED_PACKAGES order.
        PackageManager pm = ctx.getPackageManager();
        List<String> result = new ArrayList<>();
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            try {
                // Throws NameNotFoundException for a package that is not installed, which just
                // leaves it out.
                pm.getPackageInfo(pkg, 0);
                result.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }

    /**
     * Builds the bounded plain text used for copy/share, newest entries
     * kept when the archive exceeds {@link #MAX_EXPORT_CHARS}.
     */
    private String exportText() {
        // Uses the adapter's items, which is the filtered list, so copy and share export only what
        // the current filter shows.
        List<Entry> all = adapter.items;
        StringBuilder sb = new StringBuilder();
        for (int i = all.size() - 1; i >= 0; i--) {
            Entry e = all.get(i);
            // Walks from the newest entry backwards and stops at the first one that would exceed
            // the limit, so older entries are dropped even if smaller ones would still fit; the +1
            // counts the newline.
            if (sb.length() + e.full.length() + 1 > MAX_EXPORT_CHARS) break;
            sb.insert(0, e.full + "\n");
        }
        return sb.toString();
    }

    /**
     * Copies the current export text to the clipboard, or shows a toast when there is nothing to
     * copy.
     */
    private void copyLogs() {
        Context ctx = getContext();
        if (ctx == null) return;
        String text = exportText();
        if (text.isEmpty()) {
            IeToast.makeText(ctx, R.string.logs_nothing_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        // A null clipboard service ends the copy silently, without a toast.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("InstaEclipse logs", text));
        IeToast.makeText(ctx, R.string.logs_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a chooser with the export text; an empty export shows the same toast as copy.
     */
    private void shareLogs() {
        Context ctx = getContext();
        if (ctx == null) return;
        String text = exportText();
        if (text.isEmpty()) {
            IeToast.makeText(ctx, R.string.logs_nothing_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.logs_share_subject));
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // A failure to start the chooser is reported as a toast with the exception message.
            startActivity(Intent.createChooser(send, getString(R.string.logs_share_title)));
        } catch (Throwable t) {
            IeToast.makeText(ctx, String.valueOf(t.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wipes everything: each installed target is asked to clear its logs,
     * the local snapshot is reset and the local mirror files are truncated.
     */
    private void clearLogs() {
        // Clearing works even while no view exists, since only a context is needed here.
        Context ctx = getContext();
        if (ctx == null) return;

        // Clear requests are sent without a nonce or a reply; targets clear on their own schedule,
        // so their live text may still return on a later request.
        for (String pkg : findInstalledTargets(ctx)) {
            Intent clear = new Intent("ps.reso.instaeclipse.ACTION_CLEAR_LOGS");
            clear.setPackage(pkg);
            ctx.sendBroadcast(clear);
        }
        // The local snapshot and the cached live replies are emptied at once so the following
        // reload cannot show them.
        Logging.clear();
        liveReplies.clear();

        final Context app = ctx.getApplicationContext();
        try {
            // Truncation runs on the load executor so the reload queued below runs after it and
            // reads empty files.
            loadExecutor.execute(() -> {
                File dir = LogMirrorProvider.mirrorDir(app);
                File[] files = dir.listFiles();
                if (files == null) return;
                for (File file : files) {
                    // Opening with append=false truncates the file to zero length; failures on one
                    // file do not stop the others.
                    try (FileOutputStream stream = new FileOutputStream(file, false)) {
                        stream.getFD(); // truncating open is enough
                    } catch (Throwable ignored) {
                        // keep clearing the rest
                    }
                }
            });
        } catch (Throwable ignored) {
            // fragment destroyed mid-clear; the target-side request was still sent
        }

        // Rebuilds the list from the now-emptied sources; any mirror files not yet truncated would
        // still appear.
        reload();
        IeToast.makeText(ctx, R.string.logs_cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * One logical log record, possibly many lines long.
     */
    private static final class Entry {
        final String ts;       // "" when the record has no timestamp stamp
        final String full;     // timestamp + full text, for copy/share
        final String display;  // compact rendering shown in the list
        /**
         * One of the KIND_* values from classify.
         */
        final int kind;

        Entry(String ts, String full, String display, int kind) {
            this.ts = ts;
            this.full = full;
            this.display = display;
            this.kind = kind;
        }
    }

    /**
     * Renders each entry as a monospace TextView colored by its kind.
     */
    private final class LogAdapter extends RecyclerView.Adapter<LogAdapter.VH> {
        List<Entry> items = new ArrayList<>();
        int colorInfo;
        int colorOk;
        int colorWarn;
        int colorError;

        /**
         * Keeps a reference to the given list rather than copying it, then refreshes the whole
         * list.
         */
        void setItems(List<Entry> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are built in code, with no layout file; the dip padding is converted to pixels
            // for the current screen.
            TextView tv = new TextView(parent.getContext());
            tv.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            int vPad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    parent.getResources().getDisplayMetrics()));
            tv.setPadding(0, vPad, 0, vPad);
            tv.setLineSpacing(0f, 1.1f);
            return new VH(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Position indexes the current items list, which setItems replaces whole on the main
            // thread.
            Entry entry = items.get(position);
            holder.text.setText(entry.display);
            int color;
            switch (entry.kind) {
                case KIND_OK: color = colorOk; break;
                case KIND_WARN: color = colorWarn; break;
                case KIND_ERROR: color = colorError; break;
                default: color = colorInfo; break;
            }
            // The color comes from the entry's kind, falling back to the info color for KIND_INFO
            // and any other value.
            holder.text.setTextColor(color);

            // Long-press a single entry to copy just it (its full multi-line
            // record, timestamp included) instead of the whole archive.
            holder.text.setOnLongClickListener(v -> {
                // The listener is set again on every bind, so a recycled row always copies the
                // entry it currently shows.
                ClipboardManager cm = (ClipboardManager) v.getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("InstaEclipse log entry", entry.full));
                    IeToast.makeText(v.getContext(), R.string.logs_entry_copied, Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press even when no clipboard service is
                // available.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's TextView so binding does not need to look it up.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView text;

            VH(@NonNull TextView text) {
                super(text);
                this.text = text;
            }
        }
    }
}
