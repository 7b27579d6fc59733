/*
 * Rejects adjustment-entry operations that the entry's current status or origin does not allow.
 * beforeValidate fills advancedStatus with the statuses from which the current operation may
 * start, based on the operation type and, for back and audit, on ConfigServiceHelper.isHwApp. It
 * also looks up, in one batch, whether the source entry of each linked entry is audited.
 * validateSingle then runs the checks in order — status, share origin, linked source, automatic
 * origin — and stops at the first one that records an error, so each header gets at most one
 * message from here.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

public class AdjustFlowStatusValidator extends AbstractValidator {

    /**
     * Statuses from which the current operation may proceed; it stays empty for operation types
     * the switch does not list, and every entry then fails flowStatusCheck.
     */
    private final List<RptAdjustStatusEnum> advancedStatus = new ArrayList<>();
    // 联动分录id -> 其源分录是否为审核状态
    private Map<Long, Boolean> checkSourceAdjustResult;

    @Override
    protected void beforeValidate() {
        switch (getOperationType()) {
            case SAVEOPERATION:
                // 更新数据时前置状态只能是已保存、暂存或者打回
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.TEMPSAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);
                break;
            case COMITOPERATION:
                // 可以提交的前置状态是已保存或者打回
                advancedStatus.add(RptAdjustStatusEnum.SAVE);
                advancedStatus.add(RptAdjustStatusEnum.BACK);
                break;
            case RATIFYOPERATION:
                // 审批只能是提交状态下才可以
                advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                break;
            // Example: back on a non-HwApp system gives [AUDIT, COMMIT], so both an audited entry
            // and a committed entry may be sent back.
            case BACKOPERATION:

                // 打回的前置状态可以是已审核
                advancedStatus.add(RptAdjustStatusEnum.AUDIT);

                // 非HwApp时前置状态也可以是已提交
                if (!ConfigServiceHelper.isHwApp()) {
                    advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                }
                break;
            case AUDITOPERATION:
                // HwApp时审核的前置状态是已审批，否则是已提交
                if (ConfigServiceHelper.isHwApp()) {
                    advancedStatus.add(RptAdjustStatusEnum.RATIFY);
                } else {
                    advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                }
                break;
            case CANCELCOMITOPERATION:
                //正常的前置状态是已提交的情况下
                advancedStatus.add(RptAdjustStatusEnum.COMMIT);
                break;
            case CANCELRATIFYOPERATION:
                //正常的前置状态是已审批的情况下
                advancedStatus.add(RptAdjustStatusEnum.RATIFY);
        }

        // checkLinkAdjust reads the result map only for LINK entries, and any such entry makes
        // this list non-empty, so the map is set whenever it is read.
        List<DynamicObject> notSourceAdjustList = getAdjustDys().stream().filter(this::isNotSource).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notSourceAdjustList)) {
            checkSourceAdjustResult = AdjustmentServiceHelper.batchCheckSourceAdjust(notSourceAdjustList, RptAdjustStatusEnum.AUDIT, new OperationResult());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The auto-entry check runs last and only after status, share and link checks have passed.
        if (flowStatusCheck(adjust) && checkShareAdjust(adjust) && checkLinkAdjust(adjust)) {
            checkAutoAdjust(adjust, adjustDataList);
        }
    }

    private boolean checkAutoAdjust(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        String sourceType = adjust.getString("sourcetype");
        // An empty source type is handled like AUTO; the isEmpty test comes first, so parseInt is
        // not reached for an empty value here or in the else-if.
        if (StringUtils.isEmpty(sourceType) || ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(sourceType)) {
            // The first row whose entrysource the context says cannot be operated decides the
            // message: rule-created rows get their own text, and any other source gets the CM003
            // hint.
            Optional<DynamicObject> first = adjustDataList.stream().filter(row -> (!getCtx().checkCanOperAutoElim(row.getInt("entrysource")))).findFirst();
            if (first.isPresent()) {
                if (EntrySourceEnum.RULECREATE.getValue() == first.get().getInt("entrysource")) {
                    addErrorMessage(adjust, ResManager.loadKDString("不可操作规则生成的分录。", "AdjustFlowStatusValidator_1", "fi-bcm-business", new Object[0]));
                } else {
                    addErrorMessage(adjust, ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
                }
                return false;
            }
        } else if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(sourceType)) {
            // SHEETINV entries pass only when the CM003 child parameter for INVAUTOCREATE is
            // enabled for the model.
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
                addErrorMessage(adjust, ResManager.loadKDString("自动分录不可修改，请启用体系参数CM003设置后再执行打回操作。", "AdjustSaveOperation_21", "fi-bcm-business", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean checkShareAdjust(DynamicObject adjust) {
        // An entry counts as shared either by its header source type or by either share value in
        // entrysource.
        boolean isShare = ElimRptAdjSourceTypeEnum.SHARE.getValue() == adjust.getInt("sourcetype")
                || ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"));
        // Shared entries pass only when the operation key is the back operation.
        if (!AdjustOperTypeEnum.BACKOPERATION.getOperation().equals(getOperationKey()) && isShare) {
            // 共享的分录只能打回
            addErrorMessage(adjust, ResManager.loadKDString("共享分录只能进行打回操作。", "AdjustSaveOperation_20", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean flowStatusCheck(DynamicObject adjustDy) {
        RptAdjustStatusEnum currentStatus = RptAdjustStatusEnum.getStatusEnumBy(adjustDy.getString("status"));
        // The message fills in the allowed list through its toString, together with the operation
        // name.
        if (!advancedStatus.contains(currentStatus)) {
            addErrorMessage(adjustDy,
                    String.format(
                            ResManager.loadKDString("只有%1$s状态的分录支持%2$s操作。", "AdjustFlowOperation_2", "fi-bcm-business", new Object[0]),
                            advancedStatus, getOperationType().getName()));
            return false;
        }
        return true;
    }

    private boolean checkLinkAdjust(DynamicObject adjust) {
        // Entries missing from the batch result default to TRUE and pass; only an explicit FALSE
        // fails.
        if (isNotSource(adjust) && !checkSourceAdjustResult.getOrDefault(adjust.getLong("id"), Boolean.TRUE)) {
            addErrorMessage(adjust, ResManager.loadKDString("当前联动分录所属源分录不是审核状态，无法执行相应操作。", "AdjustSaveOperationService_6",
                    "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean isNotSource(DynamicObject adjust) {
        // True for headers whose sourcetype equals LINK; only these entries get the source-status
        // check.
        return ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype");
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustFlowStatusValidator";
    }
}
