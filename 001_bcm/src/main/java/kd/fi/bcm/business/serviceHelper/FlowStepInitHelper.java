package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;

/**
 * Gives a model its approval flow steps (bcm_flowstep) when it has none: start, normal approval and commit.
 */
public class FlowStepInitHelper {

    public static void initFlowStep(String modelId) {
        long model = Long.parseLong(modelId);
        if (QueryServiceHelper.exists("bcm_flowstep", new QFilter("model", "=", model).toArray())) {
            return;
        }
        FlowStepTypeEnum[] types = {FlowStepTypeEnum.START, FlowStepTypeEnum.NOMAL, FlowStepTypeEnum.COMMIT};
        List<DynamicObject> steps = new ArrayList<>(types.length);
        for (int i = 0; i < types.length; i++) {
            DynamicObject step = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            step.set("model", model);
            step.set("number", types[i].name());
            step.set("name", types[i].name());
            step.set("steptype", types[i].name());
            step.set("sort", i + 1);
            steps.add(step);
        }
        SaveServiceHelper.save(steps.toArray(new DynamicObject[0]));
    }
}
