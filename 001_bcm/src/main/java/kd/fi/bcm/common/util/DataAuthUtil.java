package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;

public class DataAuthUtil {

    /** The approval steps of the model, in order (the last two are commit and reject). */
    public static DynamicObject[] getApprovalInfo(Long modelId) {
        return FlowStepServiceHelper.getApprovalInfo(modelId);
    }
}
