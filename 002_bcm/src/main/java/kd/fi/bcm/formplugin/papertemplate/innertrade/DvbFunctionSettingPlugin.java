/*
 * Drives a dialog that builds a Dvb formula over two extension members: the member to allocate and
 * the member it depends on. Each member is a model plus a field chosen through F7 lookups and
 * shown as "model@field" text. When the dialog opens, a formula passed in the custom parameter
 * "formula" is parsed and its two parameters are looked up by number to prefill the form. The four
 * F7 fields are then hidden, and clicking a text field opens its field F7. F7 lists are filtered
 * by the template's seller or purchaser model, the selections are written back in closedCallBack,
 * and confirm validates the form, returns the formula and its display name to the parent, then
 * closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * dvb函数设置页
 */
public class DvbFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

    /**
     * KEY_MODEL, KEY_FILED and KEY_TEXT describe the allocated member, and the three BY keys
     * describe the member it depends on.
     */
    public static final String KEY_MODEL = "extendmodel";
    public static final String KEY_FILED = "extendfield";
    public static final String KEY_BYMODEL = "byextendmodel";
    public static final String KEY_BYFILED = "byextendfield";
    public static final String BTN_CONFIRM = "confirm";
    public static final String KEY_TEXT = "modeltext";
    public static final String KEY_BYTEXT = "bymodeltext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two text fields are clickable so that a click can open the hidden field F7 behind
        // them.
        addClickListeners(BTN_CONFIRM, KEY_TEXT, KEY_BYTEXT);
        BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
        BasedataEdit extendFieldF7 = (BasedataEdit) this.getControl(KEY_FILED);
        // This plugin handles beforeF7Select for all four F7 fields and tells the pairs apart by
        // property name.
        extendModelF7.addBeforeF7SelectListener(this);
        extendFieldF7.addBeforeF7SelectListener(this);

        BasedataEdit byExtendModelF7 = (BasedataEdit) this.getControl(KEY_BYMODEL);
        BasedataEdit byExtendFieldF7 = (BasedataEdit) this.getControl(KEY_BYFILED);
        byExtendModelF7.addBeforeF7SelectListener(this);
        byExtendFieldF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getFormCustomParam("formula") != null) {
            String formulaText = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                // Only the first parsed formula is read. Each of its first two parameters has the
                // form "modelNumber@fieldNumber", for example "M1@F1", which splits into
                // params[0]="M1" and params[1]="F1".
                Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
                ParamList paramList = pair.p2.get(0).getParamList();
                String[] params = paramList.get(0).toString().split("@");
                // This filter limits all four lookups to the current model. Extension models are
                // read from bcm_extendsmodel and fields from bcm_structofextend.
                QFilter filter = new QFilter("model", "=", getModelId());

                DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
                DynamicObject fieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[1])});

                String[] byParams = paramList.get(1).toString().split("@");
                DynamicObject byModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", byParams[0])});
                DynamicObject byFieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", byParams[1])});

                // The F7 fields receive the ids, and the text fields show the names joined with
                // "@", for example "Sales@Region".
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_MODEL, modelDyn.getLong("id"));
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_FILED, fieldDyn.getLong("id"));
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_BYMODEL, byModelDyn.getLong("id"));
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_BYFILED, byFieldDyn.getLong("id"));
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_TEXT, modelDyn.getString("name") + "@" + fieldDyn.getString("name"));
                this.getModel().setValue(DvbFunctionSettingPlugin.KEY_BYTEXT, byModelDyn.getString("name") + "@" + byFieldDyn.getString("name"));

            } catch (Exception ex) {
                log.error("error", ex);
            }
        }

        // This runs whether or not prefilling succeeded, so the user only ever works through the
        // text fields.
        this.getView().setVisible(false, new String[]{KEY_MODEL, KEY_FILED, KEY_BYMODEL, KEY_BYFILED});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (Objects.equals(BTN_CONFIRM, key)) {
            // The text fields and the four F7 values are validated. The F7 values are then read
            // and dereferenced directly.
            if (validate()) {
                String modelNumber = ((DynamicObject) getValue(KEY_MODEL)).getString("number");
                String fieldNumber = ((DynamicObject) getValue(KEY_FILED)).getString("number");
                String byModelNumber = ((DynamicObject) getValue(KEY_BYMODEL)).getString("number");
                String byFieldNumber = ((DynamicObject) getValue(KEY_BYFILED)).getString("number");
                String modelName = ((DynamicObject) getValue(KEY_MODEL)).getString("name");
                String fieldName = ((DynamicObject) getValue(KEY_FILED)).getString("name");
                String byModelName = ((DynamicObject) getValue(KEY_BYMODEL)).getString("name");
                String byFieldName = ((DynamicObject) getValue(KEY_BYFILED)).getString("name");

                // Example: numbers M1, F1, M2 and F2 give the Dvb code followed by
                // ("M1@F1","M2@F2"), and the display name uses the Dvb text with the member names.
                String formula = FormulaEnum.Dvb.getCode() + "(\"" + modelNumber + "@" + fieldNumber + "\",\"" + byModelNumber + "@" + byFieldNumber + "\")";
                Map<String, String> map = Maps.newHashMap();
                map.put("formula", formula);
                map.put("name", String.format("%s(%s@%s,%s@%s)", FormulaEnum.Dvb.getText(), modelName, fieldName, byModelName, byFieldName));
                // The parent receives a map holding two keys, "formula" and "name".
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        } else if (Objects.equals(KEY_TEXT, key)) {
            // The field F7 is opened here, not the model F7, and the choice is applied later in
            // closedCallBack.
            BasedataEdit extendField = (BasedataEdit) this.getControl(KEY_FILED);
            extendField.click();
        } else if (Objects.equals(KEY_BYTEXT, key)) {
            BasedataEdit extendField = (BasedataEdit) this.getControl(KEY_BYFILED);
            extendField.click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // When no template object is found, filterModelId stays null and the F7 list gets no model
        // filter.
        DynamicObject templateDyn = getTemplateDyn();
        Long filterModelId = null;
        String keyModel = null;
        String keyField = null;
        String keyText = null;
        // Both F7s of a pair map to the same model, field and text keys, so each of them sets up
        // the lookup in the same way.
        if (Objects.equals(key, KEY_MODEL) || Objects.equals(key, KEY_FILED)) {
            keyModel = KEY_MODEL;
            keyField = KEY_FILED;
            keyText = KEY_TEXT;
            //购销卖方
            if (Objects.nonNull(templateDyn)) {
                // The allocated member is filtered by the template's "seller" model, and the
                // dependent member by "purchaser".
                filterModelId = templateDyn.getLong("seller");
            }
        } else if (Objects.equals(key, KEY_BYMODEL) || Objects.equals(key, KEY_BYFILED)) {
            keyModel = KEY_BYMODEL;
            keyField = KEY_BYFILED;
            keyText = KEY_BYTEXT;
            //购销买方
            if (Objects.nonNull(templateDyn)) {
                filterModelId = templateDyn.getLong("purchaser");
            }
        }
        // If the property belongs to neither pair, every key stays null and the filter value
        // passed on is null.
        formShowParameter.setCustomParam("filterModelId", filterModelId);
        setFormShowParameter(getModel(), formShowParameter, "extendmodel", null, keyModel, keyField, keyText);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id tells setExtendValue which pair the returned data belongs to.
        setExtendValue(getModel(), actionId, e.getReturnData());
    }

    /**
     * Each pair needs non-empty text and both F7 values set. The allocated pair is checked first,
     * so at most one tip is shown per click.
     */
    private boolean validate() {
        String modelName = (String) getValue(KEY_TEXT);
        if (StringUtils.isEmpty(modelName) || getValue(KEY_MODEL) == null || getValue(KEY_FILED) == null) {
            getView().showTipNotification(ResManager.loadKDString("请设置“需分配的拓展维成员”。", "DvbFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        String byModelName = (String) getValue(KEY_BYTEXT);
        if (StringUtils.isEmpty(byModelName) || getValue(KEY_BYMODEL) == null || getValue(KEY_BYFILED) == null) {
            getView().showTipNotification(ResManager.loadKDString("请设置“依赖的拓展维成员”。", "DvbFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
