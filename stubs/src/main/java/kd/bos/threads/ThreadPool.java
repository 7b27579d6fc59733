// Stand-in for the platform's thread pool: runs tasks on a JDK executor, each under a request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task);

    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext rc);

    void close();
}
