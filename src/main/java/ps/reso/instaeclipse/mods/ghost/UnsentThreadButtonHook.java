package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.widget.Toast;

import org.luckypray.dexkit.DexKitBridge;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.VoiceMessageDownloadHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.ghost.CurrentConversation;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ghost.UnsentRetentionState;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Keeps what others unsend. When the host removes someone else's message from a thread, the
 * message is retained first ({@link UnsentRetentionState}) and put back into the thread once the
 * removal has run, and the thread menu's "unsent" entry lists the thread's retained messages. Your
 * own messages, unsent one by one or through {@link BulkUnsend}, are not kept.
 */
public class UnsentThreadButtonHook {

    /** The open thread's id as this hook saw it open, or null; ChatExportHook's fallback. */
    static final AtomicReference<String> openThread = new AtomicReference<>();

    private static final UnsentRetentionState retained = new UnsentRetentionState();
    /** The host's thread entry per thread id: the owner its retained records are held under. */
    private static final Map<String, WeakReference<Object>> entries = new ConcurrentHashMap<>();
    private static volatile UnsentMessageResolver resolver;

    public void install(DexKitBridge bridge, ClassLoader cl) {
        CurrentThreadTracker.addListener((activity, threadId) -> {
            openThread.set(threadId);
            ThreadHeaderMenu.whenShown(() -> inject(activity, threadId));
        });
        UnsentMessageResolver found = UnsentMessageResolver.resolve(bridge, cl);
        if (found == null) {
            ModuleLog.line("(IE|Unsent) ❌ message store not bound");
            return;
        }
        resolver = found;
        XposedBridge.hookMethod(found.remover, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                // Before the removal runs, while the message is still in the store.
                retain(p.thisObject, p.args[0], (String) p.args[2], (String) p.args[3]);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam p) {
                // The removal has run: what others unsent goes back into the thread.
                restore(CurrentConversation.threadIdOfKey(p.args[0]));
            }
        });
        ModuleLog.line("(IE|Unsent) ✅ " + found.remover.getDeclaringClass().getName() + "."
                + found.remover.getName());
    }

    private static void retain(Object store, Object key, String messageId, String clientContext) {
        String threadId = CurrentConversation.threadIdOfKey(key);
        UnsentMessageResolver.Selection s = resolver.lookup(store, key, messageId, clientContext);
        if (s == null || threadId == null || s.own || BulkUnsend.isOwnUnsend(s.identity())) return;
        if (!retained.protect(s.threadEntry, store, s.accountId, threadId, s.identity(),
                s.senderId, s.message)) return;
        entries.put(threadId, new WeakReference<>(s.threadEntry));
        ModuleLog.line("(IE|Unsent) kept an unsent message, " + retained.size() + " in all");
        // The thread may be open now: its menu gains the entry without reopening it.
        Activity activity = UIHookManager.getCurrentActivity();
        if (activity != null && threadId.equals(openThread.get())) {
            activity.runOnUiThread(() -> ThreadHeaderMenu.whenShown(() -> inject(activity, threadId)));
        }
    }

    /** Puts the thread's retained messages back into the lists the resolver bound. */
    private static void restore(String threadId) {
        Object entry = entry(threadId);
        if (entry == null) return;
        List<List<Object>> lists = resolver.messageLists(entry);
        int back;
        synchronized (entry) {
            back = retained.reconcile(entry, lists.get(0), lists.subList(1, lists.size()),
                    resolver.validator(entry));
        }
        if (back > 0) ModuleLog.line("(IE|Unsent) put " + back + " unsent message(s) back");
    }

    /** Only threads holding retained messages get the entry. False means retry. */
    private static boolean inject(Activity activity, String threadId) {
        if (records(threadId).isEmpty() || ThreadHeaderMenu.has(activity, "unsent")) return true;
        return ThreadHeaderMenu.add(activity, "unsent",
                I18n.t(activity, R.string.ig_unsent_messages), () -> show(activity, threadId));
    }

    private static void show(Activity activity, String threadId) {
        List<UnsentRetentionState.Record> kept = records(threadId);
        if (kept.isEmpty()) return;
        CharSequence[] labels = new CharSequence[kept.size()];
        for (int i = 0; i < labels.length; i++) {
            String text = VoiceMessageDownloadHook.messageText(kept.get(i).message);
            labels[i] = text != null ? text : kept.get(i).messageId;
        }
        new IeDialog(activity)
                .title(I18n.t(activity, R.string.ig_unsent_messages))
                .choices(labels, -1, i -> confirmRemove(activity, threadId, kept.get(i)))
                .show();
    }

    private static void confirmRemove(Activity activity, String threadId,
                                      UnsentRetentionState.Record record) {
        IeDialog dialog = new IeDialog(activity)
                .message(I18n.t(activity, R.string.ie_unsent_remove_copy_confirm));
        dialog.secondary(I18n.t(activity, R.string.ig_dialog_cancel), null);
        dialog.primary(I18n.t(activity, R.string.ie_unsent_remove_copy), () -> {
            Object owner = entry(threadId);
            if (owner != null) {
                retained.forget(owner, record.messageId);
                // The copy put back into the thread goes too.
                synchronized (owner) {
                    for (List<Object> list : resolver.messageLists(owner)) {
                        if (list != null) list.removeIf(m -> m == record.message);
                    }
                }
            }
            IeToast.makeText(activity, I18n.t(activity, R.string.ie_unsent_copy_removed),
                    Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private static List<UnsentRetentionState.Record> records(String threadId) {
        Object entry = entry(threadId);
        return entry == null ? Collections.emptyList() : retained.snapshot(entry);
    }

    /** The host's thread entry the thread's records are held under, or null. */
    private static Object entry(String threadId) {
        WeakReference<Object> ref = threadId == null ? null : entries.get(threadId);
        return ref == null ? null : ref.get();
    }
}
