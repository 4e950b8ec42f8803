package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.widget.Toast;

import org.luckypray.dexkit.DexKitBridge;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.ghost.CurrentConversation;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ghost.HiddenThreadStore;
import ps.reso.instaeclipse.utils.ghost.HiddenThreads;
import ps.reso.instaeclipse.utils.ghost.ThreadNames;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * Hides chosen chats from the inbox. The thread menu's "hide" entry hides or unhides the open
 * chat for its account ({@link HiddenThreads}) and rebuilds that account's inbox;
 * {@link HiddenInboxFilter} leaves hidden chats out of the inbox list.
 */
public class HideChatsHook {

    public void install(DexKitBridge bridge, ClassLoader cl) {
        new HiddenInboxFilter().install(bridge, cl);
        CurrentThreadTracker.addListener((activity, threadId) -> {
            if (FeatureFlags.hideSpecificChats) ThreadHeaderMenu.whenShown(() -> inject(activity));
        });
        ModuleLog.line("(IE|HideChats) ✅ thread menu entry installed");
    }

    /** The open thread's numeric id, as the thread tracker saw it open, or null. */
    static String resolveThreadId(Activity activity) {
        return CurrentThreadTracker.currentThreadId();
    }

    /** False while the header is not shown yet, so the caller retries. */
    private static boolean inject(Activity activity) {
        return ThreadHeaderMenu.has(activity, "hide") || addEntry(activity);
    }

    private static boolean addEntry(Activity activity) {
        CurrentConversation.Snapshot chat = CurrentConversation.resolve(activity);
        boolean hidden = chat != null && HiddenThreads.isHidden(chat.accountId, chat.threadId);
        return ThreadHeaderMenu.add(activity, "hide",
                I18n.t(activity, hidden ? R.string.ig_unhide_chat : R.string.ig_hide_chat),
                () -> toggle(activity));
    }

    private static void toggle(Activity activity) {
        // Resolved at tap time, so the account and thread are the ones on screen now.
        CurrentConversation.Snapshot chat = CurrentConversation.resolve(activity);
        if (chat == null) {
            toast(activity, I18n.t(activity, R.string.ig_hide_chat_no_thread));
            return;
        }
        boolean hide = !HiddenThreads.isHidden(chat.accountId, chat.threadId);
        String label = ThreadNames.resolve(chat.threadId);
        HiddenThreadStore.Result result = hide
                ? HiddenThreads.setHidden(chat.accountId, chat.threadId, label, true)
                : HiddenThreads.unhide(chat.accountId, chat.threadId);
        if (!result.success) {
            toast(activity, I18n.t(activity, R.string.ie_hidden_save_failed, result.message));
            return;
        }
        // The inbox is rebuilt from the host's own store, so the change shows without a restart.
        if (result.changed) HiddenInboxFilter.refreshAccount(chat.accountId);
        toast(activity, I18n.t(activity, hide ? R.string.ig_hide_chat_hidden
                : R.string.ig_hide_chat_unhidden));
        // Re-adding the key replaces the entry in place, so the next open shows the flipped label.
        addEntry(activity);
    }

    private static void toast(Activity activity, String text) {
        IeToast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
