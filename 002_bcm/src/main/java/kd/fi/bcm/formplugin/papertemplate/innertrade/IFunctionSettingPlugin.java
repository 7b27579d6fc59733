/*
 * Shared default behaviour for form plugins that let the user pick an extension model and field
 * from the bcm_structofextend_f7 list and write the choice back into the data model.
 * setFormShowParameter prepares that list form, fills it from getParams and registers this plugin
 * as the close callback. setExtendValue then handles the returned tuple: it writes model and field
 * into the controls named by the returned control keys and rebuilds their combined name.
 * getTemplateDyn reads the paper template named by the form's templateid parameter.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public interface IFunctionSettingPlugin extends IFormPlugin, BCMBaseFunction {

    /**
     * setExtendValue ignores callbacks under any other action id, so callers of
     * setFormShowParameter must pass this value for the result to be written back.
     */
    String ACTION_ID = "extendmodel";

    /**
     * Fills the given list parameter in place. A null or empty caption falls back to the localized
     * default title. The three key arguments are field names in dataModel, not values.
     */
    default void setFormShowParameter(IDataModel dataModel, ListShowParameter formShowParameter,
                                       String actionId, String caption, String keyModel, String keyField, String keyText){
        formShowParameter.setFormId("bcm_structofextend_f7");
        if(StringUtils.isEmpty(caption)){
            caption = ResManager.loadKDString("可选拓展维度成员列表", "AbstractFunctionSettingPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
        }
        formShowParameter.setCaption(caption);
        formShowParameter.getCustomParams().putAll(getParams(dataModel, keyModel, keyField, keyText));
        // 设置返回值接收回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    /**
     * model and field are added only when those data model fields hold a value. controlKey carries
     * the three field names; setExtendValue reads them back from the third element of the returned
     * tuple.
     */
    default Map<String, Object> getParams(IDataModel dataModel, String keyModel, String keyField,
                                           String keyText){
        Map<String,Object> params = new HashMap<>();
        DynamicObject modelDyn = (DynamicObject)dataModel.getValue(keyModel);
        // 设置页模型
        if(Objects.nonNull(modelDyn)){
            params.put("model", modelDyn.getLong("id"));
        }
        // 设置页拓展维度
        DynamicObject fieldDyn = (DynamicObject)dataModel.getValue(keyField);
        if(Objects.nonNull(fieldDyn)){
            params.put("field", fieldDyn.getLong("id"));
        }
        params.put("KEY_MODEL_ID", getModelId());
        params.put("controlKey", new Tuple(keyModel, keyField, keyText));
        params.put("templateid", getFormCustomParam("templateid"));
        params.put("seller", getFormCustomParam("seller"));
        params.put("purchaser", getFormCustomParam("purchaser"));
        params.put("mergenode", getFormCustomParam("mergenode"));
        return params;
    }

    /**
     * Expects returnData as a Tuple of model id, field id and control keys. Anything that is not a
     * Tuple, or a Tuple without control keys, is ignored.
     */
    default void setExtendValue(IDataModel dataModel, String actionId, Object returnData){
        // 是否是拓展模型的回调
        if(!ACTION_ID.equals(actionId)){
            return;
        }
        // 设置拓展关键字面板控制字段值
        if(returnData instanceof Tuple){
            JSONObject controlKey = (JSONObject)((Tuple)returnData).p3;
            if(Objects.isNull(controlKey)){
                return;
            }
            Long extendModelId = (Long)((Tuple)returnData).p1;
            // 设置拓展关键字维度成员
            if(Objects.nonNull(extendModelId)){
                dataModel.setValue((String)controlKey.get("p1"), extendModelId);
            }
            Long extendFieldId = (Long)((Tuple)returnData).p2;
            // This condition reduces to "either id is present". A model chosen without a field
            // therefore clears the field control, while two null ids leave both controls as they
            // were.
            if(Objects.nonNull(extendFieldId) || (Objects.isNull(extendFieldId) && Objects.nonNull(extendModelId))){
                dataModel.setValue((String)controlKey.get("p2"), extendFieldId);
            }
            // 设置拓展关键字名称
            DynamicObject p1Dyn = (DynamicObject)getValue((String)controlKey.get("p1"));
            DynamicObject p2Dyn = (DynamicObject)getValue((String)controlKey.get("p2"));
            String p1Name = Objects.nonNull(p1Dyn) ? p1Dyn.getString("name") : "";
            String p2Name = Objects.nonNull(p2Dyn) ? p2Dyn.getString("name") : "";
            dataModel.setValue((String)controlKey.get("p3"), p1Name + "@" + p2Name);
        }
    }

    default DynamicObject getTemplateDyn(){
        Long templateId = (Long) getFormCustomParam("templateid");
        QFilter templateFilter = new QFilter("id", "=", templateId);
        DynamicObject templateDyn = QueryServiceHelper.queryOne("bcm_papertemplate",
                "id,number,name,seller,purchaser,mergenode", new QFilter[] { templateFilter });
        return templateDyn;
    }
}
