/*
 * Edits a check formula shown in the custom control formulasettingtext, caching each formula
 * fragment in the page cache under a generated sign prefixed formula_fx_, formula_temp_ or
 * formula_extends_. Fragments open in modal bcm_vformula or bcm_extendsformula forms. Their close
 * callbacks write the result to the cache, redraw the control and set ismodifer in the parent page
 * cache. The parent page drives the flow through dealMsg commands: cacheMap supplies custom
 * dimensions for the validation tickets, and saveModel or closed store the model that the next
 * getText event consumes. getText validates that model and returns it to the parent as saveModel
 * or closedConfirm.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.CheckedFormulaUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections.CollectionUtils;

/**
 * Talks to the parent page only through CommandParam messages: it receives them in dealMsg and
 * replies with sendMsg, addressed from bcm_checkedformula to bcm_checkedmainpage.
 */
public class CheckedFormulaPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {

    /**
     * Page-cache key for the serialized list of custom dimension maps (number and name) delivered
     * by the cacheMap command; both buildTicketer overloads read it and skip custom dimensions
     * while it is absent.
     */
    private String MAPCACHE = "mapcache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("leftpanel", "rightpanel");
        // Button clicks land in click, which only reacts to keys beginning with formula_fx_ or
        // formula_temp_.
        this.addClickListeners("btn_del", "btn_+", "btn_-", "btn_*", "btn_/", "btn_(", "btn_)", "btn_v");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try{
            // Gives the framework a clone of the original entity type instead of the original
            // itself; a failed clone is rethrown as an unchecked exception.
            e.setNewEntityType(e.getOriginalEntityType().clone());
        }catch(CloneNotSupportedException ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binds control mappings only when a page object exists for this view; getPage is looked
        // up twice, once for the null test and once for the call.
        if(getPage(this.getView()) != null)getPage(this.getView()).bindCtrlMapping(this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.checkAndBuildEditPage();
    }

    /**
     * 判断是否为编辑模式，编辑模式构建公式text
     */
    private void checkAndBuildEditPage() {
        // The checkmodel form parameter is a serialized ChkFormulaModel; only a non-null model
        // flagged as edit pre-fills the text, otherwise the page starts empty.
        ChkFormulaModel model = (ChkFormulaModel)this.deSerializedBytes((String)this.getFormCustomParam("checkmodel"));
        if(model != null && model.isEdit()){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            // Judge formulas and plain formulas are packed by different helpers, and both helpers
            // receive the page cache.
            if(ChkCheckServiceHelper.isJudgeFormula(model.getLformulatemp())){
                custom.setData(CheckedFormulaUtil.buildJudgeFormula(model,this.getPageCache()));
            }else{
                custom.setData(CheckedFormulaUtil.packFormula(model,this.getPageCache()));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(key.startsWith("formula_fx_")){
            // The value cached under the clicked key is the formula handed to the editor, and the
            // key itself becomes the callback id, so the edit updates that same entry.
            this.showVPanel("formula_fx_", key, this.getPageCache().get(key));
        }else if(key.startsWith("formula_temp_")){
            this.showVPanel("formula_temp_", key, this.getPageCache().get(key));
        }
    }

    /**
     * Opens bcm_vformula modally with the model id, a serialized validation ticketer and the
     * starting formula; type and key are only passed on to buildTicketer.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_vformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        //构建检查公式的校验票
        FormulaTicketer<DynamicObject> ticketer = buildTicketer(type, key);
        formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
        formShowParameter.setCustomParam("formula", param);
        CloseCallBack closeCallBack;
        // A null key means a brand-new f(x) formula, so the callback id falls back to formulacb,
        // which closedCallBack turns into a new sign; a non-null key makes the returned formula
        // overwrite that entry.
        if(key != null){
            closeCallBack = new CloseCallBack(this,key);
        }else{
            closeCallBack = new CloseCallBack(this,"formulacb");
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 构建检查公式校验票
     * @return
     * @param type
     * @param key
     */
    private FormulaTicketer buildTicketer(String type,String key) {
        // Keys are the member-tree entity names for the fixed system dimensions and sugarF7Key
        // results for all others; the editor receives this ticketer in serialized form.
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
        //检查公式里校验非空
        IValidate<DynamicObject> notnull = (IValidate) IValidate.build(NotNullValidate.class);
        //1. 系统维度
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for(DynamicObject obj : alldims){
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            // Entity and currency get tickets with both flags false and no validator.
            if("bcm_entitymembertree".equals(entity)||"bcm_currencymembertree".equals(entity)){//主体|货币
                ticketer.addTicket(entity,new FTicket<>(entity, name, null, false, false));
            }else if("bcm_periodmembertree".equals(entity) || "bcm_fymembertree".equals(entity)||
                    "bcm_scenemembertree".equals(entity)||"bcm_processmembertree".equals(entity) || "bcm_audittrialmembertree".equals(entity)){//期间|年度|场景|流程|审计次数
                // Period, year, scenario, process and audit-trail tickets carry both flags true
                // but no validator.
                ticketer.addTicket(entity,new FTicket<>(entity, name, null, true, true));
            }else{//其他
                // Every other dimension is keyed through sugarF7Key. It is the only group given
                // the not-null validator, and checkModelFormula later uses that validator to
                // decide which dimensions are mandatory.
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign,new FTicket<>(entity, name, notnull, true, true));
            }
        }
        //2.1 自定义维度
        String csche = this.getPageCache().get(MAPCACHE);
        if(csche != null) {
            // The cached list holds maps with number and name. A user-defined member tree needs
            // the dimension number folded into its key, while other entity names are used as
            // returned.
            List<Map<String, String>> doc = (List)this.deSerializedBytes(csche);
            for(Map<String, String> obj : doc){
                String number = obj.get("number");
                String name = obj.get("name");
                String sign = DimEntityNumEnum.getEntieyNumByNumber(number);
                if ("bcm_userdefinedmembertree".equals(sign)){
                    sign = sugarF7Key(sign, number);
                }
                // Custom dimensions use the four-argument ticket constructor with no validator.
                ticketer.addTicket(sign,new FTicket<>(DimEntityNumEnum.getEntieyNumByNumber(number), name, null, true));
            }
        }
        //2.2 勾稽关系校验审计次数
        if(this.getChkFormulaModel().isLink() && MemberReader.isExistAuditTrailDimension(this.getCurModelNumber())) {
            String sign = DimEntityNumEnum.getEntieyNumByNumber(DimTypesEnum.AUDITTRIAL.getNumber());
            ticketer.addTicket(sign,new FTicket<>(sign, DimTypesEnum.AUDITTRIAL.getName(), null, false, false));
        }
        return ticketer;
    }

    /**
     * 构建用于后台公式校验的校验票
     * @return
     */
    private FormulaTicketer<String> buildTicketer() {
        // Follows the same rules as the overload above, typed on String; checkModelFormula uses it
        // to learn which dimensions carry the not-null validator, so both copies must change
        // together to keep editor and server checks aligned.
        FormulaTicketer<String> ticketer = new FormulaTicketer<>();
        //检查公式里校验非空
        IValidate<String> notnull = (IValidate) IValidate.build(NotNullValidate.class);
        //1. 系统维度
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for(DynamicObject obj : alldims){
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if("bcm_entitymembertree".equals(entity)||"bcm_currencymembertree".equals(entity)){//主体|货币
                ticketer.addTicket(entity,new FTicket<>(entity, name, null, false, false));
            }else if("bcm_periodmembertree".equals(entity) || "bcm_fymembertree".equals(entity)||
                    "bcm_scenemembertree".equals(entity)||"bcm_processmembertree".equals(entity) || "bcm_audittrialmembertree".equals(entity)){//期间|年度|场景|流程|审计次数
                ticketer.addTicket(entity,new FTicket<>(entity, name, null, true, true));
            }else{//其他
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign,new FTicket<>(entity, name, notnull, true, true));
            }
        }
        //2.1 自定义维度
        String csche = this.getPageCache().get(MAPCACHE);
        if(csche != null) {
            List<Map<String, String>> doc = (List)this.deSerializedBytes(csche);
            for(Map<String, String> obj : doc){
                String number = obj.get("number");
                String name = obj.get("name");
                String sign = DimEntityNumEnum.getEntieyNumByNumber(number);
                if ("bcm_userdefinedmembertree".equals(sign)){
                    sign = sugarF7Key(sign, number);
                }
                ticketer.addTicket(sign,new FTicket<>(DimEntityNumEnum.getEntieyNumByNumber(number), name, null, true));
            }
        }
        //2.2 勾稽关系校验审计次数
        if(this.getChkFormulaModel().isLink() && MemberReader.isExistAuditTrailDimension(this.getCurModelNumber())) {
            String sign = DimEntityNumEnum.getEntieyNumByNumber(DimTypesEnum.AUDITTRIAL.getNumber());
            ticketer.addTicket(sign,new FTicket<>(sign, DimTypesEnum.AUDITTRIAL.getName(), null, false, false));
        }
        return ticketer;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        // The branches are tested in this order because formulacb and formula_extends_ keys both
        // start with formula; they must be matched before the generic formula branch.
        if("formulacb".equals(key)){
            if(cb.getReturnData() != null){
                String formula = cb.getReturnData().toString();
                // A new f(x) formula gets a freshly generated formula_fx_ sign; the raw returned
                // formula is cached, while the control receives the translated text.
                String sign = CheckedFormulaUtil.getComboSign("formula_fx_");
                this.getPageCache().put(sign, formula);
                // Setting ismodifer on the parent page is what later makes the addLevel command
                // ask whether to save.
                this.getPageCache(this.getView().getParentView()).put("ismodifer","true");
                CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
                custom.setData(CheckedFormulaUtil.packAddText(sign, ChkFormulaServiceHelper.translateChkformla(formula, this.getModelId(), 1)));
            }
        }else if (key.startsWith("formula_extends_")){
            putXdmFormula2Cache(cb, key, key);
        }else if(key.startsWith("formula")){
            if(cb.getReturnData() != null){
                String formula = cb.getReturnData().toString();
                this.getPageCache().put(key,formula);
                // Template entries keep a companion key+formula_temp holding their template
                // number; when it is present, the key+formula_withtemp companion is rebuilt so it
                // stays in step with the edited formula.
                String tmpnumber = this.getPageCache().get(key + "formula_temp");
                if(StringUtils.isNotEmpty(tmpnumber)){
                    // Prefixes every V( call with the cached template number; with tmpnumber T01,
                    // V(A.x)+V(B.y) becomes V("@TMP.T01",A.x)+V("@TMP.T01",B.y), and the escaped
                    // parenthesis in the replacement stays literal.
                    String formulatmp = formula.replaceAll("V\\(", "V\\(\"@TMP.".concat(tmpnumber).concat("\","));
                    this.getPageCache().put(key + "formula_withtemp",formulatmp);
                }
                CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
                // Existing entries are redrawn with packGetText, whereas new entries elsewhere use
                // packAddText with their sign.
                custom.setData(CheckedFormulaUtil.packGetText());
                this.getPageCache(this.getView().getParentView()).put("ismodifer","true");
            }
        }else if("addExtendFormula".equals(key)){
            // A new extended formula gets a generated formula_extends_ sign, and passing the key
            // addExtendFormula tells putXdmFormula2Cache to add display text rather than redraw.
            String sign = CheckedFormulaUtil.getComboSign("formula_extends_");
            putXdmFormula2Cache(cb, sign, key);
        }
    }

    /**
     * 扩展公式关闭回调
     * @param cb
     * @param sign
     * @param key
     */
    private void putXdmFormula2Cache(ClosedCallBackEvent cb, String sign, String key) {
        // A null return leaves both the cache and the text untouched.
        if (cb.getReturnData() != null) {
            Map<String, String> extendsFormula = (Map<String, String>) cb.getReturnData();
            String fullFormula = extendsFormula.get("xdmscriptbuilder");
            // The full script under xdmscriptbuilder is cached unchanged; it is also parsed and
            // deserialized into a CommonFormulaModel, whose chinesename condition becomes the
            // display text for a new entry.
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(fullFormula));
            this.getPageCache().put(sign, fullFormula);
            this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = (CustomControl) this.getView().getControl("formulasettingtext");
            if ("addExtendFormula".equals(key)) {
                custom.setData(CheckedFormulaUtil.packAddText(sign, (String) xdmFormulaBuilder.getCondition("chinesename")));
            } else {
                custom.setData(CheckedFormulaUtil.packGetText());
            }
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        if("addFormula".equals(com.getOperation())){
            // addFormula parameters are, in order, the plain formula, the formula with template
            // and the template number.
            this.addFormulaCache("formula_temp_",com.getParam().get(0).toString(),com.getParam().get(1).toString(),com.getParam().get(2).toString());
            this.getPageCache(this.getView().getParentView()).put("ismodifer","true");
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            String key = CheckedFormulaUtil.getComboSign("formula_temp_");
            this.getPageCache().put(key, com.getParam().get(0).toString());
            this.getPageCache().put(key + "formula_withtemp", com.getParam().get(1).toString());
            this.getPageCache().put(key + "formula_temp", com.getParam().get(2).toString());
            // The display text is translated from parameter 1, the with-template variant, not from
            // the plain formula.
            custom.setData(CheckedFormulaUtil.packAddText(key, ChkFormulaServiceHelper.translateChkformla(com.getParam().get(1).toString(), this.getModelId(), 1)));
        }
        if("saveModel".equals(com.getOperation())){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            // saveModel redraws the control and stores the model under checkmodel in this page's
            // cache, where getText consumes it once.
            custom.setData(CheckedFormulaUtil.packGetText());
            ChkFormulaModel model = (ChkFormulaModel)com.getParam().get(0);
            this.getPageCache().put("checkmodel", this.toByteSerialized(model));
        }
        if("cacheMap".equals(com.getOperation())){
            // cacheMap's single parameter is the custom dimension list that the ticket builders
            // read back from MAPCACHE.
            List<Map<String,String>> doc = (List<Map<String,String>>)com.getParam().get(0);
            this.getPageCache().put(MAPCACHE,this.toByteSerialized(doc));
        }
        if("addLevel".equals(com.getOperation())){
            // When ismodifer flags unsaved changes, the user's Yes, No or Cancel is handled in
            // confirmCallBack; without them addLevel goes straight to the parent with false.
            if(this.getPageCache(this.getView().getParentView()).get("ismodifer") != null){
                this.getView().showConfirm(ResManager.loadKDString("当前勾稽关系未保存，是否保存？", "CheckedFormulaPlugin_1",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("addLevel",this));
            }else{
                com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addLevel",false);
                this.sendMsg(this.getView(), com);
            }
        }
        if("sureAddLevel".equals(com.getOperation())){
            // sureAddLevel only empties the formula text.
            this.addLevel();
        }
        if("closed".equals(com.getOperation())){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            custom.setData(CheckedFormulaUtil.packGetText());
            ChkFormulaModel model = (ChkFormulaModel)com.getParam().get(0);
            this.getPageCache().put("checkmodel", this.toByteSerialized(model));
            // closedFlag 1 routes the next getText into closeOperate instead of the save path.
            this.getPageCache().put("closedFlag", "1");
        }
        if("addExtendFormula".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            // Only a first parameter that is a Map opens the extended-formula form, and with no
            // key its callback id is addExtendFormula.
            if(CollectionUtils.isNotEmpty(param) && param.get(0) instanceof Map){
                this.showExtendsFormula((Map<String, Object>) com.getParam().get(0),null);
            }
        }
    }

    /**
     * 打开扩展公式
     * @param paramMap
     * @param key
     */
    private void showExtendsFormula(Map<String, Object> paramMap, String key) {
        // Opens bcm_extendsformula modally as a child of this page; every entry of paramMap
        // becomes a custom parameter, then the model id is added and extendsmodel and extendsfield
        // are converted to ids, overwriting the copies from paramMap.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_extendsformula");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.putAll(paramMap);
        customParams.put("KEY_MODEL_ID",getModelId());
        this.setExtendsModelAndField(customParams, paramMap);
        // An empty key marks a new formula (addExtendFormula); an existing formula_extends_ key
        // makes the callback update that entry.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, StringUtils.isEmpty(key) ? "addExtendFormula" : key));
        getView().showForm(formShowParameter);
    }

    /**
     * 扩展公式把传递的number映射为id
     * @param customParams
     * @param paramMap
     */
    private void setExtendsModelAndField(Map<String, Object> customParams, Map<String, Object> paramMap) {
        // A Long value is taken as an id and left alone; anything else is treated as a number and
        // looked up within the current model, with String.valueOf turning a missing value into the
        // text null.
        Object extModel = paramMap.get("extendsmodel");
        if (!(extModel instanceof Long)) {
            String extendsModel = String.valueOf(extModel);
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId())).and(new QFilter("number", "=", extendsModel));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
            // An unknown model number clears both model and field and returns, so the field is
            // never looked up against a missing model.
            if (dynamicObject == null) {
                customParams.put("extendsmodel", null);
                customParams.put("extendsfield",null);
                return;
            } else {
                long extendsModelId = dynamicObject.getLong("id");
                customParams.put("extendsmodel", extendsModelId);
            }
        }
        Object extField = paramMap.get("extendsfield");
        if (!(extField instanceof Long)) {
            String extendsField = String.valueOf(extField);
            // The field is searched under the model id already stored in customParams, matching on
            // the field's number; when no row matches, the field is set to null.
            QFilter qFilter1 = new QFilter("extmodelid", "=", customParams.get("extendsmodel")).and(new QFilter("extfield.number","=", extendsField));
            DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("bcm_extmodelfield","extfield",qFilter1.toArray());
            if (dynamicObject1 == null) {
                customParams.put("extendsfield", null);
                return;
            } else {
                customParams.put("extendsfield", dynamicObject1.getLong("extfield"));
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // f(x) with an empty argument starts a new formula from the default V formula; otherwise
        // the argument is the sign of the clicked entry, and its prefix picks the editor.
        switch(e.getEventName()){
            case "f(x)":
                String key = e.getEventArgs();
                if(StringUtils.isEmpty(key)){
                    VFormula v = this.buildDefaultFormula();
                    this.showVPanel("formula_fx_",null, v.toString());
                }else{
                    if(key.startsWith("formula_fx_")){
                        this.showVPanel("formula_fx_",key, this.getPageCache().get(key));
                    }else if(key.startsWith("formula_temp_")){
                        this.showVPanel("formula_temp_",key, this.getPageCache().get(key));
                    } else if (key.startsWith("formula_extends_")){
                        Map<String, Object> paramMap = new HashMap<>();
                        // The stored extended script is parsed back into a CommonFormulaModel so
                        // its conditions and dimension ids refill every parameter the
                        // extended-formula form needs; the existing key is passed so the result
                        // replaces that entry.
                        String extendsFormula = ChkFormulaServiceHelper.parseXdmFormula(this.getPageCache().get(key));
                        CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(extendsFormula);
                        paramMap.put("extendsmodel", xdmFormulaBuilder.getCondition("extendsmodel"));
                        paramMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
                        paramMap.put("extendsmdfield",xdmFormulaBuilder.getCondition("extendsmdfield"));
                        paramMap.put("scenario", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.SCENARIO.getNumber()));
                        paramMap.put("extendsmdfieldvalue", xdmFormulaBuilder.getCondition("extendsmdfieldvalue"));
                        paramMap.put("templatename", xdmFormulaBuilder.getCondition("templatename"));
                        paramMap.put("template", xdmFormulaBuilder.getCondition("template"));
                        paramMap.put("entryentity", xdmFormulaBuilder.getCondition("entryconditions"));
                        paramMap.put("year", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.YEAR.getNumber()));
                        paramMap.put("period", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.PERIOD.getNumber()));
                        paramMap.put("entity", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.ENTITY.getNumber()));
                        paramMap.put("currency", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
                        paramMap.put("process", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.PROCESS.getNumber()));
                        paramMap.put("audittrail", xdmFormulaBuilder.getDimId(getCurModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber()));
                        showExtendsFormula(paramMap, key);
                    }
                }

