// Stand-in for the platform's TXHandle: a transaction scope over the in-memory store; a rollback restores the store as it was; see HOST.md "Data".
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(Object snapshot, TXHandle owner) {
        this.snapshot = snapshot;
        this.owner = owner;
    }

    /** The scope is rolled back when it (or the scope it joined) closes. */
    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
    }

    public boolean isRollback() {
        return owner != null ? owner.isRollback() : rollback;
    }

    Object getSnapshot() {
        return snapshot;
    }

    boolean ownsScope() {
        return owner == null;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
