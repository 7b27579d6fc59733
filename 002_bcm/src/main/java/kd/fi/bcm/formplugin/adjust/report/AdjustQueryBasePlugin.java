package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The basic information of an adjustment query plan (bcm_adjustquerybase). The query page opens it to save a plan,
 * with the plan's number, name, description and apply scope when it has them; on OK it hands them back as the
 * Map&lt;String, String&gt; that the page's callback (AbstractRptAdjustQueryPlugin.handelBaseBack) saves.
 */
public class AdjustQueryBasePlugin extends AbstractBaseFormPlugin {

    private static final String[] FIELDS = {"number", "name", "description", "applyscope"};
    private static final String[] NAMES = {"编码", "名称", "描述", "适用范围"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String key : FIELDS) {
            if (getFormCustomParam(key) != null) {
                getModel().setValue(key, getFormCustomParam(key).toString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btn_ok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, String> data = new HashMap<>(8);
        for (int i = 0; i < FIELDS.length; i++) {
            Object value = getModel().getValue(FIELDS[i]);
            if (value != null && !value.toString().trim().isEmpty()) {
                data.put(FIELDS[i], value.toString());
            } else if (!"description".equals(FIELDS[i])) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请填写%s。", "AdjustQueryBasePlugin_0",
                        "fi-bcm-formplugin"), ResManager.loadKDString(NAMES[i], "AdjustQueryBasePlugin_" + (i + 1), "fi-bcm-formplugin")));
                return;
            }
        }
        getView().returnDataToParent(data);
        getView().close();
    }
}
