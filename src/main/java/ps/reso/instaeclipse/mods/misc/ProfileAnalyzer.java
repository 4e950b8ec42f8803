/*
 * Runs a follower/following analysis of one profile by steering the follow-list screen from the
 * main thread. Both entry points, start from a profile menu and the pill click set up by addPill,
 * go through begin. begin stores a Session in the static field and schedules drive, which polls
 * the visible list about every 600 ms, nudges tabs and calls loadAll. Its callback, loaded, stores
 * each tab's users and reschedules drive until both maps are filled. finish then diffs and
 * persists through WatchlistStore on a worker thread and posts showResult; showLog and
 * showWatchlist likewise read stored data off the main thread and build their dialogs on it. Only
 * the Session held in the static field may act, so callbacks queued for a replaced or ended
 * session return at their first check.
 */
package ps.reso.instaeclipse.mods.misc;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.utils.users.WatchlistStore;

/**
 * User-triggered follower/following analysis of a profile.
 *
 * Started from a profile's menu or from a pill over a follow list. It drives the follow list
 * on screen through {@link FollowListExportHook} (switch the tab, load everything), diffs both
 * lists against the last snapshot kept in {@link WatchlistStore}, and shows a dialog with the
 * changes.
 *
 * One analysis at a time. The owner of the open follow list is the record key in a session,
 * the username is only a label. Everything here runs on the main thread, only the disk I/O
 * goes to a background thread.
 */
public final class ProfileAnalyzer {
    /**
     * Prefix for every ModuleLog line written here.
     */
    private static final String TAG = "(IE|ProfileAnalyzer) ";
    /**
     * View tag that addPill searches for in the target frame, so a frame never gets a second pill.
     */
    private static final String PILL_TAG = "ie_profile_analyze";

    /**
     * ARGB colors used for additions (followed, gained) and removals (unfollowed, lost) in section
     * headers and log rows.
     */
    private static final int GREEN = 0xFF34C759;
    private static final int RED = 0xFFFF453A;

    /**
     * Bound to the main looper, so every drive poll, delayed load and post from a worker thread
     * runs on the UI thread where the views are touched.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** The one analysis in flight, null when idle. */
    private static volatile Session session;

    /**
     * Only static members; never instantiated.
     */
    private ProfileAnalyzer() {
    }

    /**
     * Started from a profile's menu: remembers the profile in the watchlist, then taps its
     * followers count to open the follow list.
     */
    public static void start(final Activity act, Object anchor, String username) {
        // Does nothing when the feature flag is off or there is no activity to read views from.
        if (!FeatureFlags.profileAnalyzer || act == null) {
            return;
        }

        // The record key is read from the anchor through idOf; without it nothing is recorded, and
        // only a short toast is shown.
        final String id = anchor != null ? FollowListExportHook.idOf(anchor) : null;
        if (id == null) {
            IeToast.makeText(act, I18n.t(act, R.string.ig_pa_no_id), Toast.LENGTH_SHORT).show();
            return;
        }

        // The watchlist entry is added on a throwaway thread only when the logged-in account is
        // known, and it runs alongside the session, not before it.
        Context app = act.getApplicationContext();
        String self = WatchlistStore.self(app);
        if (self != null) {
            new Thread(() -> WatchlistStore.add(app, self, id, username)).start();
        }
        // The session is begun before the tap, so its first drive poll is already queued 900 ms
        // out. If the tap fails, end clears it and that queued poll returns at its session check.
        Session s = begin(act, id, username, true);
        if (!openFollowers(act)) {
            ModuleLog.line(TAG + "followers count not found / not tappable on @" + username);
            end(s);
            cantOpen(act, s.name());
        }
    }

    /**
     * Overwrites any running session. The old session's queued callbacks then see session != s and
     * stop, so at most one session drives the list.
     */
    private static Session begin(Context ctx, String id, String username, boolean fromMenu) {
        Session s = new Session(id, username, fromMenu);
        s.ctx = ctx;
        session = s;

        ModuleLog.line(TAG + "analyze " + id + " (@" + username + ")" + (fromMenu ? " from menu" : " from list"));

        // from the menu the follow list still has to open, so start polling later
        handler.postDelayed(() -> drive(s), fromMenu ? 900L : 0L);
        return s;
    }

