package kd.fi.bcm.business.serviceHelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * The approval flow of a model: its steps (bcm_flowstep: model, steptype, sort) and the tasks done
 * on them (bcm_flowtask).
 */
public class FlowStepServiceHelper {

    private static final String STEP = "bcm_flowstep";
    private static final String TASK = "bcm_flowtask";
    private static final String STEP_FIELDS = "id,number,name,model,steptype,sort";
    private static final String TASK_FIELDS = "id,bizid,flowstep,flowstep.id,flowstep.sort,laststep,lasttask,action,actor,finishtime,opinion,traceid";

    public static DynamicObject getFlowStepById(Long stepId) {
        return QueryServiceHelper.queryOne(STEP, STEP_FIELDS, new QFilter("id", "=", stepId).toArray());
    }

    public static DynamicObject getFlowStep(long modelId, FlowStepTypeEnum type) {
        DynamicObjectCollection steps = QueryServiceHelper.query(STEP, STEP_FIELDS,
                new QFilter("model", "=", modelId).and("steptype", "=", type.name()).toArray(), "sort");
        return steps.isEmpty() ? null : steps.get(0);
    }

    /** The steps of the model, in order. */
    public static DynamicObject[] getApprovalInfo(long modelId) {
        return BusinessDataServiceHelper.load(STEP, STEP_FIELDS, new QFilter("model", "=", modelId).toArray(), "sort");
    }

    /** The ordinary steps, those before the final commit. */
    public static DynamicObjectCollection getBeforeFlowSteps(Long modelId) {
        return QueryServiceHelper.query(STEP, STEP_FIELDS,
                new QFilter("model", "=", modelId).and("steptype", "=", FlowStepTypeEnum.NOMAL.name()).toArray(), "sort");
    }

    public static DynamicObject getFlowTask(long taskId) {
        return QueryServiceHelper.queryOne(TASK, TASK_FIELDS, new QFilter("id", "=", taskId).toArray());
    }

    public static DynamicObjectCollection getFlowTasks(Set<Long> taskIds) {
        return QueryServiceHelper.query(TASK, TASK_FIELDS, new QFilter("id", "in", taskIds).toArray());
    }

    /** The text of the action done by the task, "" when there is no such task or action. */
    public static String getFlowTaskStatus(long taskId) {
        DynamicObject task = getFlowTask(taskId);
        StageOpTypeEnum action = task == null ? null : StageOpTypeEnum.getEnumByCode(task.getString("action"));
        return action == null ? "" : action.getText();
    }
}
