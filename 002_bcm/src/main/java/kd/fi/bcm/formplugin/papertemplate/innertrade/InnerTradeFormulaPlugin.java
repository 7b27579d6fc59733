/*
 * Runs the formula editor page for inner-trade paper templates. Each function button opens a modal
 * setting form. When it closes, closedCallBack inserts or marks the formula in the editor control
 * and caches its text and name in the page cache under a sign. The f(x) custom event reopens a
 * setting form for an existing token. Because that form is keyed by the cached sign, its close
 * takes the modify path. The getText event either rebuilds the edited text or validates the final
 * formula, returns it with its name to the parent and closes. When the page opens, an incoming
 * formula is converted for display by buildFormulaDisplay.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.NameExpr;

import org.apache.commons.lang.StringUtils;

/**
 * 内部交易公式设置插件
 */
public class InnerTradeFormulaPlugin extends AbstractBaseFormPlugin implements SubPage {


    private static final String ENABLE = "enable";
    /**
     * Serves as the incoming custom param key, the key in maps returned by setting forms and the
     * key in the map returned to the parent.
     */
    public static final String FORMULA = "formula";
    public static final String FORMULA_NAME = "formula_name";
    /**
     * Serves as the name key in returned maps and as the suffix of the page cache key that holds a
     * formula's name.
     */
    public static final String NAME = "name";
    private static final String FORMULA_TEXT = "formulatext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The six function keys each open a setting form in click. cancel has no case there.
        addClickListeners("mf", "gev", "esp", "lyv", "dvb", "pn", "confirm", "cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String hideFunctions ="f(x)";
        CustomControl custom = (CustomControl) getView().getControl(FORMULA_TEXT);
        String formulaText = (String)getFormCustomParam(FORMULA);
        // An existing formula is converted to display text, with item names resolved, before it is
        // loaded. Otherwise the control starts from an empty JSON object.
        if(StringUtils.isNotBlank(formulaText)){
            String fullFormula = buildFormulaDisplay(formulaText);
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide(fullFormula, hideFunctions));
        }else{
            custom.setData(FormulaServiceHelper.packUpdateTextWithHide( new JSONObject(), hideFunctions));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Every setting form receives the same template context. esp adds its own two entries
        // below.
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", getModelId());
        params.put("templateid", getFormCustomParam("templateid"));
        params.put("seller", getFormCustomParam("seller"));
        params.put("purchaser", getFormCustomParam("purchaser"));
        params.put("mergenode", getFormCustomParam("mergenode"));

        switch (key) {
            case "mf":
                String formId = "bcm_mffunctionset";
                String actionId = "mfformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "gev":
                formId = "bcm_gevfunctionset";
                actionId = "gevformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "esp":
                // is_draft and sharescaletype are passed only to the esp form, the same as in
                // showVPanel.
                params.put("is_draft", true);
                params.put("sharescaletype", getSharescaletype());
                formId = "bcm_espfunctionset";
                actionId = "espformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "lyv":
                formId = "bcm_lyvfunctionset";
                actionId = "lyvformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "dvb":
                formId = "bcm_dvbfunctionset";
                actionId = "dvbformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "pn":
                formId = "bcm_pnfunctionset";
                actionId = "pnformulacb";
                showFormulaPanel(formId, params, actionId);
                break;
            case "confirm":
                // The page is not closed here. Returning data and closing happen only in the
                // getText branch of customEvent.
                CustomControl formulaControl = (CustomControl) getView().getControl(FORMULA_TEXT);
                formulaControl.setData(FormulaServiceHelper.packGetText());
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventText = evt.getEventArgs();
        switch (evt.getEventName()) {
            // eventText is the sign of a formula token in the editor. Its cached formula text is
            // sent to the setting form as its starting value. A sign matching no known prefix
            // opens nothing.
            case "f(x)":
                if(StringUtils.isEmpty(eventText)){
                    break;
                }
                String param = getPageCache().get(eventText);
                if (eventText.startsWith("mfformulacb")) {
                    showVPanel("mfformulacb", eventText, param);
                }else if (eventText.startsWith("gevformulacb")) {
                    showVPanel("gevformulacb", eventText, param);
                }else if (eventText.startsWith("espformulacb")) {
                    showVPanel("espformulacb", eventText, param);
                }else if(eventText.startsWith("lyvformulacb")) {
                    showVPanel("lyvformulacb", eventText, param);
                }else if(eventText.startsWith("dvbformulacb")) {
                    showVPanel("dvbformulacb", eventText, param);
                }else if(eventText.startsWith("pnformulacb")) {
                    showVPanel("pnformulacb", eventText, param);
                }
                break;
            case "getText":
                // An empty editor returns an empty formula and name to the parent instead of
                // validating.
                if (StringUtil.isEmptyString(eventText)) {
                    Map<String, String> map = Maps.newHashMap();
                    map.put(FORMULA, "");
                    map.put(NAME, "");
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                    break;
                }

                // Line breaks and all Unicode control and format characters are stripped before
                // the text is parsed.
                eventText = eventText.replaceAll("\n", "");
                eventText = eventText.replaceAll("\\p{C}", "");

                // ismodifer is set by closedCallBack after an existing token was edited. The
                // rebuilt text is pushed back into the control, and the flag is cleared so that
                // the next getText returns to the parent.
                if (null != getPageCache().get("ismodifer")) {
                    String data = FormulaServiceHelper.rebuildFormula(eventText, getPageCache());
                    getPageCache().remove("ismodifer");
                    CustomControl control = (CustomControl)getView().getControl(FORMULA_TEXT);
                    control.setData(FormulaServiceHelper.packUpdateText(data));
                }else { //新增
                    // transFormula yields "text@@@name". Exactly "@@@" means both parts are empty
                    // and they stay empty strings. Example: "Mf(x)@@@MyName" splits into "Mf(x)"
                    // and "MyName".
                    String transFormula = FormulaServiceHelper.transFormula(eventText, getPageCache());
                    String formulaText ="";
                    String formulaName="";
                    if(!"@@@".equalsIgnoreCase(transFormula)){
                        String[] fs = transFormula.split("@@@");
                        formulaText = fs[0];
                        formulaName = fs[1];
                    }
                    // A KDBizException here stops the return, so the page stays open with the
                    // formula unchanged.
                    validateFormula(formulaText);
                    //获取新增公式内容
                    Map<String, String> map = Maps.newHashMap();
                    map.put(FORMULA, formulaText);
                    map.put(NAME, formulaName);
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        CustomControl control = (CustomControl)getView().getControl(FORMULA_TEXT);
        Object returnData = evt.getReturnData();
        if(null != returnData){
            Map<String, Object> returnMap = (HashMap<String, Object>)returnData;
            String formulaText =returnMap.get(FORMULA).toString();
            String formulaName =returnMap.get(NAME).toString();
            String sign = actionId;
            Map<String, String> dataCache  = Maps.newHashMap();

            // A sign with no cached entry marks a new function: a combo sign is derived and a
            // token is added. An existing entry means the form was reopened from f(x) with that
            // sign, so the text is requested again to be rebuilt.
            if(getPageCache().get(actionId) == null){
                sign = FormulaServiceHelper.getComboSign(actionId);
                control.setData(FormulaServiceHelper.packAddText(sign, formulaName));
            }else{
                dataCache.put("ismodifer", "1");
                control.setData(FormulaServiceHelper.packGetText());
            }
            // The formula text and its name are stored under the sign. customEvent reads the text
            // back from the sign, and the cache remains available to rebuildFormula and
            // transFormula.
            dataCache.put(sign, formulaText);
            dataCache.put(sign + NAME, formulaName);
            getPageCache().put(dataCache);
        }
    }

    /**
     * 显示f(x)配置面板
     */
    private void showFormulaPanel(String formId, Map<String, Object> params, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the setting form chosen by type. The callback uses key when given, which is the full
     * cached sign from customEvent, so closedCallBack finds the cache entry and treats the close
     * as a modification. enable is passed on from this page's own show parameter.
     */
    private void showVPanel(String type, String key,Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        String enable = (String)getView().getFormShowParameter().getCustomParam(ENABLE);
        formShowParameter.setCustomParam(ENABLE, enable);
        formShowParameter.setCustomParam(FORMULA, param);
        formShowParameter.setCustomParam("templateid", getFormCustomParam("templateid"));
        formShowParameter.setCustomParam("seller", getFormCustomParam("seller"));
        formShowParameter.setCustomParam("purchaser", getFormCustomParam("purchaser"));
        formShowParameter.setCustomParam("mergenode", getFormCustomParam("mergenode"));
        if ("mfformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_mffunctionset");
        }
        if ("gevformulacb".equals(type)){
            formShowParameter.setFormId("bcm_gevfunctionset");
        }
        if ("espformulacb".equals(type)){
            formShowParameter.setFormId("bcm_espfunctionset");
            formShowParameter.setCustomParam("is_draft", true);
            formShowParameter.setCustomParam("sharescaletype", getSharescaletype());
        }
        if ("lyvformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_lyvfunctionset");
        }
        if ("dvbformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_dvbfunctionset");
        }
        if ("pnformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_pnfunctionset");
        }
        CloseCallBack closeCallBack = null;
        if(key != null){
            closeCallBack =  new CloseCallBack(this, key);
        }else {
            closeCallBack =  new CloseCallBack(this, type);
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Resolves one formula argument to display text for analyFullFormula. The four period keywords
     * map to localized labels. Any other non-empty value is read as "modelNumber@fieldNumber" and
     * resolved against the current model.
     */
    private String getDisplayName(Object obj) {
        String formulaParam = (String) obj;
        if ("currentYear".equals(formulaParam)) {
            return ResManager.loadKDString("当前财年","PnFunctionSettingPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
        }
        if ("currentPeriod".equals(formulaParam)) {
            return ResManager.loadKDString("当前期间","PnFunctionSettingPlugin_3",
                    "fi-bcm-formplugin", new Object[0]);
        }
        if ("startYear".equals(formulaParam)) {
            return ResManager.loadKDString("当前财年","PnFunctionSettingPlugin_4",
                    "fi-bcm-formplugin", new Object[0]);
        }
        if ("startPeriod".equals(formulaParam)) {
            return ResManager.loadKDString("年初期间","PnFunctionSettingPlugin_5",
                    "fi-bcm-formplugin", new Object[0]);
        }

        long modelId = getModelId();
        if(StringUtils.isEmpty(formulaParam)){
            return formulaParam;
        }
        StringBuilder displayName = new StringBuilder();
        // Example: "EM01@F01" becomes the name of extension model EM01 and the name of field F01
        // joined by "@". A number with no match in the current model is kept as it is.
        String[] params = formulaParam.split("@");
        QFilter filter = new QFilter("model","=", modelId);
        filter.and("number","=", params[0]);
        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel",
                "id,number,name", new QFilter[]{filter});
        if(CollectionUtils.isEmpty(extendsModelList)){
            displayName.append(params[0]);
        }else{
            displayName.append(extendsModelList.get(0).getString("name"));
        }

        displayName.append("@");

        filter = new QFilter("model","=", modelId);
        filter.and("number","=", params[1]);
        DynamicObjectCollection fieldList = QueryServiceHelper.query("bcm_structofextend",
                "id,number,name", new QFilter[]{filter});
        if(CollectionUtils.isEmpty(fieldList)){
            displayName.append(params[1]);
        }else{
            displayName.append(fieldList.get(0).getString("name"));
        }

        return displayName.toString();
    }
    /**
     * Parses the formula and rejects it if any parsed expression is a NameExpr. Any parse failure,
     * including the rejection itself, ends in the same "请检查公式。" message.
     */
    private void validateFormula(String invFormula){
        try {
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            boolean hasStr = parser.parse2(invFormula,encoder).stream().anyMatch(p -> p instanceof NameExpr);
            if(hasStr){
                throw new KDBizException(
                        ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }catch (Exception e){
           throw new KDBizException(
                   ResManager.loadKDString("请检查公式。", "InnerTradeFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));

        }

    }
    private String getSharescaletype(){
        String sharescaletype = (String)getFormCustomParam("sharescaletype");
        // An empty or missing sharescaletype param defaults to "1".
        sharescaletype = StringUtils.isNotEmpty(sharescaletype) ? sharescaletype : "1";
        return sharescaletype;
    }

    /**
     * Converts the formula one piece at a time. Each call appends to sb and returns the unconsumed
     * rest, and the loop ends when the rest is empty.
     */
    private String buildFormulaDisplay(String formula){
        StringBuffer sb = new StringBuffer();
        String tempData = buildFormulaDisplayByChild(formula, sb);
        while(tempData.length() > 0){
            tempData = buildFormulaDisplayByChild(tempData, sb);
        }
        return sb.toString();
    }

    /**
     * Finds the earliest occurrence of any of the six function names, matched case-sensitively as
     * plain substrings. Text before that name is copied as it is. A call starting at position 0 is
     * converted. When no name is found, everything is copied.
     */
    private String buildFormulaDisplayByChild(String data, StringBuffer sb){
        List<Integer> indexList = new ArrayList();
        indexList.add(data.indexOf(FormulaEnum.Esp.name()));
        indexList.add(data.indexOf(FormulaEnum.Gev.name()));
        indexList.add(data.indexOf(FormulaEnum.Lyv.name()));
        indexList.add(data.indexOf(FormulaEnum.Dvb.name()));
        indexList.add(data.indexOf(FormulaEnum.Mf.name()));
        indexList.add(data.indexOf(FormulaEnum.Pn.name()));

        indexList = indexList.stream().filter(e -> e > -1).collect(Collectors.toList());
        Collections.sort(indexList);

        int beginPosition = -1;
        if(indexList.size() > 0){
            beginPosition = indexList.get(0);
        }
        // Example: "Mf(a)+Gev(b)" is split into three steps. First "Mf(a)" is converted and
        // "+Gev(b)" is returned. Next "+" is copied and "Gev(b)" is returned. Finally "Gev(b)" is
        // converted and "" is returned.
        if(beginPosition > 0){
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        }
        if(beginPosition == -1){
            sb.append(data);
            return "";
        }
        try{
            // A call is taken to end at the first ')' after its name. A conversion error copies
            // the remaining text as is and returns empty, which ends the loop.
            String item = data.substring(beginPosition, data.indexOf(')') + 1);
            // Each argument inside the call is turned into display text through getDisplayName.
            sb.append(FormulaServiceHelper.analyFullFormula(item, getPageCache(), getModelId(), this::getDisplayName));
            return data.substring(data.indexOf(')') + 1);
        }catch (Exception e){
            sb.append(data);
        }
        return "";

    }

}
