/*
 * Edits the four arguments of a Pn formula: start year, start month, end year and end month. Each
 * argument is given as an extend model and one of its fields. When the form is opened with a
 * "formula" parameter, it parses the formula and resolves each model@field argument by number
 * against the current model. It then fills in the model, field and display-text values. The model
 * and field pickers are hidden, so the user works through the text controls, and a click on one
 * opens the hidden field picker. On confirm, arguments left unset fall back to keyword tokens, and
 * the built formula and its readable name go back to the parent view before the form closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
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

public class PnFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

    /**
     * Each argument uses three values whose keys share a prefix and differ only in the model,
     * field or text suffix; setModelValue and beforeF7Select rebuild keys from that pattern, so
     * renaming one key breaks the match.
     */
    public static final String KEY_SYMODEL = "startyearmodel";
    public static final String KEY_SYFILED = "startyearfield";
    public static final String KEY_SYTEXT = "startyeartext";
    public static final String KEY_SMMODEL = "startmonthmodel";
    public static final String KEY_SMFILED = "startmonthfield";
    public static final String KEY_SMTEXT = "startmonthtext";
    public static final String KEY_EYMODEL = "endyearmodel";
    public static final String KEY_EYFILED = "endyearfield";
    public static final String KEY_EYTEXT = "endyeartext";
    public static final String KEY_EMMODEL = "endmonthmodel";
    public static final String KEY_EMFILED = "endmonthfield";
    public static final String KEY_EMTEXT = "endmonthtext";
    public static final String BTN_CONFIRM = "confirm";

    {
        // Routes a click on each visible text control to the field picker it stands for; the map
        // is static, so every new instance writes the same four entries again, which leaves the
        // map unchanged.
        KEY_CLICKMAP.put(KEY_SYTEXT, KEY_SYFILED);
        KEY_CLICKMAP.put(KEY_SMTEXT, KEY_SMFILED);
        KEY_CLICKMAP.put(KEY_EYTEXT, KEY_EYFILED);
        KEY_CLICKMAP.put(KEY_EMTEXT, KEY_EMFILED);
    }

    private static Map<String, String> KEY_CLICKMAP = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button and the four text controls get click handlers; the model and
        // field controls get F7 hooks instead.
        this.addClickListeners(BTN_CONFIRM, KEY_SYTEXT, KEY_SMTEXT, KEY_EYTEXT, KEY_EMTEXT);
        this.addBeforeF7SelectListener(
                KEY_SYMODEL, KEY_SYFILED,
                KEY_SMMODEL, KEY_SMFILED,
                KEY_EYMODEL, KEY_EYFILED,
                KEY_EMMODEL, KEY_EMFILED);
    }

    private void addBeforeF7SelectListener(String... keys) {
        for (String key : keys) {
            // Every key passed here must name a BasedataEdit, or the cast fails while listeners
            // are being registered.
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a "formula" parameter the form starts empty, and getFormulaEl supplies the
        // defaults on confirm.
        if (this.getFormCustomParam("formula") != null) {
            String formulaText = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
//				0 startYear  1 startPeriod  2 endYear  3 endPeriod
                IFormula iFormula = pair.p2.get(0);
                ParamList paramList = iFormula.getParamList();
                // All four lookups run before any value is set, so a parse error or a missing
                // parameter caught below leaves every argument blank rather than half filled.
                Pair<DynamicObject, DynamicObject> syPair = getElInfo(paramList.get(0).toString());
                Pair<DynamicObject, DynamicObject> smPair = getElInfo(paramList.get(1).toString());
                Pair<DynamicObject, DynamicObject> eyPair = getElInfo(paramList.get(2).toString());
                Pair<DynamicObject, DynamicObject> emPair = getElInfo(paramList.get(3).toString());
                setModelValue(syPair, "startyear");
                setModelValue(smPair, "startmonth");
                setModelValue(eyPair, "endyear");
                setModelValue(emPair, "endmonth");
            } catch (Exception ex) {
                // Failures are only logged; the form still opens, with the arguments empty.
                log.error("error", ex);
            }
        }

		// Hidden in every case, including after a failed parse, so selection always goes through
		// the text controls.
		this.getView().setVisible(false,new String[]{KEY_SYMODEL, KEY_SYFILED, KEY_SMMODEL, KEY_SMFILED, KEY_EYMODEL, KEY_EYFILED, KEY_EMMODEL, KEY_EMFILED});
    }

    //p1 model p2 filed
    private void setModelValue(Pair<DynamicObject, DynamicObject> pair, String prefix) {
        // Skips the argument when either the model or the field was not found, so a model@field
        // whose numbers no longer exist stays blank.
        if (pair == null || pair.p1 == null || pair.p2 == null)
            return;
        // With prefix startyear this writes the ids to startyearmodel and startyearfield, and a
        // text such as Sales@Amount built from the two names to startyeartext.
        this.getModel().setValue(String.format("%smodel", prefix), pair.p1.getLong("id"));
        this.getModel().setValue(String.format("%sfield", prefix), pair.p2.getLong("id"));
        this.getModel().setValue(String.format("%stext", prefix), pair.p1.getString("name") + "@" + pair.p2.getString("name"));
    }

    private Pair<DynamicObject, DynamicObject> getElInfo(String funStr) {
        // These are the tokens getFormulaEl writes for unset arguments, so reopening such a
        // formula leaves those arguments unset and confirming again reproduces the same default.
        if ("currentYear".equals(funStr) || "currentPeriod".equals(funStr) || "startYear".equals(funStr) || "startPeriod".equals(funStr)) {
            return null;
        }
        if (funStr.contains("@")) {
            // For "M1@F1", params[0] is the model number and params[1] the field number; both
            // queries are limited to the current model and either may return null.
            String[] params = funStr.split("@");
            QFilter filter = new QFilter("model", "=", getModelId());
            DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
            DynamicObject fieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[1])});
            return Pair.onePair(modelDyn, fieldDyn);
        }
        // A token with no @ that is not one of the keywords is left unresolved.
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // validate runs before the values are read, so an argument whose text the user cleared
        // loses its model and field and takes the default token below.
        if (Objects.equals(BTN_CONFIRM, key) && this.validate()) {
            Pair<String, String> sy = this.getFormulaEl(KEY_SYMODEL, KEY_SYFILED);
            Pair<String, String> sm = this.getFormulaEl(KEY_SMMODEL, KEY_SMFILED);
            Pair<String, String> ey = this.getFormulaEl(KEY_EYMODEL, KEY_EYFILED);
            Pair<String, String> em = this.getFormulaEl(KEY_EMMODEL, KEY_EMFILED);
            // Example: start year set to model M1 and field F1, with the other three unset, gives
            // the Pn code followed by ("M1@F1","startPeriod","currentYear","currentPeriod"); the
            // name uses names instead of numbers, with a dash between start month and end year.
            String formula = String.format("%1$s(\"%2$s\",\"%3$s\",\"%4$s\",\"%5$s\")",
                    FormulaEnum.Pn.getCode(), sy.p1, sm.p1, ey.p1, em.p1);
            String formulaName = String.format("%1$s(%2$s,%3$s—%4$s,%5$s)",
                    FormulaEnum.Pn.getText(), sy.p2, sm.p2, ey.p2, em.p2);
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            map.put("name", formulaName);
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (KEY_CLICKMAP.containsKey(key)) {
            ((BasedataEdit) this.getControl(KEY_CLICKMAP.get(key))).click();
        }
    }

    private Pair<String, String> getFormulaEl(String model, String field) {
        // Both values must be present to form an argument; a model chosen without a field counts
        // as unset.
        Object m = this.getValue(model);
        Object f = this.getValue(field);
        if (m != null && f != null) {
            DynamicObject mDy = (DynamicObject) m;
            DynamicObject fDy = (DynamicObject) f;
            // p1 is the number form written into the formula, and p2 the name form shown to the
            // user.
            return Pair.onePair(String.format("%1$s@%2$s", mDy.getString("number"), fDy.getString("number")), String.format("%1$s@%2$s", mDy.getString("name"), fDy.getString("name")));
        } else if (KEY_EYMODEL.equals(model)) {
            // Unset end year and end month default to the currentYear and currentPeriod tokens;
            // unset start year and start month default to startYear and startPeriod. Each token is
            // paired with a localized label for the readable name.
            return Pair.onePair("currentYear", ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_2", "fi-bcm-formplugin"));
        } else if (KEY_EMMODEL.equals(model)) {
            return Pair.onePair("currentPeriod", ResManager.loadKDString("当前期间", "PnFunctionSettingPlugin_3", "fi-bcm-formplugin"));
        } else if (KEY_SYMODEL.equals(model)) {
            return Pair.onePair("startYear", ResManager.loadKDString("当前财年", "PnFunctionSettingPlugin_4", "fi-bcm-formplugin"));
        } else if (KEY_SMMODEL.equals(model)) {
            return Pair.onePair("startPeriod", ResManager.loadKDString("年初期间", "PnFunctionSettingPlugin_5", "fi-bcm-formplugin"));
        }
        // Reached only for keys other than the four model keys.
        return Pair.onePair("", "");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // For the property startyearfield, suf is startyear, which gives startyeartext and
        // startyearmodel as the companion keys.
        String suf = key.replace("field", "");
        String keyField = key;
        String keyText = suf + "text";
        String keyModel = suf + "model";
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject templateDyn = this.getTemplateDyn();
        // When a template is available, its mergenode id is passed to the list as filterModelId;
        // otherwise the list gets no such parameter.
        if (templateDyn != null){
            formShowParameter.setCustomParam("filterModelId",getTemplateDyn().getLong("mergenode"));
        }
        // The inherited helper takes over with the three companion keys; the chosen values come
        // back through closedCallBack.
        setFormShowParameter(this.getModel(), formShowParameter, "extendmodel", null, keyModel, keyField, keyText);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id decides which argument the returned selection is written to.
        this.setExtendValue(this.getModel(), actionId, e.getReturnData());
    }

    /**
     * Returns true in every case; its work is to clear the model and field of any argument whose
     * display text is empty, so getFormulaEl treats that argument as unset.
     */
    private boolean validate() {
        if (StringUtils.isEmpty(((String) this.getValue("startyeartext")))) {
            this.getModel().setValue("startyearmodel", null);
            this.getModel().setValue("startyearfield", null);
        }
        if (StringUtils.isEmpty(((String) this.getValue("startmonthtext")))) {
            this.getModel().setValue("startmonthmodel", null);
            this.getModel().setValue("startmonthfield", null);
        }
        if (StringUtils.isEmpty(((String) this.getValue("endyeartext")))) {
            this.getModel().setValue("endyearmodel", null);
            this.getModel().setValue("endyearfield", null);
        }
        if (StringUtils.isEmpty(((String) this.getValue("endmonthtext")))) {
            this.getModel().setValue("endmonthmodel", null);
            this.getModel().setValue("endmonthfield", null);
        }
        return true;
    }

}
