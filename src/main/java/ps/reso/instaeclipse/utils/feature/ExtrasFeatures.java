/*
 * Lists extra toggles, each pairing a flag name with a label string and an icon resource, and
 * reads or writes the public static boolean field on FeatureFlags that has that name, using
 * reflection. flags and entry look through the list, while get and set go through field.
 */
package ps.reso.instaeclipse.utils.feature;

import java.lang.reflect.Field;

import ps.reso.instaeclipse.R;

public final class ExtrasFeatures {
    /**
     * flags returns names in this order; each flag string must match a FeatureFlags field name
     * exactly for get and set to work.
     */
    public static final Entry[] ALL = new Entry[] {
            new Entry("disableSwipeToCamera", R.string.ig_dialog_extras_no_swipe_camera,
                    R.drawable.ic_camera),
            new Entry("reelsAutoScroll", R.string.ig_dialog_extras_reels_auto_scroll,
                    R.drawable.ic_movie),
            new Entry("reelsLockScroll", R.string.ig_dialog_extras_reels_lock_scroll,
                    R.drawable.ic_movie),
            new Entry("unlimitedAccounts", R.string.ig_dialog_extras_unlimited_accounts,
                    R.drawable.ic_settings_gear),
            new Entry("airplaneMode", R.string.ig_dialog_extras_airplane_mode,
                    R.drawable.ic_eye_off),
            new Entry("highResolutionImages", R.string.ig_dialog_extras_high_res_images,
                    R.drawable.ic_search),
            new Entry("hideOnboardingPrompts", R.string.ig_dialog_extras_hide_onboarding,
                    R.drawable.ic_block),
            new Entry("fixNotificationRegistration", R.string.ig_dialog_extras_fix_notifications,
                    R.drawable.ic_notification),
            new Entry("hideStoriesTray", R.string.ig_dialog_extras_hide_stories_tray,
                    R.drawable.ic_story_ring)
    };

    private ExtrasFeatures() {
    }

    public static String[] flags() {
        String[] result = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) result[i] = ALL[i].flag;
        return result;
    }

    /**
     * Linear search by exact name; an unknown or null flag gives null.
     */
    public static Entry entry(String flag) {
        for (Entry entry : ALL) if (entry.flag.equals(flag)) return entry;
        return null;
    }

    /**
     * Any failure, such as a missing or non-boolean field, reads as false.
     */
    public static boolean get(String flag) {
        try {
            return field(flag).getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Failures are swallowed, so an unknown flag name changes nothing.
     */
    public static void set(String flag, boolean value) {
        try {
            field(flag).setBoolean(null, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * getField finds only public fields; because get and set pass a null receiver, an instance
     * field throws there and is caught.
     */
    private static Field field(String flag) throws NoSuchFieldException {
        return FeatureFlags.class.getField(flag);
    }

    /**
     * label and icon hold resource ids.
     */
    public static final class Entry {
        public final String flag;
        public final int label;
        public final int icon;

        Entry(String flag, int label, int icon) {
            this.flag = flag;
            this.label = label;
            this.icon = icon;
        }
    }
}
