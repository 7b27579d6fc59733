package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The basic information of a new adjustment (bcm_adjust_basicinfo). The adjusting entries list opens it on add-new
 * with its model, scheme, scenario, year, period, selected organisation, business type and journal type; on OK it
 * hands back the header that the entry page opens with (the list's "newPage" callback reads it as a Map, "template"
 * as the Long id of the template to start from).
 */
public class AdjustBasicInfoPlugin extends AbstractBaseFormPlugin {

    private static final String[] PARAM_FIELDS = {"model", "cslscheme", "scenario", "year", "period", "bussnesstype", "journaltype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String key : PARAM_FIELDS) {
            if (getFormCustomParam(key) != null) {
                getModel().setValue(key, getFormCustomParam(key));
            }
        }
        Object org = getFormCustomParam("selectedNodeId");
        if (org != null) {
            getModel().setValue("entity", Long.valueOf(org.toString()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btn_ok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String[][] required = {{"number", ResManager.loadKDString("编码", "AdjustBasicInfoPlugin_1", "fi-bcm-formplugin")},
            {"name", ResManager.loadKDString("名称", "AdjustBasicInfoPlugin_2", "fi-bcm-formplugin")},
            {"bussnesstype", ResManager.loadKDString("业务类型", "AdjustBasicInfoPlugin_3", "fi-bcm-formplugin")}};
        for (String[] field : required) {
            Object value = getModel().getValue(field[0]);
            if (value == null || value.toString().trim().isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请填写%s。", "AdjustBasicInfoPlugin_0",
                        "fi-bcm-formplugin"), field[1]));
                return;
            }
        }
        Map<String, Object> data = new HashMap<>(16);
        for (String key : new String[]{"number", "name", "description", "bussnesstype", "journaltype", "balancetype", "multiplecurrency"}) {
            Object value = getModel().getValue(key);
            data.put(key, value == null ? null : value.toString());
        }
        BusinessTypeEnum type = BusinessTypeEnum.searchByName(data.get("bussnesstype").toString());
        data.put("process", type == null ? null : type.getProcessNumber());
        data.putIfAbsent("templatecatalog", "0");
        DynamicObject template = (DynamicObject) getModel().getValue("template");
        data.put("template", template == null ? null : template.getLong("id"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
