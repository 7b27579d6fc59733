/*
 * Rejects a row whose number, name or parent number is blank. The checks run in that order, and
 * only the first failure is reported.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 必填字段：编码、名称、上级编码不能为空
 */
public class CheckFieldNullValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Returns at the first empty field: a row missing both number and name reports only the
        // number.
        if (isBlank(bill.getData().get("number"))) {
            return Optional.of(ResManager.loadKDString("编码不能为空。", "CheckFieldNullValidator_0", "fi-bcm-formplugin"));
        }
        if (isBlank(bill.getData().get("name"))) {
            return Optional.of(ResManager.loadKDString("名称不能为空。", "CheckFieldNullValidator_1", "fi-bcm-formplugin"));
        }
        if (isBlank(ImportHelper.getImportBillProp(bill, "parent.number"))) {
            return Optional.of(ResManager.loadKDString("上级编码不能为空。", "CheckFieldNullValidator_2", "fi-bcm-formplugin"));
        }
        return Optional.empty();
    }

    /**
     * Whitespace-only text such as "  " counts as blank, and non-string values are judged by their
     * toString text.
     */
    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    @Override
    public int getWeight() {
        // 3000 is the highest weight in this set of validators. Later checks that call trim or
        // toString on these fields rely on them being present.
        return 3000;
    }
}
