/*
 * Keeps a fixed table from the feature names that hooks report to FeatureStatusTracker to the
 * FeatureFlags fields that enable them. refreshFeatureStatus walks that table in declaration
 * order. It reads each flag through ExtrasFeatures.get and logs a warning for every feature that
 * is on yet never reported hooked, then tells ProfileSpoofHook to reapply its values. It holds no
 * state beyond the table, so it can be called after every settings change.
 */
package ps.reso.instaeclipse.utils.feature;

import java.util.LinkedHashMap;
import java.util.Map;

import ps.reso.instaeclipse.mods.ui.ProfileSpoofHook;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Re-applies what depends on the flags after they change, and reports features that failed to hook. */
public final class FeatureManager {

    /** Each feature name that FeatureStatusTracker hears, with the flag that turns it on. */
    private static final Map<String, String> FLAG_OF = new LinkedHashMap<>();

    static {
        // Left is the exact name a hook passes to setHooked, right a FeatureFlags field name; if
        // the left one differs from what the hook reports, the warning fires whenever that flag is
        // on.
        String[][] pairs = {
                {"BackLeavesHome", "backLeavesHome"}, {"BulkUnsend", "bulkUnsend"},
                {"ChatExport", "chatExport"}, {"ChatTranslate", "translateMessages"},
                {"CommentSearch", "commentSearch"}, {"ConfirmFollows", "confirmFollows"},
                {"ConfirmLikes", "confirmLikes"}, {"DisableSearchHistory", "disableSearchHistory"},
                {"DmMediaDownload", "enableDmMediaDownload"}, {"ExactTimestamps", "exactTimestamps"},
                {"FancyBioFont", "fancyBioFont"}, {"FollowListExport", "followListExport"},
                {"FollowersHistory", "followersHistory"}, {"HideDmBlend", "hideDmBlend"},
                {"HideNotesTray", "hideNotesTray"}, {"HideShareCreateGroup", "hideShareCreateGroup"},
                {"HideSpecificChats", "hideSpecificChats"}, {"HideThreadsButton", "hideThreadsButton"},
                {"JumpToFirstMessage", "jumpToFirstMessage"}, {"LikeUndo", "likeUndo"},
                {"LockSavedCollections", "lockSavedCollections"},
                {"OpenLinksExternally", "openLinksExternally"}, {"PostCountSpoof", "postCountSpoof"},
                {"ProfileAnalyzer", "profileAnalyzer"}, {"ProfileFollowsYou", "profileFollowsYouLabel"},
                {"ProfileSpoofer", "profileSpoofer"}, {"ReadReceiptChats", "readReceiptChats"},
                {"SavedOnProfile", "savedOnProfile"}, {"StickerDownload", "enableStickerDownload"},
                {"StoryLinks", "storyLinks"}, {"StoryViewerSearch", "storyViewerSearch"},
                {"VoiceDownload", "enableVoiceDownload"},
        };
        // A LinkedHashMap, so warnings come out in the table's order.
        for (String[] p : pairs) FLAG_OF.put(p[0], p[1]);
    }

    private FeatureManager() {}

    public static void refreshFeatureStatus() {
        for (Map.Entry<String, String> e : FLAG_OF.entrySet()) {
            // Warns again on every call while this holds: with confirmLikes on and ConfirmLikes
            // never hooked, each refresh logs one more line.
            if (ExtrasFeatures.get(e.getValue()) && !FeatureStatusTracker.isHooked(e.getKey())) {
                ModuleLog.line("(InstaEclipse) ⚠️ " + e.getKey() + " is on but not hooked");
            }
        }
        // Spoofed profile values changed: show them now, not when the host next sets the text.
        ProfileSpoofHook.refreshNow();
    }
}
