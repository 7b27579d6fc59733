/*
 * Outcome of preparing one override row: the row wrapper, the member before and after override,
 * the parent numbers before and after, and whether override is needed. isSkip builds the no-op
 * case, in which every field except billWrap is null and needOverride is false.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 覆盖导入的单行结果：覆盖前后的成员及上级编码；无已有成员时跳过
 */
public class OverrideResultEntry {
    private final ImportBillIndexWrap billWrap;

    private final String oldParentNumber;

    private final String newParentNumber;

    private final DynamicObject originDy;

    private final DynamicObject overridDy;

    /**
     * When false, the parent numbers and both members are null, so check this first.
     */
    private final boolean needOverride;

    public OverrideResultEntry(ImportBillIndexWrap billWrap, String oldParentNumber, String newParentNumber,
                               DynamicObject originDy, DynamicObject overridDy, boolean needOverride) {
        this.billWrap = billWrap;
        this.oldParentNumber = oldParentNumber;
        this.newParentNumber = newParentNumber;
        this.originDy = originDy;
        this.overridDy = overridDy;
        this.needOverride = needOverride;
    }

    public static OverrideResultEntry isSkip(ImportBillIndexWrap billWrap) {
        return new OverrideResultEntry(billWrap, null, null, null, null, false);
    }

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public String getOldParentNumber() {
        return oldParentNumber;
    }

    public String getNewParentNumber() {
        return newParentNumber;
    }

    /** 上级是否变化 */
    public boolean isParentChanged() {
        // Stops at needOverride, so skip entries with null numbers are never compared. When
        // needOverride is true, oldParentNumber has to be non-null. For example, "A" to "B" gives
        // true and "A" to "A" gives false.
        return needOverride && !oldParentNumber.equals(newParentNumber);
    }

    public DynamicObject getOriginDy() {
        return originDy;
    }

    public DynamicObject getOverridDy() {
        return overridDy;
    }

    public boolean isNeedOverride() {
        return needOverride;
    }
}
