/*
 * Checks share rows in three steps. A non-share source member must exist with the row's number and
 * must not be unshareable. The recorded parent must not be that source or lie below it. An import
 * of type NEW must not repeat an editable share of the same number under that parent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 共享成员：源成员须存在且可共享；不能共享到源成员自身或其下级；同一上级下不能重复共享
 */
public class ShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Non-share rows are covered by NonShareMemberValidator.
        if (!ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        String number = bill.getData().getString("number").trim();
        Optional<DynamicObject> source = PersistProxy.instance.getNonShareMember(number, false);
        // A missing source and an unshareable source produce the same message.
        if (!source.isPresent() || StorageTypeEnum.UNSHARE.index.equals(String.valueOf(source.get().get("storagetype")))) {
            return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // With no parent recorded, both the cycle check and the duplicate check are skipped.
        if (parent.isPresent()) {
            String sourceLongNumber = source.get().getString("longnumber");
            String parentLongNumber = parent.get().getString("longnumber");
            // For a source "A!B", sharing it under "A!B" or "A!B!C" would place the member inside
            // its own subtree.
            if (parentLongNumber.equals(sourceLongNumber) || parentLongNumber.startsWith(sourceLongNumber + "!")) {
                return Optional.of(ImportMsgUtils.existReferCircle(number));
            }
            // Only imports of type NEW check for a duplicate. An existing editable share of this
            // number under the same parent number fails the row.
            if (getContext().getImportType() == ImportOperateType.NEW
                    && PersistProxy.instance.getEditableShareMember(number, ImportHelper.getNumber(parent.get())).isPresent()) {
                return Optional.of(ImportMsgUtils.duplicateNumOnSameParent());
            }
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 1003;
    }
}