    /**
     * Clears the field only if s is still the current session, so a stale session ending late
     * cannot wipe out a newer one.
     */
    private static void end(Session s) {
        if (session == s) {
            session = null;
        }
    }

    // MARK: - one session, end to end

    /** State of the one analysis in flight, see class doc. */
    private static final class Session {
        /** The owner of the analyzed follow list, the record key. */
        final String id;
        /** Display label only; may be null until read off the screen. */
        String username;
        /**
         * Picks the 900 ms initial delay in begin and decides whether a list that never appears
         * ends with the cantOpen dialog.
         */
        final boolean fromMenu;
        /**
         * Uptime at creation; the 15-minute and 9-second limits in drive are measured from it.
         */
        final long started = SystemClock.uptimeMillis();

        /** The logged-in account, for the index. */
        String self;

        /**
         * Replaced with the list root's context on every open poll, so later dialogs and toasts
         * use the screen currently shown.
         */
        Context ctx;
        /**
         * Keyed by user pk, value holds the row's first two fields; null means the tab is not
         * loaded yet, which is what missing tests.
         */
        Map<String, String[]> followers;
        Map<String, String[]> following;
        /**
         * tabTries and nextTabAt bound tab switching to at most 3 showTab calls, spaced 1500 ms
         * apart, per list.
         */
        int tabTries;
        long nextTabAt;
        /**
         * Uptime when the list was first seen with no rows; 0 when not waiting.
         */
        long warmSince;
        /**
         * Last poll at which the owner's list was on screen; a gap above 20 s ends the session.
         */
        long lastSeen;
        /**
         * True while loadAll runs. drive returns at once without rescheduling, and loaded clears
         * it and schedules the next poll.
         */
        boolean busy;
        /**
         * Selects between the 9-second "never appeared" rule and the 20-second "list was left"
         * rule.
         */
        boolean seen;
        /**
         * Limits the switch-tab toast to one per missing tab.
         */
        boolean hinted;

        Session(String id, String username, boolean fromMenu) {
            this.id = id;
            this.username = username;
            this.fromMenu = fromMenu;
        }

        /**
         * Label for logs, toasts and dialogs, falling back to the record key when no username was
         * found.
         */
        String name() {
            return username != null ? username : id;
        }
    }

    /** Polls the visible follow list, switches to a missing tab and starts loading it. */
    private static void drive(final Session s) {
        // Stale or busy sessions stop here; a busy session is restarted by loaded, not by this
        // poll.
        if (session != s || s.busy) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // 15 * 60_000 = 900,000 ms of uptime since the session began.
        if (now - s.started > 15 * 60_000L) { // give up after 15 minutes
            end(s);
            return;
        }

        // Element [0] of the visible-list array is the anchor handed to listInfo, showTab and
        // loadAll, and [1] is the list's root View. A list owned by anyone other than s.id counts
        // as not open.
        Object[] visible = FollowListExportHook.visibleList();
        FollowListExportHook.ListInfo info = visible != null ? FollowListExportHook.listInfo(visible[0]) : null;
        boolean open = info != null && s.id.equals(info.owner);

        if (open) {
            final View root = (View) visible[1];
            s.ctx = root.getContext();
            s.seen = true;
            s.lastSeen = now;
            // self and username are taken from the first open poll that has them and are never
            // overwritten afterwards.
            if (s.self == null) {
                s.self = info.self;
            }
            if (s.username == null) {
                s.username = info.username != null ? info.username : titleOf(root);
            }

            // only a tab whose list is still missing gets loaded
            String pending = info.type != null && missing(s, info.type) ? info.type : null;

            // pending is null when the shown tab is unknown or already loaded, so the
            // still-missing list (followers first) is requested instead.
            if (pending == null) {
                // nudge the tab that is still missing, bounded, then ask the user once
                String type = s.followers == null ? "FOLLOWERS" : "FOLLOWING";
                // Example: followers loaded while FOLLOWERS is still shown. showTab(FOLLOWING)
                // runs at most every 1500 ms, three times in all. A fourth due attempt, or any
                // failed showTab, shows the toast once.
                if (now >= s.nextTabAt) {
                    if (s.tabTries < 3 && FollowListExportHook.showTab(visible[0], type)) {
                        s.tabTries++;
                        s.nextTabAt = now + 1500L;
                    } else if (!s.hinted) {
                        s.hinted = true;
                        toast(s.ctx, I18n.t(s.ctx, R.string.ig_pa_switch_tab, label(s.ctx, type)));
                    }
                }
                handler.postDelayed(() -> drive(s), 600L);
                return;
            }

            final Object anchor = visible[0]; // load from the list on screen
            // Example: rows absent at t=0 set warmSince; polls repeat every 600 ms until 12,000 ms
            // have passed, then the load starts anyway and an empty result reaches the partial
            // dialog in loaded.
            if (FollowListExportHook.listUsers(root).isEmpty()) {
                // wait up to 12s for the first rows to show up
                if (s.warmSince == 0L) {
                    s.warmSince = now;
                }
                if (now - s.warmSince < 12_000L) {
                    handler.postDelayed(() -> drive(s), 600L);
                    return;
                }
            }

            // warmSince is reset so the next tab gets its own 12 s wait. busy is set before the
            // delayed load, so polls in the 300 ms gap and during the load return early.
            s.warmSince = 0L;
            s.busy = true;
            final String type = pending;
            String title = I18n.t(s.ctx, R.string.ig_pa_loading_title, s.name(), label(s.ctx, type));

            // loadAll gets the list root, the on-screen anchor and a progress title, and its
            // callback passes whether loading completed as ok.
            handler.postDelayed(
                    () -> FollowListExportHook.loadAll(root, anchor, title, ok -> loaded(s, root, type, ok)), 300L);
            return;
        }

        // Only before the list has ever matched: after 9 s the session ends, with a dialog only
        // when started from the menu.
        if (!s.seen && now - s.started > 9_000L) {
            // the follow list never appeared
            end(s);
            if (s.fromMenu) {
                cantOpen(s.ctx, s.name());
            }
            return;
        }
        // After the list has matched once, 20 s without seeing it ends the session with a toast.
        if (s.seen && now - s.lastSeen > 20_000L) {
            // the follow list was left
            end(s);
            toast(s.ctx, I18n.t(s.ctx, R.string.ig_pa_left));
            return;
        }
        handler.postDelayed(() -> drive(s), 600L);
    }

