package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * One step of the one-key merge for an organisation.
 */
public interface IExecuteService {

    void executeService(ExecuteContext ctx);
}
