// Stand-in for the platform's runnable that runs its task under a given request context.
package kd.bos.threads.impl;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext rc;

    public RequestContextRunnable(Runnable task, RequestContext rc) {
        this.task = task;
        this.rc = rc;
    }

    @Override
    public void run() {
        RequestContext.set(RequestContext.copy(rc));
        try {
            task.run();
        } finally {
            ThreadCache.clear();
        }
    }
}
