package ps.reso.instaeclipse.mods.ghost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.ghost.UnsentRetentionState;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Binds the direct-message storage through DexKit anchors and looks up a single
 * message by id or client context while the owning session is still live.
 * Resolution succeeds only when exactly one candidate binding is found.
 */
final class UnsentMessageResolver {
    private static final String SESSION = "com.instagram.common.session.UserSession";
    private static final String USER = "com.instagram.user.model.User";
    private static final String KEY = "com.instagram.model.direct.DirectThreadKey";
    private static final String REMOVE = "Client context should not be null if messageId is null.";
    private static final String ID = "DirectMessage_getId_null_client_context";
    private static final String CLIENT = "DirectMessage_getClientContext_null";
    static final int MAX_MESSAGES = 20_000;
    /**
     * Cache keys: the remover and the five bound methods, then the sender, order and list fields
     * as "class#field" joined by ';'.
     */
    private static final String CACHE = "UnsentBinding_v1";
    private static final String CACHE_FIELDS = "UnsentBinding_v1_fields";

    private final Method entryLookup;
    private final Method byId;
    private final Method byClient;
    private final Method idGetter;
    private final Method clientGetter;
    private final Field sender;
    private final Field storeSession;
    private final Field entrySession;
    private final Method sessionId;
    private final Method sessionEnded;
    private final Class<?> messageClass;
    private final Comparator<Object> messageOrder;
    private final List<Field> messageLists;
    /** The store's remove(DirectThreadKey, Integer, String, String, boolean) the anchor names. */
    Method remover;

    UnsentMessageResolver(
            Method entryLookup,
            Method byId,
            Method byClient,
            Method idGetter,
            Method clientGetter,
            Field sender,
            Field storeSession,
            Field entrySession,
            Method sessionId,
            Method sessionEnded,
            List<Field> messageLists,
            Comparator<Object> messageOrder) {
        this.entryLookup = entryLookup;
        this.byId = byId;
        this.byClient = byClient;
        this.idGetter = idGetter;
        this.clientGetter = clientGetter;
        this.sender = sender;
        this.storeSession = storeSession;
        this.entrySession = entrySession;
        this.sessionId = sessionId;
        this.sessionEnded = sessionEnded;
        this.messageClass = idGetter.getDeclaringClass();
        this.messageOrder = messageOrder;
        this.messageLists = Collections.unmodifiableList(new ArrayList<>(messageLists));
        for (Method method : new Method[] {
                entryLookup,
                byId,
                byClient,
                idGetter,
                clientGetter,
                sessionId,
                sessionEnded
        }) {
            method.setAccessible(true);
        }
        for (Field field : this.messageLists) field.setAccessible(true);
        sender.setAccessible(true);
        storeSession.setAccessible(true);
        entrySession.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    static UnsentMessageResolver resolve(DexKitBridge bridge, ClassLoader loader) {
        // A binding found on an earlier launch of this host build skips the searches.
        UnsentMessageResolver cached = cached(loader);
        if (cached != null) return cached;
        String stage = "anchors";
        try {
            List<String> bindings = new ArrayList<>();
            List<MethodData> methods = DexKitQueryCache.findMethod(bridge,
                    FindMethod.create().matcher(MethodMatcher.create().usingStrings(REMOVE)));
            diagnostic(stage, methods.size(), methods.size());
            List<UnsentMessageResolver> matches = new ArrayList<>();
            for (MethodData anchor : methods) {
                stage = "remove-shape";
                Method remover = method(anchor, loader);
                if (remover == null
                        || Modifier.isStatic(remover.getModifiers())
                        || remover.getReturnType() != Void.TYPE) {
                    diagnostic(stage, 1, 0);
                    continue;
                }
                Class<?>[] shape = remover.getParameterTypes();
                if (shape.length != 5
                        || !shape[0].getName().equals(KEY)
                        || shape[1] != Integer.class
                        || shape[2] != String.class
                        || shape[3] != String.class
                        || shape[4] != Boolean.TYPE) {
                    diagnostic(stage, shape.length, 0);
                    continue;
                }
                diagnostic(stage, shape.length, 1);

                stage = "remove-invokes";
                Map<Method, MethodData> invokes = methods(anchor.getInvokes(), loader);
                diagnostic(stage, anchor.getInvokes().size(), invokes.size());
                MethodData entryCall = unique(invokes, "entry-call", candidate ->
                        candidate.getDeclaringClass() == remover.getDeclaringClass()
                                && !Modifier.isStatic(candidate.getModifiers())
                                && parameters(candidate, shape[0])
                                && !candidate.getReturnType().isPrimitive()
                                && candidate.getReturnType() != String.class);
                MethodData ownership = unique(invokes, "ownership-call", candidate ->
                        !Modifier.isStatic(candidate.getModifiers())
                                && candidate.getReturnType() == Boolean.TYPE
                                && candidate.getParameterCount() == 1
                                && candidate.getParameterTypes()[0].getName().equals(USER));
                if (entryCall == null || ownership == null) continue;

                Method entryLookup = entryCall.getMethodInstance(loader);
                Method ownershipMethod = ownership.getMethodInstance(loader);
                Class<?> entryClass = entryLookup.getReturnType();
                Class<?> messageClass = ownershipMethod.getDeclaringClass();

                stage = "ownership-definition";
                Map<Method, MethodData> ownerMethods = methods(DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create()
                                .declaredClass(messageClass.getName())
                                .name(ownershipMethod.getName()))), loader);
                MethodData ownershipData = unique(ownerMethods, "ownership-definition", ownershipMethod::equals);
                if (ownershipData == null) continue;

                stage = "sender-field";
                Field sender = uniqueField(ownershipData, loader, messageClass, String.class);
                stage = "id-getter";
                Method idGetter = anchoredGetter(bridge, loader, messageClass, ID, "id-getter");
                stage = "client-getter";
                Method clientGetter = anchoredGetter(bridge, loader, messageClass, CLIENT, "client-getter");
                if (sender == null || idGetter == null || clientGetter == null) continue;

                stage = "entry-methods";
                Map<Method, MethodData> entryMethods = methods(DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create().declaredClass(entryClass.getName()))), loader);

