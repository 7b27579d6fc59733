/*
 * Allows charge-against only for audited adjustments that have not already been charged. For each
 * batch, beforeValidate reloads the extend values of the model's existing charge-against
 * adjustments in the target year and period taken from the context. validateSingle then rejects
 * any adjustment that is not audited or whose id appears in that list.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *  冲销校验：仅已审核且未冲销过的调整抵销分录可以执行冲销
 *  
 */
public class AdjustChargeCheckValidator extends AbstractValidator {

	private List<Long> hasCharged; 
	
	@Override
	protected void beforeValidate() {
		super.beforeValidate();
		// Reloaded for each batch, so the current target year and period and any new charges are seen.
		this.hasCharged = null;
		if (hasCharged == null) {
			this.hasCharged = new ArrayList<>(30);
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.getModelId());
			// tarYear and tarPeriod must be stored in the context as Long values; a missing value
			// fails when it is unboxed.
			qf.add("year", "=", this.getTarYear());
			qf.add("period", "=", this.getTarPeriod());
			qf.add("journaltype", "=", JournalTypeEnum.CHARGE_AGAINST.getKey());
			try (DataSet oldChargeSet = QueryServiceHelper.queryDataSet("AdjustChargeCheckValidator", "bcm_rptadjust",
					"extend", qf.toArray(), null)) {
				// extend is matched against adjustment ids below, so each value marks an
				// adjustment that has already been charged.
				oldChargeSet.forEachRemaining(row -> this.hasCharged.add(row.getLong("extend")));
			}
		}
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// A non-audited adjustment returns early with one error and skips the charged check.
		if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
			this.addErrorMessage(adjust,
					ResManager.loadKDString("仅能对已审核状态的调整抵销分录，执行冲销操作。", "AdjustChargeOperation_1", "fi-bcm-business"));
			return;
		}

		if (hasCharged.contains(adjust.getLong("id"))) {
			this.addErrorMessage(adjust,
					ResManager.loadKDString("仅能对未冲销过的调整抵销分录，执行冲销操作。", "AdjustChargeOperation_0", "fi-bcm-business"));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustChargeCheckValidator";
	}

	protected long getTarYear() {
		return (long) this.getCtx().getSingleUserObject("tarYear");
	}

	protected long getTarPeriod() {
		return (long) this.getCtx().getSingleUserObject("tarPeriod");
	}

}
