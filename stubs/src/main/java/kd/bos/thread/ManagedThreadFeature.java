// Stand-in for the platform's managed thread marker: start() marks the current thread as managed by the host.
package kd.bos.thread;

public class ManagedThreadFeature {
    private static final ThreadLocal<Boolean> MANAGED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public void start() {
        MANAGED.set(Boolean.TRUE);
    }

    public static boolean isManaged() {
        return MANAGED.get();
    }
}
