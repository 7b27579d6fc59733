/*
 * Checks non-share rows only; share rows are left to ShareMemberValidator. The parent must not be
 * a share member. An existing member that already has share copies must not be switched to
 * unshareable.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 非共享成员：上级不能是共享成员；已被共享的成员不能改为不可共享
 */
public class NonShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Share rows return here; ShareMemberValidator applies the share rules.
        if (ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // String.valueOf turns a missing storage type into "null" instead of throwing; whether
        // that text counts as a share type is decided by isShareType.
        if (parent.isPresent() && ImportHelper.isShareType(String.valueOf(parent.get().get("storagetype")))) {
            return Optional.of(ImportMsgUtils.parentMemberIsNonShareType());
        }
        Object storageType = bill.getData().get("storagetype");
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // Runs only when the row targets an existing member and explicitly sets the unshare
        // storage type.
        if (existing.isPresent() && storageType != null && StorageTypeEnum.UNSHARE.index.equals(storageType.toString())) {
            String number = existing.get().getString("number");
            // Any member with the same number and a share storage type counts as a copy of this
            // member, so the storage type change is refused.
            boolean isShared = PersistProxy.instance.listMemberByFilter(x -> number.equals(x.getString("number"))
                    && ImportHelper.isShareType(String.valueOf(x.get("storagetype")))).size() > 0;
            if (isShared) {
                return Optional.of(ImportMsgUtils.noPermitToChangeStoreType());
            }
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 1002;
    }
}