    /**
     * Any type other than "FOLLOWERS" is checked against the following map.
     */
    private static boolean missing(Session s, String type) {
        return "FOLLOWERS".equals(type) ? s.followers == null : s.following == null;
    }

    /**
     * busy is cleared first, even for a stale session, before the current-session check.
     */
    private static void loaded(Session s, View root, String type, boolean ok) {
        s.busy = false;
        if (session != s) {
            return;
        }

        // Rows are keyed by pk, so a duplicate row keeps its first position and takes the later
        // value.
        Map<String, String[]> users = new LinkedHashMap<>();
        if (ok) {
            for (String[] u : FollowListExportHook.listUsers(root).values()) {
                // rows without a pk are unusable, and the owner's own row is skipped
                if (u[2] != null && !u[2].equals(s.id)) {
                    users.put(u[2], new String[]{u[0], u[1]});
                }
            }
        }
        ModuleLog.line(TAG + type + ": " + users.size() + (ok ? "" : " (incomplete)"));

        // An incomplete or empty load ends the whole session; a list already stored for the other
        // tab is dropped with it.
        if (!ok || users.isEmpty()) {
            end(s);
            new IeDialog(s.ctx)
                    .title("@" + s.name())
                    .message(I18n.t(s.ctx, R.string.ig_pa_partial))
                    .show();
            return;
        }

        if ("FOLLOWERS".equals(type)) {
            s.followers = users;
        } else {
            s.following = users;
        }
        // fresh tab nudges for whichever list comes next
        s.tabTries = 0;
        s.hinted = false;
        s.nextTabAt = 0L;

        // end runs before finish so no further drive poll acts on this session.
        if (s.followers != null && s.following != null) {
            end(s);
            finish(s);
            return;
        }
        // lastSeen is refreshed so time spent in loadAll does not trip the 20-second "left" rule
        // on the next poll.
        String next = s.followers != null ? "FOLLOWING" : "FOLLOWERS";
        toast(s.ctx, I18n.t(s.ctx, R.string.ig_pa_next, users.size(), label(s.ctx, type), label(s.ctx, next)));
        s.lastSeen = SystemClock.uptimeMillis();
        handler.postDelayed(() -> drive(s), 600L);
    }

    // MARK: - diff, persist, show

