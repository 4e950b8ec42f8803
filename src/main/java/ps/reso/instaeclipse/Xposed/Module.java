package ps.reso.instaeclipse.Xposed;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.luckypray.dexkit.DexKitBridge;

import java.io.File;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import ps.reso.instaeclipse.mods.extras.AirplaneModeHook;
import ps.reso.instaeclipse.mods.feed.PostCountSpoof;
import ps.reso.instaeclipse.mods.feed.RoundedFeedPostsHook;
import ps.reso.instaeclipse.mods.ghost.ChatExportHook;
import ps.reso.instaeclipse.mods.ghost.HideChatsHook;
import ps.reso.instaeclipse.mods.ghost.JumpToFirstMessageHook;
import ps.reso.instaeclipse.mods.ghost.ReadReceiptChatHook;
import ps.reso.instaeclipse.mods.ghost.SearchHistoryHook;
import ps.reso.instaeclipse.mods.ghost.UnsentThreadButtonHook;
import ps.reso.instaeclipse.mods.media.CommentMedia;
import ps.reso.instaeclipse.mods.media.DataBackup;
import ps.reso.instaeclipse.mods.media.FeedVideoDownloadHook;
import ps.reso.instaeclipse.mods.media.PostDownloadContextMenuHook;
import ps.reso.instaeclipse.mods.media.ReelDownloadHook;
import ps.reso.instaeclipse.mods.media.StoryDownloadHook;
import ps.reso.instaeclipse.mods.media.VoiceMessageDownloadHook;
import ps.reso.instaeclipse.mods.misc.CommentSearchHook;
import ps.reso.instaeclipse.mods.misc.ExactTimestampHook;
import ps.reso.instaeclipse.mods.misc.ExternalBrowserHook;
import ps.reso.instaeclipse.mods.misc.FollowConfirmHook;
import ps.reso.instaeclipse.mods.misc.FollowListExportHook;
import ps.reso.instaeclipse.mods.misc.LikeUndoHook;
import ps.reso.instaeclipse.mods.misc.StoryLinksHook;
import ps.reso.instaeclipse.mods.ui.BackLeavesHomeHook;
import ps.reso.instaeclipse.mods.ui.HideHeaderButtonsHook;
import ps.reso.instaeclipse.mods.ui.HideNotesTrayHook;
import ps.reso.instaeclipse.mods.ui.LockedCollectionsHook;
import ps.reso.instaeclipse.mods.ui.ProfileFollowsYouHook;
import ps.reso.instaeclipse.mods.ui.ProfileMenuHook;
import ps.reso.instaeclipse.mods.ui.ProfileSpoofHook;
import ps.reso.instaeclipse.mods.ui.SavedOnProfileHook;
import ps.reso.instaeclipse.mods.ui.ShareSheetCleanupHook;
import ps.reso.instaeclipse.mods.ui.StoryTrayHook;
import ps.reso.instaeclipse.mods.ui.StoryViewerSearchHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.mods.ui.theme.IgThemeEngine;
import ps.reso.instaeclipse.utils.core.CommonUtils;
import ps.reso.instaeclipse.utils.core.CompanionSync;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.SettingsManager;
import ps.reso.instaeclipse.utils.feature.FeatureManager;
import ps.reso.instaeclipse.utils.ghost.CurrentConversation;
import ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker;
import ps.reso.instaeclipse.utils.ipc.ModuleReplies;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.HookBackend;
import ps.reso.instaeclipse.xposedcompat.LegacyBackend;
import ps.reso.instaeclipse.xposedcompat.ModernBackend;
import ps.reso.instaeclipse.xposedcompat.ModuleResources;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

/**
 * The module's start, for both framework styles: the legacy framework creates it with no argument
 * (assets/xposed_init) and calls initZygote and handleLoadPackage; libxposed creates it with its
 * interface (META-INF/xposed/java_init.list) and calls onPackageLoaded. Both end in load().
 */
public class Module extends XposedModule implements IXposedHookLoadPackage, IXposedHookZygoteInit {

    private static final String TAG = "(InstaEclipse) ";

    public static volatile ClassLoader hostClassLoader;
    /** Null when DexKit's native library could not be loaded; lookups then come from DexKitCache. */
    public static volatile DexKitBridge dexKitBridge;
    public static volatile String moduleSourceDir;

    /** The class loader and Application already set up, so a repeated call does nothing. */
    private static ClassLoader loadedFor;
    private static Application startedFor;

    /** Legacy entry. */
    public Module() {
        super(null);
    }

