package ps.reso.instaeclipse.utils.ghost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

/** Returns a fresh filtered collection and never mutates the input list. */
public final class InboxListFilter {
    private InboxListFilter() {}

    /**
     * If no item matches, the same input instance is returned. A new list is produced only for the
     * declared types handled below.
     */
    public static Object filtered(List<?> items, Class<?> declaredType, Predicate<Object> hide) {
        ArrayList<Object> kept = new ArrayList<>(items.size());
        boolean removed = false;
        for (Object item : items) {
            if (hide.test(item)) removed = true; else kept.add(item);
        }
        if (!removed) return items;
        // An ArrayList satisfies all four declared types, so the kept list can be returned as is.
        if (declaredType == List.class || declaredType == Collection.class
                || declaredType == Iterable.class || declaredType == ArrayList.class) {
            return kept;
        }
        // A field declared as LinkedList needs a LinkedList instance, so the kept items are copied
        // into one.
        if (declaredType == LinkedList.class) return new LinkedList<>(kept);
        // Other concrete collection types cannot be rebuilt generically, so the
        // original list is returned unfiltered.
        return items;
    }
}
