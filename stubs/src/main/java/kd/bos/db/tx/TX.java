// Stand-in for the platform's TX: opens transaction scopes over the in-memory store; see HOST.md "Data".
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Store;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the scope open on this thread, or opens one. */
    public static TXHandle required() {
        return begin(false);
    }

    public static TXHandle required(String name) {
        return begin(false);
    }

    public static TXHandle beginRequired() {
        return begin(false);
    }

    public static TXHandle beginRequired(String name) {
        return begin(false);
    }

    /** Opens a scope of its own. */
    public static TXHandle requiresNew() {
        return begin(true);
    }

    public static TXHandle requiresNew(String name) {
        return begin(true);
    }

    private static TXHandle begin(boolean own) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle outer = null;
        for (TXHandle h : open) {
            if (h.ownsScope()) {
                outer = h;
                break;
            }
        }
        TXHandle h = own || outer == null ? new TXHandle(Store.snapshot(), null) : new TXHandle(null, outer);
        open.push(h);
        return h;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
        if (handle.ownsScope() && handle.isRollback()) {
            Store.restore(handle.getSnapshot());
        }
    }
}