                stage = "id-lookup";
                MethodData byId = unique(entryMethods, "id-lookup", candidate ->
                        parameters(candidate, String.class)
                                && candidate.getReturnType() == messageClass
                                && !Modifier.isStatic(candidate.getModifiers())
                                && invokes(entryMethods.get(candidate), loader, called ->
                                called.getDeclaringClass() == Collections.class
                                        && called.getName().equals("binarySearch")));

                stage = "client-lookup";
                MethodData byClient = unique(entryMethods, "client-lookup", candidate ->
                        parameters(candidate, String.class)
                                && candidate.getReturnType() == messageClass
                                && !Modifier.isStatic(candidate.getModifiers())
                                && invokes(entryMethods.get(candidate), loader, clientGetter::equals));

                stage = "session-fields";
                Class<?> sessionClass = loader.loadClass(SESSION);
                Field storeSession = typedField(remover.getDeclaringClass(), sessionClass, "store-session");
                Field entrySession = typedField(entryClass, sessionClass, "entry-session");
                if (byId == null || byClient == null || storeSession == null || entrySession == null) continue;

                stage = "lookup-lists";
                Set<Field> messageLists = listFields(byId, loader, entryClass);
                messageLists.addAll(listFields(byClient, loader, entryClass));
                diagnostic(stage, messageLists.size(),
                        messageLists.isEmpty() || messageLists.size() > 2 ? 0 : 1);
                if (messageLists.isEmpty() || messageLists.size() > 2) continue;

                stage = "lookup-comparator";
                Field messageOrder = lookupComparator(byId, loader);
                if (messageOrder == null) continue;

