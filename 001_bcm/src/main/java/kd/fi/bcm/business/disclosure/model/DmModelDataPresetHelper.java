package kd.fi.bcm.business.disclosure.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;

/**
 * @description: 附注模型默认数据
 */
public class DmModelDataPresetHelper {
    /**
     * 插入组件分类根节点
     * @param modelId 模型id
     */
    public static void insertModuleCatalogRoot(long modelId){
        // Each call saves a new record. The number and long number are both the fixed text "root",
        // and the name is localized when the record is created.
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_modulecatalog");
        catalog.set("model",modelId);
        catalog.set("number","root");
        catalog.set("longnumber","root");
        catalog.set("name",LanguageUtil.getValue("组件分类","DmModelDataPresetHelper_0","fi-bcm-business"));
        catalog.set("isleaf",Boolean.TRUE);
        catalog.set("catalogtype","0");
        catalog.set("status","C");
        catalog.set("enable","1");
        SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
    }
}
