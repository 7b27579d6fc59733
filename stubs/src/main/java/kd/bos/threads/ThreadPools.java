// Stand-in for the platform's thread pool factory: JDK cached thread pools with named threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPoolImpl(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
