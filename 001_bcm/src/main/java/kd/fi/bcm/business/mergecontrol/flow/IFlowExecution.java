package kd.fi.bcm.business.mergecontrol.flow;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Flow execution
 */
public interface IFlowExecution {

    /**
     * submit
     *
     * @param mcContext mcContext
     * @return result
     */
    ResultBox doSubmit(McContext mcContext);

}