    /** Diff, persist, show. Runs off the main thread for the disk, posts the dialog back. */
    private static void finish(final Session s) {
        // The context is captured before the thread starts; both results are used only on the main
        // thread through handler.post.
        final Context ctx = s.ctx;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // Uses the session's account, else the stored one; with neither, the record is filed
            // under "0".
            String selfId = s.self != null ? s.self : WatchlistStore.self(app);
            if (selfId == null) {
                selfId = "0"; // no logged-in account known
            }

            // apply computes the diff and updates the profile before saving, so the Result is
            // shown even if saving fails. In that case the error text is appended to the dialog.
            WatchlistStore.Profile p = WatchlistStore.loadProfile(app, selfId, s.id);
            if (s.username != null) {
                p.username = s.username;
            }
            long now = System.currentTimeMillis();
            final WatchlistStore.Result r = WatchlistStore.apply(p, s.followers, s.following, now);

            String error = null;
            try {
                WatchlistStore.saveProfile(app, selfId, p);
                // The index is reloaded, updated through touch and rewritten after the profile
                // save; a failure at any step skips the rest and is reported.
                List<WatchlistStore.Entry> index = WatchlistStore.loadIndex(app, selfId);
                WatchlistStore.touch(index, p, now);
                WatchlistStore.saveIndex(app, selfId, index);
            } catch (Throwable t) {
                error = t.toString();
                ModuleLog.line(TAG + "❌ save: " + t);
            }
            ModuleLog.line(TAG + "@" + s.name() + ": " + r.followers + " followers, " + r.following
                    + " following, " + r.added.size() + " changes" + (r.first ? " (first)" : ""));

            final String fError = error;
            final String fSelf = selfId;
            handler.post(() -> showResult(ctx, fSelf, p, r, fError));
        }).start();
    }

    // MARK: - opening the followers list

    /**
     * Taps the profile header's followers button: known view ids first, then a sweep over
     * the whole view tree for any id whose name contains "followers".
     */
    private static boolean openFollowers(Activity act) {
        // Every failure inside, including resource lookups, is logged and reported as false.
        try {
            Resources res = act.getResources();
            String pkg = act.getPackageName();
            View deco = act.getWindow().getDecorView();

            // exact names first, one lookup each
            String[] known = {
                    "profile_header_followers_stacked_familiar",
                    "profile_header_familiar_followers_value",
                    "profile_header_familiar_followers_label",
                    "row_profile_header_followers_container",
                    "row_profile_header_textview_followers_count",
            };
            // getIdentifier returns 0 for an absent name, which skips the lookup. Only views
            // currently shown are tapped, in list order.
            for (String name : known) {
                int id = res.getIdentifier(name, "id", pkg);
                View v = id != 0 ? deco.findViewById(id) : null;
                if (v != null && v.isShown() && tapUp(v)) {
                    ModuleLog.line(TAG + "opened followers via " + name);
                    return true;
                }
            }

            // Depth-first sweep with a stack. Children are pushed in order, so the last child of
            // each group is examined first.
            ArrayDeque<View> stack = new ArrayDeque<>();
            stack.push(deco);
            while (!stack.isEmpty()) {
                View v = stack.pop();
                if (!v.isShown()) {
                    // hidden views and their children are skipped
                    continue;
                }
                // Only ids in the app package range (0x7F) get a resource name lookup. Ids without
                // an entry throw and are skipped.
                if (v.getId() != View.NO_ID && v.getId() > 0x7F000000) {
                    try {
                        String name = res.getResourceEntryName(v.getId());
                        // "follow_context" views are not the followers button
                        if (name.contains("followers") && !name.contains("follow_context") && tapUp(v)) {
                            ModuleLog.line(TAG + "opened followers via " + name);
                            return true;
                        }
                    } catch (Throwable ignored) {
                        // dynamic id without a resource entry
                    }
                }
                if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        stack.push(g.getChildAt(i));
                    }
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ open followers: " + t);
        }
        return false;
    }

    /** Clicks the view or its first clickable ancestor, at most 4 levels up. */
    private static boolean tapUp(View v) {
        // Checks the view and up to three ancestors and clicks the first that is clickable,
        // enabled and has listeners. Example: a count TextView whose container two levels up holds
        // the listener is clicked at i=2.
        for (int i = 0; i < 4 && v != null; i++) {
            if (v.isClickable() && v.hasOnClickListeners() && v.isEnabled()) {
                return v.performClick();
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Dialog failures are logged, not thrown, since this is called from start and from drive.
     */
    private static void cantOpen(Context ctx, String name) {
        try {
            new IeDialog(ctx)
                    .title(I18n.t(ctx, R.string.ig_pa_analyze))
                    .message(I18n.t(ctx, R.string.ig_pa_cant_open, name))
                    .show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ dialog: " + t);
        }
    }

    // MARK: - dialog

    private static void showResult(Context ctx, String selfId, WatchlistStore.Profile p, WatchlistStore.Result r, String error) {
        // First analysis: counts only. Later ones: the previous check time, the counts and, when
        // nothing changed, a no-changes line; any save error is appended last.
        try {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String name = p.username != null ? p.username : p.id;

            IeDialog dialog = new IeDialog(ctx).title("@" + name);

            String msg;
            if (r.first) {
                msg = I18n.t(ctx, R.string.ig_pa_first, r.followers, r.following);
            } else {
                msg = I18n.t(ctx, R.string.ig_pa_since, fmt.format(new Date(r.previousCheck)))
                        + "\n" + I18n.t(ctx, R.string.ig_pa_counts, r.followers, r.following);
                if (r.added.isEmpty()) {
                    msg += "\n\n" + I18n.t(ctx, R.string.ig_pa_no_changes);
                }
            }
            if (error != null) {
                msg += "\n⚠️ " + error;
            }
            dialog.message(msg);

            // Change sections are shown only when this is not the first analysis and there are
            // changes; r.of picks the events of each of the four types.
            if (!r.first && !r.added.isEmpty()) {
                section(dialog, ctx, I18n.t(ctx, R.string.ig_pa_sec_b_followed, name, r.of("b_followed").size()),
                        r.of("b_followed"), GREEN);
                section(dialog, ctx, I18n.t(ctx, R.string.ig_pa_sec_b_unfollowed, name, r.of("b_unfollowed").size()),
                        r.of("b_unfollowed"), RED);
                section(dialog, ctx, I18n.t(ctx, R.string.ig_pa_sec_gained, name, r.of("gained").size()),
                        r.of("gained"), GREEN);
                section(dialog, ctx, I18n.t(ctx, R.string.ig_pa_sec_lost, name, r.of("lost").size()),
                        r.of("lost"), RED);
                hint(dialog, ctx);
            }

            // The log button is offered only when the profile has stored events.
            if (!p.events.isEmpty()) {
                dialog.secondary(I18n.t(ctx, R.string.ig_pa_log), () -> showLog(ctx, selfId, p.id));
            }
            dialog.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ result dialog: " + t);
        }
    }

    /** Header in the event's color, hidden when empty, tappable rows, long-press to copy. */
    private static void section(IeDialog dialog, Context ctx, String header, List<WatchlistStore.Event> events, int color) {
        // Empty sections add nothing. Otherwise at most 300 rows are shown; the 301st breaks the
        // loop.
        if (events.isEmpty()) {
            return;
        }
        TextView head = new TextView(dialog.ctx);
        head.setText(header);
        head.setTextColor(color);
        head.setTextSize(14);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, dialog.dp(8), 0, dialog.dp(2));
        dialog.view(head);

        LinearLayout col = new LinearLayout(dialog.ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        for (WatchlistStore.Event e : events) {
            if (i++ >= 300) { // at most 300 rows
                break;
            }
            // Rows show the username, or the id when there is none. The full name follows in the
            // dialog's secondary color.
            String u = e.username != null ? e.username : e.id;
            SpannableStringBuilder row = new SpannableStringBuilder("@").append(u);
            row.setSpan(new StyleSpan(Typeface.BOLD), 0, row.length(), 0);
            if (e.fullName != null && !e.fullName.isEmpty()) {
                int start = row.length();
                row.append("  ").append(e.fullName);
                row.setSpan(new ForegroundColorSpan(dialog.sub), start, row.length(), 0);
            }
            col.addView(userRow(dialog, ctx, row, e.username));
        }
        dialog.view(col);
    }

    /**
     * Tap opens the profile and long-press copies the username; rows with no username get no
     * listeners.
     */
    private static TextView userRow(IeDialog dialog, Context ctx, CharSequence text, String username) {
        TextView row = new TextView(dialog.ctx);
        row.setText(text);
        row.setTextColor(dialog.text);
        row.setTextSize(14);
        row.setPadding(0, dialog.dp(5), 0, dialog.dp(5));
        if (username != null) {
            row.setOnClickListener(v -> openProfile(ctx, username));
            row.setOnLongClickListener(v -> {
                copy(ctx, username);
                return true;
            });
        }
        return row;
    }

    /**
     * Footer text in the secondary color, added under the result sections and the log list.
     */
    private static void hint(IeDialog dialog, Context ctx) {
        TextView hint = new TextView(dialog.ctx);
        hint.setText(I18n.t(ctx, R.string.ig_pa_tap_hint) + "\n"
                + I18n.t(ctx, R.string.ig_followers_history_note));
        hint.setTextColor(dialog.sub);
        hint.setTextSize(12);
        dialog.view(hint);
    }

    /** Per-check event history, grouped by analysis time. */
    public static void showLog(Context ctx, String selfId, String profileId) {
        // The stored profile is read on a worker thread, then the overload below builds the dialog
        // on the main thread.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            WatchlistStore.Profile p = WatchlistStore.loadProfile(app, selfId, profileId);
            handler.post(() -> showLog(ctx, selfId, p));
        }).start();
    }

    private static void showLog(Context ctx, String selfId, WatchlistStore.Profile p) {
        try {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            String name = p.username != null ? p.username : p.id;
            IeDialog dialog = new IeDialog(ctx).title("@" + name + " · " + I18n.t(ctx, R.string.ig_pa_log));

            // lastCheck 0 means no analysis is stored, and the never-checked text is shown instead
            // of counts.
            String head = p.lastCheck > 0
                    ? I18n.t(ctx, R.string.ig_pa_counts, p.followers.size(), p.following.size())
                        + " · " + fmt.format(new Date(p.lastCheck))
                    : I18n.t(ctx, R.string.ig_pa_never);
            dialog.message(head);

            if (p.events.isEmpty()) {
                TextView top = new TextView(dialog.ctx);
                top.setText(I18n.t(ctx, R.string.ig_pa_log_empty));
                top.setTextColor(dialog.sub);
                top.setTextSize(14);
                dialog.view(top);
            } else {
                LinearLayout col = new LinearLayout(dialog.ctx);
                col.setOrientation(LinearLayout.VERTICAL);
                // A bold timestamp header is written whenever an event's ts differs from the
                // previous one, so consecutive events of one analysis share a header. At most 400
                // events are shown.
                long lastTs = -1;
                int i = 0;
                for (WatchlistStore.Event e : p.events) {
                    if (i++ >= 400) {
                        break;
                    }
                    if (e.ts != lastTs) {
                        lastTs = e.ts;
                        TextView stamp = new TextView(dialog.ctx);
                        stamp.setText(I18n.t(ctx, R.string.ig_pa_analysis_of, fmt.format(new Date(e.ts))));
                        stamp.setTextColor(dialog.sub);
                        stamp.setTextSize(13);
                        stamp.setTypeface(Typeface.DEFAULT_BOLD);
                        stamp.setPadding(0, dialog.dp(10), 0, dialog.dp(2));
                        col.addView(stamp);
                    }
                    // Only b_followed and gained are green with a plus sign; every other type,
                    // including unknown ones, gets the lost text, a minus sign and red.
                    boolean green = "b_followed".equals(e.type) || "gained".equals(e.type);
                    int res;
                    switch (e.type) {
                        case "b_followed": res = R.string.ig_pa_ev_b_followed; break;
                        case "b_unfollowed": res = R.string.ig_pa_ev_b_unfollowed; break;
                        case "gained": res = R.string.ig_pa_ev_gained; break;
                        default: res = R.string.ig_pa_ev_lost; break;
                    }
                    SpannableStringBuilder s = new SpannableStringBuilder(green ? "+ " : "\u2212 ");
                    s.append("@").append(e.username != null ? e.username : e.id);
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
                    if (e.fullName != null && !e.fullName.isEmpty()) {
                        s.append("  ").append(e.fullName);
                    }
                    // The second line, from start on, holds the localized event text in the event
                    // color at 85% size.
                    int start = s.length();
                    s.append("\n").append(I18n.t(ctx, res, name));
                    s.setSpan(new ForegroundColorSpan(green ? GREEN : RED), start, s.length(), 0);
                    s.setSpan(new RelativeSizeSpan(0.85f), start, s.length(), 0);
                    col.addView(userRow(dialog, ctx, s, e.username));
                }
                dialog.view(col);
                hint(dialog, ctx);
            }

            Context app = ctx.getApplicationContext();
            // Removal runs on a worker thread, and its toast is posted back to the main thread.
            dialog.secondary(I18n.t(ctx, R.string.ig_pa_remove), () -> new Thread(() -> {
                WatchlistStore.remove(app, selfId, p.id);
                handler.post(() -> toast(ctx, I18n.t(ctx, R.string.ig_pa_removed, name)));
            }).start());
            // Open-profile needs a username, so profiles known only by id get no primary button.
            if (p.username != null) {
                dialog.primary(I18n.t(ctx, R.string.ig_pa_open_profile), () -> openProfile(ctx, p.username));
            }
            dialog.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ log dialog: " + t);
        }
    }

    // MARK: - watchlist

    /** Lists the profiles watched from the logged-in account. */
    public static void showWatchlist(Context ctx) {
        // Without a logged-in account an empty list is used, which leads to the empty-watchlist
        // message.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            String self = WatchlistStore.self(app);
            List<WatchlistStore.Entry> index = self != null
                    ? WatchlistStore.loadIndex(app, self) : new ArrayList<>();
            handler.post(() -> showWatchlist(ctx, self, index));
        }).start();
    }

    private static void showWatchlist(Context ctx, String selfId, List<WatchlistStore.Entry> index) {
        try {
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            IeDialog dialog = new IeDialog(ctx).title(I18n.t(ctx, R.string.ig_pa_watchlist));

            if (index.isEmpty()) {
                dialog.message(I18n.t(ctx, R.string.ig_pa_watch_empty));
                dialog.show();
                return;
            }
            dialog.message(I18n.t(ctx, R.string.ig_pa_watch_hint));
            // Each entry becomes a card showing counts and the last check time, or never-checked,
            // plus its change count when positive. Tapping it opens showLog for that id.
            for (WatchlistStore.Entry e : index) {
                String name = e.username != null ? e.username : e.id;
                SpannableStringBuilder row = new SpannableStringBuilder("@" + name);
                row.setSpan(new StyleSpan(Typeface.BOLD), 0, row.length(), 0);
                int start = row.length();
                row.append("\n").append(e.lastCheck > 0
                        ? I18n.t(ctx, R.string.ig_pa_watch_row, e.followers, e.following, fmt.format(new Date(e.lastCheck)))
                        : I18n.t(ctx, R.string.ig_pa_never));
                if (e.events > 0) {
                    row.append(" · ").append(I18n.t(ctx, R.string.ig_pa_watch_changes, e.events));
                }
                row.setSpan(new ForegroundColorSpan(dialog.sub), start, row.length(), 0);
                row.setSpan(new RelativeSizeSpan(0.85f), start, row.length(), 0);

                TextView tile = new TextView(dialog.ctx);
                tile.setText(row);
                tile.setTextColor(dialog.text);
                tile.setTextSize(15);
                tile.setPadding(dialog.dp(14), dialog.dp(10), dialog.dp(14), dialog.dp(10));
                tile.setBackground(dialog.cardBg());
                tile.setOnClickListener(v -> showLog(ctx, selfId, e.id));
                dialog.view(tile);
            }
            dialog.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ watchlist dialog: " + t);
        }
    }

    // MARK: - helpers

    /** Localized name for a list type. */
    private static String label(Context ctx, String listType) {
        // Any type other than "FOLLOWERS" is labeled as following.
        return I18n.t(ctx, "FOLLOWERS".equals(listType) ? R.string.ig_pa_followers : R.string.ig_pa_following);
    }

    /**
     * Username from the action bar title, validated against the username charset so other
     * titles don't sneak in.
     */
    private static String titleOf(View list) {
        // The action bar title is accepted only if it is 1 to 30 letters, digits, dots or
        // underscores; for example, a title containing a space is rejected and null is returned.
        try {
            Resources res = list.getResources();
            int id = res.getIdentifier("action_bar_title", "id", list.getContext().getPackageName());
            View bar = id != 0 ? list.getRootView().findViewById(id) : null;
            if (bar instanceof TextView && ((TextView) bar).getText() != null) {
                String s = ((TextView) bar).getText().toString().trim();
                if (s.matches("[A-Za-z0-9._]{1,30}")) {
                    return s;
                }
            }
        } catch (Throwable ignored) {
            // cosmetic only, the id alone is enough
        }
        return null;
    }

    /**
     * VIEW intent for the profile's web URL, restricted to the host app's package. NEW_TASK is
     * needed because ctx may not be an Activity.
     */
    private static void openProfile(Context ctx, String username) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/" + username + "/"))
                    .setPackage(ctx.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            ModuleLog.line(TAG + "open profile: " + t);
        }
    }

    /**
     * Does nothing without a clipboard service, then copies the bare username and reuses an
     * existing copied toast string.
     */
    private static void copy(Context ctx, String username) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        cm.setPrimaryClip(ClipData.newPlainText("InstaEclipse", username));
        toast(ctx, I18n.t(ctx, R.string.ig_toast_comment_copied));
    }

    /**
     * Toast failures are swallowed, since callers use it only for notices.
     */
    private static void toast(Context ctx, String text) {
        try {
            IeToast.makeText(ctx, text, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            // cosmetic
        }
    }

    // MARK: - entry pill

    /**
     * Pill over a follow list for analyzing the list's owner. Placed in the nearest
     * FrameLayout above {@code anchor}, above the export pill when that one is shown.
     */
    static void addPill(View anchor, boolean raised) {
        // Walks up from the anchor itself to the nearest FrameLayout; with none, no pill is added.
        View v = anchor;
        while (v != null && !(v instanceof FrameLayout)) {
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        if (!(v instanceof FrameLayout)) {
            return;
        }
        FrameLayout frame = (FrameLayout) v;
        // A pill already in this frame, found by tag, stops a duplicate.
        if (frame.findViewWithTag(PILL_TAG) != null) {
            return;
        }

        float density = anchor.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(anchor.getContext());
        pill.setTag(PILL_TAG);
        pill.setText("🔍 " + I18n.t(anchor.getContext(), R.string.ig_pa_analyze));
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(13);
        // Padding of 14 dp horizontal and 8 dp vertical, converted to pixels with the display
        // density.
        int ph = (int) (14 * density), pv = (int) (8 * density);
        pill.setPadding(ph, pv, ph, pv);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEEFF9F0A);
        bg.setCornerRadius(18 * density);
        pill.setBackground(bg);
        pill.setElevation(20 * density);

        // While a load runs, a tap only stops it. A tap on the owner already being analyzed is
        // ignored, and a list with no known tab type gets the wrong-tab toast.
        pill.setOnClickListener(view -> {
            // a second tap while loading stops the load
            if (FollowListExportHook.isLoading()) {
                FollowListExportHook.stopLoading();
                return;
            }
            Object[] visible = FollowListExportHook.visibleList();
            FollowListExportHook.ListInfo info = visible != null
                    ? FollowListExportHook.listInfo(visible[0]) : null;
            if (info != null && info.type != null) {
                Session running = session;
                if (running != null && running.id.equals(info.owner)) {
                    return;
                }
                // username from the list, else the title, else the watchlist
                String name = info.username != null ? info.username : titleOf(view);
                // The stored index is searched only when neither the list nor the title gave a
                // username and the account is known.
                if (name == null && info.self != null) {
                    WatchlistStore.Entry entry = WatchlistStore.find(WatchlistStore.loadIndex(
                            view.getContext().getApplicationContext(), info.self), info.owner);
                    if (entry != null) {
                        name = entry.username;
                    }
                }
                // Starts without the menu delay, replacing any session for a different owner.
                begin(view.getContext(), info.owner, name, false);
                return;
            }
            IeToast.makeText(view.getContext(),
                    I18n.t(view.getContext(), R.string.ig_pa_wrong_tab), Toast.LENGTH_SHORT).show();
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        // Base 24 dp, plus 48 when the export pill sits below, plus 48 when raised. Example: both
        // give 120 dp times the density.
        int bottomDp = (FeatureFlags.followListExport ? 48 : 0) + 24;
        lp.bottomMargin = (int) ((bottomDp + (raised ? 48 : 0)) * density);
        lp.rightMargin = (int) (density * 16);
        frame.addView(pill, lp);
        // Keeps the pill above list content added to the frame later.
        pill.bringToFront();
    }
}
