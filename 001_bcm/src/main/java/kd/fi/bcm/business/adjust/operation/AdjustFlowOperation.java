/*
 * Drives the forward workflow steps (submit, ratify and audit) on report adjustments. The
 * constructor reads year, scenario and period from one selected record, rejects an empty selection
 * and turns on the operation mutex. beforeExcute fixes the target status, onAddValidators stacks
 * the flow validators on the base ones, and dealAdjustDatas marks each adjustment that reaches it
 * as successful. afterExcute either syncs audited records to MDD and updates the check-template
 * state, or runs batchUpdateAdjustStatus. That method's cancel branches serve
 * AdjustFlowCancelOperation, which reuses it.
 */
package kd.fi.bcm.business.adjust.operation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 提交，审批，审核操作
 *
 *
 */
public class AdjustFlowOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {
    /**
     * These three values come from a single queried row and are applied to the whole batch for the
     * MDD sync and the record parameters.
     */
    private final long year;
    private final long period;
    private final long scene;
    private final AdjustOperTypeEnum opType;

    protected RptAdjustStatusEnum tarStatus;

    public AdjustFlowOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids);

        // Only one matching row is read, so the batch's year, period and scenario come from
        // whichever row is returned.
        DynamicObject one = QueryServiceHelper.queryOne("bcm_rptadjust", "year,scenario,period", new QFilter("id", "in", pkids).toArray());
        // Null when pkids matches no stored adjustment, which stops construction with a "select at
        // least one" message.
        if (one == null) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一条数据。",
                "AdjustSaveOperation_0", "fi-bcm-business", new Object[0]));
        }

        this.opType = opType;
        this.year = one.getLong("year");
        this.period = one.getLong("period");
        this.scene = one.getLong("scenario");
        // Runs the operation under a mutex.
        this.setOpenMutex(true);
    }

    /**
     * E.g. RATIFYOPERATION sets RATIFY; any other type, including the cancel types, throws unless
     * a subclass overrides this method.
     */
    protected void beforeExcute() {
        //目标状态
        switch (getOperationType()) {
            case COMITOPERATION:
                tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case RATIFYOPERATION:
                tarStatus = RptAdjustStatusEnum.RATIFY;
                break;
            case AUDITOPERATION:
                tarStatus = RptAdjustStatusEnum.AUDIT;
                break;
            default:
                throw new KDBizException("only support COMIT & RATIFY & AUDIT operation");
        }
    }

    protected boolean isSysToMDD() {
        // Only the audit step syncs to MDD, which adds the MDD validator and takes the MDD branch
        // in afterExcute.
        return AdjustOperTypeEnum.AUDITOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        if(isSysToMDD()){
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // No per-entry work is done: every adjustment that passes validation and reaches here is
        // counted as a success, and its status is written later in afterExcute.
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if(isSysToMDD()){
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());
                // Audited records are not updated by the status SQL; the helper is called with
                // true, and the check templates of the same ids are then updated.
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, pks, true, getRecord());
                AdjustmentServiceHelper.updateCheckTmplState(getModelId(), pks, true);
            }else{
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
    }


    /**
     * Builds one UPDATE from status, per-operation stamp columns and modify time and user. E.g.
     * COMITOPERATION with ids [5,7,5] yields "set fstatus =<commit>,fsubmittime = {ts'…'}
     * ,fsubmitterid = <user> ,fmodifytime = …,fmodifierid = … where fid in (5,7)".
     */
    protected void batchUpdateAdjustStatus(List<Object> successPkIds) {

        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        // Wrapped in the JDBC timestamp escape so the time is written as a literal inside the SQL
        // text.
        String nowTime = String.format(" {ts'%s'} ", df.format(TimeServiceHelper.now()));
        String userId = String.format(" %s ", RequestContext.get().getCurrUserId());
        // distinct drops repeated ids before they go into the IN list.
        String[] succids = successPkIds.stream().map(Object::toString).distinct().toArray(String[]::new);

        StringBuilder sb = new StringBuilder("update t_bcm_rptadjust set ");
        //修改单据状态
        sb.append("fstatus =").append(tarStatus.status()).append(",");
        switch (getOperationType()) {
            case COMITOPERATION:
                sb.append("fsubmittime =").append(nowTime).append(",");
                sb.append("fsubmitterid =").append(userId).append(",");
                break;
            case RATIFYOPERATION:
                sb.append("fratifytime =").append(nowTime).append(",");
                sb.append("fratifierid =").append(userId).append(",");
                break;
            // Cancel operations clear the stamp of the step being undone (time set to null, user
            // to 0); BACK and other types fall to default and change only status and modify
            // columns.
            case CANCELRATIFYOPERATION:
                sb.append("fratifytime = null").append(",");
                sb.append("fratifierid = 0").append(",");
                break;

            case CANCELCOMITOPERATION:
                sb.append("fsubmittime = null").append(",");
                sb.append("fsubmitterid = 0").append(",");
                break;
            default:
                break;
        }
        sb.append("fmodifytime = ").append(nowTime).append(",");
        sb.append("fmodifierid = ").append(userId);
        sb.append(" where fid in (").append(String.join(",", succids)).append(")");

        DB.execute(BCMConstant.DBROUTE, sb.toString());
        // The raw SQL bypasses the ORM, so both entity caches are cleared so that later loads read
        // the new values.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
    }


    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return opType;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    public long getScene() {
        return scene;
    }
}
