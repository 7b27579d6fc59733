/*
 * Base for validators that check grouped adjustment records and their detail rows. setCheckData
 * stores the pair, marks every adjustment in it as successful in the shared result, and reads
 * scenario, year and period from the first record. validate then calls beforeValidate, then
 * validateSingle for each adjustment with its detail rows, then afterValidate. An error removes
 * the adjustment's id from the success set unless the validator is warning-only. afterValidate
 * drops failed adjustments from the shared list and map, so later validators in the chain see only
 * the survivors. Every message is also written to the AdjRecordLog.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 *
 * 校验器统一实现基类
 */
public abstract class AbstractValidator implements IValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);
	private Boolean isOnlyWarning = false;
	/**
	 * 三个默认值尽量不要修改，除非子类准备好了使用非法值参与运算
	 */
	private Long scene = null;
	/**
	 * Null until setCheckData receives a non-empty list; an empty list leaves the previous batch's
	 * values in place.
	 */
	private Long year = null;
	private Long period = null;

	private AdjustOperationContext ctx;

	private OperationResult validateResult;

	private AdjRecordLog adjLog;

	/**
	 * 原始数据
	 */
	private List<DynamicObject> adjustDys;

	/**
	 * 调整单对应的明细数据，Key = pkId of bcm_rptadjust
	 */
	private Map<Long, List<DynamicObject>> adjustDatas;

	/**
	 * Ids of detail rows reported through addRowErrorMsg. It is only ever added to, so it spans
	 * every batch this instance checks.
	 */
	private final Set<Long> errorDetailPkSet = new HashSet<>(50);

	/**
	 * 存储单行的错误结果
	 */
	private final StringBuilder rowErrorCacher = new StringBuilder();

	@Override
	public void validate() {
		// 校验前执行特殊逻辑
		startWatch();
		this.beforeValidate();
		this.iterator((adjust, adjustDatas) -> {
			validateSingle(adjust, adjustDatas);
			// Row errors cached by addRowErrorMsg during validateSingle are folded into one
			// adjustment-level error. The buffer is then reset so they never leak into the next
			// adjustment.
			if (rowErrorCacher.length() > 0) {
				this.addErrorMessage(adjust, rowErrorCacher.toString());
				rowErrorCacher.setLength(0);
			}
			
		});
		// 校验后执行特殊逻辑
		this.afterValidate();
		endWatch();
	}

	/**
	 * 默认所有的调整都校验成功，反着去减去其中校验失败的 需要在setCheckData（）方法中完成
	 */
	private void initValidateResult(List<DynamicObject> adjustDys) {
		// Unions the ids already in the result with this batch's ids through a set, so repeated
		// batches add no duplicates: success {1,2} plus batch {2,3} becomes {1,2,3}. Existing ids
		// are cast to Long.
		Set<Long> successPkId = new HashSet<>(adjustDys.size());
		getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add((Long) succ));
		for (DynamicObject dy : adjustDys) {
			successPkId.add(dy.getLong("id"));
		}
		getValidateResult().getSuccessPkIds().clear();
		getValidateResult().getSuccessPkIds().addAll(successPkId);
	}

	/**
	 *  接收分组后的调整单及其明细数据。
	 *  
	 */
	@Override
	public void setCheckData(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
		adjustDys = checkData.p1;
		adjustDatas = checkData.p2;
		// An empty batch returns before marking success or reading the dimensions.
		if (CollectionUtils.isEmpty(adjustDys)) {
			return;
		}
		this.initValidateResult(adjustDys);

		// Only the first record is read, so the whole batch is treated as one scenario, year and
		// period.
		scene = AdjustmentServiceHelper.transformDimid(adjustDys.get(0), "scenario");
		year = AdjustmentServiceHelper.transformDimid(adjustDys.get(0), "year");
		period = AdjustmentServiceHelper.transformDimid(adjustDys.get(0), "period");
	}

	/**
	 * 校验前置
	 */
	protected void beforeValidate() {
	}

	/**
	 * 每个单据执行校验
	 */
	protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustData);

	/**
	 * 校验后续
	 */
	protected void afterValidate() {
		// 移除掉执行失败的对象
		this.getAdjustDys().removeIf(adjustDy -> {
			// removeIf changes the very list received in setCheckData, which the executor passes
			// to every validator, and the matching detail entries leave the shared map too.
			Long adjId = adjustDy.getLong("id");
			// 成功的返回false，进行保留
			if (this.getValidateResult().getSuccessPkIds().contains(adjId)) {
				return false;
			}
			this.getAdjustDatas().remove(adjId);
			return true;
		});
		// help gc
		this.adjustDys = null;
		this.adjustDatas = null;
	}

	/**
	 * 循环辅助类
	 *
	 * @param adjConsumer
	 *            the consumer
	 */
	protected void iterator(AdjConsumer adjConsumer) {
		// Adjustments without detail rows get an empty list rather than null.
		this.getAdjustDys().forEach(adjustDy -> adjConsumer
				.accept(adjustDy, this.getAdjustDatas().getOrDefault(adjustDy.getLong("id"), Collections.emptyList())));
	}

	/**
	 * Add warning message.
	 *
	 * @param adjust
	 *            the adjust
	 * @param content
	 *            the content
	 */
	protected void addWarningMessage(DynamicObject adjust, String content) {
		this.addMessage(adjust, content, ErrorLevel.Warning);
	}

	/**
	 * Add error message.
	 *
	 * @param adjust
	 *            the adjust
	 * @param content
	 *            the content
	 */
	protected void addErrorMessage(DynamicObject adjust, String content) {
		// In warning-only mode the error becomes a warning and the id stays in the success set, so
		// the adjustment is not blocked.
		if (this.isOnlyWarning()) {
			this.addWarningMessage(adjust, content);
			return;
		}
		this.addMessage(adjust, content, ErrorLevel.Error);
		// Dropping the id is what makes afterValidate remove this adjustment.
		this.getValidateResult().getSuccessPkIds().remove(Long.valueOf(adjust.getLong("id")));
	}

	/**
	 * Returns false for linkage-sourced rows while creating linkage entries, and for rows with
	 * entryrowtype "2" while adding difference entries. Every other row is checked.
	 */
	protected boolean needCheck(DynamicObject rowData) {
		// 如果为生成联动分录
		if ("btn_createlinkage".equals(this.getOperationKey())
				&& EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
			return false;
		}
		// 如果为生成差异分录，则差异不需要校验
		if ("btn_adddiffentry".equals(this.getOperationKey())
				&& "2".equals(rowData.getString("entryrowtype"))) {
			return false;
		}
		return true;
	}

	private void startWatch() {
		// Timing is recorded only in debug mode; endWatch logs it under getValidatorKey.
		if (DebugServiceHelper.isDebugModel()) {
			LOG.startWatch();
		}
	}

	private void endWatch() {
		if (DebugServiceHelper.isDebugModel()) {
			LOG.infoEnd(String.format("校验[%s]执行耗时", this.getValidatorKey()));
		}
	}

	/**
	 *  增加错误信息 页面展示
	 *  
	 */
	protected void addMessage(DynamicObject adjust, String content, ErrorLevel errorLevel) {
		// The message text is the adjustment number, a colon, then the content. Only errors carry
		// the pk value, and warnings and errors go to separate lists in the log.
		OperateErrorInfo info = new OperateErrorInfo();
		info.setErrorLevel(errorLevel.name());
		info.setEntityKey(this.getEntityKey());
		info.setTitle(this.getOperationKey());
		info.setMessage(adjust.getString("number").concat(":").concat(content));

		if (ErrorLevel.Warning == errorLevel) {
			this.getAdjLog().addWarningMsg(info.getMessage());
		} else {
			info.setPkValue(adjust.getLong("id"));
			this.getAdjLog().addErrorMsg(info.getMessage());
		}
		// Uses the field directly, so setValidateResult must have been called first, as the
		// executor does.
		validateResult.addErrorInfo(info);
	}

	public AdjRecordLog getAdjLog() {
		if (this.adjLog == null) {
			this.adjLog = new AdjRecordLog();
		}
		return this.adjLog;
	}

	protected void addRowErrorMsg(DynamicObject rowData, String content) {
		// Prefixes the message with the row's group number and sequence and appends it to the
		// per-adjustment buffer with no separator between messages.
		rowErrorCacher.append(String.format(
				ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录", "AbstractValidator_0", "fi-bcm-business"), rowData.getString("groupnum"),
				rowData.getString("dseq")));
		rowErrorCacher.append(content);
		errorDetailPkSet.add(rowData.getLong("id"));
	}

	protected boolean isZero(BigDecimal value) {
		// Null counts as zero, and compareTo treats 0.00 as zero as well.
		return value == null || BigDecimal.ZERO.compareTo(value) == 0;
	}

	@Override
	public void setValidateResult(OperationResult validateResult) {
		this.validateResult = validateResult;
	}

	public OperationResult getValidateResult() {
		return this.validateResult;
	}

	protected String getOperationKey() {
		// Read from the context key that AdjustValidatorExecute.setOperationKey writes.
		return (String) ctx.getSingleUserObject("OperationKey");
	}

	protected abstract String getValidatorKey();

	public String getEntityKey() {
		return "bcm_rptadjust";
	}

	protected long getModelId() {
		return this.getSctx().getModel();
	}

	protected String getModelNum() {
		return MemberReader.findModelNumberById(this.getModelId());
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}

	protected SchemeContext getSctx() {
		return this.getCtx().getSctx();
	}

	@Override
	public void setCtx(AdjustOperationContext ctx) {
		this.ctx = ctx;
	}

	public List<DynamicObject> getAdjustDys() {
		return adjustDys;
	}

	public Map<Long, List<DynamicObject>> getAdjustDatas() {
		return adjustDatas;
	}

	public Long getScene() {
		return scene;
	}

	public Long getYear() {
		return year;
	}

	public Long getPeriod() {
		return period;
	}

	@Override
	public void setAdjLog(AdjRecordLog adjLog) {
		this.adjLog = adjLog;
	}

	@Override
	public Boolean isOnlyWarning() {
		return isOnlyWarning;
	}

	@Override
	public void setOnlyWarning(Boolean onlyWarning) {
		this.isOnlyWarning = onlyWarning;
	}

	protected AdjustOperTypeEnum getOperationType() {
		return this.getCtx().getOperTypeEnum();
	}

	String getValidatorType() {
		return "Dy";
	}

	/**
	 * Skips validation when the data, its record list or that list's contents are missing or
	 * empty.
	 */
	@Override
	public Boolean isContinueValidate(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
		// 过滤数据为空时，取默认false；
		return ((checkData != null) && (checkData.p1 != null) && (checkData.p1.size() >= 1));
	}

	public Set<Long> getErrorDetailPkSet() {
		return errorDetailPkSet;
	}
	
	protected <T> T loadFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
		return this.ctx.getUsetObjectFromCache(key, loader);
	}
	
	/**
	 * Returns null when the member is not found; otherwise the property is cast unchecked to the
	 * caller's type.
	 */
	protected <T> T loadDimMemPro(String dimnum, long memId, String property) {
		IDNumberTreeNode memNode = MemberReader.findMemberById(this.getModelId(), dimnum, memId);
		if( IDNumberTreeNode.NotFoundTreeNode == memNode) {
			return null;
		}
		return (T) memNode.getProperty(property);
	}
}
