/*
 * Works out which account and direct-message thread are on screen, succeeding only when the
 * resumed foreground activity shows a visible thread header owned by exactly one resumed, visible
 * fragment. Fragment lifecycle hooks and activity callbacks keep a weak list of resumed fragments
 * and the foreground activity, and each change invalidates the shared ConversationState. resolve
 * reads session and thread-key fields reflectively from that fragment and the controllers it owns,
 * requires each to yield a single value, hooks those controllers' key-setting method, then binds a
 * token. Any failure invalidates the state and logs a deduplicated reason. resolve can succeed
 * only after install or registerApplication has set up this tracking.
 */
package ps.reso.instaeclipse.utils.ghost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.AndroidAppHelper;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/** Resolves account and DM thread from one proven resumed foreground owner. */
public final class CurrentConversation {
    private static final String KEY =
            "com.instagram.model.direct.DirectThreadKey";
    private static final String SESSION =
            "com.instagram.common.session.UserSession";
    private static final ConversationState state = new ConversationState();
    /**
     * Fragments whose performResume has completed; entries leave on pause, on destroy-view, or
     * once their referent is collected.
     */
    private static final List<WeakReference<Object>> fragments = new ArrayList<>();
    /**
     * Rebind methods already hooked, so watchRebinding hooks each one at most once.
     */
    private static final Set<Method> rebindHooks = new LinkedHashSet<>();
    /**
     * Controllers behind the latest successful resolve; a rebind call on any of them invalidates
     * the token. The list is replaced only when resolve succeeds.
     */
    private static final List<WeakReference<Object>> boundControllers = new ArrayList<>();
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /** The host class loader and Application already set up, so a repeated call does nothing. */
    private static ClassLoader installedFor;
    private static Application registeredFor;
    /**
     * Set only when exactly one valid candidate is found or a cached one still validates; while
     * null, threadIdOfKey parses the key's toString instead.
     */
    private static Method keyFormatter;
    /**
     * Lets status skip logging when the reason has not changed.
     */
    private static String lastStatus;

    /** Opaque identity boundary holding the resolved account and thread. */
    public static final class Snapshot {
        /**
         * The activity and token stay private so revalidate can compare them; the public fields
         * only copy the token's values.
         */
        private final WeakReference<Activity> activity;
        private final ConversationState.Token token;
        public final String accountId, threadId; public final long generation;

        private Snapshot(Activity activity, ConversationState.Token token) {
            this.activity = new WeakReference<>(activity);
            this.token = token; accountId = token.accountId;
            threadId = token.threadId; generation = token.generation;
        }
    }

    private CurrentConversation() {}

