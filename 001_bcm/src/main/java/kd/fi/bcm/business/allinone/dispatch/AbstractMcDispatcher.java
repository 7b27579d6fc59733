package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;

/**
 * A dispatcher of the merge control steps: dispatchService runs the step on a pool thread,
 * doDispatchService on the caller's thread.
 */
public abstract class AbstractMcDispatcher implements IServiceDispatcher {

    @Override
    public void dispatchService(ExecuteContext ctx) {
        ThreadPoolService.runInThread(() -> doDispatchService(ctx));
    }

    public abstract void doDispatchService(ExecuteContext ctx);
}
