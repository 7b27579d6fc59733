/*
 * Accepts only storage types equal to one of the enum indexes. For imports that are not of type
 * NEW, it rejects rows matching an existing root-level member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 导入支持的数据：存储类型须为已知类型；根节点不支持覆盖导入
 */
public class SupportValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object storageType = bill.getData().get("storagetype");
        // The comparison is exact on the raw text, with no trimming, so " 1" would not match "1".
        // A missing storage type passes.
        if (storageType != null && Arrays.stream(StorageTypeEnum.values()).noneMatch(x -> x.index.equals(storageType.toString()))) {
            return Optional.of(String.format(ResManager.loadKDString("存储类型%s不正确。", "SupportValidator_0", "fi-bcm-formplugin"), storageType));
        }
        // An existing record with no parent, or with a level of 1 or less, counts as a root here.
        if (getContext().getImportType() != ImportOperateType.NEW && RowDataExtUtil.getExistingRecord(bill)
                .filter(x -> x.get("parent") == null || x.getLong("level") <= 1).isPresent()) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2800;
    }
}
