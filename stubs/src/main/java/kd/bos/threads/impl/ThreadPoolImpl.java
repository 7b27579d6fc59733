// Stand-in for the platform's thread pool over a JDK executor: a task runs under the caller's (or the given) request context.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    /** The tasks of every pool that wait or run. */
    private static final Object BUSY_LOCK = new Object();
    private static int busy;
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        Runnable run = new RequestContextRunnable(task, rc);
        started();
        try {
            executor.execute(() -> {
                try {
                    run.run();
                } finally {
                    ended();
                }
            });
        } catch (RejectedExecutionException e) {
            ended();
            throw e;
        }
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        RequestContext copy = RequestContext.copy(rc);
        started();
        try {
            return executor.submit(() -> {
                RequestContext.set(copy);
                try {
                    return task.call();
                } finally {
                    ThreadCache.clear();
                    ended();
                }
            });
        } catch (RejectedExecutionException e) {
            ended();
            throw e;
        }
    }

    private static void started() {
        synchronized (BUSY_LOCK) {
            busy++;
        }
    }

    private static void ended() {
        synchronized (BUSY_LOCK) {
            busy--;
            BUSY_LOCK.notifyAll();
        }
    }

    /** For the host: waits until no task of any pool waits or runs, at most the given time; false when some still do. */
    public static boolean awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (BUSY_LOCK) {
            for (long left = millis; busy > 0 && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    BUSY_LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return busy == 0;
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
