/*
 * Overrides how the own account's profile appears in the host app: follower, following and post
 * counts, verified state, username, full name, bio and avatar, all taken from FeatureFlags. Two
 * layers work together. DexKit-located getters on the user model and the bio state constructor are
 * rewritten only for the own account, whose id trackAccount reads from fragment arguments into
 * selfId. TextView and ImageView setters are also hooked, so the header views are overwritten
 * after the app fills them, but only while the own-profile title chevron is visible. The SETTING
 * thread-local marks the module's own setter calls so those hooks ignore them. install registers
 * everything once, and refreshNow re-applies to the current screen on demand.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.profile.SpoofAvatar;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

public final class ProfileSpoofHook {
    private static final String TAG = "(IE|ProfileSpoof) ";
    /**
     * The count and verified getters are searched only among methods declared directly on this
     * class.
     */
    private static final String USER = "com.instagram.user.model.User";
    /**
     * Substring searched in method string constants to find the composable whose parameter types
     * include the bio state class.
     */
    private static final String BIO_COMPOSABLE = "ProfileBioComponent (ProfileBioComponent.kt";
    private static final String BIO_STATE_KEY = "ProfileSpoofBioState";

    /**
     * Resource ids filled by resolveIds; 0 means not yet resolved or absent from the host package,
     * and followersId uses -1 for a missing view.
     */
    private static int nameId, nameAltId, bioTextId, avatarId, tabAvatarId;
    private static int followersId, followingId, titleId, chevronId;

    /**
     * Returns the own account id captured by trackAccount, or null until a fragment carrying the
     * session token has resumed.
     */
    public static String selfId() {
        return selfId;
    }
    private static volatile String selfId;
    /**
     * The String field of the user model that holds the numeric id, chosen once by its value in
     * userId and then reused for every user object.
     */
    private static volatile Field idField;
    private static volatile boolean idFieldSearched;

    /**
     * Registers every hook in a fixed order, and each helper appends its own result to detail so
     * that one log line reports all of them. The last argument, 0 to 3, tells spoofed which
     * setting to return: followers, following, posts or verified.
     */
    public void install(DexKitBridge bridge, ClassLoader classloader) {
        StringBuilder detail = new StringBuilder();
        int hooked = 0
                + hook(bridge, classloader, "follower_count", "ProfileSpoofFollowers", detail,
                new String[]{"java.lang.Integer", "int", "java.lang.Long", "long"}, 0)
                + hook(bridge, classloader, "following_count", "ProfileSpoofFollowing", detail,
                new String[]{"java.lang.Integer", "int", "java.lang.Long", "long"}, 1)
                + hook(bridge, classloader, "media_count", "ProfileSpoofPosts", detail,
                new String[]{"java.lang.Integer", "int", "java.lang.Long", "long"}, 2)
                + hook(bridge, classloader, "is_verified", "ProfileSpoofVerified", detail,
                new String[]{"java.lang.Boolean", "boolean"}, 3);
        // Account tracking is reported separately because without selfId the getter hooks never
        // match any user.
        boolean account = trackAccount(classloader);
        hookHeaderViews();
        hookAvatarView();
        hookBioState(bridge, classloader, detail);
        // Healthy only when getters are hooked and the own account can be tracked.
        if (hooked > 0 && account) {
            FeatureStatusTracker.setHooked("ProfileSpoofer");
        }
        ModuleLog.line(TAG + ((hooked > 0 && account) ? "✅" : "❌") + " getters hooked=" + hooked + detail
                + ", account tracking=" + account);
    }

    /**
     * Holds TRUE on the current thread while the module calls setText or setImageDrawable itself,
     * so the setter hooks skip those calls instead of reposting apply and looping.
     */
    private static final ThreadLocal<Boolean> SETTING = new ThreadLocal<>();

    // The bio reaches the profile header through a state object built inside the
    // ProfileBioComponent composable; rewrite the bio argument of that state's constructor.
    private static void hookBioState(DexKitBridge bridge, ClassLoader classloader, StringBuilder detail) {
        try {
            Class<?> stateClass = null;
            // A cached class name avoids the DexKit search; a stale name that fails to load falls
            // through to the search below.
            if (DexKitCache.isCacheValid()) {
                String cached = DexKitCache.loadString(BIO_STATE_KEY);
                if (cached != null && !cached.isEmpty()) {
                    try { stateClass = Class.forName(cached, false, classloader); } catch (Throwable ignored) {}
                }
            }
            if (stateClass == null) {
                // Each matching composable's parameter types are tested with bioConstructor, and
                // the first type with a qualifying constructor becomes the state class.
                for (MethodData composable : DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .usingStrings(java.util.List.of(BIO_COMPOSABLE), StringMatchType.Contains, false)))) {
                    java.lang.reflect.Method instance;
                    try {
                        instance = composable.getMethodInstance(classloader);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    for (Class<?> param : instance.getParameterTypes()) {
                        if (bioConstructor(param) != null) { stateClass = param; break; }
                    }
                    if (stateClass != null) break;
                }
                if (stateClass != null) DexKitCache.saveString(BIO_STATE_KEY, stateClass.getName());
            }

            java.lang.reflect.Constructor<?> stateCtor = stateClass != null ? bioConstructor(stateClass) : null;
            if (stateCtor == null) {
                detail.append(", bio=not found");
                return;
            }

            // Constructors expose no names, so this relies on the parameter order: the second
            // String is the username, the third the bio, and the first reference argument after
            // the last String is cleared along with it.
            final Class<?>[] params = stateCtor.getParameterTypes();
            // Holds the indexes of the String parameters in order. For (String, int, String,
            // String, String, List, boolean...) it holds 0, 2, 3, 4, and lastString is 4.
            int[] strings = new int[params.length];
            int stringCount = 0, lastString = -1;
            for (int i = 0; i < params.length; i++) {
                if (params[i] == String.class) { strings[stringCount++] = i; lastString = i; }
            }
            // Ends as the first parameter after the last String that is neither primitive nor
            // Integer; in the example above that is index 5, the List. It stays -1 when no such
            // parameter exists, and then nothing is cleared.
            int nullable = -1;
            for (int i = lastString + 1; i < params.length; i++) {
                if (!params[i].isPrimitive() && params[i] != Integer.class) { nullable = i; break; }
            }
            final int[] stringArgs = java.util.Arrays.copyOf(strings, stringCount);
            // strings[1] and strings[2] always exist here because bioConstructor only accepts
            // constructors with at least four String parameters.
            final int bioArg = strings[2], usernameArg = strings[1], entitiesArg = nullable;

            XposedBridge.hookMethod(stateCtor, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (!FeatureFlags.profileSpoofer) return;
                    String bio = FeatureFlags.spoofBio;
                    String self = selfId;
                    // Needs both a configured bio and a known own id; until selfId is set, no
                    // state is rewritten.
                    if (bio == null || bio.isEmpty() || self == null) return;
                    JitGuard.tick(param.method);
                    boolean own = false;
                    // Any String argument equal to the own id marks the state as belonging to the
                    // own profile.
                    for (int arg : stringArgs) {
                        if (self.equals(param.args[arg])) { own = true; break; }
                    }
                    // Without the id, fall back to the known username while the own profile is in front.
                    if (!own) {
                        String real = realUsername;
                        // The fallback runs only on the main thread, where the view tree can be
                        // walked. It also requires the username argument to equal the username
                        // last read from the own title.
                        if (real == null || !real.equals(param.args[usernameArg])
                                || Looper.myLooper() != Looper.getMainLooper() || !ownProfileInFront()) return;
                    }
                    // Rewriting the arguments before the constructor runs builds the state object
                    // with the spoofed bio. The reference argument after the strings is nulled so
                    // its original value is not kept beside the replaced text.
                    param.args[bioArg] = bio;
                    if (entitiesArg >= 0) param.args[entitiesArg] = null;
                }
            });
            detail.append(", bio=").append(stateClass.getName()).append(" arg ").append(bioArg);
        } catch (Throwable t) {
            detail.append(", bio=").append(t);
        }
    }

    /**
     * The state constructor: one with four or more String and five or more boolean parameters.
     */
    private static java.lang.reflect.Constructor<?> bioConstructor(Class<?> clazz) {
        if (clazz.isPrimitive() || clazz.isInterface() || clazz.getName().startsWith("java")
                || clazz.getName().startsWith("android")) return null;
        for (java.lang.reflect.Constructor<?> ctor : clazz.getDeclaredConstructors()) {
            int strings = 0, booleans = 0;
            for (Class<?> param : ctor.getParameterTypes()) {
                if (param == String.class) strings++;
                else if (param == boolean.class) booleans++;
            }
            if (strings >= 4 && booleans >= 5) return ctor;
        }
        return null;
    }

    /**
     * Finds zero-argument instance getters on the user class that return one of the given types
     * and use key.hashCode() as a numeric constant. It hooks each one with the same callback and
     * returns how many were hooked. Each return type is searched separately, so an int getter and
     * a long getter can both be hooked. Any failure is written to detail and counts as zero.
     */
    private static int hook(DexKitBridge bridge, ClassLoader classloader, String key, String bucket,
                            StringBuilder detail, String[] returns, int flag) {
        try {
            java.util.List<java.lang.reflect.Method> methods = DexKitCache.isCacheValid()
                    ? DexKitCache.loadMethods(bucket, classloader) : null;
            if (methods == null || methods.isEmpty()) {
                methods = new java.util.ArrayList<>();
                for (String ret : returns) {
                    for (MethodData data : DexKitQueryCache.findMethod(bridge, FindMethod.create()
                            .matcher(MethodMatcher.create().declaredClass(USER).paramCount(0)
                                    .returnType(ret).usingNumbers(key.hashCode())))) {
                        java.lang.reflect.Method m = data.getMethodInstance(classloader);
                        // Static methods are dropped because the callback checks thisObject
                        // against the own id.
                        if (!Modifier.isStatic(m.getModifiers())) methods.add(m);
                    }
                }
                if (!methods.isEmpty()) DexKitCache.saveMethods(bucket, methods);
            }

            XC_MethodHook spoof = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.profileSpoofer) return;
                    // The boxed type follows the getter's declared return type, so a long getter
                    // receives a Long and an int getter an Integer.
                    Object value = spoofed(flag, ((java.lang.reflect.Method) param.method).getReturnType());
                    // Only the own user's object is changed, and every other user keeps the real
                    // value. A null from spoofed leaves the result untouched.
                    if (value != null && isSelf(param.thisObject)) param.setResult(value);
                }
            };
            for (java.lang.reflect.Method m : methods) {
                XposedBridge.hookMethod(m, spoof);
                detail.append(", ").append(key).append("=").append(m.getName()).append("()")
                        .append(m.getReturnType().getSimpleName());
            }
            if (methods.isEmpty()) detail.append(", ").append(key).append("=not found");
            return methods.size();
        } catch (Throwable t) {
            detail.append(", ").append(key).append("=").append(t);
            return 0;
        }
    }

    private static Object spoofed(int flag, Class<?> returnType) {
        // Flag 3 yields TRUE only when verified spoofing is on and otherwise null, so the real
        // verified state is never forced off.
        if (flag == 3) return FeatureFlags.spoofVerified ? Boolean.TRUE : null;
        // Flags 0 and 1 read followers and following, and any other flag reads posts. For example,
        // flag 1 with spoofFollowing 250 on a long getter returns Long 250.
        int value = flag == 0 ? FeatureFlags.spoofFollowers
                : flag == 1 ? FeatureFlags.spoofFollowing : FeatureFlags.spoofPosts;
        // A negative setting means that count is not spoofed.
        if (value < 0) return null;
        return returnType == long.class || returnType == Long.class ? (long) value : (Object) value;
    }

    private static boolean isSelf(Object user) {
        String self = selfId;
        return self != null && user != null && self.equals(userId(user));
    }

    /**
     * On the first call, picks the first non-static final String field of the given object whose
     * current value is all digits. The choice is stored in idField under the class lock and then
     * used to read every later object. Returns null when no field qualifies or the read fails.
     */
    private static String userId(Object user) {
        Field field = idField;
        if (field == null) {
            if (idFieldSearched) return null;
            synchronized (ProfileSpoofHook.class) {
                if (idField == null && !idFieldSearched) {
                    // Identify the id field by its value, a numeric string, not by its name.
                    for (Field f : SafeReflect.fields(user.getClass())) {
                        if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())
                                || !Modifier.isFinal(f.getModifiers())) continue;
                        try {
                            f.setAccessible(true);
                            Object value = f.get(user);
                            if (value instanceof String && ((String) value).matches("\\d+")) {
                                idField = f;
                                break;
                            }
                        } catch (Throwable ignored) {}
                    }
                    if (idField != null) ModuleLog.line(TAG + "user id field=" + idField.getName());
                }
                field = idField;
            }
            if (field == null) return null;
        }
        try {
            return (String) field.get(user);
        } catch (Throwable t) {
            return null;
        }
    }

    // The own account id is the numeric tail of the session token in a fragment's arguments.
    private static final String TOKEN = "IgSessionManager.SESSION_TOKEN_KEY";

    /**
     * Hooks Fragment.performResume, so that each resumed fragment whose arguments Bundle has a
     * String under TOKEN updates selfId. Returns false when the Fragment class or its methods
     * cannot be found.
     */
    private static boolean trackAccount(ClassLoader classloader) {
        try {
            Class<?> fragment = Class.forName("androidx.fragment.app.Fragment", false, classloader);
            java.lang.reflect.Method resume = fragment.getDeclaredMethod("performResume");
            java.lang.reflect.Method getArguments = fragment.getMethod("getArguments");
            XposedBridge.hookMethod(resume, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    try {
                        Object args = getArguments.invoke(param.thisObject);
                        if (!(args instanceof Bundle)) return;
                        Object token = ((Bundle) args).get(TOKEN);
                        if (!(token instanceof String)) return;
                        String raw = (String) token;
                        // The id is the text after the last colon, so a token ending in ":12345"
                        // yields "12345". A token without a colon is used whole, because
                        // lastIndexOf returns -1.
                        String id = raw.substring(raw.lastIndexOf(':') + 1);
                        // Values that are not all digits are ignored, and only a change is written
                        // and logged, so repeated resumes of the same account stay quiet.
                        if (id.matches("\\d+") && !id.equals(selfId)) {
                            selfId = id;
                            ModuleLog.line(TAG + "own account resolved");
                        }
                    } catch (Throwable ignored) {}
                }
            });
            return true;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ account tracking: " + t);
            return false;
        }
    }

    /**
     * A weak-keyed set of tab avatar views that already have a layout listener, so each view gets
     * exactly one listener and detached views can still be collected.
     */
    private static final Set<ImageView> TAB_WATCHED = Collections.newSetFromMap(new WeakHashMap<>());

    private static void hookHeaderViews() {
        // Re-apply the overlay after the app sets text on one of the profile header views.
        XC_MethodHook apply = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Ignores text set by the module's own setText helper.
                if (SETTING.get() == Boolean.TRUE) return;
                TextView view = (TextView) param.thisObject;
                int id = view.getId();
                // With the spoofer off, only the module's badge comes off the title.
                if (!FeatureFlags.profileSpoofer) {
                    if (titleId != 0 && id == titleId) badge(view, false);
                    return;
                }
                // NO_ID is -1, the same value resolveIds stores for a missing followers view, so
                // it must be rejected before the id comparison below.
                if (id == View.NO_ID) return;
                // followersId is written last by resolveIds and is never 0 afterwards, so it
                // doubles as the marker that ids are resolved.
                if (followersId == 0) resolveIds(view);
                if (id != followersId && id != followingId && id != titleId
                        && id != nameId && id != nameAltId && id != bioTextId) return;
                JitGuard.tick(param.method);
                // Posting defers apply until the app's current setText call and its caller have
                // returned, so the module's text is written after the app's.
                view.post(() -> apply(view));
            }
        };
        // hookAllMethods covers every setText overload with the same callback.
        XposedBridge.hookAllMethods(TextView.class, "setText", apply);
    }

    private static void hookAvatarView() {
        // Watch both the drawable and the bitmap entry points.
        XC_MethodHook onAvatarSet = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (!FeatureFlags.profileSpoofer || SETTING.get() == Boolean.TRUE) return;
                String path = FeatureFlags.spoofAvatar;
                if (path == null || path.isEmpty()) return;
                ImageView view = (ImageView) param.thisObject;
                int id = view.getId();
                if (id == View.NO_ID) return;
                if (followersId == 0) resolveIds(view);
                // The bottom-nav tab avatar is kept in sync separately.
                if (id == tabAvatarId && tabAvatarId != 0) {
                    watchTabAvatar(view);
                    return;
                }
                if (id != avatarId) return;
                JitGuard.tick(param.method);
                // applyAvatar returns false when the view is not yet attached or shown, or the own
                // profile is not visible. One posted retry covers a drawable set before the view
                // is in place.
                if (!applyAvatar(view)) view.post(() -> applyAvatar(view));
            }
        };
        XposedBridge.hookAllMethods(ImageView.class, "setImageDrawable", onAvatarSet);
        XposedBridge.hookAllMethods(ImageView.class, "setImageBitmap", onAvatarSet);
    }

    /**
     * Looks up every header, title, chevron and avatar id by name in the host package;
     * getIdentifier returns 0 for any name that does not exist. followersId is set last, to -1 if
     * missing, so after one call the callers' followersId == 0 checks skip further lookups.
     */
    private static void resolveIds(View view) {
        Resources res = view.getResources();
        String pkg = view.getContext().getPackageName();
        followingId = res.getIdentifier("profile_header_familiar_following_value", "id", pkg);
        titleId = res.getIdentifier("action_bar_title", "id", pkg);
        chevronId = res.getIdentifier("action_bar_title_chevron", "id", pkg);
        nameId = res.getIdentifier("profile_header_full_name_above_vanity", "id", pkg);
        nameAltId = res.getIdentifier("profile_header_full_name", "id", pkg);
        bioTextId = res.getIdentifier("profile_header_bio_text", "id", pkg);
        avatarId = res.getIdentifier("row_profile_header_imageview", "id", pkg);
        tabAvatarId = res.getIdentifier("tab_avatar", "id", pkg);
        int followersValueId = res.getIdentifier("profile_header_familiar_followers_value", "id", pkg);
        followersId = followersValueId != 0 ? followersValueId : -1;
    }

    /** Whether the own-profile title chevron is visible anywhere in the view's window. */
    private static boolean ownProfileShown(View anyOurView) {
        // Without a resolved chevron id the own profile is never considered shown.
        if (chevronId == 0) return false;
        // Depth-first walk from the root view. A hidden node is skipped with its whole subtree,
        // because isShown is false for every descendant of a hidden view.
        ArrayDeque<View> stack = new ArrayDeque<>();
        stack.push(anyOurView.getRootView());
        while (!stack.isEmpty()) {
            View node = stack.pop();
            if (!node.isShown()) continue;
            if (node.getId() == chevronId && onScreen(node)) return true;
            if (node instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) node;
                for (int i = 0; i < group.getChildCount(); i++) stack.push(group.getChildAt(i));
            }
        }
        return false;
    }

    private static boolean onScreen(View view) {
        android.graphics.Rect rect = new android.graphics.Rect();
        // A view counts only when it and its ancestors are visible and part of it, with positive
        // width and height, lies in the visible window area.
        return view.isShown() && view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0;
    }

    /** Whether the view shares its header row with the chevron, i.e. it is the profile's own title. */
    private static boolean besideChevron(View title) {
        android.view.ViewParent parent = title.getParent();
        // Climbs at most five ancestor levels. The first ancestor that contains a chevron decides,
        // and both the chevron and the title must be on screen.
        for (int i = 0; i < 5 && parent instanceof ViewGroup; i++, parent = parent.getParent()) {
            View chevron = ((ViewGroup) parent).findViewById(chevronId);
            if (chevron != null) return onScreen(chevron) && onScreen(title);
        }
        return false;
    }

    /**
     * The spoofed username last written to the title, so apply can tell its own text from the real
     * one.
     */
    private static volatile String appliedUsername;
    /**
     * The real username as last read from the own title; the bio hook also uses it as its fallback
     * match.
     */
    private static volatile String realUsername;
    public static String knownUsername() { return realUsername; }

    private static void apply(TextView view) {
        try {
            // Runs on the UI thread and does nothing unless the view is attached, shown and in a
            // window where the own-profile chevron is visible. The view id then decides which
            // setting is written.
            if (!view.isAttachedToWindow() || !view.isShown() || !ownProfileShown(view)) return;
            int id = view.getId();

            if (id == titleId) {
                if (!besideChevron(view)) {
                    // Not the own profile's title: drop the badge and leave the text alone.
                    badge(view, false);
                    return;
                }
                // Remember the real username unless the title already shows the spoofed one.
                String spoof = FeatureFlags.spoofUsername;
                CharSequence current = view.getText();
                // Example: the title shows the real "user_a" and the spoof is "user_b", so
                // realUsername becomes "user_a". On the next pass the title shows "user_b", which
                // equals the spoof, so "user_a" is kept.
                if (current != null && current.length() > 0
                        && !current.toString().equals(spoof) && !current.toString().equals(appliedUsername)) {
                    realUsername = current.toString();
                }
                if (spoof != null && !spoof.isEmpty()) { appliedUsername = spoof; setText(view, spoof); }
                // The badge follows spoofVerified on the own title each time, so it is removed
                // when the setting is turned off.
                badge(view, FeatureFlags.spoofVerified);
                // Brings name, bio and avatar in the same window in line whenever the own title is
                // processed.
                applyHeader(view.getRootView());
                return;
            }

            if (id == nameId || id == nameAltId) {
                String spoof = FeatureFlags.spoofName;
                if (spoof != null && !spoof.isEmpty()) setText(view, spoof);
                return;
            }

            if (id == bioTextId) {
                String spoof = FeatureFlags.spoofBio;
                if (spoof != null && !spoof.isEmpty()) setText(view, spoof);
                return;
            }

            // Only the followers and following views reach this point. followersId selects the
            // followers setting and any other id the following setting.
            int mode = id == followersId ? FeatureFlags.spoofFollowers : FeatureFlags.spoofFollowing;
            if (mode < 0) return;

            // A negative setting returned above and leaves the real count. Otherwise the count is
            // shown in short form, so 12345 becomes 12.3K.
            setText(view, shortCount(mode));
        } catch (Throwable ignored) {}
    }

    private static void setText(TextView view, String text) {
        // contentEquals on the current text skips writes that would change nothing.
        if (text.contentEquals(view.getText())) return; // already shown
        SETTING.set(Boolean.TRUE);
        // SETTING is removed in finally, so a failing setText cannot leave the guard on and
        // silence later hook calls on this thread.
        try { view.setText(text); } finally { SETTING.remove(); }
    }

    private static void applyHeader(View root) {
        // Only views that already show text are rewritten, so an empty field is not filled before
        // the app populates it.
        int[] textIds = {nameId, nameAltId, bioTextId};
        for (int id : textIds) {
            if (id == 0) continue;
            View view = root.findViewById(id);
            if (view instanceof TextView && ((TextView) view).getText() != null
                    && ((TextView) view).getText().length() > 0) {
                apply((TextView) view);
            }
        }
        String avatar = FeatureFlags.spoofAvatar;
        if (avatarId != 0 && avatar != null && !avatar.isEmpty()) {
            View view = root.findViewById(avatarId);
            if (view instanceof ImageView) applyAvatar((ImageView) view);
        }
    }

    // The real drawable of each tab avatar, restored once the own profile leaves the screen.
    private static final java.util.Map<ImageView, Drawable> TAB_REAL = new WeakHashMap<>();

    private static void watchTabAvatar(ImageView view) {
        // The drawable the app just set is recorded as the real one, unless it is the module's own
        // CircleDrawable.
        Drawable current = view.getDrawable();
        if (!(current instanceof SpoofAvatar.CircleDrawable)) TAB_REAL.put(view, current);
        if (TAB_WATCHED.add(view)) {
            // The listener re-syncs on every layout pass of the window, which is how the tab
            // avatar switches back when the own profile leaves the screen.
            view.getViewTreeObserver().addOnGlobalLayoutListener(() -> syncTabAvatar(view));
        }
        // The posted sync applies the current state right away, without waiting for the next
        // layout.
        view.post(() -> syncTabAvatar(view));
    }

    private static void syncTabAvatar(ImageView view) {
        try {
            if (!view.isAttachedToWindow()) return;
            String spoof = FeatureFlags.spoofAvatar;
            // Spoof only while the own profile is on screen; otherwise restore the real drawable.
            boolean wanted = FeatureFlags.profileSpoofer && spoof != null && !spoof.isEmpty()
                    && ownProfileShown(view);
            // wanted is compared with the current state, and only a mismatch changes the drawable,
            // so repeated layout passes cost a tree walk but no redraw.
            boolean spoofed = view.getDrawable() instanceof SpoofAvatar.CircleDrawable;
            if (wanted && !spoofed) {
                android.graphics.Bitmap bitmap = SpoofAvatar.bitmap(spoof);
                if (bitmap == null) return;
                // The real drawable is saved again just before it is replaced, so the latest real
                // image is the one restored.
                TAB_REAL.put(view, view.getDrawable());
                SETTING.set(Boolean.TRUE);
                try { view.setImageDrawable(new SpoofAvatar.CircleDrawable(bitmap)); } finally { SETTING.remove(); }
            } else if (!wanted && spoofed) {
                SETTING.set(Boolean.TRUE);
                try { view.setImageDrawable(TAB_REAL.get(view)); } finally { SETTING.remove(); }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns false only when the view is not ready, which tells the caller to post one retry. A
     * missing bitmap or any exception returns true, so no retry follows.
     */
    private static boolean applyAvatar(ImageView view) {
        try {
            if (!view.isAttachedToWindow() || !view.isShown() || !ownProfileShown(view)) return false;
            android.graphics.Bitmap bitmap = SpoofAvatar.bitmap(FeatureFlags.spoofAvatar);
            if (bitmap == null) return true;
            Drawable current = view.getDrawable();
            // A CircleDrawable that already holds the same Bitmap instance is left in place
            // instead of being rebuilt on every set call.
            if (current instanceof SpoofAvatar.CircleDrawable
                    && ((SpoofAvatar.CircleDrawable) current).bitmap == bitmap) return true;
            SETTING.set(Boolean.TRUE);
            try { view.setImageDrawable(new SpoofAvatar.CircleDrawable(bitmap)); } finally { SETTING.remove(); }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Re-applies the overlays to the profile currently on screen. */
    public static void refreshNow() {
        // Work is posted to the decor view so it runs on the UI thread. It returns early when
        // there is no current activity, window or decor view.
        try {
            Activity activity = UIHookManager.getCurrentActivity();
            View root = activity != null && activity.getWindow() != null
                    ? activity.getWindow().peekDecorView() : null;
            if (root == null) return;
            root.post(() -> {
                if (followersId == 0) resolveIds(root);
                // The title is found through the chevron's parent, so only the title beside the
                // chevron is touched.
                View chevron = chevronId != 0 ? root.findViewById(chevronId) : null;
                if (chevron != null) {
                    android.view.ViewParent parent = chevron.getParent();
                    if (parent instanceof ViewGroup) {
                        View title = ((ViewGroup) parent).findViewById(titleId);
                        if (title instanceof TextView && FeatureFlags.profileSpoofer) apply((TextView) title);
                        // With the spoofer off, only the module's badge comes off the own title.
                        else if (title instanceof TextView) badge((TextView) title, false);
                    }
                }
                if (!FeatureFlags.profileSpoofer) return;
                for (int id : new int[]{followersId, followingId}) {
                    // 0 means unresolved and -1 means the followers view is missing; both are
                    // skipped.
                    if (id == 0 || id == -1) continue;
                    View view = root.findViewById(id);
                    if (view instanceof TextView) apply((TextView) view);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Whether the current activity's window shows the own profile. */
    private static boolean ownProfileInFront() {
        try {
            Activity activity = UIHookManager.getCurrentActivity();
            View root = activity != null && activity.getWindow() != null
                    ? activity.getWindow().peekDecorView() : null;
            if (root == null) return false;
            // Ids are resolved here as well, because the bio hook can fire before any hooked view
            // has resolved them.
            if (followersId == 0) resolveIds(root);
            return ownProfileShown(root);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Below 10,000 the full number is formatted with the default locale's grouping, so 9999 gives
     * 9,999 in an English locale. From there to 999,999 it is thousands with K, and above that
     * millions with M: 12345 gives 12.3K, 150000 gives 150K and 2500000 gives 2.5M. Negative
     * values take the first branch.
     */
    public static String shortCount(int value) {
        if (value < 10_000) return NumberFormat.getIntegerInstance().format(value);
        if (value < 1_000_000) return trim(value / 1_000.0) + "K";
        return trim(value / 1_000_000.0) + "M";
    }

    private static String trim(double value) {
        // Values of 100 or more are truncated to whole numbers, so 999.999 gives 999. Smaller
        // values are rounded down to one decimal with a US decimal point, so 12.39 gives 12.3.
        String text = value >= 100 ? String.valueOf((long) value)
                : String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // A trailing .0 is dropped, so 1.0 gives 1 and 1,000,000 shows as 1M.
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private static void badge(TextView view, boolean verified) {
        // Index 2 of the relative compound drawables is the end slot. Nothing happens when the
        // badge is already in the wanted state, and only a VerifiedBadge is ever removed, never
        // another end drawable.
        Drawable[] compound = view.getCompoundDrawablesRelative();
        boolean present = compound[2] instanceof VerifiedBadge;
        if (verified == present) return;
        if (verified) {
            // Size and padding scale with the text size: 40px text gives a 34px badge and 8px
            // padding. The other three slots are passed through unchanged.
            int size = Math.round(view.getTextSize() * 0.85f);
            Drawable drawable = new VerifiedBadge();
            drawable.setBounds(0, 0, size, size);
            view.setCompoundDrawablePadding(Math.round(view.getTextSize() * 0.2f));
            view.setCompoundDrawablesRelative(compound[0], compound[1], drawable, compound[3]);
        } else {
            view.setCompoundDrawablesRelative(compound[0], compound[1], null, compound[3]);
        }
    }

    // A blue scalloped circle with a white check mark.
    public static final class VerifiedBadge extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);

        public VerifiedBadge() {
            fill.setColor(0xFF0095F6);
            check.setColor(0xFFFFFFFF);
            check.setStyle(Paint.Style.STROKE);
            check.setStrokeCap(Paint.Cap.ROUND);
            check.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // The radius comes from the smaller side, so the shape fits non-square bounds. With
            // 34px bounds, r is 17.
            float r = Math.min(b.width(), b.height()) / 2f;
            Path star = new Path();
            // Draws 33 points in steps of pi/16 around the full circle, alternating between radius
            // r and 0.86r, which gives 16 outer tips. Point 32 repeats the angle of point 0.
            for (int i = 0; i <= 32; i++) {
                double angle = i * Math.PI / 16;
                float radius = i % 2 == 0 ? r : r * 0.86f;
                float x = cx + (float) (radius * Math.cos(angle));
                float y = cy + (float) (radius * Math.sin(angle));
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            canvas.drawPath(star, fill);
            // The check stroke is 20% of the radius, so r 17 gives 3.4px, and the mark coordinates
            // are fractions of r so it scales with the bounds.
            check.setStrokeWidth(r * 0.2f);
            Path mark = new Path();
            mark.moveTo(cx - 0.38f * r, cy + 0.02f * r);
            mark.lineTo(cx - 0.10f * r, cy + 0.30f * r);
            mark.lineTo(cx + 0.40f * r, cy - 0.28f * r);
            canvas.drawPath(mark, check);
        }

        /**
         * Alpha applies to both paints, so the circle and the check fade together.
         */
        @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); check.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        /**
         * Reported as translucent because pixels outside the scalloped shape stay transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