    /** libxposed entry. */
    public Module(XposedInterface base) {
        super(base);
    }

    @Override
    public void initZygote(StartupParam startupParam) {
        moduleSourceDir = startupParam.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!CommonUtils.SUPPORTED_PACKAGES.contains(lpparam.packageName)) return;
        load(new LegacyBackend(), lpparam.packageName, lpparam.classLoader, lpparam.appInfo,
                moduleSourceDir);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        if (!CommonUtils.SUPPORTED_PACKAGES.contains(param.getPackageName())) return;
        load(new ModernBackend(this), param.getPackageName(), param.getClassLoader(),
                param.getApplicationInfo(), getApplicationInfo().sourceDir);
    }

    /**
     * The one load path. Hooks are installed once the host's Application exists, so they find
     * the flags loaded and a Context for the cache.
     */
    static synchronized void load(HookBackend backend, String packageName, ClassLoader cl,
                                  ApplicationInfo hostInfo, String modulePath) {
        if (loadedFor == cl) return;
        loadedFor = cl;
        XposedBridge.setBackend(backend);
        hostClassLoader = cl;
        moduleSourceDir = modulePath;
        ModuleResources.setApkPath(modulePath);
        ModuleLog.line(TAG + "loaded into " + packageName + " through " + backend.name());
        try {
            XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate",
                    Application.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            onApplication((Application) param.args[0], hostInfo);
                        }
                    });
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ cannot hook the Application's creation: " + t);
        }
    }

    private static synchronized void onApplication(Application app, ApplicationInfo hostInfo) {
        if (startedFor == app) return;
        startedFor = app;
        AndroidAppHelper.setCurrentApplication(app);
        SettingsManager.loadAllFlags(app);
        registerControlReceivers(app);
        DataBackup.registerRestoreReceiver(app);
        // Its foreground tracking needs the Application, which does not exist yet at load time.
        CurrentConversation.registerApplication(app);
        CompanionSync.pullAsync(app);
        File apk = new File(hostInfo.sourceDir);
        DexKitCache.init(new File(app.getFilesDir(), "dexkit_cache.json"),
                apk.length() + ":" + apk.lastModified());
        openDexKit(hostInfo.sourceDir);
        installAll(hostClassLoader);
        FeatureManager.refreshFeatureStatus();
    }

    private static void openDexKit(String apkPath) {
        try {
            System.loadLibrary("dexkit");
            dexKitBridge = DexKitBridge.create(apkPath);
            ModuleLog.line(TAG + "DexKit opened");
        } catch (Throwable t) {
            dexKitBridge = null;
            ModuleLog.line(TAG + "⚠️ DexKit unavailable, using cached lookups only: " + t);
        }
    }

    /** Every install, each in its own try, so one broken hook leaves the rest working. */
    private static void installAll(ClassLoader cl) {
        DexKitBridge bridge = dexKitBridge;
        run("UserUtils", () -> UserUtils.init(cl));
        run("UIHookManager", UIHookManager::install);
        run("IgThemeEngine", () -> IgThemeEngine.install(cl));
        run("AirplaneModeHook", AirplaneModeHook::apply);
        // The media adapter first: the menu hooks and CommentMedia read media through it.
        run("FeedVideoDownloadHook", () -> FeedVideoDownloadHook.install(bridge, cl));
        run("PostDownloadContextMenuHook", () -> PostDownloadContextMenuHook.install(bridge, cl));
        run("ReelDownloadHook", () -> ReelDownloadHook.install(bridge, cl));
        run("StoryDownloadHook", () -> StoryDownloadHook.install(bridge, cl));
        run("CommentMedia", () -> CommentMedia.trackCommentSheet(bridge, cl));
        run("BackLeavesHomeHook", () -> new BackLeavesHomeHook().install(cl));
        run("HideHeaderButtonsHook", () -> new HideHeaderButtonsHook().install(cl));
        run("HideNotesTrayHook", () -> new HideNotesTrayHook().install(bridge));
        run("LockedCollectionsHook", () -> new LockedCollectionsHook().install(cl));
        run("ProfileFollowsYouHook", () -> new ProfileFollowsYouHook().install(bridge, cl));
        run("ProfileSpoofHook", () -> new ProfileSpoofHook().install(bridge, cl));
        run("SavedOnProfileHook", () -> new SavedOnProfileHook().install(bridge, cl));
        run("ShareSheetCleanupHook", () -> new ShareSheetCleanupHook().install(cl));
        run("StoryViewerSearchHook", () -> new StoryViewerSearchHook().install(bridge, cl));
        run("StoryTrayHook", () -> StoryTrayHook.install(cl));
        run("PostCountSpoof", () -> PostCountSpoof.install(bridge, cl));
        run("RoundedFeedPostsHook", () -> RoundedFeedPostsHook.install(cl));
        // Direct messages. The thread tracking comes first: the thread-menu entries listen to it.
        run("CurrentThreadTracker", () -> CurrentThreadTracker.install(cl));
        run("CurrentConversation", () -> CurrentConversation.install(bridge, cl));
        run("ChatExportHook", () -> new ChatExportHook().install(bridge, cl));
        run("JumpToFirstMessageHook", () -> new JumpToFirstMessageHook().install());
        run("ReadReceiptChatHook", () -> new ReadReceiptChatHook().install(cl));
        run("HideChatsHook", () -> new HideChatsHook().install(bridge, cl));
        run("UnsentThreadButtonHook", () -> new UnsentThreadButtonHook().install(bridge, cl));
        run("SearchHistoryHook", () -> SearchHistoryHook.install(bridge, cl));
        // Also installs BulkUnsend, with the message class it finds.
        run("VoiceMessageDownloadHook", () -> new VoiceMessageDownloadHook().install(bridge, cl));
        run("ProfileMenuHook", () -> ProfileMenuHook.install(bridge, cl));
        run("ExternalBrowserHook", () -> new ExternalBrowserHook().install());
        run("ExactTimestampHook", () -> new ExactTimestampHook().install(bridge));
        run("LikeUndoHook", () -> new LikeUndoHook().install(bridge));
        run("FollowConfirmHook", () -> new FollowConfirmHook().install(bridge));
        run("FollowListExportHook", () -> new FollowListExportHook().install(bridge, cl));
        // After StoryDownloadHook, whose story-menu builder lookup it reuses from the cache.
        run("StoryLinksHook", () -> new StoryLinksHook().install(bridge, cl));
        run("CommentSearchHook", () -> new CommentSearchHook().install(bridge, cl));
    }

    private static void run(String name, Runnable install) {
        try {
            install.run();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + name + " failed to install: " + t);
        }
    }

    /** The companion's commands to the host; only senders holding its signature permission get through. */
    private static void registerControlReceivers(Context app) {
        try {
            IntentFilter logs = new IntentFilter("ps.reso.instaeclipse.ACTION_REQUEST_LOGS");
            logs.addAction("ps.reso.instaeclipse.ACTION_CLEAR_LOGS");
            ModuleReplies.registerControlReceiver(app, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ps.reso.instaeclipse.ACTION_CLEAR_LOGS".equals(intent.getAction())) {
                        ModuleLog.clear();
                        return;
                    }
                    // Only a request carrying its nonce is answered, so the reply can be matched.
                    String nonce = intent.getStringExtra("ie_nonce");
                    if (nonce == null || nonce.isEmpty()) return;
                    Bundle reply = new Bundle();
                    reply.putString("ie_nonce", nonce);
                    reply.putString("source_package", context.getPackageName());
                    reply.putString("log_text", ModuleLog.snapshot());
                    ModuleReplies.reply(intent, reply);
                }
            }, logs);

            IntentFilter prefs = new IntentFilter("ps.reso.instaeclipse.ACTION_UPDATE_PREF");
            prefs.addAction("ps.reso.instaeclipse.ACTION_UPDATE_PREF_STRING");
            prefs.addAction("ps.reso.instaeclipse.ACTION_UPDATE_PREF_INT");
            ModuleReplies.registerControlReceiver(app, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updatePreference(context, intent);
                }
            }, prefs);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ control receivers: " + t);
        }
    }

    /**
     * Extras "key", "value" and, for a change made in the companion, its stamp "ts", recorded as
     * applied so a later pull does not apply it again.
     */
    private static void updatePreference(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        Object value = intent.getExtras() != null ? intent.getExtras().get("value") : null;
        if (!ModuleReplies.isPreferenceUpdate(intent.getAction(), key, value)) {
            ModuleLog.line(TAG + "⚠️ refused preference update " + key);
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("instaeclipse_prefs",
                Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
        CompanionSync.markApplied(context, key, intent.getLongExtra("ts", 0L));
        SettingsManager.loadAllFlags(context);
        FeatureManager.refreshFeatureStatus();
        if ("airplaneMode".equals(key)) AirplaneModeHook.apply();
        ModuleLog.line(TAG + "setting " + key + " updated");
    }
}
