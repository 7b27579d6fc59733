/*
 * Creates charge-against entries by copying each selected adjustment entry into the target
 * scenario, year and period through the copy operation this class extends. Only the hooks are
 * overridden here: the validators, the header fields of each new entry, and the sign of every
 * amount on each copied row.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustChargeCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 抵销分录中冲减的操作
 */
public class AdjustChargeOperation extends AdjustCopyOperation {

    /**
     * 构造器
     */
    public AdjustChargeOperation(Long modelId, Long tarScenario, Long tarYear, Long tarPeriod, List<Long> pkids) {
        // Passes every argument to the copy operation together with a fixed true flag. The target
        // year and period are then used below as objects with an id field.
        super(modelId, tarScenario, tarYear, tarPeriod, pkids, true);
    }

    /**
     * 设置校验器信息
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // The target year and period ids go into the validator context before any validator is
        // added, so the validators can read them as user objects.
        e.getCtx().addUserObject("tarYear", this.tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", this.tarPeriod.getLong("id"));
        // The permission and charge checks block an entry, while the invalid-member and empty-row
        // checks only raise warnings.
        e.addValidator(new AdjustCheckPermValidator());// 权限校验
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());// 失效成员校验
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());// 分录无数据校验
        e.addValidator(new AdjustChargeCheckValidator());        // 冲减校验
    }


    @Override
    public void beforeExcute() {
        super.beforeExcute();
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        newElim.set("journaltype", JournalTypeEnum.CHARGE_AGAINST.getKey());
        newElim.set("extend", adjustDy);
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CHARGE.getValue());
        //描述中记录源分录信息
        String[] strings = new String[]{newElim.getString("number"), newElim.getString("name"), newElim.getString("year.number"), newElim.getString("period.number")};
        newElim.set("description", String.format(ResManager.loadKDString("源分录信息:%s", "AdjustChargeOperation_3", "fi-bcm-business", new Object[0]), String.join(", ", strings)));
    }


    @Override
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
        // Each of the six amounts changes sign, so the charge row offsets the copied row. For
        // example, a debit of 100 becomes -100 and a credit of -20 becomes 20.
        entryClone.set("debit", entryClone.getBigDecimal("debit").negate());
        entryClone.set("credit", entryClone.getBigDecimal("credit").negate());
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").negate());
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").negate());
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").negate());
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").negate());
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHARGEOPERATION;
    }

}
