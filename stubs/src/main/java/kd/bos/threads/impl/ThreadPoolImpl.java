// Stand-in for the platform's thread pool over a JDK executor: a task runs under the caller's (or the given) request context.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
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
        executor.execute(new RequestContextRunnable(task, rc));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        RequestContext copy = RequestContext.copy(rc);
        return executor.submit(() -> {
            RequestContext.set(copy);
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
