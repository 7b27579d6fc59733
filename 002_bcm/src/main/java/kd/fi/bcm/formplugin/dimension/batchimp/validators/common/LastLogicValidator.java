/*
 * Blocks adding a first child under a leaf member that already holds cube data. It applies only to
 * new rows whose recorded parent is a leaf. It then asks the OLAP service whether that parent, in
 * this model and dimension, has data.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 最后执行的校验：新增成员时，已有多维数据的明细上级不能再新增下级
 */
public class LastLogicValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // Rows that match an existing member, rows with no recorded parent, and rows under
        // non-leaf parents all pass without the OLAP query.
        if (RowDataExtUtil.getExistingRecord(bill).isPresent() || !parent.isPresent() || !parent.get().getBoolean("isleaf")) {
            return Optional.empty();
        }
        // Numbers rather than ids go to the cube query. Weight 100 is the lowest non-default
        // weight here, and this is the only check in the set that queries cube data.
        if (OlapServiceHelper.hasData(ImportHelper.getNumber(getContext().getImportModel()),
                ImportHelper.getNumber(getContext().getImportDimension()), ImportHelper.getNumber(parent.get()))) {
            return Optional.of(ImportMsgUtils.leafNodeAndHasOlapData());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 100;
    }
}
