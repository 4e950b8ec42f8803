/*
 * Holds every module setting as a static field that starts from its declared value: booleans start
 * off, numbers at 0 and strings at null, except lockedCollections, storyTrayScale and the three
 * spoof counts, which start at their keep-stock values. Several field names here are also written
 * as strings in FeatureManager's table, so renaming a field means changing that string too.
 */
package ps.reso.instaeclipse.utils.feature;

/**
 * The module's settings, live. Every field is public, static and non-final: SettingsManager loads
 * and saves them by reflection, ModuleReplies accepts updates for each by name and type, and the
 * hooks read them on every call, so a change takes effect without a restart.
 */
public final class FeatureFlags {

    /**
     * No instances; all state lives in the static fields below.
     */
    private FeatureFlags() {}

    // Chats
    public static boolean bulkUnsend;
    public static boolean chatExport;
    public static boolean disableSearchHistory;
    public static boolean hideDmBlend;
    public static boolean hideSpecificChats;
    public static boolean hideThreadsButton;
    public static boolean jumpToFirstMessage;
    public static boolean readReceiptChats;
    public static boolean translateMessages;
    /** Passcode guarding locked collections; null or empty means none is set. */
    public static String lockDirectPasscode;
    public static boolean lockUseFingerprint;

    // Downloads
    public static boolean downloaderAllowFallback;
    public static boolean downloaderCompatibility;
    public static boolean downloaderUseOriginal;
    public static boolean downloaderUsernameFolder;
    /** Longest short side a chosen rendition may have; 0 means no limit. */
    public static int downloaderQualityMaxShortSide;
    public static String downloaderCustomPath;
    /** A SAF tree URI chosen in the companion; null or empty means none. */
    public static String downloaderCustomUri;
    public static boolean enableDmMediaDownload;
    public static boolean enableStickerDownload;
    public static boolean enableVoiceDownload;
    public static boolean offerAudioDownload;

    // Feed, profile and stories
    public static boolean backLeavesHome;
    public static boolean commentSearch;
    public static boolean confirmFollows;
    public static boolean confirmLikes;
    public static boolean exactTimestamps;
    /** SimpleDateFormat pattern; null or empty uses the locale's default. */
    public static String exactTimestampFormat;
    public static boolean fancyBioFont;
    /** Corner radius of feed posts in dp; 0 keeps them square. */
    public static int feedCornerRadius;
    public static boolean followListExport;
    public static boolean followersHistory;
    public static boolean hideNotesTray;
    public static boolean hideShareCreateGroup;
    public static boolean likeUndo;
    public static boolean lockSavedCollections;
    /** Comma-joined names of the locked saved collections. */
    public static String lockedCollections = "";
    public static boolean openLinksExternally;
    public static boolean postCountSpoof;
    public static boolean profileAnalyzer;
    public static boolean profileFollowsYouLabel;
    public static boolean profileSpoofer;
    public static boolean savedOnProfile;
    public static boolean storyLinks;
    public static boolean storyViewerSearch;
    /** Story ring colours as the story tray parses them; null or empty keeps the stock ring. */
    public static String storyRingColor;
    /** Story tray size in percent; 100 is the stock size. */
    public static int storyTrayScale = 100;

    // Profile spoofing; -1 keeps the real count, null or empty keeps the real text.
    public static int spoofFollowers = -1;
    public static int spoofFollowing = -1;
    public static int spoofPosts = -1;
    public static String spoofAvatar;
    public static String spoofBio;
    public static String spoofName;
    public static String spoofUsername;
    public static boolean spoofVerified;

    // Extras (ExtrasFeatures reads and writes these by name).
    public static boolean disableSwipeToCamera;
    public static boolean reelsAutoScroll;
    public static boolean reelsLockScroll;
    public static boolean unlimitedAccounts;
    public static boolean airplaneMode;
    public static boolean highResolutionImages;
    public static boolean hideOnboardingPrompts;
    public static boolean fixNotificationRegistration;
    public static boolean hideStoriesTray;
}
