/*
 * Undoes steps of the adjustment workflow: withdrawing a submission returns records to SAVE,
 * withdrawing a ratification returns them to COMMIT, and a send-back sets BACK. beforeExcute picks
 * the target status, and onAddValidators registers the checks. For a send-back only, an extra
 * validator collects the share adjustments linked to the selected records and checks them. The
 * shares that pass are cached in the context under SHARE_RECORDS_CACHE. afterExcute then either
 * pushes the send-back through the share, MDD and linkage helpers, or writes the status directly
 * through the inherited SQL update, and in every case writes the operation log.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 撤回调整 提交 审批 操作构建类
 *
 *
 */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    /**
     * Context key the send-back validator writes the share-id-to-source map under and afterExcute
     * reads it back from.
     */
    private static final String SHARE_RECORDS_CACHE = "shareRecords";

    public AdjustFlowCancelOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids, opType);
    }

    /**
     * Only the three cancel-style types are accepted, e.g. CANCELRATIFYOPERATION gives target
     * COMMIT; a forward type such as COMITOPERATION reaches the default branch and throws.
     */
    protected void beforeExcute() {
        //目标状态
        switch (getOperationType()) {
            case CANCELCOMITOPERATION:
                tarStatus = RptAdjustStatusEnum.SAVE;
                break;
            case CANCELRATIFYOPERATION:
                tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case BACKOPERATION:
                tarStatus = RptAdjustStatusEnum.BACK;
                break;
            default:
                throw new KDBizException("only support cancel operation");
        }
    }

    @Override
    protected boolean isSysToMDD() {
        // Here only the send-back counts as an MDD sync, whereas the parent uses AUDIT; the result
        // switches both the extra validators and the afterExcute branch.
        return AdjustOperTypeEnum.BACKOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Unlike the parent, this override does not call super.onAddValidators, so only the
        // validators listed here run.
        e.setOperationKey(getOperationType().getOperation());
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));

        if(isSysToMDD()){
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
            e.addValidator(new AbstractValidator() {
                @Override
                protected void beforeValidate() {
                    // Only selected adjustments whose entrysource is "0" or "2" are examined for
                    // share entries; the other records get no share check.
                    DynamicObject[] query = BusinessDataServiceHelper.load("bcm_rptadjust", "allshareorg, process, shareentry.shareadjust,model,number,id",
                            new QFilter("id", "in", AdjustFlowCancelOperation.this.getPkids()).and("entrysource","in",new String[]{"0","2"}).toArray());
                    if(query.length>0){
                        // Keyed by share adjustment id; if two sources list the same share, the
                        // one loaded later overwrites the earlier.
                        Map<Long, DynamicObject> share2SrcMap = Maps.newHashMap();
                        for (DynamicObject q : query) {
                            DynamicObjectCollection shareEntry = q.getDynamicObjectCollection("shareentry");
                            shareEntry.forEach(v -> {
                                DynamicObject shareAdjust = v.getDynamicObject("shareadjust");
                                if(shareAdjust != null){
                                    share2SrcMap.put(shareAdjust.getLong("id"), q);
                                }
                            });
                        }
                        // The shares are validated separately with a fresh result, running only
                        // the archive and MDD checks, so their errors stay out of the main result
                        // until reported below.
                        OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(getModelId(), new ArrayList<>(share2SrcMap.keySet()), e -> {
                            e.setValidateResult(new OperationResult());
                            e.addValidator(new AdjustCheckArchiveStatusValidator());
                            e.addValidator(new AdjustCheckDataSysToMDDValidator());
                        });
                        tempResult.getAllErrorInfo().stream().forEach(e-> {
                            // Removing a failed share keeps it out of the map that afterExcute
                            // processes, and its source adjustment gets the error, formatted with
                            // the share's message.
                            DynamicObject dy = share2SrcMap.remove(e.getPkValue());
                            addErrorMessage(dy, String.format(ResManager.loadKDString("的共享分录%s",
                                    "AdjustFlowCancelOperation_0", "fi-bcm-business", new Object[0]), e.getMessage()));
                        });
                        // Stored after the failures are removed, so the cached map holds only
                        // shares that passed.
                        getCtx().addUserObject(SHARE_RECORDS_CACHE, share2SrcMap);
                    }
                }

                @Override
                protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

                }

                @Override
                protected String getValidatorKey() {
                    return "AdjustFlowCancelOpartion.ShareValidtor";
                }

            });
        }
    }

    @Override
    protected void afterExcute() {
        // With no successful ids, no status or MDD change is made, but the log below is still
        // written.
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if(isSysToMDD()){
                Map<Long, DynamicObject> share2SrcMap = actx.getSingleUserObject(SHARE_RECORDS_CACHE);
                // The share map from validation drives the share-entry handling before the MDD
                // sync of the adjustments themselves.
                CslSchemeAdjustShareHelper.handleShareEntry(getModelId(), getScene(), getYear(), getPeriod(), share2SrcMap);
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());
                // Passes false where the parent's audit path passes true, so the same helper runs
                // in its reverse direction for the successful ids.
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), getScene(), getYear(), getPeriod(), pks, false, getRecord());
                LinkageMappingServiceHelper.backLinkLinkageAdjust(getModelId(), getScene(), getYear(), getPeriod(),
                        pks);
            }else{
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        // Logs against the full requested id list with the target status text, including ids that
        // failed validation.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
    }


}
