/*
 * Rejects a row whose permission-class number is not found among the permission classes of the
 * current model. An empty column is allowed.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 权限类（permclass 列）须已在本体系中创建
 */
public class PageHasPermClassAllowInValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String permClass = ImportHelper.getImportBillProp(bill, "permclass.number").toString().trim();
        // An exists query filtered by model id and number; a class with the same number in another
        // model does not satisfy it.
        if (!permClass.isEmpty() && !QueryServiceHelper.exists("bcm_permissionclass",
                new QFilter("model", "=", getModelId()).and("number", "=", permClass).toArray())) {
            return Optional.of(ImportMsgUtils.importInvalidPermClass());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2300;
    }
}
