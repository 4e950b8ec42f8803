/*
 * Hides chosen chat threads from a messaging inbox by hooking, through Xposed, the methods that
 * return the sorted thread list and swapping their result for a filtered copy. install first sets
 * up conversation tracking and resolves the thread store class and its enum-argument rebuild
 * method. That has to come first, because rememberInboxStore records nothing while inboxStoreClass
 * is null. The builder hooks and the store constructor hook both fill inboxStores, an
 * account-keyed map of weakly held stores that refreshAccount reads to rebuild an inbox.
 * refreshAccount marks the account in pendingRefresh before invoking the store, and the builder
 * hook removes that mark when the rebuild reaches it.
 */
package ps.reso.instaeclipse.mods.ghost;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.ghost.CurrentConversation;
import ps.reso.instaeclipse.utils.ghost.HiddenThreads;
import ps.reso.instaeclipse.utils.ghost.InboxListFilter;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Filters hidden threads out of the inbox list. The list builder is found
 * via DexKit by its log string; its returned List is passed through
 * {@link InboxListFilter}, which drops every row whose thread id is hidden
 * for the store's account ({@link HiddenThreads}). Rows whose identity
 * cannot be resolved are kept. Filtered only when the hidden set is
 * non-empty.
 *
 * Also resolves the store's single enum-argument void method so an
 * account's inbox can be rebuilt locally after the hidden set changes.
 */
final class HiddenInboxFilter {

    /**
     * Key under which the discovered builder methods are cached between runs; the cache is read
     * only when DexKitCache reports it valid.
     */
    private static final String CACHE = "HideChats_inbox_account_v3";

    private static final String ANCHOR =
            "DirectThreadStoreImpl.getSortedCopyOfThreadSummaries";
    /**
     * This flag and unknownAccount, unknownRow and observed below are one-shot log latches: each
     * flips to true the first time its case happens, so each message is logged only once.
     */
    private static boolean filtered = false;

    /**
     * Row identity is detected by comparing class names with this string, so no Class object for
     * the key type is needed.
     */
    private static final String KEY = "com.instagram.model.direct.DirectThreadKey";
    private static boolean unknownAccount = false;
    private static boolean unknownRow = false;
    private static boolean observed = false;
    /**
     * Both stay null unless installRefresh finds exactly one store class with exactly one suitable
     * method; while null, no store is remembered and refreshAccount returns false.
     */
    private static Class<?> inboxStoreClass;
    private static Method refreshMethod;
    /**
     * Maps an account id to the most recently seen store for it; weak references keep the map from
     * holding stores alive, so an entry may point at a store that has been collected.
     */
    private static final Map<String, WeakReference<Object>> inboxStores = new ConcurrentHashMap<>();
    /**
     * Source of increasing request numbers; pendingRefresh maps an account to its latest request
     * until the next builder run for that account removes it.
     */
    private static final AtomicInteger refreshRequests = new AtomicInteger();
    private static final Map<String, Integer> pendingRefresh = new ConcurrentHashMap<>();

