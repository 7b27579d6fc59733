/*
 * Runs a chain of adjustment validators over grouped adjustment data and gathers their findings
 * into one shared OperationResult. Validators run in insertion order, one per class. Before each
 * one runs, excute(T) gives it the shared context, result, log and data, and it calls validate
 * only if isContinueValidate accepts the data. The id-list overload lets the thread helper group
 * the ids and sends each group through excute(T) as a pair of adjustment records and their detail
 * map, so results pile up across groups.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;

/**
 * 调整校验执行器
 *
 */

public class AdjustValidatorExecute<T> {

	private AdjustOperationContext ctx;
	/**
	 * Keyed by validator class: adding a second instance of the same class replaces the first but
	 * keeps its original run position.
	 */
	private final LinkedHashMap<Class, IValidator<T>> validators = new LinkedHashMap<>(10);

	// 验证结果对象
	private OperationResult validateResult;
	private AdjRecordLog adjLog;

	public AdjustValidatorExecute(long modelId) {
		this.ctx = new AdjustOperationContext(modelId);
	}

	public AdjustValidatorExecute(AdjustOperationContext ctx) {
		this.ctx = ctx;
	}

	public void addValidator(IValidator validator) {
		validators.put(validator.getClass(), validator);
	}

	/**
	 * 增加一个校验，它的校验结果将不阻断提交
	 */
	public void addOnlyWarningValidator(IValidator validator) {
		validator.setOnlyWarning(true);
		addValidator(validator);
	}

	/**
	 * 根据传入的主表Ids，批量校验
	 */
	public OperationResult excute(List<Object> pkIds) {
		// The pair is cast unchecked to T, so this overload only suits executors whose T is that
		// pair type.
		AdjustOperationThreadHelper.groupAdjustList(pkIds, false, true, null, null,
				(adjustDys, adjustDatas) -> this.excute((T) Pair.onePair(adjustDys, adjustDatas)));

		// 校验执行完，返回执行结果OperationResult。
		return getValidateResult();
	}

	/**
	 * 根据传入的对象进行校验
	 */
	public OperationResult excute(T checkdata) {
		validators.forEach((className, validator) -> {
			validator.setCtx(ctx);
			// getValidateResult creates the result on first use, so every validator and every
			// group writes into the same object.
			validator.setValidateResult(getValidateResult());
			validator.setAdjLog(adjLog);
			validator.setCheckData(checkdata);
			// 根据接口自带方法，判断是否需要进行校验，如果需要则执行校验。
			if (validator.isContinueValidate(checkdata)) {
				validator.validate();
			}
		});
		// 校验执行完，返回执行结果OperationResult。
		return getValidateResult();
	}

	public boolean isSuccess() {
		return getValidateResult().isSuccess();
	}

	public void setValidateResult(OperationResult validateResult) {
		this.validateResult = validateResult;
	}

	public Collection<IValidator<T>> getValidators() {
		return validators.values();
	}

	public OperationResult getValidateResult() {
		if (validateResult == null) {
			setValidateResult(new OperationResult());
		}
		return validateResult;
	}

	public void setOperationKey(String operationKey) {
		// Earlier OperationKey entries are removed first, so validators read just this value.
		ctx.getUserObject().removeAll("OperationKey");
		ctx.addUserObject("OperationKey", operationKey);
	}

	/**
	 * 由外部设置日志对象，为空时保留原值；校验器执行时会拿到该日志对象。
	 */
	public void setAdjLog(AdjRecordLog adjLog) {
		if (adjLog != null) {
			this.adjLog = adjLog;
		}
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}
}
