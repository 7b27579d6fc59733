/*
 * Refuses a row that matches an existing member flagged as a system member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 系统预置成员不允许覆盖导入
 */
public class SystemMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Checks that the property exists before reading it, so records whose entity type has no
        // issysmember field pass.
        if (RowDataExtUtil.getExistingRecord(bill).filter(x -> x.getDataEntityType().getProperties().containsKey("issysmember")
                && x.getBoolean("issysmember")).isPresent()) {
            return Optional.of(ImportMsgUtils.isSysMember());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2600;
    }
}