    /**
     * The order matters: installRefresh sets the store class before the builder hooks are placed,
     * so their calls to rememberInboxStore can record stores.
     */
    public void install(DexKitBridge bridge, ClassLoader cl) {
        CurrentConversation.install(bridge, cl);
        installRefresh(bridge, cl);

        List<Method> found = null;
        if (DexKitCache.isCacheValid()) {
            found = DexKitCache.loadMethods(CACHE, cl);
        }
        // The cache is discarded when it is empty or when any cached method no longer passes
        // validMethod, for instance if its return type changed to one outside the accepted list
        // types.
        boolean needFresh = (found == null || found.isEmpty())
                || found.stream().anyMatch(m -> !validMethod(m));
        if (needFresh) {
            found = new ArrayList<>();
            try {
                List<MethodData> r = DexKitQueryCache.findMethod(bridge, FindMethod.create()
                        .matcher(MethodMatcher.create().usingStrings(ANCHOR)));
                for (MethodData md : r) {
                    Method m = md.getMethodInstance(cl);
                    if (validMethod(m)) {
                        found.add(m);
                    }
                }
                // An empty result is saved too, but an empty list forces needFresh, so the next
                // install searches again.
                DexKitCache.saveMethods(CACHE, found);
            } catch (Throwable ignored) {
                ModuleLog.line("(IE|HideChats) inbox discovery failed");
            }
        }

        int hooked = 0;
        // If discovery threw partway, found holds only the methods added before the failure, and
        // these are hooked without having been cached.
        for (Method method : found) {
            try {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        if (p.hasThrowable()) {
                            return;
                        }
                        // Recording happens before the feature check, so stores are learned even
                        // while hiding is switched off.
                        rememberInboxStore(p.thisObject);
                        String account = CurrentConversation.accountIdOf(p.thisObject);
                        // remove consumes the marker, so each refresh request is logged at most
                        // once, on the first builder run for that account after it was made.
                        Integer refreshRequest = account == null ? null
                                : pendingRefresh.remove(account);
                        if (refreshRequest != null) {
                            ModuleLog.line("(IE|HideChats) local inbox rebuild observed, request="
                                    + refreshRequest);
                        }
                        if (!observed) {
                            observed = true;
                            ModuleLog.line("(IE|HideChats) inbox builder executed");
                        }
                        if (!FeatureFlags.hideSpecificChats) {
                            return;
                        }
                        Object rv = p.getResult();
                        // Null results, non-List results (possible for Collection or Iterable
                        // return types) and empty lists are returned unchanged.
                        if (!(rv instanceof List) || ((List<?>) rv).isEmpty()) {
                            return;
                        }
                        List<Object> rows = (List<Object>) rv;
                        try {
                            String accountId = CurrentConversation.accountIdOf(p.thisObject);
                            if (accountId == null) {
                                if (!unknownAccount) {
                                    unknownAccount = true;
                                    ModuleLog.line("(IE|HideChats) store account unresolved; no rows changed");
                                }
                                return;
                            }
                            if (HiddenThreads.all(accountId).isEmpty()) {
                                return;
                            }
                            // The predicate answers true only for rows that resolve to exactly one
                            // thread id that is hidden for this account; the declared return type
                            // is passed along with the rows.
                            Object filteredList = InboxListFilter.filtered(rows,
                                    method.getReturnType(), item -> {
                                        String threadId = threadIdOfRow(item);
                                        if (threadId == null && !unknownRow) {
                                            unknownRow = true;
                                            ModuleLog.line("(IE|HideChats) row identity unresolved; row retained");
                                        }
                                        return threadId != null
                                                && HiddenThreads.isHidden(accountId, threadId);
                                    });
                            // The result is replaced only when the filter hands back a different
                            // object than the original list.
                            if (filteredList != rows) {
                                p.setResult(filteredList);
                                if (!filtered) {
                                    filtered = true;
                                    ModuleLog.line("(IE|HideChats) account-scoped inbox result filtered");
                                }
                            }
                        } catch (Throwable t) {
                            // Any failure while filtering leaves the original result in place,
                            // since setResult has not been called yet.
                            ModuleLog.line("(IE|HideChats) filter declined incompatible data");
                        }
                    }
                });
                hooked++;
            } catch (Throwable ignored) {
            }
        }
        if (hooked > 0) {
            FeatureStatusTracker.setHooked("HideSpecificChats");
        }
        ModuleLog.line("(IE|HideChats) inbox methods resolved=" + hooked
                + "; execution requires a real inbox");
    }

    /**
     * Finds the store as the class declaring the methods that use the folder-change log string,
     * then picks its single instance void method taking one enum. Any ambiguity at either step
     * leaves refresh unavailable without throwing.
     */
    private static void installRefresh(DexKitBridge bridge, ClassLoader classLoader) {
        try {
            Set<Class<?>> owners = new LinkedHashSet<>();
            List<MethodData> notifyMethods = DexKitQueryCache.findMethod(bridge,
                    FindMethod.create().matcher(MethodMatcher.create()
                            .usingStrings("DirectThreadStoreImpl.notifyFolderChange")));
            for (MethodData method : notifyMethods) {
                owners.add(method.getMethodInstance(classLoader).getDeclaringClass());
            }
            // Zero or several declaring classes make the store ambiguous, so nothing is resolved.
            if (owners.size() != 1) {
                return;
            }

            Class<?> storeClass = owners.iterator().next();
            List<Method> candidates = new ArrayList<>();
            for (Method method : SafeReflect.methods(storeClass)) {
                Class<?>[] parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != void.class
                        || parameters.length != 1
                        || !parameters[0].isEnum()) {
                    continue;
                }
                candidates.add(method);
            }
            // Exactly one candidate is required; with two such methods neither is chosen.
            if (candidates.size() != 1) {
                return;
            }
            Method method = candidates.get(0);
            Object[] constants = method.getParameterTypes()[0].getEnumConstants();
            // refreshAccount calls the method once per constant, so the enum must have between 1
            // and 32 constants.
            if (constants == null || constants.length == 0 || constants.length > 32) {
                return;
            }
            method.setAccessible(true);
            inboxStoreClass = storeClass;
            refreshMethod = method;

            // Hooking every constructor records each new store as soon as it exists, before any
            // builder run.
            XposedBridge.hookAllConstructors(storeClass, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!param.hasThrowable()) {
                        rememberInboxStore(param.thisObject);
                    }
                }
            });
            ModuleLog.line("(IE|HideChats) local inbox refresh method resolved");
        } catch (Throwable ignored) {
            ModuleLog.line("(IE|HideChats) local refresh unavailable");
        }
    }

    /**
     * Records the store for its account, accepting either the store itself or an object holding it
     * in a non-static field of exactly the store type. If that object holds two different non-null
     * stores, nothing is recorded; two fields referring to the same instance count once. A later
     * store for the same account replaces the earlier entry.
     */
    private static void rememberInboxStore(Object value) {
        if (value == null || inboxStoreClass == null) {
            return;
        }
        try {
            Object store = inboxStoreClass.isInstance(value) ? value : null;
            if (store == null) {
                for (Field field : SafeReflect.fields(value.getClass())) {
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType() != inboxStoreClass) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object candidate = field.get(value);
                    if (candidate == null) {
                        continue;
                    }
                    if (store != null && store != candidate) {
                        return;
                    }
                    store = candidate;
                }
            }
            String account = CurrentConversation.accountIdOf(store);
            if (account != null) {
                inboxStores.put(account, new WeakReference<>(store));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the refresh method is resolved, a live store is recorded for the
     * account, that store still reports the same account id, and every invocation succeeds.
     */
    public static boolean refreshAccount(String accountId) {
        WeakReference<Object> reference = accountId == null
                ? null : inboxStores.get(accountId);
        Object store = reference == null ? null : reference.get();
        // Rechecking the account guards against a recorded store whose account has since changed.
        if (refreshMethod == null || store == null
                || !accountId.equals(CurrentConversation.accountIdOf(store))) {
            return false;
        }

        int request = refreshRequests.incrementAndGet();
        // The marker is set before invoking, so a builder run triggered during the calls already
        // finds it.
        pendingRefresh.put(accountId, request);
        try {
            Object[] constants = refreshMethod.getParameterTypes()[0].getEnumConstants();
            // One call per enum constant in declaration order; with three constants the store is
            // invoked three times.
            for (Object constant : constants) {
                refreshMethod.invoke(store, constant);
            }
            ModuleLog.line("(IE|HideChats) local inbox refresh scheduled, request=" + request);
            return true;
        } catch (Throwable ignored) {
            // On failure the marker is dropped, although calls made before the failure may already
            // have run.
            pendingRefresh.remove(accountId);
            ModuleLog.line("(IE|HideChats) local inbox refresh failed");
            return false;
        }
    }

    /**
     * Returns how many recorded accounts were refreshed; the key set is copied so the loop works
     * on a snapshot.
     */
    public static int refreshKnownAccounts() {
        int refreshed = 0;
        for (String accountId : new ArrayList<>(inboxStores.keySet())) {
            if (refreshAccount(accountId)) {
                refreshed++;
            }
        }
        return refreshed;
    }

    /**
     * Accepts only instance methods, since the hook reads the store from thisObject. It also
     * accepts only the exact declared types listed; any other List subtype is rejected.
     */
    private static boolean validMethod(Method m) {
        if (m == null || Modifier.isStatic(m.getModifiers())) {
            return false;
        }
        Class<?> ret = m.getReturnType();
        return ret == List.class || ret == ArrayList.class || ret == LinkedList.class
                || ret == Collection.class || ret == Iterable.class;
    }

    /**
     * Resolves one thread id per row. A key object is read directly; otherwise the non-static
     * key-typed fields of the class and its superclasses are read. Only if none of them held a key
     * are public zero-argument instance methods returning the key type called. Any key whose id
     * cannot be read makes the whole row unresolved.
     */
    public static String threadIdOfRow(Object item) {
        if (item == null) return null;
        if (item.getClass().getName().equals(KEY)) {
            return CurrentConversation.threadIdOfKey(item);
        }
        Set<String> keys = new LinkedHashSet<>();
        try {
            Class<?> c = item.getClass();
            while (c != null && c != Object.class) {
                for (Field f : SafeReflect.fields(c)) {
                    if (!Modifier.isStatic(f.getModifiers())
                            && f.getType().getName().equals(KEY)) {
                        f.setAccessible(true);
                        Object tk = f.get(item);
                        if (tk != null) {
                            String id = CurrentConversation.threadIdOfKey(tk);
                            if (id == null) return null;
                            keys.add(id);
                        }
                    }
                }
                c = c.getSuperclass();
            }
            if (keys.isEmpty()) {
                for (Method m : SafeReflect.publicMethods(item.getClass())) {
                    if (!Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == 0
                            && m.getReturnType().getName().equals(KEY)) {
                        Object tk = m.invoke(item);
                        if (tk != null) {
                            String id = CurrentConversation.threadIdOfKey(tk);
                            if (id == null) return null;
                            keys.add(id);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        // Exactly one distinct id is required: two fields naming the same thread give that id,
        // while keys for two different threads, or none at all, give null.
        return keys.size() == 1 ? keys.iterator().next() : null;
    }
}
