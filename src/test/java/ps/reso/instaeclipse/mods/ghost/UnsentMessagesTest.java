/*
 * Keeps messages others unsent and shows them in the thread menu. ThreadStore, ThreadEntry and
 * Message stand in for the host's DM store. Their methods are given as UnsentBinding_v1, and their
 * sender, ORDER and messages fields as a "Class#field;" list. When the hooked remove drops a
 * message whose sender is not account 42, the module puts the same object back at its place, while
 * the user's own removal stays. The Unsent messages dialog lists the kept text, and Remove copy
 * takes that message out of the chat.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.instagram.common.session.UserSession;
import com.instagram.model.direct.DirectThreadKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.ghost.HostThread.ThreadActivity;

@RunWith(RobolectricTestRunner.class)
public class UnsentMessagesTest {

    /** Test stand-ins for the host's DM store of account 42, a thread's entry and its messages. */
    public static class ThreadStore {
        public final UserSession session = new UserSession("42");
        public final ThreadEntry thread = new ThreadEntry(session);

        /**
         * Every key maps to the one thread, so the store's single entry serves any thread id.
         */
        public ThreadEntry entry(DirectThreadKey key) { return thread; }

        public void remove(DirectThreadKey key, Integer index, String messageId, String clientContext,
                           boolean local) {
            // Removes by server id only, ignoring the other arguments.
            thread.messages.removeIf(m -> ((Message) m).id.equals(messageId));
        }
    }

    public static class ThreadEntry {
        /**
         * Orders by id, so "mid.1" sorts before "mid.2" and "mid.3"; this ordering is how a
         * restored message finds its place.
         */
        public static final Comparator<Object> ORDER = Comparator.comparing(m -> ((Message) m).id);
        public final UserSession session;
        public final List<Object> messages = new ArrayList<>();

        public ThreadEntry(UserSession session) { this.session = session; }

        public Message byId(String id) { return find(id); }

        public Message byClient(String clientContext) { return find(clientContext); }

        private Message find(String id) {
            // A match on either the server id or the client context counts, so both lookups share
            // one search.
            for (Object m : messages) if (((Message) m).id.equals(id) || ((Message) m).client.equals(id)) return (Message) m;
            return null;
        }
    }

    public static class Message {
        public enum Kind { TEXT }

        /**
         * Always TEXT; the enum exists so that the message has a kind.
         */
        public final Kind kind = Kind.TEXT;
        public final String id, client, sender, text;

        public Message(String id, String client, String sender, String text) {
            this.id = id;
            this.client = client;
            this.sender = sender;
            this.text = text;
        }

        public String getId() { return id; }

        public String getClientContext() { return client; }
    }

    @Test
    public void theUnsentEntryListsWhatOthersUnsent() throws Throwable {
        // The hooked method must match remove's exact parameter types, including the boxed Integer
        // and the primitive boolean.
        Method remove = ThreadStore.class.getMethod("remove", DirectThreadKey.class, Integer.class,
                String.class, String.class, boolean.class);
        ModuleHost host = ModuleHost.start(Map.of(
                "UnsentBinding_v1", List.of(remove, ThreadStore.class.getMethod("entry", DirectThreadKey.class),
                        ThreadEntry.class.getMethod("byId", String.class),
                        ThreadEntry.class.getMethod("byClient", String.class),
                        Message.class.getMethod("getId"), Message.class.getMethod("getClientContext")),
                "UnsentBinding_v1_fields", Message.class.getName() + "#sender;"
                        + ThreadEntry.class.getName() + "#ORDER;" + ThreadEntry.class.getName() + "#messages"));
        ThreadStore store = new ThreadStore();
        Message theirs = new Message("mid.1", "501", "7", "see you at 8");
        store.thread.messages.add(theirs);
        store.thread.messages.add(new Message("mid.2", "502", "42", "my own"));
        store.thread.messages.add(new Message("mid.3", "503", "7", "later"));

        // Theirs goes back into the chat at its place once the host's removal ran; your own is gone.
        DirectThreadKey key = new DirectThreadKey("111");
        // The sender is 7, not the session's 42, so after the host's removal runs the module
        // reinserts the message by ORDER; the list is unchanged.
        host.call(remove, store, key, null, "mid.1", null, false);
        assertEquals(List.of("mid.1", "mid.2", "mid.3"), ids(store));
        // The sender is 42, the account itself, so the removal stands.
        host.call(remove, store, key, null, "mid.2", null, false);
        assertEquals(List.of("mid.1", "mid.3"), ids(store));
        // The same object is restored, not a copy, and it sits first because "mid.1" sorts first.
        assertSame(theirs, store.thread.messages.get(0));

        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
        HostThread.open(host, activity, "111", "Ann");
        HostThread.menu(activity);
        Dialogs.tap("Unsent messages");
        // The list shows the kept message's text after the title and ✕, and omits the user's own
        // removed message.
        assertEquals(List.of("Unsent messages", "✕", "see you at 8"), Dialogs.texts());

        // Removing the kept copy takes it out of the chat too.
        Dialogs.tap("see you at 8");
        Dialogs.tap("Remove copy");
        // Only "mid.3" is left: the kept copy is removed from the chat as well.
        assertEquals(List.of("mid.3"), ids(store));
    }

    /**
     * Reads ids in list order, so the assertions also check where restored messages sit.
     */
    private static List<String> ids(ThreadStore store) {
        List<String> ids = new ArrayList<>();
        for (Object m : store.thread.messages) ids.add(((Message) m).id);
        return ids;
    }
}
