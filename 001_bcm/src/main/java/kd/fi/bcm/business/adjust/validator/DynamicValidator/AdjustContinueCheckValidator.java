/*
 * Rejects adjustment entries that cannot be continued into the target year and period.
 * beforeValidate, on its first run for this instance, loads into hasContinued the extend values of
 * this model's adjustments that sit in the target year and period and have the continue source
 * type. validateSingle then flags each entry that is not audited, or whose id is in that set. The
 * target year and period come from the operation context's user objects.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 延续校验：仅已审核且未延续到目标年期的调整抵销分录可以延续
 */
public class AdjustContinueCheckValidator extends AbstractValidator {

    /**
     * Holds the ids of source entries already continued; it stays null until beforeValidate first
     * runs, so validateSingle needs beforeValidate to run before it.
     */
    private Set<Long> hasContinued;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        if (hasContinued == null) {
            hasContinued = new HashSet<>(30);
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("year", "=", this.getTarYear());
            qf.add("period", "=", this.getTarPeriod());
            // The source type is matched as text, so the enum value is turned into a string.
            qf.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            try (DataSet continued = QueryServiceHelper.queryDataSet("AdjustContinueCheckValidator", "bcm_rptadjust",
                    "extend", qf.toArray(), null)) {
                continued.forEachRemaining(row -> hasContinued.add(row.getLong("extend")));
            }
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            this.addErrorMessage(adjust, ResManager.loadKDString("仅能对已审核状态的调整抵销分录，执行延续操作。",
                    "AdjustContinueCheckValidator_0", "fi-bcm-business"));
            // Returning here keeps an unaudited entry from also getting the already-continued
            // message.
            return;
        }
        if (hasContinued.contains(adjust.getLong("id"))) {
            this.addErrorMessage(adjust, ResManager.loadKDString("该调整抵销分录已延续到当前期间。",
                    "AdjustContinueCheckValidator_1", "fi-bcm-business"));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustContinueCheckValidator";
    }

    /**
     * The context must hold a Long under tarYear: a null unboxes to a NullPointerException and any
     * other type to a ClassCastException; getTarPeriod has the same rule for tarPeriod.
     */
    protected long getTarYear() {
        return (long) this.getCtx().getSingleUserObject("tarYear");
    }

    protected long getTarPeriod() {
        return (long) this.getCtx().getSingleUserObject("tarPeriod");
    }
}
