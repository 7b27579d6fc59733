/*
 * Base flow for batch operations on adjustment bills: subclasses choose the fields to load,
 * process each bill's detail rows and report results, while excute runs the shared steps. excute
 * adds a mutex validator when enabled, prepares the field sets and runs beforeExcute.
 * AdjustOperationThreadHelper then loads the bills in groups and calls back once per group inside
 * a required transaction. Each group is validated, each bill is passed with its rows to
 * dealAdjustDatas, and afterExcute runs; failures go into both the OperationResult and the
 * AdjRecordLog. asynexcute runs the same flow on a worker thread, using a log record supplied by
 * the helper.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public abstract class AbstractAdjustOperation {

	private final Long modelId;
	private final String modelNum;
	private List<Long> pkids;
	protected AdjustOperationContext actx;
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());
	/**
	 * asynexcute replaces this with the helper's log, so subclasses read it through getRecord().
	 */
	protected AdjRecordLog record = new AdjRecordLog();
    private OperationResult op = new OperationResult();
    /**
     * Runs the registered validators on each loaded group as a pair of bills and detail rows keyed
     * by bill id, and writes failures into op.
     */
    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;
    private boolean isOpenMutex = false;
    
	/**
	 * The model number is resolved once from the id. The context and the validator executor built
	 * here are shared by every group of the run.
	 */
	public AbstractAdjustOperation(Long modelId, List<Long> pkids) {
		this.pkids = pkids;
		this.modelId = modelId;
		this.modelNum = MemberReader.findModelNumberById(modelId);
		this.actx = new AdjustOperationContext(modelId);
		this.validatorExecute = new AdjustValidatorExecute<>(actx);
		initializeOperationResult();
	}

    /**
     * Gives the validator executor the same result object the operation reports, with the bill
     * count preset to the number of pkids.
     */
    protected final void initializeOperationResult(){
        this.op = new OperationResult();
        this.op.setBillCount(pkids.size());
        this.validatorExecute.setValidateResult(op);
    }

	public void excute() {
	    // The lock-check validator is added on each call of excute while mutex mode is on.
	    if(openMutex()) {
	        this.validatorExecute.addValidator(new AdjustMutexLockedCheckValidator()); //互斥校验
        }
	    actx.setOperTypeEnum(getOperationType());
	    Set<String> adjustProperty = new HashSet<>(10);
	    Set<String> adjustDataProperty = new HashSet<>(10);
	    // Subclasses may name the bill and detail fields they need; sets left empty mean every
	    // field is loaded, see disposeProperties.
	    onPrepareProperties(adjustProperty, adjustDataProperty);
		beforeExcute();
		disposeProperties(adjustProperty, adjustDataProperty);
		onAddValidators(this.validatorExecute);
        // Holds the success count at the start of each group, so a failed group can roll the count
        // back to it.
        AtomicInteger lastSuccessCount = new AtomicInteger();
		AdjustOperationThreadHelper.groupAdjustList(pkids, true, isLoadData(),
                adjustProperty, adjustDataProperty, (adjustDys, adjustDatas) -> {
            lastSuccessCount.set(getRecord().getSuccessConut().get());
            try (TXHandle tx = TX.required()) {
                try {
                    validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));
                    // Each bill is removed from the group once handled and its rows are taken out
                    // of the map. An error in one bill is recorded against that bill without
                    // stopping the others.
                    adjustDys.removeIf(elim -> {
                        long id = elim.getLong("id");
                        String number = elim.getString("number");
                        List<DynamicObject> entries = adjustDatas.remove(id);
                        try {
                            if (entries != null && !entries.isEmpty()) {
                                dealAdjustDatas(elim, entries);
                                // In batch mode afterExcute runs after each bill and again once
                                // after the loop.
                                if(needBatchExcute()){
                                    //统一处理后续才记录成功
                                    afterExcute();
                                }
                            } else {
                                addErrorOper(number, id,
                                        ResManager.loadKDString("不存在明细分录，不能进行操作。", "AbstractAdjustOperation_0", "fi-bcm-business", new Object[0]));
                            }
                        } catch (Throwable t) {
                            addErrorOper(number, id, AdjustmentServiceHelper.toString_Adj(t));
                        }
                        // Always true: the bill leaves the list whether it succeeded or failed.
                        return true;
                    });
                    afterExcute();
                } catch (Throwable t) {
                    // A failure outside the per-bill handling, such as a throwing validator or
                    // afterExcute, rolls back the whole group. It restores the success count and
                    // marks the entire result as failed, with no successful ids.
                    tx.markRollback();
                    String errorMsg = AdjustmentServiceHelper.toString_Adj(t);
                    getRecord().setSuccessConut(lastSuccessCount.get());
                    getRecord().addErrorMsg(errorMsg);
                    getOperationResult().setMessage(ThrowableHelper.toString(t));
                    getOperationResult().setShowMessage(Boolean.TRUE);
                    getOperationResult().setSuccess(Boolean.FALSE);
                    getOperationResult().getSuccessPkIds().clear();
                } finally {
                    // The mutex is released after every group, whether it succeeded or not.
                    releaseMutex();
                }
            }
		});
	}

	protected boolean needBatchExcute(){
	    return false;
    }

	/**
	 * 添加校验
	 */
	protected void onAddValidators(AdjustValidatorExecute e) {}

	/**
	 * When a subclass named fields, the keys every operation relies on are added. Otherwise every
	 * field of bcm_rptadjust or bcm_rptadjustdata is loaded.
	 */
	private void disposeProperties(Set<String> adjustProperty, Set<String> adjustDataProperty) {
        if (adjustProperty.size() > 0) {
            adjustProperty.add("id");
            adjustProperty.add("number");
            adjustProperty.add("scenario.id");
            adjustProperty.add("year.id");
            adjustProperty.add("period.id");
        } else {
            adjustProperty.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet());
        }
        if (adjustDataProperty.size() > 0) {
            adjustDataProperty.add("id");
        } else {
            adjustDataProperty.addAll(EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
        }
	}

    protected Boolean isLoadData() {
        return true;
    }

    protected void onPrepareProperties(Set<String> adjustProperty, Set<String> adjustDataProperty) {}

    /**
     * Releases only the locks listed under successMutex in the context's user object, then removes
     * that key so a later group does not release them again.
     */
    protected void releaseMutex() {
        if(openMutex() && actx.getUserObject().containsKey("successMutex")){
            AdjustmentServiceHelper.batchRelease(actx.getUserObject("successMutex").parallelStream().map(Object::toString).collect(Collectors.toList()));
            actx.getUserObject().removeAll("successMutex");
        }
    }

    protected abstract void beforeExcute();
	protected abstract void dealAdjustDatas(DynamicObject adjustObj, List<DynamicObject> entryRows);
	protected abstract void afterExcute();
	protected abstract Map<String, Object> createRecordParam();
	protected abstract AdjustOperTypeEnum getOperationType();

	/**
	 * The helper creates the log record and calls run on its own thread. run points this
	 * operation's record and the validator log at that record before excute, so progress and
	 * errors are saved to it.
	 */
	public void asynexcute() {
		AdjustOperationThreadHelper.excuteInThread(getOperationType(),
				createRecordParam(),
				new OperationRunable() {
                    
                    @Override
                    public int getCount() {
                        return getPkids().size();
                    }

					@Override
					public void run(Map<String, Object> params, AdjRecordLog log) {
						AbstractAdjustOperation.this.record = log;
						validatorExecute.setAdjLog(log);
						excute();
					}
				});
	}

	/**
	 * Prefixes the message with the bill number (number A1 and message x give "A1 : x"). It
	 * removes the id from the successful ids and records the error in both the result and the log.
	 */
	protected void addErrorOper(String number, Long id, String msg) {
	    msg = String.format("%s : %s", number, msg);
        getOperationResult().getSuccessPkIds().remove(id);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(msg);
        if (getOperationType() != null) {
            operateErrorInfo.setTitle(getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
		getRecord().addErrorMsg(msg);
	}

	/**
	 * Same format as errors but at warning level; the id stays among the successful ids.
	 */
	protected void addWarnOper(String number, Long id, String msg) {
	    msg = String.format("%s : %s", number, msg);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(msg);
        if (getOperationType() != null) {
            operateErrorInfo.setTitle(getOperationType().getName());
        }
        operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
        getOperationResult().addErrorInfo(operateErrorInfo);
		getRecord().addWarningMsg(msg);
	}

	/**
	 * The id is added only once, but the log's success count goes up on every call.
	 */
	protected void addSuccessOper(Long id) {
        if (!getOperationResult().getSuccessPkIds().contains(id)) {
            getOperationResult().getSuccessPkIds().add(id);
        }
		getRecord().addSuccessCount();
	}

	protected void setRecord(DynamicObject record) {
		this.record.loadRecord(record);
	}

	protected AdjRecordLog getRecord() {
		return this.record;
	}

	/**
	 * Throws a business exception when the model id is null or 0.
	 */
	protected Long getModelId() {
        if(modelId==null || modelId==0L){
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "AbstractAdjustOperation_1", "fi-bcm-business", new Object[0]));
        }
		return modelId;
	}
	
	protected String getModelNum() {
        return modelNum;
    }

    protected List<Long> getPkids() {
		return pkids;
	}

	protected void setPkids(List<Long> pkids) {
		this.pkids = pkids;
	}

	public OperationResult getOperationResult() {
		return op;
	}

    /**
     * Unlike initializeOperationResult, the new result starts as successful and is not passed to
     * the validator executor.
     */
    protected void clearOperationRseult() {
        setOp(new OperationResult());
        op.setBillCount(pkids.size());
        op.setSuccess(true);
    }

    protected void setOp(OperationResult op) {
        this.op = op;
    }

    private boolean openMutex(){
        return this.isOpenMutex;
    }

    public void setOpenMutex(boolean openMutex){
        this.isOpenMutex = openMutex;
    }

    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getValidatorExecute() {
        return validatorExecute;
    }

}
