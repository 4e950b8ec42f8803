/*
 * Adds a coloured "follows you" or "not following you" label to the header name on the host app's
 * profile screen. install finds two methods, from a saved cache or a DexKit search: the profile
 * fragment's user-updated callback and the user model's followed_by getter. It then hooks that
 * callback and every Fragment.onResume, so apply runs for the profile fragment, which is also kept
 * weakly in lastFragment. apply takes the value from the getter, then from RESULTS, which callers
 * outside this class fill through onFollowResult, else it retries once later. The label goes
 * either after a separator in the visible name TextView or alone in a header name view, and a
 * layout listener puts it back whenever the text is relaid out.
 */
package ps.reso.instaeclipse.mods.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

/**
 * All state is static, so whichever instance runs install sets the getter and the hooks that every
 * later call shares.
 */
public class ProfileFollowsYouHook {

    private static final String TAG      = "(InstaEclipse | FollowsYou): ";
    /**
     * label() finds earlier labels by matching this separator plus the message, so changing it
     * stops already shown suffixes from being recognised.
     */
    private static final String MARK     = " \u00B7 ";
    /**
     * Used three ways: as the declared class in the DexKit search, for the exact name check on
     * hook arguments, and for the superclass walk in the onResume hook.
     */
    private static final String FRAGMENT = "com.instagram.profile.fragment.UserDetailFragment";
    private static final String VIEW_MODEL = "com.instagram.profile.fragment.UserDetailViewModel";
    private static final String USER     = "com.instagram.user.model.User";

    /** Green and red label colours. */
    private static final int COLOR_FOLLOWS     = 0xFF34C759;
    private static final int COLOR_NOT_FOLLOWS = 0xFFFF453A;

    /**
     * Cache of follow-check results, keyed by a user identifier string. Read back
     * whenever a profile fragment's user model is labelled.
     */
    private static final Map<String, Boolean> RESULTS = new ConcurrentHashMap<>();

    /**
     * Stays null if install returns early. In that case no hook is installed and lastFragment is
     * never set, so apply and followedBy are never reached.
     */
    private static Method followedByGetter;
    /**
     * Volatile because the hooks write it on the main thread while onFollowResult may read it on
     * another thread. The weak reference does not keep a closed fragment alive.
     */
    private static volatile WeakReference<Object> lastFragment;

    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            // The cache is read only when it reports itself valid. If either method is missing,
            // both are searched again.
            Method onUserUpdated = DexKitCache.isCacheValid() ? DexKitCache.loadMethod("FollowsYou_onUserUpdated", cl) : null;
            Method followedBy = DexKitCache.isCacheValid() ? DexKitCache.loadMethod("FollowsYou_followedBy", cl) : null;
            followedByGetter = followedBy;

