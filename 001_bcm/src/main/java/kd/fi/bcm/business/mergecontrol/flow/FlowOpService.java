/*
 * Turns a stage operation code into the matching flow execution and runs it against the context.
 * The constructor chooses the execution class and records the flow step type for the code.
 * doSubmit then resolves the current flow step, stores it on the context and delegates. An unknown
 * code fails at construction, before any step lookup.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Flow op
 */
public class FlowOpService {

    String opType;

    McContext mcContext;

    IFlowExecution stageOp;

    FlowStepTypeEnum stepType;

    public FlowOpService(McContext mcContext, String opType) {
        this.opType = opType;
        this.mcContext = mcContext;
        this.stageOp = this.getStageOp(opType);
    }

    private IFlowExecution getStageOp(String opType) {

        // Commit and approve share MergeApproveExecution; they differ only in the step type
        // recorded here, and later in the "stageoptype" value that the execution reads.
        if (Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
            stepType = FlowStepTypeEnum.COMMIT;
            return new MergeApproveExecution();
        }
        if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
            stepType = FlowStepTypeEnum.NOMAL;
            return new MergeApproveExecution();
        }
        if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
            stepType = FlowStepTypeEnum.REJECT;
            return new MergeBackExecution();
        }
        // Thrown from the constructor, so no FlowOpService exists for an unrecognized code.
        throw new KDBizException("Error StageOpType");
    }

    public ResultBox doSubmit() {

        DynamicObject step;
        //set the step info
        if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
            // Approve uses the step id supplied by the caller, so the NOMAL step type recorded by
            // getStageOp is not used to find the step on this path.
            Object stepId = mcContext.getDataMap().get("stepid");
            //get current step
            step = FlowStepServiceHelper.getFlowStepById(LongUtil.toLong(stepId));
        } else {
            //get current step
            step = FlowStepServiceHelper.getFlowStep(mcContext.getModelId(), stepType);
        }
        // Must precede delegation, because the execution's check reads the step from the context
        // and reports NONE_STEP when it is null.
        mcContext.setFlowStep(step);

        //to do submit
        return stageOp.doSubmit(mcContext);
    }

}
