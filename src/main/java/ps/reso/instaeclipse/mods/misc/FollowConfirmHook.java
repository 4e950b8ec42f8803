/*
 * Holds each outgoing follow in the host app until the user confirms it in a dialog, then either
 * replays the held call or rolls the follow back. install first resolves the static follow sender
 * through DexKit or its cache, hooks it, then looks up optional helpers (status setter, reset
 * method, status getter, status event and bus) that later steps read from static fields. Three
 * entry points are hooked: the sender, the data-source follow method and View.performClick for the
 * profile-header button. Each one stops the original call and posts confirm to the main thread,
 * where confirmation replays the call and cancellation undoes it. During a replay, REPLAYING and
 * replayingClick let the replayed call pass through the hooks without prompting again.
 */
package ps.reso.instaeclipse.mods.misc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.mods.ui.ProfileMenuHook;
import ps.reso.instaeclipse.mods.ui.UIHookManager;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.users.UserUtils;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

// Asks for confirmation before a follow is sent. Confirming sends the follow;
// cancel/dismiss drops it. The send paths that are gated:
//   - the follow manager's static sender (undo sets a NOTFOLLOWING status on
//     the manager and announces it on the event bus)
//   - FollowUserDataSourceImpl (undo calls the manager's reset method)
//   - the profile-header Follow button click, replayed once confirmed.
public class FollowConfirmHook {
    /**
     * Prefix put on every log line from this class, so its output can be picked out of the module
     * log.
     */
    private static final String TAG = "(InstaEclipse | FollowConfirm): ";
    /**
     * The User class is matched by name everywhere, because it lives in the host class loader and
     * cannot be referenced directly.
     */
    private static final String USER = "com.instagram.user.model.User";
    /**
     * Keys under which DexKitCache stores the sender and the status setter, so that a run with a
     * valid cache can skip the DexKit search.
     */
    private static final String SENDER_KEY = "FollowManagerSender";
    private static final String SETTER_KEY = "FollowManagerSetStatus";
    private static final String DATA_SOURCE =
            "com.instagram.user.follow.mvvm.data.FollowUserDataSourceImpl";
    /**
     * Set only on the thread that is running a confirmed replay, so hooked follow methods reached
     * on that thread let the call through. It is always removed in a finally block.
     */
    private static final ThreadLocal<Boolean> REPLAYING = new ThreadLocal<>();
    /**
     * Both bus fields are assigned in the same branch that sets statusEvent, so announce reads
     * them only after it has checked that statusEvent is non-null.
     */
    private static Method busFactory;
    private static Method busPost;
    /**
     * Dialogs must be built on the main thread, and the hooks can fire on any thread, so each
     * confirm is posted through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Resolution order matters. Without a sender nothing is hooked and the feature is not marked
     * hooked. The reset lookup, the status getter and the status event all depend on statusSetter.
     */
    public void install(DexKitBridge b) {
        Method sender = null;
        // When the cache holds a sender, the search below is skipped entirely. A cached sender
        // with no cached setter therefore leaves statusSetter null, and undo is disabled.
        if (DexKitCache.isCacheValid()) {
            sender = DexKitCache.loadMethod(SENDER_KEY, Module.hostClassLoader);
            statusSetter = DexKitCache.loadMethod(SETTER_KEY, Module.hostClassLoader);
        }
        if (sender == null) {
            try {
                // Matches void methods in any class whose code uses both status strings. Static
                // and instance candidates are then told apart below.
                List<MethodData> senders = DexKitQueryCache.findMethod(b, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass(ClassMatcher.create()
                                        .usingStrings("follow_unknown", "last_follow_status"))
                                .returnType("void")));
                for (MethodData data : senders) {
                    if (!data.isMethod()) continue;
                    Method m = data.getMethodInstance(Module.hostClassLoader);
                    Class<?>[] p = m.getParameterTypes();
                    // A static candidate must take an instance of its own declaring class, a User
                    // and an enum. The first such method becomes the sender.
                    if (Modifier.isStatic(m.getModifiers())) {
                        if (sender == null && has(p, m.getDeclaringClass())
                                && hasUser(p) && hasEnum(p)) sender = m;
                    } else if (statusSetter == null && p.length == 3
                            && p[0].isEnum() && p[1].getName().equals(USER) && p[2] == boolean.class) {
                        statusSetter = m;
                    }
                }
                if (sender == null) {
                    ModuleLog.line(TAG + "❌ follow sender not found");
                    return;
                }
                // The result is saved only after a successful search, so a failed search is tried
                // again on the next run.
                DexKitCache.saveMethod(SENDER_KEY, sender);
                if (statusSetter != null) DexKitCache.saveMethod(SETTER_KEY, statusSetter);
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        XposedBridge.hookMethod(sender, new XC_MethodHook() {
            // The feature flag is read on every call.
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                ps.reso.instaeclipse.utils.core.JitGuard.tick(param.method);
                // The call passes through unchanged when the feature is off, when it is a replay
                // on this thread, or when no enum argument carries the "create" marker that
                // isFollow looks for.
                if (!FeatureFlags.confirmFollows
                        || REPLAYING.get() == Boolean.TRUE || !isFollow(param.args)) return;
                Activity a = UIHookManager.getCurrentActivity();
                // With no activity to host the dialog, the follow is sent without confirmation
                // rather than being dropped.
                if (a == null) return;
                // The sender returns void, so a null result skips the original call.
                param.setResult(null);
                Member m = param.method;
                // The arguments are cloned so the replay keeps the values seen now, even if the
                // hook framework reuses the args array.
                Object[] args = param.args.clone();
                // Confirming runs send, which replays the static call. Cancelling runs undo, which
                // reverses any status the host has already applied.
                MAIN.post(() -> confirm(a, username(args), () -> send(m, args), () -> undo(m, args)));
            }
        });

        if (statusSetter != null) {
            try {
                // Looks for void one-parameter methods in the manager class that call the status
                // setter by name with three arguments.
                List<MethodData> resets = DexKitQueryCache.findMethod(b, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass(sender.getDeclaringClass().getName())
                                .paramCount(1)
                                .returnType("void")
                                .addInvoke(MethodMatcher.create()
                                        .declaredClass(sender.getDeclaringClass().getName())
                                        .name(statusSetter.getName())
                                        .paramCount(3))));
                for (MethodData data : resets) {
                    if (!data.isMethod()) continue;
                    Method m = data.getMethodInstance(Module.hostClassLoader);
                    // Static candidates and candidates taking a User are skipped. The first
                    // remaining method is kept as resetMethod. Index 0 exists because the matcher
                    // required exactly one parameter.
                    if (Modifier.isStatic(m.getModifiers())
                            || m.getParameterTypes()[0].getName().equals(USER)) continue;
                    resetMethod = m;
                    break;
                }
            } catch (Throwable t) {
                // A failed lookup only logs. resetMethod then stays null, and cancelling the
                // data-source path just logs.
                ModuleLog.line(TAG + "⚠️ reset lookup: " + t);
            }
        }

