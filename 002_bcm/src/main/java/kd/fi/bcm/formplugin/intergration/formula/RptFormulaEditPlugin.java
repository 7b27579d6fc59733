/*
 * Builds a dialog for editing one report fetch formula, with its input fields generated at runtime
 * from the parameter list of the formula named by the "accttype" custom parameter. During
 * initialize the parameters are sorted into f7, combo and integer groups, the entity's standard
 * properties are replaced by dynamic ones, and the "flexpanelap" panel is rebuilt; onGetControl
 * then supplies a matching edit control for each dynamic key. afterCreateNewData parses an
 * existing "formula" string back into field values. F7 parameters that carry a "metadata" entry
 * open a custom modal picker, whose result arrives in closedCallBack and may be kept in the page
 * cache. On confirm, the values are read in parameter order and returned to the parent as text
 * such as type("a","b",3).
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表取数公式编辑插件，根据不同的公式动态展示不同的输入框
 *
 */
public class RptFormulaEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * Loaded in initialize from the "accttype" parameter; the order of its getParam list fixes
     * each value's position in the returned formula text and in the parsing done by
     * afterCreateNewData.
     */
    private Formula formula ;
    //存放f7logo，以及映射的entity
    private Map<String, String> f7KeyAndEntityMap = new HashMap<>();
    /**
     * Holds only the org parameter's orgFunc, under the key "org_orgFunc"; bindCtrlMapping and
     * onGetControl read it back with the same key.
     */
    private Map<String, String> f7KeyAndCustomParams = new HashMap<>();
    //存放combo的logo和内容的映射
    private Map<String, List<ValueMapItem>> comboKeyAndItemsMap = new HashMap<>();
    //存放整数
    private List<String> integerKeyList = new ArrayList<>();
    //前缀,用于将主界面的取数来源信息缓存起来
    private static final String batch_prefix = "set_",cache_prefix="cache_";


    /**
     * The order of steps matters: recordParamInfo must fill the key maps before bindCtrlMapping
     * adds properties from them, and onGetControl later reads the same maps to build controls.
     */
    @Override
    public void initialize() {
        super.initialize();
        String formulaNumber = (String)this.getFormCustomParam("accttype");
        formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
        recordParamInfo(formula);
        bindCtrlMapping();
        loadFormulaParam(formulaNumber);
    }

    /**
     * 记录取数公式参数信息
     * @param formula Formula
     */
    private void recordParamInfo(Formula formula){
        // Each parameter map needs a non-null "type", since switching on a null String throws;
        // types other than f7, combo and integer are skipped and get no field.
        List<Map<String, Object>> params = formula.getParam();
        for (Map<String, Object> param : params) {
            String type = (String)param.get("type");
            switch(type){
                case "f7":{
                    String number = (String)param.get("number");
                    f7KeyAndEntityMap.put(number,(String)param.get("value"));
                    if ("org".equals(number)) {
                        // When the parameter gives no orgFunc, "15" is stored as the default.
                        String orgFunc = (String)param.get("orgFunc")==null?"15":(String)param.get("orgFunc");
                        f7KeyAndCustomParams.put(number + "_orgFunc", orgFunc);
                    }
                    break;
                }
                case "combo":{
                    List<ValueMapItem> valueMapItems = new ArrayList<>(10);
                    // A combo's "value" is a map from item key to display text; that text is
                    // passed as the default to ResManager.loadKDString under an id built from the
                    // key, so a localized resource can replace it.
                    Map<String,String> comboMap = (Map<String,String>)param.get("value");
                    for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                        String key = entry.getKey();
                        ValueMapItem item = new ValueMapItem();
                        String resName = ResManager.loadKDString(entry.getValue(),"formula.acct.json.fetchtype.combo." + key, "fi-bcm-formplugin",new Object[0] );
                        item.setName(new LocaleString(resName));
                        item.setValue(key);
                        valueMapItems.add(item);
                    }
                    comboKeyAndItemsMap.put((String)param.get("number"),valueMapItems);
                    break;
                }
                case "integer":{
                    integerKeyList.add((String)param.get("number"));
                    break;
                }
                default:break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is registered here; the F7 listeners are attached in
        // addBeforeF7SelectListener and onGetControl.
        this.addClickListeners("btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // valueList is filled in the same order as params, so valueList.get(i) always belongs
            // to params.get(i); any early return shows a tip and leaves the dialog open without
            // returning data.
            List<Map<String, Object>> params = formula.getParam();
            List<String> valueList = new ArrayList<>();
            for (Map<String, Object> param : params) {
                if("f7".equals(param.get("type"))){
                    // addF7Data2ValueList returns true only after it has shown a "cannot be empty"
                    // tip, which ends the confirm.
                    if (addF7Data2ValueList(valueList, param)) return;
                }else{
                    // Non-f7 parameters are read by their "number" key; "mustinput" must be
                    // present, because it is unboxed when the value is null.
                    Object obj = this.getModel().getValue(param.get("number").toString());
                    String value = "";
                    if (obj == null){
                        // An optional field left null contributes an empty string, which keeps the
                        // positions in valueList aligned.
                        if ((Boolean)param.get("mustinput")) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "RptFormulaEditPlugin_1", "fi-bcm-formplugin", new Object[0]), param.get("name").toString()), 3000);
                            return;
                        }
                    }else{
                        // A non-null value whose text is empty is rejected even when the parameter
                        // is not mandatory.
                        if (StringUtils.isEmpty(obj.toString())) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "RptFormulaEditPlugin_1", "fi-bcm-formplugin", new Object[0]), param.get("name").toString()), 3000);
                            return;
                        }
                        value = obj.toString();
                    }
                    // With needcache set, the value typed in the field is replaced by the text
                    // stored under "cache_" plus the number, which closedCallBack or
                    // afterCreateNewData put there.
                    if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                        value = this.getPageCache().get(cache_prefix + param.get("number").toString());
                    }
                    valueList.add(value);
                }
            }
            // Example: accttype "rptinfo" with params [f7 org, combo kind, integer n] and values
            // ["O1","K","3"] returns rptinfo("O1","K",3).
            StringBuilder stringBuilder = getFormulaParamString(params, valueList);
            String type = (String)this.getFormCustomParam("accttype");
            String str = type + "(" +   stringBuilder + ")";
            this.getView().returnDataToParent(str);
            this.getView().close();

        }
    }

    /**
     * Joins the values into the argument text, quoting every value except integers and removing
     * the trailing comma at the end, so params must not be empty. For any formula type other than
     * rptdate and rptinfo, index 2 is taken as the account: if the page cache holds an
     * "endAccount" that differs from the start account, that slot is written as a bracketed range.
     * Example: value "1001|X|Y" with endAccount "1002" gives "[1001|X|Y,1002|X|Y]"; value "1001|X"
     * gives "[1001|X,1002|X|]".
     */
    private StringBuilder getFormulaParamString(List<Map<String, Object>> params, List<String> valueList) {
        StringBuilder stringBuilder = new StringBuilder();
        String startAccount ="" ;
        String endAccount="";
        String[] s = new String[0];
        // These formula types need at least three values here, because index 2 is read directly.
        if(!"rptdate".equals(this.getFormCustomParam("accttype")) && !"rptinfo".equals(this.getFormCustomParam("accttype"))) {
            // startAccount is the part before the first "|" when the value contains one; otherwise
            // it is the whole value.
            s = valueList.get(2).split("\\|");
            startAccount = s.length >1 ?s[0]:valueList.get(2);
            endAccount = this.getPageCache().get("endAccount");
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(endAccount)) {
            for (int i = 0; i < params.size(); i++) {
                if("integer".equals(params.get(i).get("type"))){
                    stringBuilder.append(valueList.get(i)).append(',');
                }else{
                    stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
                }
            }
        } else {
            for (int i = 0; i < params.size(); i++) {
                if ("integer".equals(params.get(i).get("type"))) {
                    stringBuilder.append(valueList.get(i)).append(",");
                } else if (i == 2) {
                    // When start and end are equal, no range is written and the account value is
                    // quoted as it is.
                    if (startAccount.equals(endAccount)) {
                        stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
                    } else {
                        stringBuilder.append('"').append('[').append(valueList.get(i)).append(',');
                        stringBuilder.append(endAccount);
                        if (s.length >1 ) {
                            if (s.length == 3) {
                                stringBuilder.append('|');
                                stringBuilder.append(s[1]);
                                stringBuilder.append('|');
                                stringBuilder.append(s[2]);
                            }else {
                                stringBuilder.append('|');
                                stringBuilder.append(s[1]);
                                stringBuilder.append('|');
                            }
                        }
                        stringBuilder.append(']').append('"').append(',');
                    }
                } else {
                    stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
                }
            }
        }
        //去掉最后的逗号
        stringBuilder.deleteCharAt(stringBuilder.toString().length() - 1);
        return stringBuilder;
    }

    /**
     * Appends one value for an f7 parameter and returns true only when a mandatory field is empty,
     * after showing the tip. The "account" key is a multi-select field read as a collection; every
     * other f7 key is a single basedata object.
     */
    private boolean addF7Data2ValueList(List<String> valueList, Map<String, Object> param) {
        if (param.get("number").equals("account")) {
            DynamicObjectCollection objs = (DynamicObjectCollection) this.getModel().getValue(param.get("number").toString());
            String value = "";
            if ((objs == null || objs.isEmpty()) && (Boolean) param.get("mustinput")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "RptFormulaEditPlugin_1", "fi-bcm-formplugin", new Object[0]), param.get("name").toString()), 3000);
                return true;
            }

            // For the account, a cached picker result takes precedence over the selected rows, so
            // the range and the "|" parts chosen in the picker are kept.
            if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                value = this.getPageCache().get(cache_prefix + param.get("number").toString());
            } else {
                // Without the cache, the numbers of the non-null selected rows are joined with
                // commas, e.g. rows 1001 and 1002 give "1001,1002".
                List<String> ls = Lists.newArrayList();
                for (DynamicObject obj : objs) {
                    if(obj != null){
                        ls.add(obj.getString("number"));
                    }
                }
                value = String.join(",",ls);
            }
            valueList.add(value);
        } else {
            // A single basedata value contributes its "number", or an empty string when it is
            // optional and left empty.
            DynamicObject obj = (DynamicObject) this.getModel().getValue(param.get("number").toString());
            String value = "";
            if (obj == null && (Boolean) param.get("mustinput")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "RptFormulaEditPlugin_1", "fi-bcm-formplugin", new Object[0]), param.get("name").toString()), 3000);
                return true;
            }

            // needcache again overrides the selected object with the cached text.
            if (param.get("needcache") != null && (Boolean) param.get("needcache")) {
                value = this.getPageCache().get(cache_prefix + param.get("number").toString());
            } else if (obj != null) {
                value = obj.getString("number");
            }
            valueList.add(value);
        }
        return false;
    }


    /**
     * 绑定各个数据关系
     */
     private void bindCtrlMapping(){
        // Empties the runtime entity's property collection, then adds one property per parameter
        // key that the collection does not already contain: org as an organisation F7 with its
        // orgFunc, account as a multi-basedata F7, every other f7 as basedata, followed by combos
        // and integers. Each helper receives the "flexpanelap" container, the model and the view.
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        props.clear();//清理掉标准元数据的字段
        for (Map.Entry<String, String> entry : f7KeyAndEntityMap.entrySet()) {
            String key = entry.getKey();
            if(!props.containsKey(key)){
                if("org".equals(key)){
                    // The org parameter is handled first and skips the generic branches through
                    // continue.
                    DataEntityUtils.addOrgBasedataF7ToMainEntity((Container)getControl("flexpanelap"),getModel().getDataEntityType(),key, entry.getValue(),this.getModel(),this.getView(), f7KeyAndCustomParams.get(key+"_orgFunc"));
                    continue;
                }

                if("account".equals(key)){
                    DataEntityUtils.addMultiBasedataF7ToMainEntity((Container)getControl("flexpanelap"),getModel().getDataEntityType(), key, entry.getValue(), this.getModel(), this.getView());
                    continue;
                }

                DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("flexpanelap"),getModel().getDataEntityType(), key, entry.getValue(), this.getModel(), this.getView());
            }
        }
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // The form's runtime metadata is looked up by the entity name, and its entity metadata is
        // then read by entity id; only the combo and integer helpers take this entity metadata.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(),MetaCategory.Form),MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
        for (Map.Entry<String, List<ValueMapItem>> entry : comboKeyAndItemsMap.entrySet()) {
            String key = entry.getKey();
            if(!props.containsKey(key)){
                DataEntityUtils.addComboToMainEntity((Container)getControl("flexpanelap"),getModel().getDataEntityType(),key, entry.getValue(), entityMeta, this.getModel(), this.getView());
            }
        }
        for (String key : integerKeyList) {
            if(!props.containsKey(key)){
                DataEntityUtils.addIntegerToMainEntity((Container)getControl("flexpanelap"),getModel().getDataEntityType(),key, entityMeta, this.getModel(), this.getView());
            }
        }

    }
    /**
     * 选择子窗体关闭回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the custom picker opened by beforeF7Select, whose action id is "set_" plus the
        // parameter number. The "open" flag is cleared first so the next F7 click may open a
        // picker again. For the matching f7 parameter, the returned map supplies "returnData",
        // "endaccount", "accounttable", "level" and an optional "type", and the chosen numbers are
        // turned into ids on the model.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<Map<String, Object>> params = formula.getParam();
        this.getPageCache().put("open",null);
        for (Map<String, Object> param : params) {
            if (actionId.equals(batch_prefix+param.get("number").toString()) && "f7".equals(param.get("type").toString())) {
                Map<String, String> returndDataMap = (Map<String, String>) closedCallBackEvent.getReturnData();
                // A cancelled picker returns null and an empty selection returns no text; in both
                // cases the model and the cache are left unchanged.
                if (returndDataMap == null)
                    return;
                //由于有多个数据，这里使用逗号连接
                String returndData = returndDataMap.get("returnData");
                String endAccount = returndDataMap.get("endaccount"); // 获取到科目终止号

                String accounttable = returndDataMap.get("accounttable");
                String level = returndDataMap.get("level");
                if (StringUtils.isEmpty(returndData)) {
                    return;
                }

                // Boolean.TRUE.equals tolerates a missing needcache entry. The cached range end
                // and the account details are read later by getFormulaParamString and click.
                if(Boolean.TRUE.equals(param.get("needcache"))){
                    this.getPageCache().put(cache_prefix + param.get("number").toString(),returndData);
                    this.getPageCache().put("endAccount",endAccount);

                    this.getPageCache().put("accounttable",accounttable);
                    this.getPageCache().put("level",level);
                }
                if (returndDataMap.get("type") != null && "multiaccount".equals(returndDataMap.get("type"))) {
                    // Example: "1001|A,1002" splits into two entries, and only the part before
                    // each "|" is looked up, giving ["1001","1002"].
                    String[] strs = returndData.split(",");
                    if (strs.length == 1) {
                        long id = 0;
                        if (strs[0].contains("|")) {
                            // queryEntityIdByNumber yields 0 when no row matches, and that 0 is
                            // still set on the model.
                            id = this.queryEntityIdByNumber(param.get("value").toString(), strs[0].split("\\|")[0]);
                        } else {
                            id = this.queryEntityIdByNumber(param.get("value").toString(), strs[0]);
                        }
                        // "set_account" is the action id of the account parameter, whose property
                        // is multi-select, so it needs an array of ids.
                        if ("set_account".equals(actionId)) {
                            this.getModel().setValue(param.get("number").toString(), new Long[]{id});
                        }else {
                            this.getModel().setValue(param.get("number").toString(), id);
                        }
                    } else {
                        String[] acts = new String[strs.length];
                        for (int i = 0; i < strs.length; i++) {
                            if (strs[i].contains("|")) {
                                acts[i] = strs[i].split("\\|")[0];
                            } else {
                                acts[i] = strs[i];
                            }
                        }
                        // All numbers are looked up in one "in" query, and the primary keys of the
                        // rows found are set together.
                        DynamicObjectCollection doc = this.queryEntityIdByNumbers(param.get("value").toString(), acts);
                        Long[] ids = DynamicObjectCollectionUtil.getPKArray(doc);
                        this.getModel().setValue(param.get("number").toString(), ids);
                    }
                }else {
                    //当type 不存在时，为单个科目
                    String[] strs = returndData.split("\\|");
                    long id = this.queryEntityIdByNumber(param.get("value").toString(), strs[0]);
                    if (!"set_account".equals(actionId)) {
                        this.getModel().setValue(param.get("number").toString(), id);
                    } else { // 科目控件为多选
                        this.getModel().setValue(param.get("number").toString(), new Long[]{id});
                    }
                }
            }
        }
    }

    /**
     * 根据number查询id
     * @param entityNumber  实体
     * @param number        number
     * @return long         ID
     */
    private long queryEntityIdByNumber(String entityNumber, String number) {
        // Returns the id of the row whose "number" equals the given text, or 0 when queryOne finds
        // no row.
        QFilter qFilter2 = new QFilter("number", "=",number);
        DynamicObject object = QueryServiceHelper.queryOne(entityNumber, "id,number", new QFilter[]{qFilter2});
        if (object != null) {
            return object.getLong("id");
        }
        return 0;
    }

    private DynamicObjectCollection queryEntityIdByNumbers(String entityNumber, String[] numbers) {
        // Numbers that match no row simply produce no row in the result.
        QFilter qFilter2 = new QFilter("number", "in",numbers);
        return QueryServiceHelper.query(entityNumber, "id,number", new QFilter[]{qFilter2});
    }

    /**
     * 数据加载完成
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        // Adds nothing beyond the base class.
        super.afterBindData(e);
    }

    /**
     * 新建数据后，根据已有公式回填参数
     * @param e the event object
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Refills the fields from an existing formula text: the formula number and every "(" and
        // ")" are removed, the rest is split on commas, and each token has its quotes removed and
        // is upper-cased with the English locale. Token i is matched to parameter j; j does not
        // advance while account tokens are being collected, because continue skips the increment.
        // Empty tokens set no value but still advance j.
        super.afterCreateNewData(e);
        String formulaNumber = (String)this.getFormCustomParam("accttype");
        String formulaStr = StringUtils.remove((String)this.getFormCustomParam("formula"), formulaNumber);
        formulaStr = StringUtils.remove(formulaStr, '(');
        formulaStr = StringUtils.remove(formulaStr, ')');
        List<Map<String, Object>> params = formula.getParam();
        if (StringUtils.isNotEmpty(formulaStr)) {
            String[] parameters = formulaStr.split(",");
            List<String> accounts = Lists.newArrayList();
            List<String> rawAccounts = Lists.newArrayList();
            // The account is assumed to be parameter index 2; the multi-select value and the
            // account cache key are both written to that index, whatever j is.
            int accountIndex = 2;
            int accountSum = 0,j=0;
            // A "[" anywhere in the text marks an account range written by getFormulaParamString.
            boolean has_MiddleNum = formulaStr.contains("[");
            for (int i = 0; i < parameters.length; i++) {
                String str = StringUtils.remove(parameters[i].trim(), '"').toUpperCase(Locale.ENGLISH);
                if(StringUtils.isNotEmpty(str)){
                    if ("f7".equals(params.get(j).get("type").toString())) {
                        String rawStr = str;
                        if (str.contains("|")) {
                            str = str.split("\\|")[0];
                        }
                        //这里需要把科目字段解析填充到以[]开头和以]结尾之间
                        if ("account".equals(params.get(j).get("number")) && "acct".equals(formulaNumber)) {
                            accountSum++;
                            str = StringUtils.remove(str, "[");
                            str = StringUtils.remove(str, "]");
                            accounts.add(str);
                            rawAccounts.add(StringUtils.remove(StringUtils.remove(rawStr, "["), "]"));
                            // For acct formulas, the account is taken to span every token except
                            // six. Example: with 8 tokens, the first account token gives
                            // accountSum 1 < 2 and continues, and the second gives 2, so both are
                            // then resolved together.
                            if (accountSum < parameters.length - 6) { // 科目存在多个时，先收集完毕在统一解析
                                continue;
                            }
                        }
                        if (this.getView().getControl((String) params.get(j).get("number")) instanceof MulBasedataEdit) {
                            // In a range the second collected token is removed before the lookup,
                            // e.g. ["1001","1002"] becomes ["1001"].
                            if (has_MiddleNum)  accounts.remove(1); // 存在中间号移除中间号
                            DynamicObjectCollection doc = this.queryEntityIdByNumbers(params.get(j).get("value").toString(), accounts.toArray(new String[0]));
                            Long[] ids = DynamicObjectCollectionUtil.getPKArray(doc);
                            //这里要处理下科目的取数
                            this.getModel().setValue(params.get(accountIndex).get("number").toString(), ids);
                        }else {
                            // Single basedata parameters are resolved from the part before any
                            // "|", giving 0 when the number is not found.
                            long id = this.queryEntityIdByNumber(params.get(j).get("value").toString(), str);
                            this.getModel().setValue(params.get(j).get("number").toString(), id);
                        }
                    } else {
                        // Combo and integer values receive the upper-cased token text.
                        this.getModel().setValue(params.get(j).get("number").toString(), str);
                    }
                    this.getView().updateView(params.get(j).get("number").toString());
                    if(params.get(j).get("needcache") != null && (Boolean) params.get(j).get("needcache")){
                        if ("account".equals(params.get(j).get("number").toString())) {
                            // The account cache keeps the "|" parts and re-adds the brackets for a
                            // range, e.g. tokens "[1001|X" and "1002|X]" are cached as
                            // "[1001|X,1002|X]".
                            String accounttStr = has_MiddleNum ? "[" + String.join(",", rawAccounts) + "]" : String.join(",", rawAccounts);
                            this.getPageCache().put(cache_prefix+params.get(accountIndex).get("number").toString(),accounttStr);
                        }else{
                            this.getPageCache().put(cache_prefix + params.get(j).get("number").toString(), str);
                        }
                    }
                }
                j++;
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ((beforeF7SelectEvent.getFormShowParameter().getCloseCallBack()!=null) && this.getPageCache().get("open") == null) {
            String number = beforeF7SelectEvent.getProperty().getName();
            FormShowParameter formShowParameter = new FormShowParameter();
            List<Map<String, Object>> params = formula.getParam();
            for (Map<String, Object> param : params) {
                if (param.get("number").toString().equals(number)) {
                    if (param.get("metadata") != null) {
                        beforeF7SelectEvent.setCancel(true);
                        Map<String, Object> metadata = (Map<String, Object>) param.get("metadata");
                        formShowParameter.setFormId(metadata.get("number").toString());
                        if(metadata.get("customparam") != null){
                            List<String> customParams = (List<String>)metadata.get("customparam");
                            for (String customParam : customParams) {
                                // Each listed custom parameter names another model field, which is
                                // read as a basedata object; its id is passed, or an empty string
                                // when that field is empty.
                                DynamicObject value = (DynamicObject)this.getModel().getValue(customParam);
                                formShowParameter.setCustomParam(customParam,value==null?"":value.getString("id"));
                            }
                        }
                    }else{
                        return;
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            CloseCallBack closeCallBack = new CloseCallBack(this, batch_prefix+ number);
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
            this.getPageCache().put("open","true");
        }
    }

    /**
     * 为动态添加的字段创建对应的控件
     * @param e e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies the runtime control for a dynamic key, which must match the property type added
        // in bindCtrlMapping: OrgEdit for "org" with its orgFunc, MulBasedataEdit for "account",
        // BasedataEdit for other f7 keys, ComboEdit for combos and IntegerEdit for integers. The
        // f7 controls show "name", are filtered to rows whose id is not 0, and the basedata ones
        // register this plugin for beforeF7Select.
        String ctrlKey = e.getKey();
        for (String key : f7KeyAndEntityMap.keySet()) {
            // The org branch is tested on every pass over the f7 keys, but it only builds a
            // control on the pass where the key is "org".
            if (ctrlKey.equals("org") && ctrlKey.equals(key)) {
                OrgEdit orgEdit = new OrgEdit();
                orgEdit.setOrgFunc(f7KeyAndCustomParams.get(ctrlKey + "_orgFunc"));
                orgEdit.setKey(ctrlKey);
                orgEdit.setModel(this.getModel());
                orgEdit.setView(this.getView());
                orgEdit.setFieldKey(ctrlKey);
                orgEdit.setQFilter(new QFilter("id", "!=", 0L));
                e.setControl(orgEdit);
            } else {
                if (ctrlKey.equals(key)) {
                    if ("account".equals(ctrlKey)) {
                        MulBasedataEdit bsEdit = new MulBasedataEdit();
                        bsEdit.setKey(ctrlKey);
                        bsEdit.setModel(this.getModel());
                        bsEdit.setView(this.getView());
                        bsEdit.setFieldKey(ctrlKey);
                        bsEdit.setDisplayProp("name");
                        bsEdit.setQFilter(new QFilter("id", "!=", 0L));
                        bsEdit.addBeforeF7SelectListener(this);
                        e.setControl(bsEdit);
                    } else {

                        BasedataEdit bsEdit = new BasedataEdit();
                        bsEdit.setKey(ctrlKey);
                        bsEdit.setModel(this.getModel());
                        bsEdit.setView(this.getView());
                        bsEdit.setFieldKey(ctrlKey);
                        bsEdit.setDisplayProp("name");
                        bsEdit.setQFilter(new QFilter("id", "!=", 0L));
                        bsEdit.addBeforeF7SelectListener(this);
                        e.setControl(bsEdit);
                    }
                }
            }
        }
        for (Map.Entry<String, List<ValueMapItem>> entry : comboKeyAndItemsMap.entrySet()) {
            if(ctrlKey.equals(entry.getKey())){
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(ctrlKey);
                comboEdit.setModel(this.getModel());
                comboEdit.setView(this.getView());
                List<ValueMapItem> list = entry.getValue();
                List<ComboItem> items = new ArrayList<>(10);
                for (ValueMapItem item : list) {
                    // Combo items take the localized names built in recordParamInfo, not the raw
                    // text used in addCombo.
                    items.add(new ComboItem(item.getName(),item.getValue()));
                }
                comboEdit.setComboItems(items);
                comboEdit.setFieldKey(ctrlKey);
                e.setControl(comboEdit);
            }
        }
        for (String key : integerKeyList) {
            if(ctrlKey.equals(key)){
                IntegerEdit integerEdit = new IntegerEdit();
                integerEdit.setKey(ctrlKey);
                integerEdit.setModel(this.getModel());
                integerEdit.setView(this.getView());
                integerEdit.setFieldKey(ctrlKey);
                e.setControl(integerEdit);
            }
        }
    }

    /**
     * 加载公式参数
     * @param formulaNumber 公式number
     */
    private void loadFormulaParam(String formulaNumber) {
        // Builds a fresh panel keyed "flexpanelap", 500px wide with no grow, adds one field layout
        // per parameter in parameter order, and replaces the view's panel metadata with it.
        // bindCtrlMapping looks the panel up by the same key.
        FlexPanelAp flexpanelap = new FlexPanelAp();
        flexpanelap.setKey("flexpanelap");
        flexpanelap.setGrow(0);
        flexpanelap.setWidth(new LocaleString("500px"));
        List<Map<String, Object>> params = formula.getParam();
        for (Map<String, Object> param : params) {
            String type = (String)param.get("type");
            switch(type){
                case "f7":{
                    addF7(flexpanelap, param);
                    addBeforeF7SelectListener(param);
                    break;
                }
                case "combo":{
                    addCombo(flexpanelap, param);
                    break;
                }
                case "integer":{
                    addInteger(flexpanelap, param);
                    break;
                }
                default:break;
            }
        }
        // The built control metadata replaces the existing panel's metadata in the view.
        this.getView().updateControlMetadata("flexpanelap", flexpanelap.createControl());
    }

    /**
     * Only parameters with a "metadata" entry get the listener, which lets beforeF7Select swap in
     * the custom picker. The account control is fetched as multi-select and any other key as
     * single basedata.
     */
    private void addBeforeF7SelectListener(Map<String, Object> param) {
        if (param.get("metadata") != null) {
            if ("account".equals(param.get("number"))) {
                MulBasedataEdit account = (MulBasedataEdit)this.getControl((String)param.get("number"));
                account.addBeforeF7SelectListener(this);
            } else {
                BasedataEdit account = (BasedataEdit)this.getControl((String)param.get("number"));
                account.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 属性发生变化后触发
     *
     * @param e the event object
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads the changed property's name and does nothing with it, so field changes trigger no
        // action here.
        e.getProperty().getName();

    }

    /**
     * Lays out a combo field with its own alignment, not the shared one in getEntryFieldAp. For
     * "fetchtype" with more than two entries, items follow the order in
     * BCMConstant.FETCHTYPE_NUMBER, taking their labels from the map; otherwise they follow the
     * map's iteration order. Item indexes count up from 0.
     */
    private void addCombo(FlexPanelAp flexpanelap, Map<String, Object> param) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        setEntryFieldApStyle(entryFieldAp);
        entryFieldAp.setName(new LocaleString((String)param.get("name")));
        entryFieldAp.setKey((String)param.get("number"));
        entryFieldAp.setFieldTextAlign("left");
        entryFieldAp.setTextAlign("right");
        entryFieldAp.setAlignSelf("right");
        ComboField comboField = new ComboField();
        comboField.setKey((String)param.get("number"));
        List<kd.bos.metadata.entity.commonfield.ComboItem> items = new ArrayList<>();
        Map<String,String> comboMap = (Map<String,String>)param.get("value");
        int i = 0;
        if (param.get("number").equals("fetchtype") && comboMap.size()>2 ) {
            for (String key : BCMConstant.FETCHTYPE_NUMBER) {
                items.add(new kd.bos.metadata.entity.commonfield.ComboItem(i, new LocaleString(comboMap.get(key)), key));
                i++;
            }
        }else {
            for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                items.add(new kd.bos.metadata.entity.commonfield.ComboItem(i, new LocaleString(entry.getValue()), entry.getKey()));
                i++;
            }
        }
        comboField.setItems(items);
        comboField.setMustInput((Boolean)param.get("mustinput"));
        entryFieldAp.setField((Field) comboField);
        flexpanelap.getItems().add(entryFieldAp);
    }

    /**
     * getEntryFieldAp already applies the shared style, so the next call sets the same values
     * again.
     */
    private void addInteger(FlexPanelAp flexpanelap, Map<String, Object> param) {
        EntryFieldAp entryFieldAp = getEntryFieldAp(param);
        setEntryFieldApStyle(entryFieldAp);
        IntegerField integerField = new IntegerField();
        integerField.setKey((String)param.get("number"));
        integerField.setMustInput((Boolean)param.get("mustinput"));
        entryFieldAp.setField((Field) integerField);
        flexpanelap.getItems().add(entryFieldAp);
    }

    /**
     * Picks the field type by key: "org" becomes an organisation field, "account" a multi-select
     * basedata field, and every other key a single basedata field bound to the entity named in
     * "value". This matches the property kinds added by bindCtrlMapping.
     */
    private void addF7(FlexPanelAp flexpanelap, Map<String, Object> param) {
        EntryFieldAp entryFieldAp = getEntryFieldAp(param);
        setEntryFieldApStyle(entryFieldAp);
        if("org".equals((String)param.get("number"))) {
            OrgField orgField = new OrgField();
            orgField.setKey((String)param.get("number"));
            orgField.setBaseEntityId((String)param.get("value"));
            orgField.setMustInput((Boolean)param.get("mustinput"));
            orgField.setViewDetail(false);
            entryFieldAp.setField((Field) orgField);
        }else if("account".equals(param.get("number"))) {
            // getEntryFieldAp has already set this key; the account branch sets it again before
            // enabling multiple selection.
            entryFieldAp.setKey((String) param.get("number"));
            MulBasedataField basedataField = new MulBasedataField();
            basedataField.setKey((String) param.get("number"));
            basedataField.setBaseEntityId((String) param.get("value"));
            basedataField.setMustInput((Boolean) param.get("mustinput"));
            entryFieldAp.setF7MultipleSelect(true);
            entryFieldAp.setField((Field) basedataField);
        }else{
            BasedataField basedataField = new BasedataField();
            basedataField.setKey((String)param.get("number"));
            basedataField.setBaseEntityId((String)param.get("value"));
            basedataField.setMustInput((Boolean)param.get("mustinput"));
            basedataField.setViewDetail(false);
            entryFieldAp.setField((Field) basedataField);
        }
        flexpanelap.getItems().add(entryFieldAp);
    }

    /**
     * Builds the shared layout for f7 and integer fields: the parameter's name as label, its
     * number as key, and centred field and self alignment.
     */
    private EntryFieldAp getEntryFieldAp(Map<String, Object> param) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        setEntryFieldApStyle(entryFieldAp);
        entryFieldAp.setName(new LocaleString((String)param.get("name")));
        entryFieldAp.setKey((String)param.get("number"));
        entryFieldAp.setFieldTextAlign("center");
        entryFieldAp.setTextAlign("right");
        entryFieldAp.setAlignSelf("center");
        return entryFieldAp;
    }

    /**
     * Gives every field a 100px label, a 70px left margin, 10px top and bottom margins, and a
     * label placed horizontally beside the input.
     */
    private void setEntryFieldApStyle(EntryFieldAp entryFieldAp) {
        entryFieldAp.setLabelWidth(new LocaleString("100px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("70px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        entryFieldAp.setStyle(style);
        entryFieldAp.setLabelDirection("h");
    }

}
