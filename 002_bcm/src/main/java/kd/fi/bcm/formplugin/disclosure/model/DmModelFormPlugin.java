/*
 * Locks fields on a model card after its data is bound, and chooses which fields to lock from the
 * modeltype value.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

/**
 * 模型卡片
 */
public class DmModelFormPlugin extends AbstractBaseDMFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据不同的modeltype的类型来控制字段的可编辑控制
        IDataModel model = getModel();
        // Types "1" and "2" both set modelsourcetype to "bcm_model" and also lock number and
        // model; any other type locks only modeltype and name.
        String modeltype= model.getValue("modeltype").toString();
        if ("1".equals(modeltype)) {
            model.setValue("modelsourcetype","bcm_model");
            getView().setEnable(Boolean.valueOf(false), new String[] { "modeltype", "number", "name","model" });
        } else if("2".equals(modeltype)) {
            model.setValue("modelsourcetype","bcm_model");
            // modeltype禁用
            getView().setEnable(Boolean.valueOf(false), new String[] { "modeltype", "number", "name","model" });
        }
        else {
            // 禁用模型类型和名称
            getView().setEnable(Boolean.valueOf(false), new String[] { "modeltype", "name" });
        }
    }


}
