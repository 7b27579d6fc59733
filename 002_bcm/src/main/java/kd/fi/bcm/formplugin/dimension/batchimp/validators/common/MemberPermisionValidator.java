/*
 * Requires a user who is not a model manager to hold read-write permission on the parent recorded
 * for the row before importing under it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 非体系管理员须对上级成员有读写权限才能在其下导入成员
 */
public class MemberPermisionValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // Without a recorded parent there is nothing to check, so the row passes here.
        if (getContext().isModelManager() || !parent.isPresent()) {
            return Optional.empty();
        }
        // The permission is read for the parent's id, not the row's own member.
        PermEnum perm = MemberPermHelper.getPermByMemberId(getEntityName(), getModelId(), parent.get().getLong("id"), getDimensionId());
        // Read-only, no access and a null result all fail. The message names the parent's number.
        if (perm != PermEnum.READWRITE) {
            return Optional.of(ImportMsgUtils.noPermisionTip(ImportHelper.getNumber(parent.get()),
                    ResManager.loadKDString("的读写权限。", "MemberPermisionValidator_0", "fi-bcm-formplugin")));
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 900;
    }
}
