/*
 * Hides a chat from the thread menu and checks that the inbox hook filters it out and that the
 * choice is persisted. Inbox.threads stands in for the host's inbox builder and is hooked under
 * HideChats_inbox_account_v3. HiddenThreads' static store is nulled so it is rebuilt over this
 * host's files. After Hide chat, the hooked call returns only "222", and a fresh HiddenThreadStore
 * read from ie_hidden_threads_v2.json reports thread 111 hidden for account 42. After Unhide chat,
 * both ids return and the file says not hidden.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.instagram.common.session.UserSession;
import com.instagram.model.direct.DirectThreadKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.ghost.HostThread.ThreadActivity;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.ghost.CurrentConversation;
import ps.reso.instaeclipse.utils.ghost.HiddenThreadStore;
import ps.reso.instaeclipse.utils.ghost.HiddenThreads;

@RunWith(RobolectricTestRunner.class)
public class HideChatsTest {

    /** Test stand-in for the host's thread store of account 42 and its inbox list builder. */
    public static class Inbox {
        /**
         * Account 42 must match the session of the chat HostThread opens, since hidden state is
         * kept per account and thread.
         */
        public final UserSession session = new UserSession("42");
        private final List<Object> keys = new ArrayList<>();

        public Inbox(String... threadIds) {
            for (String id : threadIds) keys.add(new DirectThreadKey(id));
        }

        /**
         * Returns a copy, so filtering by the hook never changes the keys a later call starts
         * from.
         */
        public List<Object> threads() { return new ArrayList<>(keys); }
    }

    @Test
    public void aHiddenChatLeavesTheInboxUntilUnhiddenAcrossAReload() throws Throwable {
        Method threads = Inbox.class.getMethod("threads");
        // This key takes a list of methods, unlike the single Method used by other tests.
        ModuleHost host = ModuleHost.start(Map.of("HideChats_inbox_account_v3", List.of(threads)));
        FeatureFlags.hideSpecificChats = true;
        // The store is built once per process; this test's host has its own files.
        Field store = HiddenThreads.class.getDeclaredField("store");
        store.setAccessible(true);
        // Without this, a store built in an earlier test over another host's files would be
        // reused.
        store.set(null, null);
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
        HostThread.open(host, activity, "111", "Ann");
        Inbox inbox = new Inbox("111", "222");
        // The open chat's account, and an identity that still holds.
        assertEquals("42", CurrentConversation.accountId(activity));
        // resolve gives the open chat's identity, and revalidate must accept it for the menu
        // actions to apply to this chat.
        assertTrue(CurrentConversation.revalidate(activity, CurrentConversation.resolve(activity)));

        HostThread.menu(activity);
        Dialogs.tap("Hide chat");
        // Thread 111 is dropped from the list while 222 stays, in its order.
        assertEquals(List.of("222"), ids(host.call(threads, inbox)));
        // Reading the file again proves the hide was saved to disk, not only kept in memory.
        assertTrue(reloaded(host).isHidden("42", "111"));

        HostThread.menu(activity);
        Dialogs.tap("Unhide chat");
        // Unhiding restores the original order, since the hook only filters a copy of the keys.
        assertEquals(List.of("111", "222"), ids(host.call(threads, inbox)));
        assertFalse(reloaded(host).isHidden("42", "111"));
    }

    /**
     * Reads the thread id field of each DirectThreadKey the hooked call returned.
     */
    private static List<String> ids(Object rows) {
        List<String> out = new ArrayList<>();
        for (Object key : (List<?>) rows) out.add(((DirectThreadKey) key).mThreadId);
        return out;
    }

    /** A fresh store over the saved file, as the next start of the host would read it. */
    private static HiddenThreadStore reloaded(ModuleHost host) {
        // The file is taken from this host's files directory, the same one the module writes to.
        File file = new File(host.app.getFilesDir(), "ie_hidden_threads_v2.json");
        // A read-only storage: any attempt by the store to write throws, so the check can only
        // reflect what is already on disk.
        return new HiddenThreadStore(new HiddenThreadStore.Storage() {
            @Override public String read() throws java.io.IOException { return Files.readString(file.toPath()); }
            // No legacy content is supplied, so only the v2 file feeds the store.
            @Override public String readLegacy() { return null; }
            @Override public void write(String json) { throw new UnsupportedOperationException(); }
        });
    }
}
