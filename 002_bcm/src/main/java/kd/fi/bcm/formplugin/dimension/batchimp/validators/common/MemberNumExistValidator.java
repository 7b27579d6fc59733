/*
 * For imports of type NEW, rejects a non-share row whose trimmed number already belongs to a
 * non-share member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 新增导入时，非共享成员的编码不能已存在
 */
public class MemberNumExistValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Share rows are exempt because ShareMemberValidator requires a source member with that
        // number to exist. Override imports skip the check, since they expect the number to exist.
        if (getContext().getImportType() == ImportOperateType.NEW && !ImportHelper.isShareType(bill.getData())
                && PersistProxy.instance.getNonShareMember(bill.getData().getString("number").trim(), false).isPresent()) {
            return Optional.of(ImportMsgUtils.existNumber());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2700;
    }
}