    public static synchronized void install(DexKitBridge bridge, ClassLoader cl) {
        if (installedFor == cl) return; installedFor = cl;
        resolveKeyFormatter(bridge, cl);
        registerApplication(AndroidAppHelper.currentApplication());
        int hooks = 0;
        try {
            Class<?> fragment = Class.forName(
                    "androidx.fragment.app.Fragment", false, cl);
            for (String name : new String[]{"performResume", "performPause",
                    "performDestroyView"}) {
                Method method = findNoArg(fragment, name); if (method == null) continue;
                // Every dispatcher invalidates before it runs. Pause and destroy-view also drop
                // the fragment first, while resume records it only after performResume returns,
                // removing any earlier entry so each fragment appears once.
                final boolean resumed = name.equals("performResume");
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method); state.invalidate();
                        if (!resumed) removeFragment(p.thisObject);
                    } protected void afterHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        if (resumed) { removeFragment(p.thisObject);
                            fragments.add(new WeakReference<>(p.thisObject)); }
                    }});
                hooks++;
            }
        } catch (Throwable ignored) { status("fragment lifecycle unavailable"); }
        ModuleLog.line("(IE|Conversation) lifecycle dispatchers resolved=" + hooks);
        try {
            for (MethodData data : DexKitQueryCache.findMethod(bridge,
                    FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings("igThreadIgid")
                    .paramTypes("com.instagram.model.direct.DirectThreadKey", "boolean")
                    .returnType("void")))) {
                Method method = data.getMethodInstance(cl);
                // This hook only logs, once per hooked method; it never touches the state.
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    private boolean logged; protected void beforeHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        if (!logged) { logged = true;
                            ModuleLog.line("(IE|Conversation) igThreadIgid callback observed; "
                                    + "not used as foreground authority"); }
                    }});
            }
        } catch (Throwable ignored) { status("igThreadIgid telemetry unavailable"); }
    }

    public static synchronized void registerApplication(Application application) {
        // Registers at most once per Application. A null application is ignored, so a later call
        // can still register.
        if (registeredFor == application || application == null) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {
                // Moving to a different activity invalidates; resuming the same one again keeps
                // the binding. Pause and destroy act only on the tracked foreground activity.
                if (foreground.get() != a) state.invalidate();
                foreground = new WeakReference<>(a);
            }
            public void onActivityPaused(Activity a) {
                if (foreground.get() == a) { foreground.clear(); state.invalidate(); }}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {
                if (foreground.get() == a) { foreground.clear(); state.invalidate(); }}});
        registeredFor = application;
    }

    private static void resolveKeyFormatter(DexKitBridge bridge, ClassLoader cl) {
        // A cached method is accepted only if it still passes validFormatter; otherwise the key
        // class is searched for String methods that use both literal strings.
        Method cached = DexKitCache.isCacheValid() ? DexKitCache.loadMethod(
                "ConversationKeyFormatter_v2", cl) : null;
        if (validFormatter(cached)) { keyFormatter = cached; return; }
        try {
            List<Method> found = new ArrayList<>();
            for (MethodData data : DexKitQueryCache.findMethod(bridge,
                    FindMethod.create().matcher(MethodMatcher.create()
                    .declaredClass(KEY)
                    .usingStrings("thread:", "recipients:")
                    .returnType("java.lang.String")))) {
                Method method = data.getMethodInstance(cl);
                if (validFormatter(method)) found.add(method);
            }
            // With zero or several valid candidates nothing is saved and keyFormatter stays
            // unchanged.
            if (found.size() == 1) DexKitCache.saveMethod(
                    "ConversationKeyFormatter_v2", keyFormatter = found.get(0));
        } catch (Throwable ignored) {}
    }

    private static boolean validFormatter(Method m) {
        return m != null && m.getDeclaringClass().getName().equals(KEY)
                && !Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                && m.getReturnType() == String.class;
    }

    public static String threadIdOfKey(Object key) {
        if (key == null || !key.getClass().getName().equals(KEY)) return null;
        try {
            if (keyFormatter != null) {
                String text = (String) keyFormatter.invoke(key);
                // The formatted text must begin with "thread:", which is seven characters;
                // "thread:123" gives "123", while a recipients form or a bad id gives null, as
                // does any exception.
                return text != null && text.startsWith("thread:")
                        && ConversationIdentity.validId(text.substring(7)) ? text.substring(7) : null;
            }
            return ConversationIdentity.fromKeyDescription(key.toString());
        } catch (Throwable ignored) { return null; }
    }

    public static Snapshot resolve(Activity activity) {
        // Needs the main thread and the activity that the lifecycle callback last recorded as
        // resumed.
        if (Looper.myLooper() != Looper.getMainLooper() || activity == null
                || activity.isFinishing() || activity.isDestroyed()
                || foreground.get() != activity) return unresolved("no resumed activity");
        // The header is looked up by resource name in the host package; an id of 0 means no such
        // resource exists.
        int id = activity.getResources().getIdentifier(
                "direct_thread_header", "id", activity.getPackageName());
        View header = id == 0 ? null : activity.findViewById(id);
        if (header == null || !header.isShown() || !header.isAttachedToWindow())
            return unresolved("no visible thread header");
        Object owner = ownerOfHeader(activity, header);
        if (owner == null) return unresolved("no unique foreground fragment");
        // If the owner holds no session itself, the account comes from its owned controllers. Any
        // accounts found on the activity must agree, so an owner with "5" under an activity with
        // "7" fails.
        Set<String> ownerAccounts = directAccounts(owner);
        String accountId = ownerAccounts.isEmpty()
                ? accountFromOwnedControllers(owner) : uniqueAccount(ownerAccounts);
        Set<String> windowAccounts = directAccounts(activity);
        if (accountId == null || (!windowAccounts.isEmpty()
                && !accountId.equals(uniqueAccount(windowAccounts))))
            return unresolved("account unresolved or changing");
        Set<String> threads = new LinkedHashSet<>();
        List<Object> controllers = new ArrayList<>();
        // Each owned controller holding thread keys must report the same account and have exactly
        // one hookable rebind method; otherwise resolve gives up instead of trusting a key that
        // could change unseen.
        try {
            addDirectKeys(owner, threads);
            for (Object controller : ownedControllers(owner)) {
                Set<String> nested = new LinkedHashSet<>(); addDirectKeys(controller, nested);
                if (nested.isEmpty()) continue;
                if (!accountId.equals(accountIdOf(controller)))
                    return unresolved("controller account changing");
                threads.addAll(nested);
                if (!watchRebinding(controller))
                    return unresolved("thread rebinding hook unavailable");
                controllers.add(controller);
            }
        } catch (Throwable ignored) { return unresolved("thread ownership unsupported"); }
        // Exactly one distinct, non-empty thread id is required, and "" marks an unreadable key:
        // keys "9" and "9" pass, but "9" with "10" or "9" with "" fail.
        if (threads.size() != 1 || threads.contains("")) return unresolved("thread unresolved or ambiguous");
        // Replaced only after success, so rebind hooks invalidate only for the controllers behind
        // the token about to be bound.
        boundControllers.clear();
        for (Object controller : controllers) boundControllers.add(new WeakReference<>(controller));
        ConversationState.Token token = state.bind(owner, header, accountId, threads.iterator().next());
        if (token == null) return unresolved("invalid identity");
        status("foreground account and thread resolved"); return new Snapshot(activity, token);
    }

    public static boolean revalidate(Activity activity, Snapshot snapshot) {
        // Checks the token before and after a fresh resolve. An unchanged binding makes bind
        // return the same token, while a changed owner, header, account or thread creates a new
        // generation, and a failed resolve invalidates; either way the second check fails.
        return snapshot != null && snapshot.activity.get() == activity
                && state.matches(snapshot.token) && resolve(activity) != null
                && state.matches(snapshot.token);
    }

    /**
     * Merges the activity's accounts with the single account of each resumed fragment of that
     * activity and answers only when exactly one distinct id remains, e.g. activity "5" and
     * fragment "5" give "5".
     */
    public static String accountId(Activity activity) {
        if (activity == null || foreground.get() != activity) return null;
        Set<String> out = directAccounts(activity);
        // "" marks an ended, invalid or unreadable session, and it vetoes the whole result.
        if (out.contains("")) return null;
        for (WeakReference<Object> ref : new ArrayList<>(fragments)) {
            Object fragment = ref.get();
            if (fragment == null || call(fragment, "getActivity") != activity
                    || !Boolean.TRUE.equals(call(fragment, "isResumed"))) continue;
            Set<String> nested = directAccounts(fragment);
            String id = nested.isEmpty() ? accountFromOwnedControllers(fragment)
                    : uniqueAccount(nested);
            // A fragment whose sessions disagree vetoes the result; one with no sessions and no
            // controller account is skipped.
            if (id == null) { if (!nested.isEmpty()) return null; continue; }
            out.add(id);
        }
        return out.size() == 1 ? out.iterator().next() : null;
    }

    public static String accountIdOf(Object start) {
        return uniqueAccount(directAccounts(start));
    }

    private static String uniqueAccount(Set<String> source) {
        return source.size() == 1 && !source.contains("") ? source.iterator().next() : null;
    }

    /**
     * Collects ids from a getSession method and from instance fields of the session type, walking
     * superclasses. "" is added when getSession returns another type or null, when a session is
     * invalid, or on any reflective failure, so uniqueAccount rejects the set.
     */
    private static Set<String> directAccounts(Object start) {
        Set<String> out = new LinkedHashSet<>();
        if (start == null) return out;
        try {
            Method direct = findNoArg(start.getClass(), "getSession");
            if (direct != null) {
                Object session = direct.invoke(start);
                if (session != null && session.getClass().getName().equals(SESSION)) addAccount(out, session);
                else out.add("");
            }
            // Covers the case where start is itself a session.
            addAccount(out, start);
            for (Class<?> c = start.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (Field f : SafeReflect.fields(c)) {
                    if (Modifier.isStatic(f.getModifiers())
                            || !f.getType().getName().equals(SESSION)) continue;
                    f.setAccessible(true); Object v = f.get(start); if (v != null) addAccount(out, v);
                }
        } catch (Throwable ignored) { out.add(""); }
        return out;
    }

    /**
     * Merges account ids from every owned controller that has any; a reflective failure gives null
     * and so does more than one distinct id.
     */
    private static String accountFromOwnedControllers(Object owner) {
        Set<String> out = new LinkedHashSet<>();
        try {
            for (Object controller : ownedControllers(owner)) {
                Set<String> nested = directAccounts(controller);
                if (!nested.isEmpty()) out.addAll(nested);
            }
        } catch (Throwable ignored) { return null; }
        return uniqueAccount(out);
    }

    /**
     * Keeps non-null instance field values that are not views, activities or fragments and that
     * point back to the owner, as belongsTo checks. Access failures propagate to callers, which
     * treat them as unresolved.
     */
    private static List<Object> ownedControllers(Object owner) throws IllegalAccessException {
        List<Object> out = new ArrayList<>();
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> type = f.getType(); if (type.isPrimitive()) continue;
                f.setAccessible(true); Object child = f.get(owner);
                if (child == null || child instanceof View || child instanceof Activity
                        || isFragment(child) || !belongsTo(child, owner)) continue;
                out.add(child);
            }
        return out;
    }

    private static boolean watchRebinding(Object controller) {
        List<Method> matches = new ArrayList<>();
        for (Method m : SafeReflect.methods(controller.getClass())) {
            Class<?>[] p = m.getParameterTypes();
            if (!Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
                    && p.length == 1 && p[0].getName().equals(KEY)) matches.add(m);
        }
        // None or several candidates mean the key setter cannot be singled out, so the caller
        // refuses to bind.
        if (matches.size() != 1) return false;
        Method method = matches.get(0); if (rebindHooks.contains(method)) return true;
        try {
            XposedBridge.hookMethod(method, new XC_MethodHook() {
                protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // The hook fires for every instance of the class, so it invalidates only when
                    // the receiver is a currently bound controller.
                    for (WeakReference<Object> ref : boundControllers)
                        if (ref.get() == p.thisObject) { state.invalidate(); break; }
                }});
            rebindHooks.add(method); ModuleLog.line("(IE|Conversation) owned controller rebind method resolved");
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static void addDirectKeys(Object start, Set<String> out) throws IllegalAccessException {
        for (Class<?> c = start.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())
                        || !f.getType().getName().equals(KEY)) continue;
                f.setAccessible(true); Object key = f.get(start);
                // A key that yields no id still adds "", so resolve fails instead of ignoring it.
                if (key != null) { String id = threadIdOfKey(key); out.add(id == null ? "" : id); }
            }
    }

    private static boolean belongsTo(Object child, Object owner) {
        String name = child.getClass().getName();
        // Only classes whose names start with "X." or "com.instagram." qualify; then some field
        // able to hold the owner must hold exactly that instance.
        if (!name.startsWith("X.") && !name.startsWith("com.instagram.")) return false;
        for (Class<?> c = child.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers()) || !f.getType().isInstance(owner)) continue;
                try { f.setAccessible(true); if (f.get(child) == owner) return true; }
                catch (Throwable ignored) {}
            }
        return false;
    }

    private static void addAccount(Set<String> out, Object session) {
        if (session == null || !session.getClass().getName().equals(SESSION)) return;
        Object ended = call(session, "hasEnded"), id = call(session, "getUserId");
        // A session counts only if hasEnded returns false and getUserId returns a valid id string;
        // anything else, including a missing method that makes call return null, adds "".
        if (Boolean.FALSE.equals(ended) && id instanceof String s && ConversationIdentity.validId(s)) out.add(s);
        else out.add("");
    }

    private static Object ownerOfHeader(Activity activity, View header) {
        Object owner = null; View ownerView = null;
        for (WeakReference<Object> ref : new ArrayList<>(fragments)) {
            Object fragment = ref.get();
            if (fragment == null || call(fragment, "getActivity") != activity
                    || !Boolean.TRUE.equals(call(fragment, "isResumed"))
                    || !Boolean.TRUE.equals(call(fragment, "isVisible"))) continue;
            Object root = call(fragment, "getView");
            if (!(root instanceof View view) || !within(header, view)) continue;
            // Keeps the innermost candidate whose root view contains the header: if A's root
            // contains B's, B wins in either order. Two roots not nested either way make ownership
            // ambiguous, so null is returned.
            if (ownerView == null || within(view, ownerView)) { owner = fragment; ownerView = view; }
            else if (!within(ownerView, view)) return null;
        }
        return owner;
    }

    private static boolean within(View child, View parent) {
        ViewParent walk = child.getParent();
        // True when child is parent or any ancestor is parent; reaching a null parent means the
        // view is not contained.
        while (child != parent && walk != parent) { if (walk == null) return false; walk = walk.getParent(); }
        return true;
    }

    private static boolean isFragment(Object object) {
        for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass())
            if (c.getName().equals("androidx.fragment.app.Fragment")) return true;
        return false;
    }

    private static Method findNoArg(Class<?> c, String name) {
        // Walks up the superclass chain over declared methods so private and inherited ones are
        // found; the nearest declaration wins.
        while (c != null) try { Method m = c.getDeclaredMethod(name); m.setAccessible(true); return m; }
            catch (NoSuchMethodException e) { c = c.getSuperclass(); }
        return null;
    }

    private static Object call(Object object, String name) {
        // A missing method or any thrown error returns null, which callers treat as not matching.
        try { Method m = findNoArg(object.getClass(), name); return m == null ? null : m.invoke(object); }
        catch (Throwable ignored) { return null; }
    }

    private static void removeFragment(Object fragment) {
        // Also prunes references whose fragments were collected.
        fragments.removeIf(ref -> ref.get() == null || ref.get() == fragment);
    }

    private static Snapshot unresolved(String reason) {
        // Every failure path invalidates, so no earlier token outlives a failed resolve.
        state.invalidate(); status(reason); return null;
    }

    private static void status(String reason) {
        // Repeated identical reasons produce a single log line until the reason changes.
        if (!reason.equals(lastStatus)) { lastStatus = reason;
            ModuleLog.line("(IE|Conversation) " + reason); }
    }
}
