package ps.reso.instaeclipse.utils.ghost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds retained messages per owner entry, with owners compared by identity, capped at MAX_THREADS
 * owners and MAX_MESSAGES records in total. Every owner held here has at least one record, and all
 * of its records share one store, account and thread.
 */
public final class UnsentRetentionState {
    public static final int MAX_THREADS = 100;
    public static final int MAX_MESSAGES = 500;
    public static final int MAX_ID_CHARS = 256;

    public interface Validator {
        String identity(Object message);
        boolean received(Record record, Object message);
        int insertionIndex(Record record, List<Object> live);
    }

    public static final class Record {
        public final Object store;
        public final String accountId;
        public final String threadId;
        public final String messageId;
        public final String senderId;
        public final Object message;

        private Record(Object store, String accountId, String threadId,
                String messageId, String senderId, Object message) {
            this.store = store;
            this.accountId = accountId;
            this.threadId = threadId;
            this.messageId = messageId;
            this.senderId = senderId;
            this.message = message;
        }
    }

    private final IdentityHashMap<Object, LinkedHashMap<String, Record>> byEntry =
            new IdentityHashMap<>();
    private final ArrayDeque<Object> entryOrder = new ArrayDeque<>();
    private int messageCount;

    /**
     * Rejected input returns false and also drops any record already held for this entry and
     * message id. A sender equal to the account is rejected.
     */
    public synchronized boolean protect(Object entry, Object store, String accountId,
            String threadId, String messageId, String senderId, Object message) {
        if (store == null || entry == null || message == null
                || !ConversationIdentity.validId(accountId)
                || !ConversationIdentity.validId(senderId)
                || accountId.equals(senderId) || !validKey(threadId)
                || !validKey(messageId)) {
            forget(entry, messageId);
            return false;
        }

        LinkedHashMap<String, Record> entryRecords = byEntry.get(entry);
        if (entryRecords != null) {
            // An owner map is never empty, so this is safe. The first record stands for the whole
            // owner.
            Record existing = entryRecords.values().iterator().next();
            if (existing.store != store || !existing.accountId.equals(accountId)
                    || !existing.threadId.equals(threadId)) {
                clearOwner(entry);
                entryRecords = null;
            }
        }
        if (entryRecords == null) {
            entryRecords = new LinkedHashMap<>();
            byEntry.put(entry, entryRecords);
            entryOrder.addLast(entry);
        }

        // Removing first moves a re-protected id to the end of the insertion order, so eviction
        // treats it as newest. The count grows only for new ids.
        if (entryRecords.remove(messageId) == null) messageCount++;
        entryRecords.put(messageId, new Record(store, accountId, threadId,
                messageId, senderId, message));

        // Owners are ordered by first insertion, not by later use. The owner just added is last,
        // so it is never the one evicted here.
        while (byEntry.size() > MAX_THREADS) {
            clearOwner(entryOrder.peekFirst());
        }
        // Evicts one record at a time, oldest record of the oldest owner first. forget drops the
        // owner once it empties.
        while (messageCount > MAX_MESSAGES) {
            Object eldestEntry = entryOrder.peekFirst();
            String eldestMessage = byEntry.get(eldestEntry).keySet().iterator().next();
            forget(eldestEntry, eldestMessage);
        }
        return true;
    }

    /**
     * Returns a copy, so callers may iterate while records are forgotten.
     */
    public synchronized List<Record> snapshot(Object entry) {
        LinkedHashMap<String, Record> records = byEntry.get(entry);
        return records == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(records.values()));
    }

    /**
     * Puts each retained message that target lacks back into it and returns how many were added. A
     * record is dropped instead if its own message or any matching copy fails received, if the
     * index is out of range, or if the validator throws.
     */
    public synchronized int reconcile(Object entry, List<Object> target,
            List<? extends List<Object>> secondary, Validator validator) {
        // A null target or validator discards every record for this owner.
        if (target == null || validator == null) {
            clearOwner(entry);
            return 0;
        }

        int inserted = 0;
        for (Record record : snapshot(entry)) {
            boolean complete = false;
            boolean present = false;
            int index = -1;
            IdentityHashMap<Object, Boolean> companions = new IdentityHashMap<>();
            try {
                complete = record.messageId.equals(validator.identity(record.message))
                        && validator.received(record, record.message);
                if (complete) {
                    for (Object message : target) {
                        if (!record.messageId.equals(validator.identity(message))) continue;
                        complete = validator.received(record, message);
                        if (!complete) break;
                        present = true;
                    }
                }
                if (complete && secondary != null) {
                    search:
                    for (List<Object> other : secondary) {
                        if (other == null || other == target) continue;
                        for (Object message : other) {
                            if (!record.messageId.equals(validator.identity(message))) continue;
                            complete = validator.received(record, message);
                            if (!complete) break search;
                            companions.put(message, Boolean.TRUE);
                        }
                    }
                }
                if (complete && !present) {
                    // The validator gets a read-only view. Indexes 0 through size are accepted,
                    // and size appends.
                    index = validator.insertionIndex(record, Collections.unmodifiableList(target));
                    complete = index >= 0 && index <= target.size();
                }
            } catch (RuntimeException | LinkageError ignored) {
                complete = false;
                present = false;
                index = -1;
            }

            if (!complete) {
                forget(entry, record.messageId);
                continue;
            }
            LinkedHashMap<String, Record> current = byEntry.get(entry);
            // The lock is reentrant, so a validator callback may have forgotten or replaced this
            // record. Skip it in that case.
            if (current == null || current.get(record.messageId) != record) continue;
            if (!present) {
                target.add(index, record.message);
                inserted++;
            }
            // Matching copies in the other lists are removed by identity, so equal but distinct
            // objects stay.
            if (secondary != null && !companions.isEmpty()) {
                for (List<Object> other : secondary) {
                    if (other == null || other == target) continue;
                    Iterator<Object> it = other.iterator();
                    while (it.hasNext()) if (companions.containsKey(it.next())) it.remove();
                }
            }
        }
        return inserted;
    }

    public synchronized void forget(Object entry, String messageId) {
        LinkedHashMap<String, Record> records = byEntry.get(entry);
        if (records == null || records.remove(messageId) == null) return;
        messageCount--;
        // Keeps held owner maps non-empty, which protect relies on.
        if (records.isEmpty()) clearOwner(entry);
    }

    public synchronized void clearOwner(Object entry) {
        LinkedHashMap<String, Record> records = byEntry.remove(entry);
        if (records == null) return;
        messageCount -= records.size();
        Iterator<Object> it = entryOrder.iterator();
        while (it.hasNext()) {
            if (it.next() == entry) {
                it.remove();
                break;
            }
        }
    }

    public synchronized void clearStore(Object store) {
        // Iterates a copy because clearOwner edits entryOrder. Stores are compared by reference.
        for (Object entry : new ArrayList<>(entryOrder)) {
            LinkedHashMap<String, Record> records = byEntry.get(entry);
            if (records != null && !records.isEmpty()
                    && records.values().iterator().next().store == store) {
                clearOwner(entry);
            }
        }
    }

    public synchronized int size() { return messageCount; }

    public synchronized void clear() {
        byEntry.clear();
        entryOrder.clear();
        messageCount = 0;
    }

    /**
     * Rejects null, empty, over MAX_ID_CHARS, or text that trims to nothing.
     */
    private static boolean validKey(String value) {
        return value != null && !value.isEmpty()
                && value.length() <= MAX_ID_CHARS && !value.trim().isEmpty();
    }
}
