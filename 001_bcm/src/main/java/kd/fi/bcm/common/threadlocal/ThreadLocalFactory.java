package kd.fi.bcm.common.threadlocal;

/** What the current thread is doing, for its logs. */
public class ThreadLocalFactory {
    private static final ThreadLocal<String> OPRT = new ThreadLocal<>();

    public static void setThreadLocalOprt(String oprt) {
        OPRT.set(oprt);
    }

    public static String getThreadLocalOprt() {
        return OPRT.get();
    }

}
