package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Hands a one-key merge request to the services that carry it out.
 */
public interface IServiceDispatcher {

    void dispatchService(ExecuteContext ctx);
}
