/*
 * Imports permission classes for the fidm model whose id the import options carry under
 * BcmModelId. Before each batch is saved, initData loads the model once and rebuilds a
 * number-keyed map of the classes of the fidm model and of the model it points to.
 * validateBillData checks the model number, the code and remark lengths, existence in new-only
 * imports and repeats within the file. getDbOld finds an existing class by number in the same map.
 * Update rows only get a new remark, modifier and modify time, while insert rows are created under
 * the loaded model.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 信披权限类导入
 */
public class FidmPermissionClassImport extends AbsCommonImport {

    /**
     * Classes keyed by number. A number is seen as existing even when only the pointed-to model
     * has it.
     */
    private Map<String, DynamicObject> permClassMap;
    private DynamicObject model;
    /**
     * Class numbers that passed all other checks, kept across every batch of this instance, so a
     * number repeated in the file fails on its second row.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

    /**
     * Returns the first failing message, or empty when the row is valid. It reads model and
     * permClassMap, so initData must already have run for the batch.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        String showNumber = ImportHelper.getImportBillProp(bill, "fidmmodel.number").toString();
        if (!Objects.equals(model.getString("number"), showNumber)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系！",
                    "PermissionClassImport_1", "fi-bcm-formplugin", new Object[]{}));
        }
        String number = ImportHelper.getImportBillProp(bill, "number").toString();
        // Codes of up to 20 characters pass; 21 or more fail.
        if (number.length() > 20) {
            return Optional.of(ResManager.loadKDString("字段“编码 ”输入长度超出限定范围[0,20]。",
                    "PermissionClassImport_2", "fi-bcm-formplugin", new Object[]{}));
        }
        // remark arrives as a map of locale values. Only the value LocaleString resolves is
        // measured, and a null or empty remark skips the check.
        Object objRemark = ImportHelper.getImportBillProp(bill, "remark");
        if (Objects.nonNull(objRemark) && StringUtils.isNotEmpty(objRemark.toString())) {
            String remark = LocaleString.fromMap((Map<String, String>) objRemark).getLocaleValue();
            if (remark != null && remark.length() > 100) {
                return Optional.of(ResManager.loadKDString("字段“备注”输入长度超出限定范围[0,100]。",
                        "PermissionClassImport_3", "fi-bcm-formplugin", new Object[]{}));
            }
        }
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        // Only new-only imports reject a number that is already in permClassMap.
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = this.getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。",
                        "PermissionClassImport_4", "fi-bcm-formplugin", new Object[]{}));
            }
        }
        // Keyed by number alone, so two rows with the same number fail even if their names differ.
        if (!this.repeatKeys.add(number)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。",
                    "PermissionClassImport_5", "fi-bcm-formplugin", new Object[]{}));
        }
        return Optional.empty();
    }


    private void initData() {
        Long modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(this.model)) {
            this.model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        }
        Long oriModelId = model.getLong("model.id");
        Map<Object, DynamicObject> permissionClass = new LinkedHashMap<>(16);
        permissionClass.putAll(PermClassEntityHelper.getPermissionClass(modelId, "fidmmodel.id"));
        permissionClass.putAll(PermClassEntityHelper.getPermissionClass(oriModelId));
        // Rebuilt on every batch, unlike model, so classes saved in earlier batches are found;
        // if both sets share a number, the fidm model's own class is kept.
        this.permClassMap = permissionClass.values().stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (a, b) -> a));
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // One timestamp is shared by every row in the batch.
        Date now = new Date();
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            // The existing class comes from the row under existingRecordDy. Its number and name
            // are left unchanged, and a missing remark clears the stored remark to an empty
            // string.
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            Object remarkObj = data.get("remark");
            //支持空备注
            old.set("remark", Objects.nonNull(remarkObj) ? LocaleString.fromMap((Map<String, String>) remarkObj).getLocaleValue() : "");
            old.set("modifier", RequestContext.get().getCurrUserId());
            old.set("modifytime", now);
            dys[i] = old;
        }
        return dys;
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        Date now = new Date();
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            // id, number and name are copied from the row. For name, only the locale value of the
            // imported map is kept.
            dynamicObject.set("id", billDataList.get(i).getData().getLong("id"));
            dynamicObject.set("number", billDataList.get(i).getData().getString("number"));
            dynamicObject.set("name", LocaleString.fromMap((Map<String, String>) billDataList.get(i).getData().get("name")).getLocaleValue());
            // Sets the loaded model object itself, which links each new class to the fidm model.
            dynamicObject.set("fidmmodel", this.model);
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", now);
            Object remark = billDataList.get(i).getData().get("remark");
            dynamicObject.set("remark", Objects.nonNull(remark) ? LocaleString.fromMap((Map<String, String>) remark).getLocaleValue() : "");
            dys[i] = dynamicObject;
        }
        return dys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Runs the base preparation first, then refreshes model and permClassMap for validation
        // and building.
        super.beforeSave(billdatas, logger);
        this.initData();
    }

    /**
     * 按编码查找已存在的权限类
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // When a number exists in both models, the fidm model's own class is returned, because
        // permClassMap keeps that entry.
        String number = ImportHelper.getImportBillProp(rowData, "number").toString();
        DynamicObject old = this.permClassMap.get(number);
        return Optional.ofNullable(old);
    }

}