        // The manager class is passed on so that reset can find the data source's field of that
        // type.
        hookDataSource(sender.getDeclaringClass());

        if (statusSetter != null) {
            try {
                // Lists every overload named like the setter with three parameters and scans the
                // calls each one makes.
                List<MethodData> setters = DexKitQueryCache.findMethod(b, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass(statusSetter.getDeclaringClass().getName())
                                .name(statusSetter.getName())
                                .paramCount(3)));
                for (MethodData data : setters) {
                    for (MethodData invoke : data.getInvokes()) {
                        // A zero-argument User method whose return type is the setter's status
                        // enum serves as the status getter. If several overloads match, the match
                        // from the last one is kept.
                        if (!invoke.isMethod() || !invoke.getClassName().equals(USER)
                                || invoke.getParamCount() != 0) continue;
                        Method m = invoke.getMethodInstance(Module.hostClassLoader);
                        if (m.getReturnType() == statusSetter.getParameterTypes()[0]) {
                            statusGetter = m;
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ status getter: " + t);
            }
        }

        // The profile button hook does not depend on the setter. It only uses statusGetter, when
        // available, to skip users who are already followed.
        hookProfileButton();

        if (statusSetter != null) {
            // The status enum type, taken from the setter's first parameter, is needed to find the
            // event constructor.
            resolveStatusEvent(b, statusSetter.getParameterTypes()[0]);
        }

        // One summary line records which optional parts were resolved, since each missing one
        // quietly disables a step.
        ModuleLog.line(TAG + "✅ Hooked " + sender.getDeclaringClass().getName() + "." + sender.getName()
                + (statusSetter != null ? ", undo " + statusSetter.getName() : ", no undo")
                + (resetMethod != null ? ", reset " + resetMethod.getName() : ", no reset")
                + (statusGetter != null ? ", status " + statusGetter.getName() : ", no status"));
        // Reached only once the sender hook is in place.
        FeatureStatusTracker.setHooked("ConfirmFollows");
    }

    /**
     * Unlike REPLAYING, this flag is process-wide. It is set around the replayed performClick so
     * that the click hook ignores that click.
     */
    private static boolean replayingClick;

    // Profile-header button id, resolved lazily at the first click on a view
    // that has an id; -1 when the resource does not exist.
    private static int profileButtonId;

    /**
     * Hooks every performClick overload on all views. The flag and id checks come first so that
     * ordinary clicks are rejected quickly.
     */
    private static void hookProfileButton() {
        XposedBridge.hookAllMethods(View.class, "performClick", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!FeatureFlags.confirmFollows || replayingClick) return;
                View v = (View) param.thisObject;
                if (profileButtonId == 0) {
                    // A view without an id can never be the follow button, so resolution waits for
                    // a click on a view that has one.
                    if (v.getId() == View.NO_ID) return;
                    // getIdentifier returns 0 for an unknown name. That is stored as -1 so the
                    // lookup is never repeated.
                    profileButtonId = v.getResources().getIdentifier(
                            "profile_header_follow_button", "id", v.getContext().getPackageName());
                    if (profileButtonId == 0) profileButtonId = -1;
                }
                if (profileButtonId == -1 || v.getId() != profileButtonId) return;
                ps.reso.instaeclipse.utils.core.JitGuard.tick(param.method);
                Activity a = activityOf(v.getContext());
                String who = ProfileMenuHook.profileUsername(a);
                // With no activity, or when the profile is already followed or requested, the
                // click runs normally. This leaves the button's non-follow clicks unprompted. An
                // unknown username counts as not following.
                if (a == null || alreadyFollowing(a, who)) return;
                // performClick returns boolean. Returning true reports the click as handled
                // without running its listener.
                param.setResult(true);
                // The confirmed replay sets both flags, so this hook and any follow hooks reached
                // synchronously on this thread let the click through. Both flags are cleared in
                // finally, even if the click throws.
                MAIN.post(() -> confirm(a, who, () -> {
                    replayingClick = true;
                    REPLAYING.set(Boolean.TRUE);
                    try {
                        v.performClick();
                    } finally {
                        replayingClick = false;
                        REPLAYING.remove();
                    }
                    ModuleLog.line(TAG + "profile follow sent");
                }, () -> ModuleLog.line(TAG + "profile follow cancelled")));
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. If the chain ends elsewhere, the
     * currently tracked activity is used instead.
     */
    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : UIHookManager.getCurrentActivity();
    }

    /**
     * Returns true only for a known status. FOLLOWING matches, NOTFOLLOWING is excluded even
     * though it contains FOLLOWING, and any name containing REQUESTED matches. A missing getter,
     * username or user, a non-enum value or any failure returns false, so the dialog is shown.
     */
    private static boolean alreadyFollowing(Activity a, String username) {
        if (statusGetter == null || username == null) return false;
        try {
            Object user = ProfileMenuHook.findUser(a, username);
            Object status = user == null ? null : statusGetter.invoke(user);
            if (!(status instanceof Enum<?>)) return false;
            String name = ((Enum<?>) status).name().toUpperCase(Locale.ROOT);
            return (name.contains("FOLLOWING") && !name.contains("NOTFOLLOWING"))
                    || name.contains("REQUESTED");
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Follow path of FollowUserDataSourceImpl: the first non-static method
    // returning Object with at least five parameters, exactly one
    // continuation-like interface parameter and an enum parameter.
    // resetMethod may be null: cancelling then only logs.
    private static void hookDataSource(Class<?> senderOwner) {
        try {
            Class<?> dataSource = Module.hostClassLoader.loadClass(DATA_SOURCE);
            for (Method m : SafeReflect.methods(dataSource)) {
                Class<?>[] p = m.getParameterTypes();
                // Methods are checked in SafeReflect order, and only the first that passes every
                // filter is hooked.
                if (Modifier.isStatic(m.getModifiers()) || m.getReturnType() != Object.class
                        || p.length < 5 || continuationIndex(p) < 0 || !hasEnum(p)) continue;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        ps.reso.instaeclipse.utils.core.JitGuard.tick(param.method);
                        // The pass-through conditions are the same as in the sender hook, so a
                        // replay started by resend reaches the original method.
                        if (!FeatureFlags.confirmFollows
                                || REPLAYING.get() == Boolean.TRUE || !isFollow(param.args)) return;
                        Activity a = UIHookManager.getCurrentActivity();
                        if (a == null) return;
                        // The method, receiver and cloned arguments are captured so that resend
                        // can call the same instance later.
                        Method target = (Method) param.method;
                        Object self = param.thisObject;
                        Object[] args = param.args.clone();
                        // The method returns Object rather than void, so the hook throws
                        // CancellationException and the original never runs. The caller sees a
                        // cancelled call instead of a result.
                        param.setThrowable(new java.util.concurrent.CancellationException(
                                "follow held by InstaEclipse"));
                        // The username comes from the profile on screen, because this path is not
                        // searched for a User argument.
                        MAIN.post(() -> confirm(a, ProfileMenuHook.profileUsername(a),
                                () -> resend(target, self, args),
                                () -> reset(self, args, senderOwner)));
                    }
                });
                ModuleLog.line(TAG + "✅ profile follow: " + m.getName());
                // The method returns after the first hook, so at most one data-source method is
                // hooked.
                return;
            }
            ModuleLog.line(TAG + "⚠️ profile follow method not found");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ profile follow: " + t);
        }
    }