            if (onUserUpdated == null || followedBy == null) {
                List<MethodData> onUserUpdatedData = DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .declaredClass(FRAGMENT)
                                .usingStrings("UserDetailFragment.onUserUpdated")));

                List<MethodData> followedByData = DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .declaredClass(USER)
                                .paramCount(0)
                                .returnType("java.lang.Boolean")
                                .usingEqStrings(List.of("followed_by"))));

                // Needs at least one callback match, and the first one is used. Needs exactly one
                // followed_by getter. Otherwise it logs both counts and installs no hook.
                if (onUserUpdatedData.isEmpty() || followedByData.size() != 1) {
                    ModuleLog.line(TAG + "❌ onUserUpdated=" + onUserUpdatedData.size() + " followed_by=" + followedByData.size());
                    return;
                }

                onUserUpdated = onUserUpdatedData.get(0).getMethodInstance(cl);
                followedBy = followedByData.get(0).getMethodInstance(cl);
                followedByGetter = followedBy;

                // Saved so that a later start can skip the DexKit search.
                DexKitCache.saveMethod("FollowsYou_onUserUpdated", onUserUpdated);
                DexKitCache.saveMethod("FollowsYou_followedBy", followedBy);
            }

            // Make the getter callable via reflection.
            followedBy.setAccessible(true);

            // Label the profile whenever the fragment's user is updated.
            XposedBridge.hookMethod(onUserUpdated, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    // The flag is read on every call, so switching the feature off stops labelling
                    // without removing the hook.
                    if (!FeatureFlags.profileFollowsYouLabel) return;
                    Object fragment = param.thisObject;
                    // When the hooked method has no instance, the arguments are scanned for the
                    // fragment by exact class name. The last matching argument wins.
                    if (fragment == null) {
                        for (Object arg : param.args) {
                            if (arg != null && arg.getClass().getName().equals(FRAGMENT)) {
                                fragment = arg;
                            }
                        }
                    }
                    if (fragment == null) return;
                    lastFragment = new WeakReference<>(fragment);
                    apply(fragment, null);
                }
            });

            // Re-apply the label when a profile fragment resumes.
            XC_MethodHook onResume = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.profileFollowsYouLabel) return;
                    Object fragment = param.thisObject;
                    Class<?> c = fragment.getClass();
                    while (c != null && c != Object.class) {
                        if (c.getName().equals(FRAGMENT)) {
                            lastFragment = new WeakReference<>(fragment);
                            final View root;
                            try {
                                root = (View) fragment.getClass().getMethod("getView").invoke(fragment);
                                if (root == null) return;
                            } catch (Throwable t) { return; }
                            // Posted through the root view, so apply runs on the main thread after
                            // 700 ms. It passes null, so apply works out the value again.
                            root.postDelayed(() -> apply(fragment, null), 700L);
                            return;
                        }
                        c = c.getSuperclass();
                    }
                }
            };
            // The class is loaded through the host's class loader, so the hook lands on the
            // Fragment class the host itself uses.
            XposedHelpers.findAndHookMethod(cl.loadClass("androidx.fragment.app.Fragment"), "onResume", onResume);

            ModuleLog.line(TAG + "✅ Hooked " + onUserUpdated.getName() + " / followed_by " + followedBy.getName());
            FeatureStatusTracker.setHooked("ProfileFollowsYou");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /**
     * Stores the result even when no profile is open, so cachedResult can find it later. The
     * on-screen label changes only if the remembered fragment still exists and its user passes
     * sameUser.
     */
    public static void onFollowResult(final String userKey, final boolean followsYou) {
        if (!FeatureFlags.profileFollowsYouLabel || userKey == null) return;

        RESULTS.put(userKey, followsYou);

        // The volatile field is read once into a local, so the null check and get() use the same
        // reference.
        WeakReference<Object> ref = lastFragment;
        final Object fragment = ref != null ? ref.get() : null;
        if (fragment == null) return;

        // Views may only be changed on the main thread, so the check and the label update are
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Only update if the fragment's current user is the one this result belongs to.
                Object vm = fieldOfType(fragment, VIEW_MODEL);
                Object user = vm != null ? fieldOfType(vm, USER) : null;
                if (user != null && sameUser(user, userKey)) {
                    apply(fragment, followsYou);
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ follow result: " + t);
            }
        });
    }

    /**
     * Sources are tried in order: the passed value, then the followed_by getter, then RESULTS. Any
     * failure is logged and leaves the views as they are.
     */
    private static void apply(Object fragment, Boolean followsYou) {
        try {
            View root = (View) fragment.getClass().getMethod("getView").invoke(fragment);
            if (root == null) return;

            if (followsYou == null) followsYou = followedBy(fragment);
            if (followsYou == null) followsYou = cachedResult(fragment);

            // No value yet: retry shortly from the cached results.
            if (followsYou == null) {
                // The retry reads only RESULTS, not the getter. If it still finds nothing, there
                // is no further retry.
                root.postDelayed(() -> {
                    Boolean retry = cachedResult(fragment);
                    if (retry != null) apply(fragment, retry);
                }, 1500L);
                return;
            }

            boolean follows = followsYou;
            Context ctx = root.getContext();
            // The view ids are looked up by name in the host package at run time. An id of 0 means
            // the host has no such resource.
            String[] names = { "profile_header_full_name_above_vanity", "profile_header_full_name" };

            // Append the label to the first visible, non-empty header name TextView.
            for (String name : names) {
                int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
                View v = id != 0 ? root.findViewById(id) : null;
                if (!(v instanceof TextView)) continue;
                TextView tv = (TextView) v;
                if (tv.getVisibility() != View.VISIBLE
                        || tv.getText() == null || tv.getText().length() == 0) continue;

                label(tv, follows);
                // Re-apply the label after each layout change, registering the listener only once per view.
                boolean watching = tv.getTag(R.id.ie_follows_you_tag) != null;
                // The tag holds the latest value, which the listener reads.
                tv.setTag(R.id.ie_follows_you_tag, follows);
                if (!watching) {
                    // Posting defers setText until after the current layout pass.
                    tv.addOnLayoutChangeListener((vv, l1, t1, r1, b1, l2, t2, r2, b2) -> vv.post(() -> {
                        if (FeatureFlags.profileFollowsYouLabel)
                            label((TextView) vv, (Boolean) vv.getTag(R.id.ie_follows_you_tag));
                    }));
                }
                return;
            }

            // Otherwise show the label alone in the first header name TextView found.
            for (String name : names) {
                int id = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
                View v = id != 0 ? root.findViewById(id) : null;
                if (v instanceof TextView) {
                    standalone((TextView) v, follows);
                    return;
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ apply: " + t);
        }
    }

    /**
     * Replaces the view's whole text. The message is coloured and shown at 80% size across its
     * full length.
     */
    private static void standalone(TextView tv, boolean followsYou) {
        String msg = I18n.t(tv.getContext(),
                followsYou ? R.string.ig_profile_follows_you : R.string.ig_profile_not_following_you);
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
        ssb.setSpan(new ForegroundColorSpan(followsYou ? COLOR_FOLLOWS : COLOR_NOT_FOLLOWS),
                0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(0.8f), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);
        tv.setVisibility(View.VISIBLE);
    }

    /** Looks up a previously captured result by the fragment's current user model. */
    private static Boolean cachedResult(Object fragment) {
        try {
            Object vm = fieldOfType(fragment, VIEW_MODEL);
            Object user = vm != null ? fieldOfType(vm, USER) : null;
            if (user == null) return null;
            for (Map.Entry<String, Boolean> e : RESULTS.entrySet()) {
                if (sameUserStrict(user, e.getKey())) return e.getValue();
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /** Strict variant for reading a result: requires one of the user's string fields to match the key. */
    private static boolean sameUserStrict(Object user, String userKey) {
        // A field holding null never matches, because userKey.equals(null) is false.
        for (Class<?> c = user.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (f.getType() != String.class) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    if (userKey.equals(f.get(user))) return true;
                } catch (Throwable ignored) { }
            }
        }
        return false;
    }

    /**
     * Example: the text is "Name" and followsYou is true, giving "Name · <follows message>". If a
     * later call passes false, that suffix is removed first and the not-following suffix is
     * appended instead. The messages are localised, so they are fetched again on each call.
     */
    private static void label(TextView tv, boolean followsYou) {
        CharSequence existing = tv.getText();
        if (existing == null || existing.length() == 0) return;

        String followsMsg    = I18n.t(tv.getContext(), R.string.ig_profile_follows_you);
        String notFollowsMsg = I18n.t(tv.getContext(), R.string.ig_profile_not_following_you);

        String current = existing.toString();
        String suffix = MARK + (followsYou ? followsMsg : notFollowsMsg);
        String other = MARK + (followsYou ? notFollowsMsg : followsMsg);
        // The same suffix already present stops the call. The layout listener calls this again
        // after every relayout, and setText itself can trigger one, so without this check the
        // suffix would be appended on each pass.
        if (current.endsWith(suffix)) {
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(existing);
        // The opposite suffix, shown from a stale value, is replaced by the fresh one.
        if (current.endsWith(other)) ssb.delete(ssb.length() - other.length(), ssb.length());
        // The spans cover only the appended suffix. Spans already on the name are carried over by
        // the builder copy.
        int start = ssb.length();
        ssb.append(suffix);
        ssb.setSpan(new ForegroundColorSpan(followsYou ? COLOR_FOLLOWS : COLOR_NOT_FOLLOWS),
                start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(0.8f), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ssb);
    }

    /**
     * More lenient than sameUserStrict. It returns true if any non-null, non-static String field
     * equals the key. It also returns true when the user has no such field holding a value at all.
     * For example, a user whose String fields are all null matches every key, while a user with id
     * "5" does not match key "7".
     */
    private static boolean sameUser(Object user, String userKey) {
        boolean sawId = false;
        for (Class<?> c = user.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (f.getType() != String.class) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(user);
                    if (v == null) continue;
                    sawId = true;
                    if (userKey.equals(v)) return true;
                } catch (Throwable ignored) { }
            }
        }
        return !sawId;
    }

    /**
     * Returns null when the view model or user is absent, or when the getter returns anything
     * other than a Boolean, such as null.
     */
    private static Boolean followedBy(Object fragment) throws Exception {
        Object vm   = fieldOfType(fragment, VIEW_MODEL);
        Object user = vm != null ? fieldOfType(vm, USER) : null;
        if (user == null) return null;
        Object v = followedByGetter.invoke(user);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    /**
     * Matches the exact declared type name, not subtypes, and walks up the superclass chain.
     * Fields of that type holding null are skipped, so a later field of the same type may be the
     * one returned.
     */
    private static Object fieldOfType(Object owner, String typeName) throws IllegalAccessException {
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (!f.getType().getName().equals(typeName)) continue;
                f.setAccessible(true);
                Object v = f.get(owner);
                if (v != null) return v;
            }
        }
        return null;
    }
}
