/*
 * Covers several small hooks, each test on its own ModuleHost with its feature flag set: external
 * links, exact timestamps, follow and like confirmations, story link copying and
 * tracking-parameter stripping. The nested classes give the hooks fixed, countable targets, so a
 * test can tell whether the original body ran. Hooked methods are invoked through host.call.
 * Assertions then read the mutated arguments, the return value, a counter or the texts of the
 * dialog the module raised.
 */
package ps.reso.instaeclipse.mods.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.instagram.feed.media.Media;
import com.instagram.user.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.ads.TrackingParamStripper;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class MiscHooksTest {

    /** Test stand-in for the host's relative-time formatter ("3h"). */
    public static class TimeText {
        /**
         * Always returns "3h", so any other result from host.call was produced by the hook.
         */
        public static String relative(Resources res, Object a, Object b, Integer style, double seconds,
                                      double now, boolean c, boolean d, boolean e, boolean f) {
            return "3h";
        }
    }

    /** Test stand-in for the host's follow manager and its follow-status actions. */
    public static class FollowManager {
        public enum Action {
            FOLLOW("create"), UNFOLLOW("destroy");
            public final String endpoint;

            Action(String endpoint) { this.endpoint = endpoint; }
        }

        /**
         * Rises only when send's own body runs, so it counts follows that got past the
         * confirmation.
         */
        public int sent;

        public static void send(FollowManager manager, User user, Action action) { manager.sent++; }
    }

    /** Test stand-in for the host's like sender. */
    public static class LikeSender {
        public int sent;

        public void like(Media media, String source) { sent++; }
    }

    /** Test stand-in for the story options sheet, built for the story's media. */
    public static class StoryMenu {
        public final Context context;
        public CharSequence clicked;

        public StoryMenu(Context context) { this.context = context; }

        public CharSequence[] options(Media story) { return new CharSequence[]{"Report"}; }

        public void onOption(Media story, CharSequence title) { clicked = title; }
    }

    /**
     * Builds a resumed activity and runs its onResume through the host, ahead of the hooked calls
     * that raise dialogs.
     */
    private static Activity shown(ModuleHost host) throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.call(Activity.class.getDeclaredMethod("onResume"), activity);
        return activity;
    }

    @Test
    public void inAppBrowserLinkOpensTheRealUrlOutside() throws Throwable {
        ModuleHost host = ModuleHost.start();
        FeatureFlags.openLinksExternally = true;
        Intent intent = new Intent().setClassName("com.instagram.android",
                        "com.instagram.inappbrowser.BrowserLiteActivity")
                .setData(Uri.parse("https://l.instagram.com/?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1&e=AT1"))
                .putExtra("tracking", "x");
        Method start = Instrumentation.class.getMethod("execStartActivity", Context.class, IBinder.class,
                IBinder.class, Activity.class, Intent.class, int.class, Bundle.class);

        // The intent is checked afterwards, so the hook must rewrite it in place. The component is
        // cleared, the action becomes VIEW with BROWSABLE, the data becomes the decoded u
        // parameter with e dropped, and the extras are removed.
        host.call(start, new Instrumentation(), host.app, null, null, null, intent, -1, null);

        assertNull(intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a?b=1", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getExtras());
    }

    @Test
    public void timestampInTheCustomPatternOrTheLocaleDefault() throws Throwable {
        Method relative = TimeText.class.getMethod("relative", Resources.class, Object.class, Object.class,
                Integer.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class);
        ModuleHost host = ModuleHost.start(Map.of("ExactTimestampFormatter", relative));
        FeatureFlags.exactTimestamps = true;
        // The post time is three hours before now, in seconds. Both expected strings are formatted
        // from this same Date, so the check does not depend on the minute it runs in.
        double now = System.currentTimeMillis() / 1000.0;
        double posted = now - 3 * 3600;
        Date date = new Date((long) (posted * 1000));
        Object[] args = {host.app.getResources(), null, null, 0, posted, now, false, false, false, false};

        FeatureFlags.exactTimestampFormat = "yyyy-MM-dd HH:mm";
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date), host.call(relative, null, args));
        // 'j' is not a SimpleDateFormat pattern letter, so this pattern cannot be used and the
        // result must be the US locale's medium-date, short-time format.
        FeatureFlags.exactTimestampFormat = "yyyy-jj";
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US).format(date),
                host.call(relative, null, args));
    }

    @Test
    public void followConfirmationCancelsOrAllowsTheSend() throws Throwable {
        Method send = FollowManager.class.getMethod("send", FollowManager.class, User.class, FollowManager.Action.class);
        ModuleHost host = ModuleHost.start(Map.of("FollowManagerSender", send));
        FeatureFlags.confirmFollows = true;
        shown(host);
        FollowManager manager = new FollowManager();
        User bob = new User("bob", "2", "Bob B");

        // The receiver is null because send is static. The first call raises the prompt, and
        // Cancel must leave the counter at zero.
        host.call(send, null, manager, bob, FollowManager.Action.FOLLOW);
        assertTrue(Dialogs.texts().contains("Follow @bob?"));
        Dialogs.tap("Cancel");
        assertEquals(0, manager.sent);

        host.call(send, null, manager, bob, FollowManager.Action.FOLLOW);
        Dialogs.tap("Follow");
        assertEquals(1, manager.sent);
    }

    @Test
    public void likeConfirmationCancelsOrAllowsTheSend() throws Throwable {
        Method like = LikeSender.class.getMethod("like", Media.class, String.class);
        ModuleHost host = ModuleHost.start(Map.of("LikeUndoSender", like,
                "FeedMedia_has_liked", Media.class.getMethod("hasLiked")));
        FeatureFlags.confirmLikes = true;
        // Like undo is turned off so only the confirmation hook acts on the send.
        FeatureFlags.likeUndo = false;
        shown(host);
        LikeSender sender = new LikeSender();
        Media post = new Media();
        post.liked = true; // the host marks the like before sending it

        host.call(like, sender, post, "feed");
        assertTrue(Dialogs.texts().contains("Like this post?"));
        Dialogs.tap("Cancel");
        assertEquals(0, sender.sent);

        host.call(like, sender, post, "feed");
        Dialogs.tap("Like");
        assertEquals(1, sender.sent);
    }

    @Test
    public void storyLinksAreCopiedFromTheMediasLinkStickers() throws Throwable {
        Method options = StoryMenu.class.getMethod("options", Media.class);
        Method onOption = StoryMenu.class.getMethod("onOption", Media.class, CharSequence.class);
        ModuleHost host = ModuleHost.start(Map.of("MentionButtons", List.of(options),
                "StoryClickDispatchers", List.of(onOption),
                "StoryLinkGetters", List.of(Media.class.getMethod("storyLinkStickers"))));
        FeatureFlags.storyLinks = true;
        Activity activity = shown(host);
        Media story = new Media();
        story.linkStickers = List.of(
                Map.of("url", "https://l.instagram.com/?u=https%3A%2F%2Fshop.example%2Fitem%3Ffbclid%3Dabc"),
                Map.of("url", "https://news.example/today", "preview", "https://scontent.cdninstagram.com/p.jpg"));
        StoryMenu menu = new StoryMenu(activity);

        // The module adds a row counting the two link stickers to the sheet's own rows.
        CharSequence[] rows = (CharSequence[]) host.call(options, menu, story);
        assertEquals("[Report, Story links (2)]", Arrays.toString(rows));
        host.call(onOption, menu, story, "Story links (2)");
        // The original onOption never ran, so the module consumed the tap on its own row.
        assertNull(menu.clicked);
        shadowOf(Looper.getMainLooper()).idle();
        // The first link is unwrapped from the redirect with fbclid removed, the second stays as
        // is, and the preview image is not listed.
        assertTrue(Dialogs.texts().containsAll(List.of("https://shop.example/item", "https://news.example/today")));

        Dialogs.tap("Copy all");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy all puts the links on the clipboard in sticker order, joined by newlines.
        assertEquals("https://shop.example/item\nhttps://news.example/today",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void trackingParametersLeaveALinkAndACleanLinkStaysAlone() {
        // igsh and utm_source are removed. hl, the fragment and the text around the link stay.
        assertEquals("see https://www.instagram.com/p/abc/?hl=en#c now",
                TrackingParamStripper.strip("see https://www.instagram.com/p/abc/?igsh=x1&utm_source=ig&hl=en#c now"));
        // Null means nothing was stripped.
        assertNull(TrackingParamStripper.strip("https://www.instagram.com/p/abc/?hl=en"));
        // An ordinary four-letter key beside a tracking one stays.
        assertEquals("https://www.instagram.com/explore/?page=2",
                TrackingParamStripper.strip("https://www.instagram.com/explore/?page=2&igsh=x1"));
    }
}