    // Index of the single interface-typed parameter that is not a Kotlin
    // function type; -1 when there are zero or several candidates.
    private static int continuationIndex(Class<?>[] p) {
        int found = -1;
        for (int i = 0; i < p.length; i++) {
            // Kotlin function types are skipped. For example, (String, Function1, Continuation)
            // yields 2, while two non-function interfaces yield -1.
            if (!p[i].isInterface() || p[i].getName().startsWith("kotlin.jvm.functions.")) continue;
            if (found >= 0) return -1;
            found = i;
        }
        return found;
    }

    // Replays the held call with a stand-in continuation while REPLAYING is set.
    private static void resend(Method m, Object self, Object[] args) {
        // The index is valid because hookDataSource only hooks methods for which continuationIndex
        // returned a non-negative index.
        int ci = continuationIndex(m.getParameterTypes());
        Object cont = args[ci];
        Class<?> type = m.getParameterTypes()[ci];
        // The proxy implements the same interface, loaded in the interface's own class loader, so
        // the original method accepts it in place of the caller's continuation.
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, meth, a) -> {
                    // Object methods are answered inside the proxy, so hashing, equality checks or
                    // logging never reach the held continuation.
                    if (meth.getDeclaringClass() == Object.class) {
                        switch (meth.getName()) {
                            case "equals": return p == a[0];
                            case "hashCode": return System.identityHashCode(p);
                            default: return "InstaEclipse follow";
                        }
                    }
                    // Zero-argument calls go to the original continuation;
                    // all others, resumeWith included, are dropped.
                    return meth.getParameterCount() == 0 ? meth.invoke(cont) : null;
                });
        // The captured args are copied, so only this call sees the swapped continuation.
        Object[] ca = args.clone();
        ca[ci] = proxy;
        // REPLAYING lets the data-source hook pass this call through. invokeOriginalMethod itself
        // bypasses the hook on m.
        REPLAYING.set(Boolean.TRUE);
        try {
            XposedBridge.invokeOriginalMethod(m, self, ca);
            ModuleLog.line(TAG + "profile follow sent");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ profile follow: " + t);
        } finally {
            REPLAYING.remove();
        }
    }

    // On cancel, takes the data source's field of the manager's type and
    // calls resetMethod on it with a value obtained from one of the
    // obfuscated arguments.
    private static void reset(Object self, Object[] args, Class<?> useCaseOwner) {
        // The cancel is logged first, so it is recorded even when no reset can be done.
        ModuleLog.line(TAG + "profile follow cancelled");
        Method setter = resetMethod;
        if (setter == null) return;
        try {
            // The loop does not stop early, so the last field whose type is exactly the manager
            // class wins.
            Object useCase = null;
            for (Field f : SafeReflect.fields(self.getClass())) {
                if (f.getType() != useCaseOwner) continue;
                f.setAccessible(true);
                useCase = f.get(self);
            }
            if (useCase == null) return;
            // The value handed to resetMethod must match its only parameter type.
            Class<?> pkgType = setter.getParameterTypes()[0];
            for (Object a : args) {
                // Only arguments whose class name starts with "X." are searched. The first public
                // zero-argument getter returning that type with a non-null value supplies the
                // argument, and the method then returns.
                if (a == null || !a.getClass().getName().startsWith("X.")) continue;
                for (Method getter : a.getClass().getMethods()) {
                    if (getter.getParameterCount() != 0 || getter.getReturnType() != pkgType) continue;
                    Object pkg = getter.invoke(a);
                    if (pkg == null) continue;
                    setter.setAccessible(true);
                    setter.invoke(useCase, pkg);
                    return;
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ reset: " + t);
        }
    }

    /**
     * Compares classes by identity, so a subclass parameter does not count.
     */
    private static boolean has(Class<?>[] p, Class<?> c) {
        for (Class<?> x : p) if (x == c) return true;
        return false;
    }

    /**
     * The check is by name, for the same class-loader reason as USER.
     */
    private static boolean hasUser(Class<?>[] p) {
        for (Class<?> c : p) if (c.getName().equals(USER)) return true;
        return false;
    }

    /**
     * Any enum parameter satisfies the sender and data-source filters, whatever its type.
     */
    private static boolean hasEnum(Class<?>[] p) {
        for (Class<?> c : p) if (c.isEnum()) return true;
        return false;
    }

    /**
     * These helpers are optional. Each stays null when its lookup fails, and the step that uses it
     * is then skipped.
     */
    private static Method statusSetter;
    private static Method statusGetter;
    private static Method resetMethod;
    private static Constructor<?> statusEvent;

    // Finds the status event (constructor taking the status enum and a user
    // id, implementing one empty marker interface) and an event bus class with
    // a Looper constructor, a static one-argument factory and a void post
    // method taking the marker interface.
    private static void resolveStatusEvent(DexKitBridge b, Class<?> targetStatus) {
        try {
            List<MethodData> ctors = DexKitQueryCache.findMethod(b, FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .name("<init>")
                            .paramTypes(targetStatus.getName(), "java.lang.String")));
            for (MethodData ctor : ctors) {
                // The class is loaded without running its static initialiser, because it is only
                // inspected here.
                Class<?> event = Class.forName(ctor.getClassName(), false, Module.hostClassLoader);
                // The event must implement exactly one interface, and that interface must declare
                // no methods. This is the marker type the bus accepts.
                if (event.getInterfaces().length != 1
                        || event.getInterfaces()[0].getDeclaredMethods().length != 0) continue;
                Class<?> marker = event.getInterfaces()[0];
                // Candidate post methods are void methods whose only parameter is the marker
                // interface.
                List<MethodData> posts = DexKitQueryCache.findMethod(b, FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .paramTypes(marker.getName())
                                .returnType("void")));
                for (MethodData post : posts) {
                    if (!post.isMethod()) continue;
                    Class<?> bus = Class.forName(post.getClassName(), false, Module.hostClassLoader);
                    // The posting class must have a Looper constructor. Any candidate without one
                    // is skipped.
                    try {
                        bus.getDeclaredConstructor(Looper.class);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    Method factory = null;
                    // The loop does not stop early, so the last static one-argument method that
                    // returns the bus type becomes the factory.
                    for (Method m : SafeReflect.methods(bus)) {
                        if (Modifier.isStatic(m.getModifiers())
                                && m.getReturnType() == bus && m.getParameterCount() == 1) factory = m;
                    }
                    if (factory == null) continue;
                    // All three fields are assigned together only here, so announce never sees a
                    // partial set.
                    statusEvent = event.getDeclaredConstructor(targetStatus, String.class);
                    busFactory = factory;
                    busPost = post.getMethodInstance(Module.hostClassLoader);
                    ModuleLog.line(TAG + "status event " + event.getName() + " on " + bus.getName());
                    return;
                }
            }
            // If nothing is found, statusEvent stays null and undo sets the status without
            // announcing it.
            ModuleLog.line(TAG + "⚠️ status event not found");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ status event: " + t);
        }
    }

    /**
     * A call counts as a follow when some enum argument has an instance String field equal to
     * "create". Unreadable fields are ignored, and arguments with no such enum return false, so
     * the call passes through.
     */
    private static boolean isFollow(Object[] args) {
        for (Object a : args) {
            if (!(a instanceof Enum<?>)) continue;
            for (Field f : SafeReflect.fields(a.getClass())) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                try {
                    f.setAccessible(true);
                    if ("create".equals(f.get(a))) return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    private static Object user(Object[] args) {
        // Only the exact User class matches, and the first such argument is returned.
        for (Object a : args)
            if (a != null && a.getClass().getName().equals(USER)) return a;
        return null;
    }

    // Username of the User argument, shown in the dialog.
    private static String username(Object[] args) {
        // A missing User argument or an unresolved UserUtils getter gives null, and the dialog
        // then shows the generic message.
        Object user = user(args);
        Method getter = UserUtils.userUsernameGetter;
        if (user == null || getter == null) return null;
        try {
            return (String) getter.invoke(user);
        } catch (Throwable t) {
            return null;
        }
    }

    // Cancel and every other dismissal (outside tap, back button) run
    // onCancel through onDismiss unless the user confirmed.
    private static void confirm(
            Activity activity, String username, Runnable onConfirm, Runnable onCancel) {
        try {
            IeDialog dialog = new IeDialog(activity)
                    .title(I18n.t(activity, R.string.ig_confirm_follow_title))
                    .message(username != null
                            ? I18n.t(activity, R.string.ig_confirm_follow_message, username)
                            : I18n.t(activity, R.string.ig_confirm_follow_message_any));
            // A one-element array lets the button lambda record the choice for the dismiss lambda.
            final boolean[] confirmed = {false};
            // The cancel button does nothing itself. Cancelling is handled only through onDismiss,
            // so every way of closing the dialog is covered the same way.
            dialog.secondary(activity.getString(android.R.string.cancel), () -> {});
            dialog.primary(I18n.t(activity, R.string.ig_confirm_follow_yes), () -> {
                // The flag is set before onConfirm runs, so a dismiss after confirming does not
                // also run onCancel.
                confirmed[0] = true;
                onConfirm.run();
            });
            dialog.onDismiss(() -> {
                if (!confirmed[0]) onCancel.run();
            });
            dialog.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ confirm: " + t);
            onCancel.run();
        }
    }

    private static void send(Member m, Object[] args) {
        // The receiver is null because the sender is static. REPLAYING covers any other hooked
        // follow method that this call reaches on the same thread.
        REPLAYING.set(Boolean.TRUE);
        try {
            XposedBridge.invokeOriginalMethod(m, null, args);
            ModuleLog.line(TAG + "follow sent");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ send failed: " + t);
        } finally {
            REPLAYING.remove();
        }
    }

    // Sets a NOTFOLLOWING status on the manager instance found in the args
    // through the captured setter, then announces it on the event bus.
    private static void undo(Member m, Object[] args) {
        ModuleLog.line(TAG + "follow cancelled");
        Method setter = statusSetter;
        Object user = user(args);
        Object self = null;
        // The manager instance is the argument whose class is exactly the sender's declaring
        // class. If several match, the last one wins.
        for (Object a : args)
            if (a != null && a.getClass() == m.getDeclaringClass()) self = a;
        if (setter == null || user == null || self == null) return;
        try {
            Object reverse = null;
            // The last enum constant whose upper-cased name contains NOTFOLLOWING is used. If none
            // exists, nothing changes.
            for (Object c : setter.getParameterTypes()[0].getEnumConstants())
                if (((Enum<?>) c).name().toUpperCase(Locale.ROOT).contains("NOTFOLLOWING")) reverse = c;
            if (reverse == null) return;
            setter.setAccessible(true);
            setter.invoke(self, reverse, user, true);
            // The status is announced only after the setter call succeeded, because any exception
            // jumps straight to the log.
            announce(self, user, reverse);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ undo: " + t);
        }
    }

    /**
     * Obtains the bus through busFactory from the manager's UserSession field, with the last such
     * field winning. It then posts a new status event built from the reversed status and the
     * user's numeric id.
     */
    private static void announce(Object self, Object user, Object reverse) {
        if (statusEvent == null) return;
        try {
            Object session = null;
            for (Field f : SafeReflect.fields(self.getClass()))
                if (f.getType().getName().equals("com.instagram.common.session.UserSession")) {
                    f.setAccessible(true);
                    session = f.get(self);
                }
            String pk = userId(user);
            // Without a session or a numeric id, no event can be built, so nothing is posted.
            if (session == null || pk == null) return;
            busFactory.setAccessible(true);
            Object bus = busFactory.invoke(null, session);
            statusEvent.setAccessible(true);
            busPost.setAccessible(true);
            busPost.invoke(bus, statusEvent.newInstance(reverse, pk));
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ announce: " + t);
        }
    }

    private static String userId(Object user) {
        // Returns the first non-static final String field whose value is all digits. For example,
        // "12345" is accepted and "john_doe" is rejected. Null means no such field was found.
        for (Field f : SafeReflect.fields(user.getClass())) {
            if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())
                    || !Modifier.isFinal(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(user);
                if (v instanceof String && ((String) v).matches("\\d+")) return (String) v;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
