/*
 * Looks up the row's parent number among non-share members. On success it stores that member on
 * the row, where later checks read it through RowDataExtUtil.getParent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 上级编码须为已存在的非共享成员，通过后记入行扩展属性
 */
public class ParentNumberExistAndSetValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String parentNumber = ImportHelper.getImportBillProp(bill, "parent.number").toString().trim();
        // Share members are excluded, so a number that exists only as a share copy counts as
        // missing.
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNumber, false);
        if (!parent.isPresent()) {
            return Optional.of(ImportMsgUtils.notExistParentNumber());
        }
        // Side effect on the row. Validators with lower weights here (1003 down to 100) read this
        // parent, and without it they skip their parent-based checks.
        RowDataExtUtil.addParent(bill, parent.get());
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 1005;
    }
}