                stage = "construct";
                UnsentMessageResolver match = new UnsentMessageResolver(entryLookup,
                        byId.getMethodInstance(loader),
                        byClient.getMethodInstance(loader),
                        idGetter,
                        clientGetter,
                        sender,
                        storeSession,
                        entrySession,
                        sessionClass.getMethod("getUserId"),
                        sessionClass.getMethod("hasEnded"),
                        new ArrayList<>(messageLists),
                        (Comparator<Object>) messageOrder.get(null));
                match.remover = remover;
                matches.add(match);
                StringBuilder fields = new StringBuilder(name(sender)).append(';').append(name(messageOrder));
                for (Field list : messageLists) fields.append(';').append(name(list));
                bindings.add(fields.toString());
            }
            diagnostic("resolved", methods.size(), matches.size());
            if (matches.size() != 1) return null;
            UnsentMessageResolver match = matches.get(0);
            DexKitCache.saveMethods(CACHE, Arrays.asList(match.remover, match.entryLookup,
                    match.byId, match.byClient, match.idGetter, match.clientGetter));
            DexKitCache.saveString(CACHE_FIELDS, bindings.get(0));
            return match;
        } catch (Throwable throwable) {
            ModuleLog.line("(IE|UnsentBinding-v1) stage=" + stage
                    + " failure=" + throwable.getClass().getSimpleName());
            return null;
        }
    }

    /** The binding kept in DexKitCache, rebuilt without a search; null when absent or stale. */
    @SuppressWarnings("unchecked")
    private static UnsentMessageResolver cached(ClassLoader loader) {
        try {
            List<Method> methods = DexKitCache.isCacheValid() ? DexKitCache.loadMethods(CACHE, loader) : null;
            String names = DexKitCache.loadString(CACHE_FIELDS);
            if (methods == null || methods.size() != 6 || names == null) return null;
            List<Field> fields = new ArrayList<>();
            for (String name : names.split(";")) {
                int hash = name.indexOf('#');
                fields.add(Class.forName(name.substring(0, hash), false, loader)
                        .getDeclaredField(name.substring(hash + 1)));
            }
            Class<?> sessionClass = loader.loadClass(SESSION);
            Method entryLookup = methods.get(1);
            fields.get(1).setAccessible(true);
            // The session fields are found by type alone, as the search does.
            UnsentMessageResolver resolver = new UnsentMessageResolver(entryLookup, methods.get(2),
                    methods.get(3), methods.get(4), methods.get(5), fields.get(0),
                    typedField(entryLookup.getDeclaringClass(), sessionClass, "store-session"),
                    typedField(entryLookup.getReturnType(), sessionClass, "entry-session"),
                    sessionClass.getMethod("getUserId"), sessionClass.getMethod("hasEnded"),
                    fields.subList(2, fields.size()), (Comparator<Object>) fields.get(1).get(null));
            resolver.remover = methods.get(0);
            diagnostic("cached", 1, 1);
            return resolver;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static String name(Field field) {
        return field.getDeclaringClass().getName() + "#" + field.getName();
    }

    private static void diagnostic(String stage, int candidates, int matches) {
        ModuleLog.line("(IE|UnsentBinding-v1) stage=" + stage
                + " candidates=" + candidates
                + " matches=" + matches);
    }

    Class<?> entryType() {
        return entryLookup.getReturnType();
    }

    Selection lookup(
            Object store, Object key, String rawMessageId, String rawClientContext) {
        String messageId = identifier(rawMessageId);
        String clientContext = identifier(rawClientContext);
        if (store == null
                || key == null
                || (messageId == null && clientContext == null)
                || (rawMessageId != null && messageId == null)
                || (rawClientContext != null && clientContext == null)) {
            return null;
        }
        try {
            synchronized (store) {
                Object entry = entryLookup.invoke(store, key);
                if (entry == null) return null;
                synchronized (entry) {
                    String account = liveAccount(store, entry);
                    if (account == null) return null;
                    Object message = messageId != null
                            ? byId.invoke(entry, messageId)
                            : byClient.invoke(entry, clientContext);
                    if (!messageClass.isInstance(message)) return null;

                    String actualId = identifier(idGetter.invoke(message));
                    String actualClient = identifier(clientGetter.invoke(message));
                    if ((messageId != null && !messageId.equals(actualId))
                            || (clientContext != null
                            && !clientContext.equals(actualClient))) {
                        return null;
                    }
                    if (messageId != null && clientContext != null
                            && byClient.invoke(entry, clientContext) != message) {
                        return null;
                    }

                    // The count is carried across fields so the combined
                    // lists stay within MAX_MESSAGES.
                    Set<Object> selected = Collections.newSetFromMap(
                            new IdentityHashMap<>());
                    int visited = 0;
                    for (Field field : messageLists) {
                        Object value = field.get(entry);
                        if (!(value instanceof List<?> messages)) return null;
                        if (messages.size() > MAX_MESSAGES - visited) return null;
                        visited += messages.size();
                        for (Object candidate : messages) {
                            if (candidate == null) continue;
                            if (!messageClass.isInstance(candidate)) return null;
                            if ((messageId != null && messageId.equals(
                                    identifier(idGetter.invoke(candidate))))
                                    || (clientContext != null
                                    && clientContext.equals(identifier(
                                    clientGetter.invoke(candidate))))) {
                                selected.add(candidate);
                            }
                        }
                    }
                    if (selected.size() != 1 || !selected.contains(message)) {
                        return null;
                    }
                    String senderId = accountId(sender.get(message));
                    if (senderId == null || !account.equals(liveAccount(store, entry))) {
                        return null;
                    }
                    return new Selection(entry, message, account,
                            actualId, actualClient, senderId);
                }
            }
        } catch (Throwable throwable) {
            return null;
        }
    }

    /** The entry's bound message lists in binding order; one that is not a list reads as null. */
    @SuppressWarnings("unchecked")
    List<List<Object>> messageLists(Object entry) {
        List<List<Object>> lists = new ArrayList<>();
        for (Field field : messageLists) {
            Object value;
            try {
                value = field.get(entry);
            } catch (Throwable throwable) {
                value = null;
            }
            lists.add(value instanceof List<?> ? (List<Object>) value : null);
        }
        return lists;
    }

    /** Checks retained messages of the entry against the live store, for reconcile. */
    UnsentRetentionState.Validator validator(Object entry) {
        return new UnsentRetentionState.Validator() {
            @Override
            public String identity(Object message) {
                return identityOf(message);
            }

            @Override
            public boolean received(UnsentRetentionState.Record record, Object message) {
                return stillReceived(record.store, entry, message, record.accountId,
                        record.messageId, record.senderId);
            }

            @Override
            public int insertionIndex(UnsentRetentionState.Record record, List<Object> live) {
                return UnsentMessageResolver.this.insertionIndex(live, record.message);
            }
        };
    }

    String identityOf(Object message) {
        if (!messageClass.isInstance(message)) return null;
        try {
            String id = identifier(idGetter.invoke(message));
            return id != null ? id : identifier(clientGetter.invoke(message));
        } catch (Throwable throwable) {
            return null;
        }
    }

    int insertionIndex(List<Object> messages, Object message) {
        if (messages == null || messageOrder == null
                || !messageClass.isInstance(message)) {
            return -1;
        }
        try {
            int size = messages.size();
            if (size >= MAX_MESSAGES || identifier(idGetter.invoke(message)) == null
                    || messageOrder.compare(message, message) != 0) {
                return -1;
            }

            // Every captured element must have a unique ID, the list must be
            // strictly ordered, and the new message must split it into earlier
            // messages followed only by later ones.
            Set<String> ids = new LinkedHashSet<>();
            ids.add(identifier(idGetter.invoke(message)));

            Object previous = null;
            int observed = 0;
            int insert = size;
            for (Object observedMessage : messages) {
                if (observed >= size || !messageClass.isInstance(observedMessage)) {
                    return -1;
                }
                String id = identifier(idGetter.invoke(observedMessage));
                if (id == null || !ids.add(id)) return -1;
                if (previous != null) {
                    int previousVsCurrent = messageOrder.compare(
                            previous, observedMessage);
                    int currentVsPrevious = messageOrder.compare(
                            observedMessage, previous);
                    if (previousVsCurrent >= 0 || currentVsPrevious <= 0) {
                        return -1;
                    }
                }
                int observedVsNew = Integer.signum(messageOrder.compare(
                        observedMessage, message));
                int newVsObserved = Integer.signum(messageOrder.compare(
                        message, observedMessage));
                if (observedVsNew == 0 || observedVsNew != -newVsObserved) {
                    return -1;
                }
                if (observedVsNew > 0 && insert == size) insert = observed;
                if (observedVsNew < 0 && insert != size) return -1;
                previous = observedMessage;
                observed++;
            }
            if (observed != size || messages.size() != size) return -1;
            return insert;
        } catch (Throwable throwable) {
            return -1;
        }
    }

    boolean stillReceived(Object store, Object entry, Object message,
            String account, String identity, String senderId) {
        if (store == null
                || entry == null
                || !messageClass.isInstance(message)
                || accountId(account) == null
                || accountId(senderId) == null
                || identifier(identity) == null
                || account.equals(senderId)) {
            return false;
        }
        try {
            synchronized (entry) {
                return account.equals(liveAccount(store, entry))
                        && senderId.equals(accountId(sender.get(message)))
                        && identity.equals(identityOf(message))
                        && account.equals(liveAccount(store, entry));
            }
        } catch (Throwable throwable) {
            return false;
        }
    }

    private String liveAccount(Object store, Object entry) throws Exception {
        Object activeSession = storeSession.get(store);
        if (activeSession == null
                || entrySession.get(entry) != activeSession
                || !Boolean.FALSE.equals(sessionEnded.invoke(activeSession))) {
            return null;
        }
        return accountId(sessionId.invoke(activeSession));
    }

    private static String identifier(Object value) {
        if (!(value instanceof String text)
                || text.isEmpty()
                || text.length() > UnsentRetentionState.MAX_ID_CHARS) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))
                    || Character.isISOControl(text.charAt(i))) {
                return null;
            }
        }
        return text;
    }

    private static String accountId(Object value) {
        String account = identifier(value);
        if (account == null || account.length() > 64) return null;
        boolean positive = false;
        for (int i = 0; i < account.length(); i++) {
            char digit = account.charAt(i);
            if (digit < '0' || digit > '9') return null;
            positive |= digit != '0';
        }
        return positive ? account : null;
    }

    private static boolean parameters(Method method, Class<?>... expected) {
        return Arrays.equals(method.getParameterTypes(), expected);
    }

    private static Method method(MethodData data, ClassLoader loader) {
        try {
            return data.getName().startsWith("<") ? null : data.getMethodInstance(loader);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Map<Method, MethodData> methods(List<MethodData> values, ClassLoader loader) {
        Map<Method, MethodData> validated = new LinkedHashMap<>();
        for (MethodData value : values) {
            Method method = method(value, loader);
            if (method != null) validated.put(method, value);
        }
        return validated;
    }

    @FunctionalInterface
    private interface MethodTest {
        boolean accepts(Method method);
    }

    private static MethodData unique(Map<Method, MethodData> methods, String stage, MethodTest test) {
        MethodData match = null;
        int matches = 0;
        for (Map.Entry<Method, MethodData> entry : methods.entrySet()) {
            if (test.accepts(entry.getKey())) {
                match = entry.getValue();
                matches++;
            }
        }
        diagnostic(stage, methods.size(), matches);
        return matches == 1 ? match : null;
    }

    private static boolean invokes(MethodData data, ClassLoader loader, MethodTest test) {
        for (Method called : methods(data.getInvokes(), loader).keySet()) {
            if (test.accepts(called)) return true;
        }
        return false;
    }

    private static Method anchoredGetter(DexKitBridge bridge, ClassLoader loader,
            Class<?> owner, String anchor, String stage) {
        Map<Method, MethodData> methods = methods(DexKitQueryCache.findMethod(bridge,
                FindMethod.create().matcher(MethodMatcher.create()
                        .declaredClass(owner.getName())
                        .usingStrings(anchor))), loader);
        MethodData match = unique(methods, stage, method ->
                method.getReturnType() == String.class
                        && method.getParameterCount() == 0
                        && !Modifier.isStatic(method.getModifiers()));
        return match == null ? null : method(match, loader);
    }

    private static Field uniqueField(MethodData data, ClassLoader loader,
            Class<?> owner, Class<?> type) throws Exception {
        Set<Field> fields = new LinkedHashSet<>();
        for (UsingFieldData access : data.getUsingFields()) {
            Field field = access.getField().getFieldInstance(loader);
            if (!Modifier.isStatic(field.getModifiers())
                    && field.getType() == type
                    && field.getDeclaringClass().isAssignableFrom(owner)) {
                fields.add(field);
            }
        }
        diagnostic("sender-field", data.getUsingFields().size(), fields.size());
        return fields.size() == 1 ? fields.iterator().next() : null;
    }

    private static Field typedField(Class<?> start, Class<?> type, String stage) {
        Field match = null;
        int matches = 0;
        for (Class<?> current = start; current != null && current != Object.class;
                current = current.getSuperclass()) {
            for (Field field : SafeReflect.fields(current)) {
                if (!Modifier.isStatic(field.getModifiers())
                        && field.getType() == type) {
                    match = field;
                    matches++;
                }
            }
        }
        diagnostic(stage, matches, matches);
        return matches == 1 ? match : null;
    }

    private static Set<Field> listFields(MethodData data, ClassLoader loader, Class<?> owner)
            throws Exception {
        Set<Field> fields = new LinkedHashSet<>();
        for (UsingFieldData access : data.getUsingFields()) {
            Field field = access.getField().getFieldInstance(loader);
            if (!Modifier.isStatic(field.getModifiers())
                    && List.class.isAssignableFrom(field.getType())
                    && field.getDeclaringClass().isAssignableFrom(owner)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The one static Comparator field the id lookup reads, holding a Comparator; else null. */
    private static Field lookupComparator(MethodData data, ClassLoader loader)
            throws Exception {
        Set<Field> fields = new LinkedHashSet<>();
        for (UsingFieldData access : data.getUsingFields()) {
            Field field = access.getField().getFieldInstance(loader);
            if (Modifier.isStatic(field.getModifiers())
                    && Comparator.class.isAssignableFrom(field.getType())) {
                fields.add(field);
            }
        }
        diagnostic("lookup-comparator", data.getUsingFields().size(), fields.size());
        if (fields.size() != 1) return null;
        Field field = fields.iterator().next();
        field.setAccessible(true);
        Object value = field.get(null);
        boolean match = value instanceof Comparator<?>;
        diagnostic("comparator-value", 1, match ? 1 : 0);
        return match ? field : null;
    }

    static final class Selection {
        final Object threadEntry;
        final Object message;
        final String accountId;
        final String messageId;
        final String clientContext;
        final String senderId;
        final boolean own;

        Selection(Object threadEntry, Object message, String accountId,
                String messageId, String clientContext, String senderId) {
            this.threadEntry = threadEntry;
            this.message = message;
            this.accountId = accountId;
            this.messageId = messageId;
            this.clientContext = clientContext;
            this.senderId = senderId;
            own = accountId.equals(senderId);
        }

        String identity() {
            return messageId != null ? messageId : clientContext;
        }
    }
}
