/*
 * Looks only at rows whose storage type is dynamic. It rejects them when the model's cube has
 * dynamic calculation switched off, and also when the member is or would be a leaf.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 动态计算：多维模型未启用动态计算时不能导入动态计算成员；新增的明细成员不能为动态计算
 */
public class DynamicSettingValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object storageType = bill.getData().get("storagetype");
        // Rows with no storage type or a non-dynamic type pass without the cube query.
        if (storageType == null || !StorageTypeEnum.DYNAMIC.index.equals(storageType.toString())) {
            return Optional.empty();
        }
        // Boolean.TRUE.equals treats a null answer the same as false, which rejects the row.
        if (!Boolean.TRUE.equals(OlapServiceHelper.checkCubeIsEnableDynamic(ImportHelper.getNumber(getContext().getImportModel())))) {
            return Optional.of(ImportMsgUtils.storeTypeShouldBeStoreOnDynamicComputeIsClose());
        }
        // When there is no existing record the member is new, and it is treated as a leaf. A new
        // dynamic row always fails here; an existing member uses its stored isleaf flag.
        boolean isLeaf = RowDataExtUtil.getExistingRecord(bill).map(x -> x.getBoolean("isleaf")).orElse(Boolean.TRUE);
        if (isLeaf) {
            return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2100;
    }
}