                break;
            case "getText":
                // getText is raised with the control's current text and serves plain refreshes,
                // saves and closes alike.
                this.getText(e);
                break;
        }
    }

    /**
     * 前端获取数据，后台对数据进行校验
     *
     * @param e
     */
    private void getText(CustomEventArgs e) {
        String text = e.getEventArgs();
        text = text.replaceAll("\n","");
        // Newlines and then every character in the Unicode category \p{C} (control, format,
        // private-use, unassigned) are stripped before any check.
        text = text.replaceAll("\\p{C}","");
        String serial = this.getPageCache().get("checkmodel");
        // A pending close takes priority: closeOperate handles the text and answers with
        // closedConfirm instead of saveModel.
        boolean isClosed = this.isClosedOperate();
        if(isClosed){
            this.closeOperate(text,serial);
            return;
        }

        // No stored model means no save is pending, so the text is only rebuilt from the cache and
        // sent back to the control as updateText.
        if (StringUtils.isEmpty(serial)) {
            CustomControl custom = (CustomControl) this.getView().getControl("formulasettingtext");
            String newtext = CheckedFormulaUtil.rebuildDatabyFormula(text, this.getPageCache(),getModelId());
            JSONObject data = new JSONObject();
            data.put("operate","updateText");
            data.put("data",newtext);
            custom.setData(data);
            return;
        }
        // An empty formula is reported to the parent as a saveModel whose parameter is the error
        // text instead of a model.
        if (StringUtils.isEmpty(text)) {
            String errorText = ResManager.loadKDString("请填写公式。", "CheckedFormulaPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
            CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","saveModel", errorText);
            this.sendMsg(this.getView(), com);
            return;
        }
        // The model is removed before validation, so a failing check leaves nothing behind and a
        // later getText without a new saveModel only refreshes the text.
        this.getPageCache().remove("checkmodel");
        ChkFormulaModel checkmodel = (ChkFormulaModel)this.deSerializedBytes(serial);
        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, this.getPageCache());
        // resultList[1] is tested against INVALID_FORMULA_PATTERN here and is later passed as a
        // String to checkFormula.
        Matcher matcher = ParamConstant.INVALID_FORMULA_PATTERN.matcher(String.valueOf(resultList[1]));
        if(matcher.find()){
            throw new KDBizException(ResManager.loadKDString("公式存在错误，请检查写法及符号。",
                    "CheckedFormulaUtil_1", "fi-bcm-formplugin", new Object[0]));
        }
        String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
        // An expression that yields no formulas in the pool is rejected with the same message as a
        // pattern match.
        if (!poolMng.iterator().hasNext()){
            throw new KDBizException(ResManager.loadKDString("公式存在错误，请检查写法及符号。",
                    "CheckedFormulaUtil_1", "fi-bcm-formplugin", new Object[0]));
        }
        ChkCheckServiceHelper.checkSpecialFuntionIsNumber(poolMng, getModelId());
        //判断下面是否包含excel公式，包含的话，直接检查公式能否被执行就可以了
        if(ChkCheckServiceHelper.includeExcelFormula(poolMng)){
            CheckedFormulaUtil.checkCanExcecute(resultList);
            CheckedFormulaUtil.checkFormulaJudge(resultList,checkmodel);
            checkmodel.remove("comparetype");
        }else{
            CheckedFormulaUtil.checkFormula(text,this.getPageCache(),checkmodel, (String) resultList[1]);
            this.checkModelFormula(checkmodel);
        }
        // Reached only when no check threw; a KDBizException from any check escapes this method
        // and no saveModel is sent.
        CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","saveModel", checkmodel);
        this.sendMsg(this.getView(), com);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch(callBackId){
            case "addLevel" :
                // Yes asks the parent to save before adding a level (true), No adds the level
                // without saving (false), and Cancel sends nothing.
                if(MessageBoxResult.Yes.equals(evt.getResult())){
                    CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addLevel",true);
                    this.sendMsg(this.getView(), com);
                }else if(MessageBoxResult.No.equals(evt.getResult())){
                    CommandParam com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","addLevel",false);
                    this.sendMsg(this.getView(), com);
                }
                break;
            default:break;
        }

    }

    /**
     * Clears the formula text through the same updateText message that getText uses.
     */
    private void addLevel(){
        CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
        JSONObject data = new JSONObject();
        data.put("operate","updateText");
        data.put("data","");
        custom.setData(data);
    }

    /**
     * Stores a template formula under a fresh sign plus its two companions, sign+formula_withtemp
     * and sign+formula_temp, which closedCallBack reads back.
     */
    private void addFormulaCache(String type, String formula, String formulawithtmp, String tempnumber) {
        String sign = CheckedFormulaUtil.getComboSign(type);
        this.getPageCache().put(sign, formula);
        this.getPageCache().put(sign + "formula_withtemp", formulawithtmp);
        this.getPageCache().put(sign + "formula_temp", tempnumber);
    }

    /**
     * Builds the starter V formula for a new f(x), with one default member per dimension of the
     * model in query order.
     */
    private VFormula buildDefaultFormula() {
        VFormula v = new VFormula();
        v.initParam(new ParamList());
        QFilter qf = new QFilter("model.id", "=",Long.valueOf(this.getModelId()));
        QFilter[] qfs= {qf};
        String selectFields = "id,name,number,shortnumber,issysdimension";
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs);
        MemberReader.isExistAuditTrailDimension(getCurModelNumber());
        for(DynamicObject dim : dcs){
            String shortnumber = dim.getString("shortnumber");
            boolean issysdimension = dim.getBoolean("issysdimension");
            // Change type and audit trail get a default only when that dimension exists in the
            // model; intercompany, multi-GAAP and data sort get theirs whenever they are listed.
            if(DimTypesEnum.CHANGETYPE.getShortNumber().equals(shortnumber) && isExistChangeTypeDimension()){
                ParamItem pi = new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance");
                v.getParamList().add(pi);
            } else if(DimTypesEnum.INTERCOMPANY.getShortNumber().equals(shortnumber)){
                ParamItem pi = new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone");
                v.getParamList().add(pi);
            }else if(DimTypesEnum.MULTIGAAP.getShortNumber().equals(shortnumber)){
                ParamItem pi = new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + "PRCGAAP");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.DATASORT.getShortNumber().equals(shortnumber)) {
                ParamItem pi = new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual");
                v.getParamList().add(pi);
            } else if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shortnumber) && isExistAuditTrailDimension()) {
                ParamItem pi = new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATTotal");
                v.getParamList().add(pi);
            } else{
                // Other non-system dimensions default to their None member, e.g. shortnumber C1
                // gives C1.C1None; remaining system dimensions add nothing.
                if (!issysdimension) {
                    ParamItem pi = new ParamItem(shortnumber + "." + shortnumber + "None");
                    v.getParamList().add(pi);
                }
            }
        }
        return v;
    }

    /**
     * Reads the model from the parent page's cache, not from the checkmodel entry that saveModel
     * writes into this page's cache.
     */
    protected ChkFormulaModel getChkFormulaModel() {
        String serial = this.getPageCache(this.getView().getParentView()).get("checkmodel");
        return (ChkFormulaModel)this.deSerializedBytes(serial);
    }

    /**
     * 校验公式中必填维度是否缺失
     * @param model
     * @return
     */
    private boolean checkModelFormula(ChkFormulaModel model) {
        // Collects the short numbers of dimensions whose ticket has a validator, removes those
        // already fixed by the model's member ranges, then requires each remaining one in every V
        // call on both sides.
        FormulaTicketer<String> formulaTicketer = this.buildTicketer();
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(getCurModelNumber());
        Map<String, String> dimNumber2Name = MemberReader.getDimNumberMapNameById(getModelId());
        Map<String, String> dimensionNumber2ShortNumberMap = new HashMap<>();
        // Inverts the short-number-to-number map into a lowercased number-to-short-number map, so
        // ticket-derived numbers, also lowercased, match regardless of case.
        dimensionShortNumber2NumberMap.forEach((k, v) -> {
            String s = dimensionNumber2ShortNumberMap.put(v.toLowerCase(Locale.ENGLISH), k);
        });
        List<String> needDims = new ArrayList<>();
        formulaTicketer.forEach(ticketEntry -> {
            if(ticketEntry.getValue() == null || ticketEntry.getValue().getValidate() == null){
                return;
            }
            String dimensionNumber = null;
            // User-defined keys carry the dimension number after the bcm_userdefinedmembertree_
            // prefix, e.g. bcm_userdefinedmembertree_CC01 gives cc01; other keys are entity names
            // mapped back to a dimension number.
            if(ticketEntry.getKey().contains("bcm_userdefinedmembertree")){
                dimensionNumber = ticketEntry.getKey().replace("bcm_userdefinedmembertree_","").toLowerCase(Locale.ENGLISH);
            }else {
                dimensionNumber = DimEntityNumEnum.getNumberByEntieyNum(ticketEntry.getKey()).toLowerCase(Locale.ENGLISH);
            }
            if(dimensionNumber2ShortNumberMap.containsKey(dimensionNumber)){
                needDims.add(dimensionNumber2ShortNumberMap.get(dimensionNumber));
            }
        });
        for(MemberRangeEntry mre:model.getMapdim()){
            // List.remove(Object) drops one occurrence per member range, so a dimension covered by
            // the mapped ranges no longer has to appear in each V call.
            needDims.remove(mre.getDimension().getShortNumber());
        }
        List<String> leftVList = ChkCheckServiceHelper.getVList(model.getLeftformula());
        for (String v : leftVList){
            // The first V call found missing a required dimension stops the check; the message
            // shows that dimension's name, found via short number to number to name.
            String missedDim = ChkCheckServiceHelper.checkFormula(v, needDims);
            if(StringUtils.isNotEmpty(missedDim)){
                throw new KDBizException(String.format(ResManager.loadKDString("请检查公式，维度【%s】不允许为空。", "ChkCheckServiceHelper_4", "fi-bcm-business", new Object[0]), dimNumber2Name.get(dimensionShortNumber2NumberMap.get(missedDim))));
            }
        }
        List<String> rightVList = ChkCheckServiceHelper.getVList(model.getRightformula());
        for(String v : rightVList){
            String missedDim = ChkCheckServiceHelper.checkFormula(v, needDims);
            if(StringUtils.isNotEmpty(missedDim)){
                throw new KDBizException(String.format(ResManager.loadKDString("请检查公式，维度【%s】不允许为空。", "ChkCheckServiceHelper_4", "fi-bcm-business", new Object[0]), dimNumber2Name.get(dimensionShortNumber2NumberMap.get(missedDim))));
            }
        }
        // Returns true only when nothing threw; both callers ignore the result and rely on the
        // exception.
        return true;
    }


    /**
     * 判断当前操作是否为关闭操作
     * @return
     */
    private boolean isClosedOperate() {
        // Only the exact value 1 counts, and closeOperate writes 0 to switch it off.
        return this.getPageCache().get("closedFlag") != null && "1".equals(this.getPageCache().get("closedFlag"));
    }

    /**
     * 关闭按钮的操作
     * @param text
     * @param serial
     */
    private void closeOperate(String text,String serial) {
        // Answers a close request with closedConfirm, carrying an empty string when there is
        // nothing to save, the validated model on success, or the error message when a check
        // fails.
        CommandParam com = null;
        // Cleared first so the next getText goes back to the normal path even if validation fails.
        this.getPageCache().put("closedFlag","0");
        if(StringUtils.isNotEmpty(serial)){
            if (StringUtils.isEmpty(text)) {
                com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","closedConfirm", "");
                this.sendMsg(this.getView(), com);
                return;
            }
            // Unlike getText, this path catches KDBizException and turns it into a message for the
            // parent rather than throwing it.
            try{
                this.getPageCache().remove("checkmodel");
                ChkFormulaModel checkmodel = (ChkFormulaModel)this.deSerializedBytes(serial);
                Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, this.getPageCache());
                String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
                FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
                // A pool with no formulas is treated as nothing to save, not as an error.
                if(poolMng.iterator().hasNext()){
                    if(ChkCheckServiceHelper.includeExcelFormula(poolMng)){
                        CheckedFormulaUtil.checkCanExcecute(resultList);
                        CheckedFormulaUtil.checkFormulaJudge(resultList,checkmodel);
                    }else{
                        CheckedFormulaUtil.checkFormula(text,this.getPageCache(),checkmodel, (String) resultList[1]);
                        this.checkModelFormula(checkmodel);
                    }
                }else{
                    com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","closedConfirm", "");
                    this.sendMsg(this.getView(), com);
                    return;
                }
                this.getPageCache().put("closedFlag","0");
                com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","closedConfirm", checkmodel);
                this.sendMsg(this.getView(), com);
            }catch(KDBizException kde){
                com = new CommandParam("bcm_checkedformula", "bcm_checkedmainpage","closedConfirm",kde.getMessage());
                this.sendMsg(this.getView(), com);
            }
        }else{
            // Without a stored model the close only refreshes the text, as getText does, and sends
            // no reply to the parent.
            CustomControl custom = (CustomControl) this.getView().getControl("formulasettingtext");
            String newtext = CheckedFormulaUtil.rebuildDatabyFormula(text, this.getPageCache(),getModelId());
            JSONObject data = new JSONObject();
            data.put("operate", "updateText");
            data.put("data", newtext);
            custom.setData(data);
        }
    }
}
