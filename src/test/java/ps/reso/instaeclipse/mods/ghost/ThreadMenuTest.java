/*
 * Checks the thread header menu's bookkeeping. Opening two chats in turn notifies
 * CurrentThreadTracker listeners in order, leaves the last one current, and lets ThreadNames map
 * its id to its title. The menu lists an entry for each enabled flag. Tapping the read-receipt
 * entry saves the thread's title under its id in ie_read_receipt_whitelist.json, lets
 * ReadReceiptWhitelist allow the thread and its request paths, and flips the entry to its Stop
 * form.
 */
package ps.reso.instaeclipse.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.Dialogs;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.mods.ghost.HostThread.ThreadActivity;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ghost.ReadReceiptWhitelist;
import ps.reso.instaeclipse.utils.ghost.ThreadNames;

@RunWith(RobolectricTestRunner.class)
public class ThreadMenuTest {

    @Test
    public void switchingThreadsTellsTheListenersAndRebuildsTheMenu() throws Throwable {
        ModuleHost host = ModuleHost.start();
        // A chained assignment sets all three flags to true, which the expected menu entries
        // depend on.
        FeatureFlags.jumpToFirstMessage = FeatureFlags.readReceiptChats = FeatureFlags.hideSpecificChats = true;
        List<String> heard = new ArrayList<>();
        // Registered before any chat is opened, so both switches are heard.
        CurrentThreadTracker.addListener((activity, threadId) -> heard.add(threadId));
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();

        HostThread.open(host, activity, "111", "Ann");
        HostThread.open(host, activity, "222", "Bob");

        // One notification per open, in the order the chats were opened.
        assertEquals(List.of("111", "222"), heard);
        assertEquals("222", CurrentThreadTracker.currentThreadId());
        assertEquals("Bob", ThreadNames.resolve("222"));
        // The menu's title and ✕ come first, then one entry per enabled flag in fixed order.
        assertEquals(List.of("Chat tools", "✕", "Jump to first message", "Send read receipts in this chat",
                "Hide chat"), HostThread.menu(activity));
    }

    @Test
    public void theReadReceiptEntryListsTheOpenChat() throws Throwable {
        ModuleHost host = ModuleHost.start();
        FeatureFlags.readReceiptChats = true;
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class).setup().get();
        HostThread.open(host, activity, "333", "Cy");

        HostThread.menu(activity);
        Dialogs.tap("Send read receipts in this chat");

        File saved = new File(host.app.getFilesDir(), "ie_read_receipt_whitelist.json");
        // The file maps the thread id to the chat's title, taken from its header.
        assertEquals("Cy", new JSONObject(Files.readString(saved.toPath())).getString("333"));
        // The list's readers: the chat is allowed, and so are its request paths.
        assertTrue(ReadReceiptWhitelist.isAllowed("333")
                && ReadReceiptWhitelist.pathMentionsAllowed("/direct_v2/threads/333/items/"));
        // Once the thread is allowed, the entry reads Stop, and with only readReceiptChats enabled
        // it is the only entry.
        assertEquals(List.of("Chat tools", "✕", "Stop read receipts in this chat"), HostThread.menu(activity));
    }
}
