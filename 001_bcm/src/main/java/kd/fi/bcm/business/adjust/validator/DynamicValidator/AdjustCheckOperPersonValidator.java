/*
 * Stops the submitter of an adjustment from also auditing or returning it. The check applies only
 * when CM038 is on, the model is not in the user's limited model list, and the operation type
 * given at construction is audit or back. beforeValidate decides this once per batch, and
 * validateSingle then compares the submitter with the current user.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * description: 校验分录操作人
 *      CM038 = true 且为审核或打回操作时，
 *      提交人不可与审核人及打回人相同
 */
public class AdjustCheckOperPersonValidator extends AbstractValidator{
    private boolean isNeedCheck;
    private final AdjustOperTypeEnum operTypeEnum;
    public AdjustCheckOperPersonValidator(AdjustOperTypeEnum operTypeEnum){
        this.operTypeEnum = operTypeEnum;
    }
    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        isNeedCheck = !MemberPermHelper.getLimitedModelListByUser().contains(getModelId())
                && ConfigServiceHelper.getBoolParam(getModelId(), "CM038")
                && (AdjustOperTypeEnum.BACKOPERATION == operTypeEnum || AdjustOperTypeEnum.AUDITOPERATION == operTypeEnum);
    }
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (isNeedCheck){
            Long submitter = AdjustmentServiceHelper.transformDimid(adjust, "submitter");
            Long currUserId = RequestContext.getOrCreate().getCurrUserId();
            // A null or zero submitter means nothing to compare, so the adjustment passes.
            if (submitter != null && submitter != 0 && currUserId.equals(submitter)){
                // The submitter may still return an entry that is only in committed status; only
                // an audit, or a return after commit, is blocked.
                if (AdjustOperTypeEnum.BACKOPERATION == operTypeEnum && RptAdjustStatusEnum.COMMIT.status().equals(adjust.getString("status"))){
                    return;
                }
                addErrorMessage(adjust, ResManager.loadKDString("CM038参数已开启，分录提交人与审核人及打回人不可相同。", "AdjustCheckOperPersonValidator_1", "fi-bcm-business"));
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckOperPersonValidator";
    }
}
