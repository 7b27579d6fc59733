/*
 * Stops a row that reuses an existing member from moving it under itself or its own subtree. It
 * compares the existing member's long number with that of the parent recorded on the row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 覆盖导入改变上级时，新上级不能是成员自身或其下级
 */
public class CircleValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // New rows have no existing record, and a row has no parent until one is recorded. Either
        // case leaves nothing to compare.
        if (!existing.isPresent() || !parent.isPresent()) {
            return Optional.empty();
        }
        String longNumber = existing.get().getString("longnumber");
        String parentLongNumber = parent.get().getString("longnumber");
        // Long numbers are paths joined by "!". For a member "A!B", parent "A!B" or "A!B!C" is a
        // cycle, while "A!BX" is not, because the "!" suffix blocks a plain prefix match.
        if (parentLongNumber.equals(longNumber) || parentLongNumber.startsWith(longNumber + "!")) {
            return Optional.of(ImportMsgUtils.existReferCircle(ImportHelper.getNumber(parent.get())));
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 1001;
    }
}
