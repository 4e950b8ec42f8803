/*
 * Holds a single current binding of owner, view, account and thread, and hands out tokens that
 * stay valid only while that exact binding is current. bind reuses the live token for an identical
 * binding and otherwise creates one with the next generation. invalidate drops the binding and
 * bumps the counter, so every earlier token stops matching. All access takes the instance lock.
 */
package ps.reso.instaeclipse.utils.ghost;

import java.lang.ref.WeakReference;
import java.util.Objects;

/** Small synchronized owner for paired account/thread generation tokens. */
public final class ConversationState {
    private Token current;
    private long generation;

    public synchronized Token bind(Object owner, Object view, String accountId, String threadId) {
        if (owner == null || view == null || !ConversationIdentity.validId(accountId)
                || !ConversationIdentity.validId(threadId)) {
            // Invalid input clears the binding rather than leaving an older one live, so a null
            // return never coexists with a stale token.
            invalidate();
            return null;
        }
        if (current == null || !current.same(owner, view, accountId, threadId)) {
            current = new Token(owner, view, accountId, threadId, ++generation);
        }
        return current;
    }

    public synchronized boolean matches(Token token) {
        Token live = current;
        // Matching needs an equal generation and the token's weakly held owner and view still
        // reachable and identical; a collected referent fails through same's null check.
        return token != null && live != null
                && live.generation == token.generation
                && live.same(token.owner.get(), token.view.get(), token.accountId, token.threadId);
    }

    public synchronized void invalidate() {
        current = null;
        generation++;
    }

    public static final class Token {
        private final WeakReference<Object> owner;
        private final WeakReference<Object> view;
        public final String accountId;
        public final String threadId;
        public final long generation;

        private Token(Object owner, Object view, String accountId,
                      String threadId, long generation) {
            this.owner = new WeakReference<>(owner);
            this.view = new WeakReference<>(view);
            this.accountId = accountId;
            this.threadId = threadId;
            this.generation = generation;
        }

        private boolean same(Object owner, Object view, String accountId, String threadId) {
            return owner != null && view != null
                    && this.owner.get() == owner && this.view.get() == view
                    && Objects.equals(this.accountId, accountId)
                    && Objects.equals(this.threadId, threadId);
        }
    }
}
