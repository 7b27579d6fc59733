/*
 * Where the file carries model or dimension columns, their values must match the model and
 * dimension chosen for the import. Empty columns are accepted.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 文件中的体系、维度（若有）须与所选的导入体系、维度一致
 */
public class ModelAndDimensionConsistentValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String model = ImportHelper.getImportBillProp(bill, "model.number").toString();
        // The model column may hold either the chosen model's shownumber or its number; a match
        // with either one passes.
        if (!model.isEmpty() && !model.equals(getContext().getImportModel().getString("shownumber"))
                && !model.equals(getContext().getImportModel().getString("number"))) {
            return Optional.of(ImportMsgUtils.inconsistentModelWithReportHead());
        }
        String dimension = ImportHelper.getImportBillProp(bill, "dimension.number").toString();
        // The dimension column is compared only with the chosen dimension's number.
        if (!dimension.isEmpty() && !dimension.equals(ImportHelper.getNumber(getContext().getImportDimension()))) {
            return Optional.of(ImportMsgUtils.inconsistentDimensionWithReportHead());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2900;
    }
}
