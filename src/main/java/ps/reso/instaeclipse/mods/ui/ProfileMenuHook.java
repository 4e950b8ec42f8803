/*
 * Adds three rows to the host's profile options menu and reads which profile an activity shows.
 * install hands OptionMenu the menu builders and dispatchers that PostDownloadContextMenuHook
 * finds, and menuUser decides which User a menu is for; each row action receives the activity and
 * that User. profileUsername and findUser instead follow the activity's support fragment manager
 * down to a visible UserDetailFragment, take its UserDetailViewModel field, then that model's User
 * field. Nothing is cached; every lookup walks the live fragments again.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;

import org.luckypray.dexkit.DexKitBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.OptionMenu;
import ps.reso.instaeclipse.mods.media.PostDownloadContextMenuHook;
import ps.reso.instaeclipse.mods.media.ProfileDownloadAll;
import ps.reso.instaeclipse.mods.misc.ProfileAnalyzer;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;

/**
 * A profile's options menu gets Download all, Profile analyzer and Watchlist rows; and the profile
 * open in an activity is read for the hooks that act on it (FollowConfirmHook).
 */
public final class ProfileMenuHook {

    private static final String TAG = "(IE|ProfileMenu) ";
    private static final String USER = "com.instagram.user.model.User";
    private static final String FRAGMENT = "com.instagram.profile.fragment.UserDetailFragment";
    private static final String VIEW_MODEL = "com.instagram.profile.fragment.UserDetailViewModel";

    private ProfileMenuHook() {}

    /** The profile menu is built like the post menu (a title array with internal rows). */
    public static void install(DexKitBridge bridge, ClassLoader cl) {
        // Download all and Profile analyzer read the username from the menu's User; Watchlist
        // ignores the user. The count OptionMenu.install returns is logged as success only when
        // above zero.
        int hooked = new OptionMenu(TAG, ProfileMenuHook::menuUser)
                .row(R.string.ig_profile_download_all, (activity, user, sheet) ->
                        ProfileDownloadAll.start(activity, UserUtils.callUsernameGetter(user)))
                .row(R.string.ig_profile_analyzer, (activity, user, sheet) ->
                        ProfileAnalyzer.start(activity, user, UserUtils.callUsernameGetter(user)))
                .row(R.string.ig_pa_watchlist, (activity, user, sheet) ->
                        ProfileAnalyzer.showWatchlist(activity))
                .install(PostDownloadContextMenuHook.builders(bridge, cl),
                        PostDownloadContextMenuHook.dispatchers(bridge, cl));
        ModuleLog.line(TAG + (hooked > 0 ? "✅ profile menu hooks: " : "❌ profile menu not found: ") + hooked);
    }

    /** The username of the profile shown in the activity; null for a null activity or none. */
    public static String profileUsername(Activity activity) {
        try {
            // Any reflective failure, such as a missing fragment manager method or no profile
            // screen, becomes null instead of reaching the caller.
            return activity == null ? null : UserUtils.callUsernameGetter(shownUser(activity));
        } catch (Throwable t) {
            return null;
        }
    }

    /** The host User of the profile shown in the activity when it is username's; else null. */
    public static Object findUser(Activity activity, String username) throws Exception {
        Object user = shownUser(activity);
        // Unlike profileUsername, exceptions from the fragment walk reach the caller here. A null
        // or different username gives null, so the User is returned only for the profile asked
        // about.
        return username != null && username.equals(UserUtils.callUsernameGetter(user)) ? user : null;
    }

    /**
     * The profile a menu is for: the one User passed to the builder or held by the menu object.
     * Null for menus about something else, or when two different users are held.
     */
    private static Object menuUser(XC_MethodHook.MethodHookParam param) throws IllegalAccessException {
        // A User argument is preferred over the menu object's fields, and the first non-null one
        // wins even when a later argument holds another.
        for (Object arg : param.args) {
            if (arg != null && arg.getClass().getName().equals(USER)) return arg;
        }
        // unique=true makes a menu object holding two distinct Users give null rather than picking
        // one of them.
        return param.thisObject == null ? null : field(param.thisObject, USER, true);
    }

    /** The User of the visible profile screen, reached through the activity's fragments. */
    private static Object shownUser(Activity activity) throws Exception {
        // getSupportFragmentManager is looked up by name, so an activity without it throws
        // NoSuchMethodException here.
        Object profile = visibleProfile(activity.getClass().getMethod("getSupportFragmentManager")
                .invoke(activity), 0);
        // Here unique=false, so the first non-null field of each exact type is taken.
        Object vm = profile != null ? field(profile, VIEW_MODEL, false) : null;
        return vm != null ? field(vm, USER, false) : null;
    }

    private static Object visibleProfile(Object fragments, int depth) throws Exception {
        for (Object f : (List<?>) fragments.getClass().getMethod("getFragments").invoke(fragments)) {
            // Only fragments whose isVisible() returns TRUE count, so profiles in hidden tabs or
            // on the back stack are skipped.
            if (!Boolean.TRUE.equals(f.getClass().getMethod("isVisible").invoke(f))) continue;
            // The whole superclass chain is checked, so a subclass of UserDetailFragment also
            // matches.
            for (Class<?> c = f.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals(FRAGMENT)) return f;
            }
            // A profile can sit inside a tab host or another container fragment.
            if (depth < 3) {
                // Depth starts at 0 and recursion stops once depth is 3, so four fragment levels
                // are searched: the activity's own and three nested child managers.
                Object inner = visibleProfile(f.getClass().getMethod("getChildFragmentManager").invoke(f), depth + 1);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** The non-null value of owner's fields of exactly typeName; with unique, null if two differ. */
    private static Object field(Object owner, String typeName, boolean unique) throws IllegalAccessException {
        Object found = null;
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                // The field's declared type must match the name exactly, so a field declared as a
                // supertype or interface is not read even when it holds a User.
                if (Modifier.isStatic(f.getModifiers()) || !f.getType().getName().equals(typeName)) continue;
                f.setAccessible(true);
                Object v = f.get(owner);
                // Skipping a value identical to found means one object held in two fields counts
                // once and does not break uniqueness.
                if (v == null || v == found) continue;
                if (!unique) return v;
                // A second distinct value makes unique mode give up at once with null.
                if (found != null) return null;
                found = v;
            }
        }
        return found;
    }
}
