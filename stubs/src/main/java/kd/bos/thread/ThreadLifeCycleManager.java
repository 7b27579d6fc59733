// Stand-in for the platform's thread life cycle manager: the JDK executor is used as it is.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public final class ThreadLifeCycleManager {
    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
