/*
 * Drives the form that edits one logic entry of a business rule. The entry has a condition grid
 * (entryentity), an execution-scope grid (entryentity1) and a formula held in the custom control
 * invchangeformulatext. Pickers open from click, customEvent and dealMsg, and their results come
 * back through closedCallBack, which fills grid cells and records formula fragments in the page
 * cache. Saving is a round trip: the save button or the close confirmation sets a cache flag and
 * asks the control for its text. The control's getText event then runs getFormula and actionSave,
 * which build the condition, scope and formula functions and write them into a row of the
 * bcm_bizruleentity entry collection. The page cache carries the state between these steps:
 * isActionSave, getNewFormudata, ismodifer, isSaved, id and the formula-to-script mappings.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.computing.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionIf;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionIfCondition;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionScope;
import kd.fi.bcm.computing.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 业务规则配置插件。
 */
public class BizRuleConfigPlugin extends AbstractBaseFormPlugin implements IOperationLog, MainPage, DynamicPage {

    /**
     * The four label loaders below return localized status and operation texts. Only the getText
     * save path in customEvent uses them, as arguments to writeOperationLog, to record whether an
     * add-save or an update-save succeeded or failed.
     */
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleConfigPlugin_11", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "BizRuleConfigPlugin_12", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationAddSave() {
        return ResManager.loadKDString("新增保存", "BizRuleConfigPlugin_14", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationUpdataSave() {
        return ResManager.loadKDString("修改保存", "BizRuleConfigPlugin_13", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Reports the name of the model's data entity type. writeLog passes it to OperationLogUtil, so
     * every log entry is tagged with this form's entity.
     */
    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    /**
     * Reports the application id from the form show parameter, as the operation-log interface
     * requires.
     */
    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Reads the model id from the KEY_MODEL_ID custom parameter, which is passed in as a string,
     * and converts it with LongUtil. It then builds an AppLogInfo for the operation and hands it
     * to the ILogService obtained from ServiceFactory.
     */
    @Override
    public void writeLog(String opName, String opDescription) {
        Long modelId = LongUtil.toLong((String) getFormCustomParam("KEY_MODEL_ID"));
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * The click listeners cover the grid fields that open pickers in click(). The toolbar listener
     * lets beforeItemClick and itemClick react to btn_save and btn_exit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("include", "exclude", "condition_value2", "check_condition", "condition_value1", "esp",
                "rate");
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Validates the logic number before the save button is processed. When BizRuleUtil returns a
     * non-empty message, the message is shown and the click is cancelled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            String newNumber = this.getModel().getValue("logic_number").toString();
            String msg = BizRuleUtil.vailadBizRuleNumber(newNumber);
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Neither button saves or closes directly. Each sets a page-cache flag and calls packGetText
     * on the formula control. The control answers with a getText custom event, and customEvent
     * reads the flag to decide whether to save or to compare the formula before closing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The save flag is set only after checkNull passes, so a grid with missing required values
        // never starts the save round trip.
        if ("btn_save".equals(itemKey) && this.checkNull()) {
            CustomControl custom = this.getView().getControl("invchangeformulatext");
            this.getPageCache().put("isActionSave", "true");
            custom.setData(BizRuleConfigFormulaHelper.packGetText());
        }

        if ("btn_exit".equals(itemKey)) {
            // ismodifer is set by every property change and picker callback. Its presence means
            // the grids may differ from what was saved, so the user is asked before leaving.
            if (this.getPageCache().get("ismodifer") != null) {
                this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "CheckedFormulaPlugin_1",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("closeBeforeSave", this));
            } else {
                // With no recorded grid changes, only the formula text can still differ. The
                // getNewFormudata flag makes the getText handler compare that text with
                // oldformuldata before closing.
                CustomControl custom = this.getView().getControl("invchangeformulatext");
                this.getPageCache().put("getNewFormudata", "true");
                custom.setData(BizRuleConfigFormulaHelper.packGetText());
            }
        }
    }

    /**
     * Validates both grids before a save. The condition loop stops at the first bad row, and the
     * scope loop still runs afterwards. Each grid can therefore show one tip, and the result is
     * false if either grid failed.
     */
    private boolean checkNull() {
        boolean res = true;
        DynamicObjectCollection condistions = this.getModel().getEntryEntity("entryentity");

        for (DynamicObject row : condistions) {
            // A condition row needs a non-empty check_condition, and also a value unless its
            // method allows none.
            if (row.get("check_condition") == null || StringUtils.isEmpty(row.get("check_condition").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("规则逻辑配置必录项(判断条件)不能为空。",
                        "BizRuleConfigPlugin_7", "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
            }

            if (this.checkConditionValueNull(row)) {
                this.getView().showTipNotification(ResManager.loadKDString("规则逻辑配置必录项(条件值)不能为空。", "BizRuleConfigPlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
            }
        }

        // A scope row passes when at least one of include or exclude is non-empty.
        for (DynamicObject scope : this.getModel().getEntryEntity("entryentity1")) {
            if (StringUtils.isEmpty(scope.get("include").toString())
                    && StringUtils.isEmpty(scope.get("exclude").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("规则逻辑配置执行范围的包含和排除成员不能都为空。",
                        "BizRuleConfigPlugin_7", "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
            }
        }

        return res;
    }

    /**
     * True only when the row's method requires a value and both condition_value1 and
     * condition_value2 are null or empty. For example, a row with an EQUAL method and
     * condition_value1 "A01" yields false, so it passes.
     */
    private boolean checkConditionValueNull(DynamicObject row) {
        return !this.allowConditionValueNull(row)
                && (row.get("condition_value1") == null || StringUtils.isEmpty(row.get("condition_value1").toString()))
                && (row.get("condition_value2") == null || StringUtils.isEmpty(row.get("condition_value2").toString()));
    }

    /**
     * The DETAIL and NOT_DETAIL methods are the only ones that need no condition value.
     */
    private boolean allowConditionValueNull(DynamicObject row) {
        return CheckMethodEnum.DETAIL.getValue().equals(row.getString("check_method"))
                || CheckMethodEnum.NOT_DETAIL.getValue().equals(row.getString("check_method"));
    }

    /**
     * Prepares the form each time it opens. It clears both grids, embeds the spread view, and
     * fills the scope dimension combo. It then either loads an existing entry from the
     * bizruleconfig custom parameter or draws a fresh logic number from the code rule.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clearing the grids first means each row created below is appended at index i, which
        // matches the index passed to the setValue calls that follow.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("entryentity1");
        // Embeds the bcm_chksettingrpt form in the spreadpanel container.
        this.showFromView("spreadpanel", "bcm_chksettingrpt");
        long modelId = LongUtil.toLong((String) this.getFormCustomParam("KEY_MODEL_ID"));
        Map<String, String> numberNameMap = MemberReader.getDimNumberMapNameById(modelId);
        List<ComboItem> items = new ArrayList(10);
        String defaultItem = null;
        // These six system dimensions are kept out of the scope dimension combo, so a scope row
        // can only target the other dimensions of the model.
        List<String> noIn = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Scenario.getNumber(),
                SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
                SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Process.getNumber());

        // Each remaining dimension becomes a combo item labelled "name(number)". The first one
        // met, in the map's iteration order, is cached as defaultItem, and afterDoOperation
        // presets it on every new scope row.
        for (Map.Entry<String, String> entry : numberNameMap.entrySet()) {
            if (!noIn.contains(entry.getKey())) {
                items.add(new ComboItem(new LocaleString(entry.getValue() + "(" + entry.getKey() + ")"),
                        entry.getKey()));
                if (StringUtils.isEmpty(defaultItem)) {
                    defaultItem = entry.getKey();
                    this.getPageCache().put("defaultItem", defaultItem);
                }
            }
        }

        // The dimension combo is found by walking the grid's controls and matching the key
        // "dimension".
        EntryGrid entryGrid = this.getControl("entryentity1");
        List<Control> controls = entryGrid.getItems();

        for (Control control : controls) {
            if (control.getKey().equals("dimension")) {
                ((ComboEdit) control).setComboItems(items);
            }
        }

        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        if (entity.size() > 0) {
            this.getView().setEnable(false, 0, new String[]{"link", "priority"});
        }

        // A non-null bizruleconfig means an existing entry is being edited. Setting isSaved to
        // true keeps beforeClosed from recycling its logic number.
        JSONObject bizruleconfig = (JSONObject) this.getFormCustomParam("bizruleconfig");
        if (bizruleconfig != null) {
            this.getPageCache().put("isSaved", "true");
            this.getModel().setValue("logic_number", bizruleconfig.getString("logic_number"));
            this.getModel().setValue("logic_name", bizruleconfig.get("logic_name"));
            this.getModel().setValue("logic_log", bizruleconfig.getString("logic_log"));
            // The stored condition text and its display text are parsed back into condition
            // objects for this model, one per grid row.
            List<BizRuleIfCondition> conditions = BizRuleIfCondition.parseCondition(bizruleconfig.getString("logic_condition"),
                    bizruleconfig.getString("logic_condition_appear"), this.getModelId());
            // The static ENTITYLIST of the check-condition plugin maps a condition name back to
            // its number. The number is cached per row under "check_condition" plus the row index.
            List<Map<String, String>> checkConditions = BizRuleCheckConditionPlugin.ENTITYLIST;
            int i;
            if (checkConditions.size() > 0) {
                this.getView().setEnable(false, 0, new String[]{"link", "priority"});
            }

            for (i = 0; i < conditions.size(); ++i) {
                BizRuleIfCondition condition = conditions.get(i);
                this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("link", condition.getLinkSymbol().getValue(), i);
                this.getModel().setValue("main_dimension", condition.getDimension().getMemberTreemodel(), i);
                this.getModel().setValue("check_condition", condition.getConditionName(), i);
                this.getModel().setValue("check_condition_number", condition.getConditionNumber(), i);
                this.getModel().setValue("check_method", condition.getMethod().getValue(), i);
                // Methods other than INCLUDE and NOT_INCLUDE take a single value in
                // condition_value1, and condition_value2 is disabled. INCLUDE and NOT_INCLUDE take
                // the multi-value form in condition_value2, and condition_value1 is disabled.
                if (!condition.getMethod().getValue().equals(CheckMethodEnum.INCLUDE.getValue())
                        && !condition.getMethod().getValue().equals(CheckMethodEnum.NOT_INCLUDE.getValue())) {
                    this.getModel().setValue("condition_value1", condition.getConditionContentName(), i);
                    this.getModel().setValue("condition_value1_number", condition.getConditionContentNumber(), i);
                    this.getView().setEnable(false, i, new String[]{"condition_value2"});
                } else {
                    this.getModel().setValue("condition_value2", condition.getMultiConditionContentName(), i);
                    this.getModel().setValue("condition_value2_number", condition.getMultiConditionContentNumber(), i);
                    // The hidden JSON is rebuilt only for member-number conditions. The member
                    // picker in click() reads it to preselect the earlier members.
                    if ("number".equals(condition.getConditionNumber())) {
                        this.getModel().setValue("condition_value2_hidden",
                                this.getHiddenValue(condition.getDimension().getNumber(), condition.getMultiConditionContentNumber()), i);
                    }

                    this.getView().setEnable(false, i, new String[]{"condition_value1"});
                }

                this.getModel().setValue("priority", condition.getPriority(), i);
                String checkConditionNumber = "";

                // When no entry's name matches the condition name, an empty string is cached for
                // that row.
                for (Map<String, String> checkCondition : checkConditions) {
                    if (checkCondition.get("name").equals(condition.getConditionName())) {
                        checkConditionNumber = checkCondition.get("number");
                        break;
                    }
                }

                this.getPageCache().put("check_condition" + i, checkConditionNumber);
            }

            // Scope rows get their include and exclude names and numbers, plus the hidden JSON
            // that click() places in the cache so the member picker reopens with the prior
            // selection.
            List<BizRuleScope> scopes = BizRuleScope.parseScope(bizruleconfig.getString("logic_scope"), this.getModelId());

            for (i = 0; i < scopes.size(); ++i) {
                BizRuleScope scope = scopes.get(i);
                this.getModel().createNewEntryRow("entryentity1");
                this.getModel().setValue("dimension", scope.getDimension(), i);
                this.getModel().setValue("include", scope.getIncludeName(), i);
                this.getModel().setValue("include_number", scope.getIncludeNumber(), i);
                this.getModel().setValue("include_hidden", this.getHiddenValue(scope.getDimension(), scope.getIncludeNumber()), i);
                this.getModel().setValue("exclude", scope.getExcludeName(), i);
                this.getModel().setValue("exclude_number", scope.getExcludeNumber(), i);
                this.getModel().setValue("exclude_hidden", this.getHiddenValue(scope.getDimension(), scope.getExcludeNumber()), i);
            }

            // The saved formula is shown through packHyperClickText, which is given the page
            // cache. The same text is kept as oldformuldata so that the exit path can detect
            // edits.
            CustomControl control = this.getControl("invchangeformulatext");
            String formulData = bizruleconfig.getString("logic_expression");
            if (StringUtils.isNotEmpty(formulData)) {
                control.setData(BizRuleConfigFormulaHelper.packHyperClickText(formulData, this.getPageCache()));
                this.getPageCache().put("oldformuldata", formulData);
            }
        } else {
            // A new entry takes its number from the code rule of bcm_bizruleentityconfig, seeded
            // by the number custom parameter. beforeClosed gives the number back if the entry is
            // never saved.
            this.getModel().setValue("logic_number", CodeRuleUtil.getCodeRuleNumber("bcm_bizruleentityconfig", "number",
                    (String) this.getFormCustomParam("number")));
        }

        // The logic number is never edited by hand: it comes from the code rule or from the stored
        // entry.
        this.getView().setEnable(false, new String[]{"logic_number"});
    }

    private String getHiddenValue(String dimNum, String number) {
        if (StringUtils.isEmpty(number)) {
            return "";
        } else {
            String[] splits = number.trim().split(",");
            List<Map<String, String>> list = new ArrayList(splits.length);

            for (String split : splits) {
                Map<String, String> map = new HashMap(16);
                int index = split.indexOf("@");
                IDNumberTreeNode node;
                if (index < 0) {
                    // Without a suffix the whole part is the member number. With a suffix, the
                    // text before "@" is looked up, in the model found from this page's model id.
                    node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), dimNum, split);
                } else {
                    node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), dimNum,
                            split.substring(0, index));
                }

                map.put("id", String.valueOf(node.getId()));
                map.put("scope", index < 0 ? "10" : split.substring(index + 1));
                map.put("number", node.getNumber());
                map.put("name", node.getName());
                map.put("pid", (String) null);
                list.add(map);
            }

            return SerializationUtils.toJsonString(list);
        }
    }

    /**
     * Writes the edited entry into the bcm_bizruleentity record named by the bizRuleId custom
     * parameter, and returns false when that parameter or record is absent. Every other exit that
     * returns false first removes isActionSave, so a later getText event is not mistaken for a
     * save request.
     */
    private Boolean actionSave(String formula) {
        Object bizRuleId = this.getView().getFormShowParameter().getCustomParam("bizRuleId");
        if (bizRuleId != null) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(bizRuleId),
                    "bcm_bizruleentity");
            if (dyo != null) {
                if (StringUtils.isEmpty(this.getModel().getValue("logic_number").toString())
                        || StringUtils.isEmpty(this.getModel().getValue("logic_name").toString())
                        || StringUtils.isEmpty(this.getModel().getValue("logic_log").toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("规则逻辑配置必录项不能为空。", "BizRuleConfigPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    this.removeCache("isActionSave");
                    return false;
                }

                // The grid values are read from the model as strings, so required fields have
                // already been checked as non-empty above.
                String logicNumber = this.getModel().getValue("logic_number").toString();
                DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                // The duplicate-number check runs only for a brand-new entry, that is, when there
                // is no id custom parameter and no id cached by an earlier save on this page.
                // Re-saving an entry therefore does not trip over its own number.
                if (id == null && this.getPageCache().get("id") == null) {
                    Set<String> logicNums = (Set) entries.stream().map((e1) -> {
                        return e1.getString("logic_number");
                    }).collect(Collectors.toSet());
                    if (logicNums.contains(logicNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("逻辑编码已经存在。", "BizRuleConfigPlugin_2",
                                "fi-bcm-formplugin", new Object[0]));
                        this.removeCache("isActionSave");
                        return false;
                    }
                }

                String logicName = this.getModel().getValue("logic_name").toString();
                String logicLog = this.getModel().getValue("logic_log").toString();
                DynamicObject entity = null;
                // After the first save on this page the new row's id sits in the cache, so later
                // saves update that row instead of appending another.
                if (id == null && this.getPageCache().get("id") != null) {
                    id = this.getPageCache().get("id");
                }

                if (id != null) {
                    // The target row is the entry whose id string equals the id being edited. If
                    // none matches, a new row is created below.
                    for (DynamicObject entry : entries) {
                        if (entry.getString("id").equals(id)) {
                            entity = entry;
                            break;
                        }
                    }
                }

                // A new row gets a global id, which is cached at once and appended to the record's
                // entries.
                if (entity == null) {
                    entity = new DynamicObject(dyo.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                    long entityId = GlobalIdUtil.genGlobalLongId();
                    this.getPageCache().put("id", String.valueOf(entityId));
                    entity.set("id", entityId);
                    entries.add(entity);
                }

                entity.set("logic_number", logicNumber);
                entity.set("logic_name", logicName);
                entity.set("logic_log", logicLog);
                // The condition and scope objects are rebuilt from the current grid rows at save
                // time, so cached display text plays no part in them.
                List<BizRuleIfCondition> bizRuleIfConditions = this.generateCondition();
                List<BizRuleScope> bizRuleScopes = this.generateScope();
                // The functions nest: the condition wraps the condition rows, the scope wraps the
                // scope rows, the V function wraps the formula and its script form, Runs pairs
                // scope with V, and If pairs the condition with Runs plus the log, name and
                // number. Its generated script is stored as logic_js.
                BizRuleFunction bizRuleFunctionIfCondition = new BizRuleFunctionIfCondition(bizRuleIfConditions);
                BizRuleFunction bizRuleFunctionScope = new BizRuleFunctionScope(bizRuleScopes, this.getModelId());
                String jsFormula = this.getJsFormula(formula);

                BizRuleFunction bizRuleFunctionIf;
                try {
                    // Any exception thrown while building or generating the functions is shown as
                    // a tip, and the save stops before the record is written.
                    BizRuleFunction bizRuleFunctionV = new BizRuleFunctionV(formula, jsFormula);
                    BizRuleFunction bizRuleFunctionRuns = new BizRuleFunctionRuns(bizRuleFunctionScope, bizRuleFunctionV);
                    bizRuleFunctionIf = new BizRuleFunctionIf(bizRuleFunctionIfCondition, bizRuleFunctionRuns, logicLog,
                            logicName, logicNumber);
                    entity.set("logic_condition", bizRuleFunctionIfCondition.toString());
                    entity.set("logic_scope", bizRuleFunctionScope.toString());
                    entity.set("logic_expression", bizRuleFunctionV.toString());
                    this.getPageCache().put("logic_expression", bizRuleFunctionV.toString());
                    entity.set("logic_js", bizRuleFunctionIf.generateScript());
                    // The overlap check runs after the row's fields are filled but before
                    // SaveServiceHelper is called. A conflict returns false, so the record is not
                    // persisted.
                    if (this.checkScopeRepetitive(formula)) {
                        this.removeCache("isActionSave");
                        return false;
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    this.removeCache("isActionSave");
                    return false;
                }

                // seq takes the row's 1-based position in the entries, for new and existing rows
                // alike. A new row appended as the third entry gets seq 3.
                entity.set("seq", entries.indexOf(entity) + 1);
                SaveServiceHelper.save(new DynamicObject[]{dyo});
                this.removeCache("isActionSave");
                // A pageId custom parameter names the view to refresh and save. Without it, the
                // parent view receives both operations, refresh first and then save.
                Object pageId = this.getFormCustomParam("pageId");
                if (pageId != null) {
                    this.getView().getView(pageId.toString()).invokeOperation("refresh");
                    this.getView().getView(pageId.toString()).invokeOperation("save");
                } else {
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().getParentView().invokeOperation("save");
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Turns the display formula into script text by replacing every page-cache key that contains
     * "v(", "V(" or "getRate(" with its cached value. dealMsg and closedCallBack store these
     * pairs. For example, with the entry v("Acc@A1") to v('Acc@A1'), the formula v("Acc@A1")=1
     * becomes v('Acc@A1')=1. Replacements apply in the cache's iteration order.
     */
    private String getJsFormula(String formula) {
        Map<String, String> cache = this.getPageCache().getAll();
        String jsFormula = formula;

        // replace every cached formula template with its script form
        for (Map.Entry<String, String> entry : cache.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            if (!k.contains("v(") && !k.contains("getRate(") && !k.contains("V(")) {
                continue;
            }

            jsFormula = jsFormula.replace(k, v);
        }

        return jsFormula;
    }

    /**
     * Cleans and validates the text returned by the formula control, then splits the helper's
     * output at "@@@" into the formula and its name, which are also put into maps. Empty text
     * returns "" and leaves maps untouched. Validation failures throw KDBizException, which the
     * getText handler passes on after clearing its flags.
     */
    private String getFormula(String text, Map<String, String> maps) {
        String formula = "";
        if (!StringUtil.isEmptyString(text)) {
            text = text.replaceAll("\n", "");
            // After newlines are removed, the \p{C} class strips the remaining control and
            // invisible format characters, so they cannot defeat the checks that follow.
            text = text.replaceAll("\\p{C}", "");
            // Text that embeds {"bn"} without being exactly {"bn"}, or that contains "%", is
            // rejected.
            if (text.contains("{\"bn\"}") && !"{\"bn\"}".equals(text) || text.contains("%")) {
                throw new KDBizException(ResManager.loadKDString("请检查公式。", "InvChangeFormulaPlugin_0", "fi-bcm-formplugin",
                        new Object[0]));
            }

            if (ChkCheckServiceHelper.isChinese(text)) {
                throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。", "InvChangeFormulaPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
            }

            if (ChkCheckServiceHelper.isNumber(text)) {
                throw new KDBizException(ResManager.loadKDString("公式不能为纯数字，请检查公式。", "InvChangeFormulaPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
            }

            String str = BizRuleConfigFormulaHelper.transFormula(text, this.getPageCache());
            String formulaName = "";
            // The bare separator "@@@" means both the formula and its name are empty. Otherwise
            // the part before "@@@" is the formula and the part after it is the name.
            if ("@@@".equalsIgnoreCase(str)) {
                maps.put("formula", "");
                maps.put("name", "");
            } else {
                String[] fs = str.split("@@@");
                formula = fs[0];
                formulaName = fs[1];
            }

            maps.put("formula", formula);
            maps.put("name", formulaName);
        }

        return formula;
    }

    /**
     * Shows the given form inside the given container. The page id comes from getPageIdAndCache,
     * and an empty serialized list is passed as the temp parameter along with the model id.
     */
    private void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), form));
        formShowParameter.setCustomParam("temp", toByteSerialized(Collections.emptyList()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Handles addFormula messages from the embedded page. The parent's cache is marked as
     * modified. The script forms of the formula, with and without context dimensions, are cached
     * under their text. The choose-type dialog then opens with callback id formula_temp, whose
     * answer closedCallBack inserts into the formula control.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("addFormula".equals(com.getOperation())) {
            this.getPageCache(this.getView().getParentView()).put("ismodifer", Boolean.toString(true));
            String formula = com.getParam().get(0).toString();
            String formulaWithoutContextDims = this.getFormulaWithoutContextDims(formula);
            String jsFormulaWithoutContextDims;
            if (StringUtils.isNotEmpty(formulaWithoutContextDims)) {
                // "V(" is normalized to "v(" before caching, so the key matches the text that ends
                // up in the formula. getJsFormula then replaces it by plain text lookup.
                formulaWithoutContextDims = formulaWithoutContextDims.replace("V(", "v(");
                jsFormulaWithoutContextDims = this.getTemPlateJsFormula(formulaWithoutContextDims);
                this.getPageCache().put(formulaWithoutContextDims, jsFormulaWithoutContextDims);
            }

            String originalFormula = formula;
            if (StringUtils.isNotEmpty(formula)) {
                originalFormula = originalFormula.replace("V(", "v(");
                String originalJsFormula = this.getTemPlateJsFormula(originalFormula);
                this.getPageCache().put(originalFormula, originalJsFormula);
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("formula", formulaWithoutContextDims);
            formShowParameter.setCustomParam("originalformula", originalFormula);
            formShowParameter.setFormId("bcm_choosevtype");
            formShowParameter.setCustomParam("formula_temp", Boolean.TRUE);
            CloseCallBack closeCallBack = new CloseCallBack(this, "formula_temp");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Applies getFormulaWithoutContextDim once for every dimension in
     * BizRuleConstant.CONTEXT_DIMS. The prefix is the quote, the dimension number and "@", so each
     * such argument is removed in turn.
     */
    private String getFormulaWithoutContextDims(String formula) {
        for (String contextDim : BizRuleConstant.CONTEXT_DIMS) {
            String dimPrefix = "\"" + contextDim + "@";
            formula = this.getFormulaWithoutContextDim(formula, dimPrefix);
        }

        return formula;
    }

    /**
     * Splits on commas, removes every segment that contains the prefix, then repairs the commas. A
     * middle argument: v("Acc@A1","Ent@E1","Cur@C1") with prefix "Ent@ leaves
     * v("Acc@A1",,"Cur@C1"), and ",," collapses to v("Acc@A1","Cur@C1"). A last argument:
     * v("Acc@A1","Ent@E1") leaves v("Acc@A1", and the trailing comma becomes ")".
     */
    private String getFormulaWithoutContextDim(String formula, String dimPrefix) {
        if (formula.contains(dimPrefix)) {
            String[] strs = formula.split(",");

            for (String str : strs) {
                if (str.contains(dimPrefix)) {
                    formula = formula.replace(str, "");
                }
            }

            if (formula.contains(",,")) {
                formula = formula.replace(",,", ",");
            }

            if (formula.endsWith(",")) {
                formula = formula.substring(0, formula.length() - 1) + ")";
            }

            if (formula.startsWith(",")) {
                formula = "(" + formula.substring(1);
            }
        }

        return formula;
    }

    /**
     * Builds the script form of a formula template by dropping the double quotes and
     * single-quoting each parenthesised part. For example, v("Acc@A1","Ent@E1") becomes
     * v('Acc@A1,Ent@E1').
     */
    private String getTemPlateJsFormula(String formula) {
        formula = formula.replace("\"", "");
        formula = formula.replace("(", "('");
        formula = formula.replace(")", "')");
        return formula;
    }

    /**
     * Opens the picker that fits the clicked grid field. Both grids' current row indices are read
     * up front, because include and exclude belong to the scope grid while the condition fields
     * belong to the condition grid.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control) evt.getSource()).getKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int scopeCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        // A scope row must have a dimension before members can be picked. The intercompany
        // dimension uses its own picker form, and the other dimensions share the base form.
        if ("include".equals(item) || "exclude".equals(item)) {
            Object value = this.getModel().getValue("dimension", scopeCurrentRowIndex);
            if (value == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前行的维度不能为空", "DimConfigControlPlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            FormShowParameter para = new FormShowParameter();
            DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
            para.setFormId("bcm_mulmemberf7base_tem");
            if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(value.toString())) {
                para.setFormId("bcm_mulmemberf7_tem_ic");
            } else {
                para.setFormId("bcm_mulmemberf7base_tem");
            }

            para.getOpenStyle().setShowType(ShowType.Modal);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            Map<String, Object> params = new HashMap(16);
            params.put("dimension", String.valueOf(dmc.getSeq(value.toString())));
            params.put("sign", value);
            // These scope codes limit which member ranges the scope picker offers.
            int[] scopes = new int[]{10, 20, 40, 50, 90};
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));
            // The cache slot keyed by the dimension number is cleared first and then filled from
            // the row's hidden JSON. A selection left over from another row therefore never
            // reaches the picker.
            this.getPageCache().put(value.toString(), (String) null);
            if (this.getModel().getValue(item + "_hidden", scopeCurrentRowIndex, scopeCurrentRowIndex) != null) {
                this.getPageCache().put(value.toString(),
                        this.getModel().getValue(item + "_hidden", scopeCurrentRowIndex, scopeCurrentRowIndex).toString());
            }

            para.setCustomParams(params);
            para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_7",
                    "fi-bcm-formplugin", new Object[0]), dmc.getName(value.toString())));
            // The callback id is the field key itself, so the result is handled by the final
            // branch of closedCallBack, which writes into the scope grid's current row.
            CloseCallBack closeCallBack = new CloseCallBack(this, item);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }

        FormShowParameter formShowParameter;
        // condition_value2 needs a check condition on the row. Member-number conditions open the
        // member picker of the row's main dimension, limited to scope 10. Other conditions open
        // the multi-value check form.
        if ("condition_value2".equals(item)) {
            String condition = this.getModel().getValue("check_condition_number", currentRowIndex).toString();
            if (StringUtils.isEmpty(condition)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前行的判断条件不能为空",
                        "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            if ("number".equals(condition)) {
                // main_dimension holds a member-tree form id. getDimNumberByMemberTreefrom
                // converts it to the dimension number that DimensionMsgCache and the cache key
                // expect.
                String value = SysDimensionEnum.getDimNumberByMemberTreefrom(this.getModel().getValue("main_dimension", currentRowIndex).toString());
                FormShowParameter para = new FormShowParameter();
                DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
                para.setFormId("bcm_mulmemberf7base_tem");
                para.getOpenStyle().setShowType(ShowType.Modal);
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                this.getPageCache().put(value, (String) null);
                if (this.getModel().getValue("condition_value2_hidden", currentRowIndex) != null) {
                    this.getPageCache().put(value, this.getModel().getValue("condition_value2_hidden", currentRowIndex).toString());
                }

                Map<String, Object> params = new HashMap(16);
                params.put("dimension", String.valueOf(dmc.getSeq(value)));
                params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                int[] scopes = new int[]{10};
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(scopes));
                params.put("sign", value);
                para.setCustomParams(params);
                para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_7",
                        "fi-bcm-formplugin", new Object[0]), dmc.getName(value)));
                CloseCallBack closeCallBack = new CloseCallBack(this, item);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
            } else if ("properties".equals(condition) || "aggOprt".equals(condition) || "storageType".equals(condition)
                    || !Arrays.asList("EC", "PC", "isIC", "controlOrg", "isDependent").contains(condition)) {
                String entityNum = this.getModel().getValue("main_dimension", currentRowIndex).toString();
                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_checkvalue_multi");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkvalue_multi"));
                String type = "";
                // The condition parameter passed to the value form is "2" for aggOprt, "1" for
                // storageType and "3" for any other condition. In that last case the condition
                // number is also passed as properties.
                switch (condition) {
                    case "aggOprt":
                        type = "2";
                        break;
                    case "storageType":
                        type = "1";
                        break;
                    default:
                        type = "3";
                        formShowParameter.setCustomParam("properties", this.getModel()
                                .getValue("check_condition_number", currentRowIndex).toString());
                }

                formShowParameter.setCustomParam("condition", type);
                formShowParameter.setCustomParam("value", this.getModel().getValue("condition_value2_number"));
                formShowParameter.setCustomParam("multi", Boolean.toString(true));
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                long dimId = MemberReader.getDimensionIdByNum(this.getModelId(),
                        SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                formShowParameter.setCustomParam("dimId", dimId);
                this.getView().showForm(formShowParameter);
            }
        } else {
            String entityNum;
            // Opens the check-condition picker for the row's dimension with its current choice.
            // closedCallBack writes the returned name and number back into the row.
            if ("check_condition".equals(item)) {
                formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_checkcondition");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkcondition"));
                formShowParameter.setCustomParam("dimension", SysDimensionEnum
                        .getDimNumberByMemberTreefrom(this.getModel().getValue("main_dimension", currentRowIndex).toString()));
                formShowParameter.setCustomParam("modelId", this.getModelId());
                formShowParameter.setCustomParam("check_condition",
                        this.getModel().getValue("check_condition_number", currentRowIndex));
                this.getView().showForm(formShowParameter);
            } else if ("condition_value1".equals(item)) {
                String condition = this.getModel().getValue("check_condition_number", currentRowIndex).toString();
                if (StringUtils.isEmpty(condition)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前行的判断条件不能为空",
                            "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                entityNum = this.getModel().getValue("main_dimension", currentRowIndex).toString();
                String type;
                long dimId;
                // Member-number, EC, PC and controlOrg conditions choose a single member. EC and
                // PC take it from the currency member tree instead of the row's own dimension. The
                // picker also gets the dimension's dseq, loaded from bcm_dimension, as f7Value.
                if (Arrays.asList("number", CurrencyEnum.EC.number, CurrencyEnum.PC.number, "controlOrg").contains(condition)) {
                    if (CurrencyEnum.EC.number.equals(condition) || CurrencyEnum.PC.number.equals(condition)) {
                        entityNum = "bcm_currencymembertree";
                    }

                    formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_singlemember");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_singlemember"));
                    formShowParameter.setCustomParam("entity", entityNum);
                    formShowParameter.setCustomParam("modelId", this.getModelId());
                    formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                    dimId = MemberReader.getDimensionIdByNum(this.getModelId(),
                            SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                    formShowParameter.setCustomParam("dimId", dimId);
                    DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                            "id,number,name,dseq,membermodel", new QFilter[]{new QFilter("id", "=", dimId)});
                    formShowParameter.setCustomParam("f7Value", dimObj.getInt("dseq"));
                    this.getView().showForm(formShowParameter);
                } else {
                    // isIC and isDependent take a yes/no answer from bcm_checkresult. Its code is
                    // turned into a label in closedCallBack.
                    if (Arrays.asList("isIC", "isDependent").contains(condition)) {
                        formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("bcm_checkresult");
                        formShowParameter.setCustomParam("value", this.getModel().getValue("condition_value1_number", currentRowIndex));
                        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkresult"));
                        this.getView().showForm(formShowParameter);
                    } else {
                        formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("bcm_checkvalue");
                        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checkvalue"));
                        type = "";
                        switch (condition) {
                            case "aggOprt":
                                type = "2";
                                break;
                            case "storageType":
                                type = "1";
                                break;
                            default:
                                type = "3";
                                formShowParameter.setCustomParam("properties", this.getModel()
                                        .getValue("check_condition_number", currentRowIndex).toString());
                        }

                        formShowParameter.setCustomParam("condition", type);
                        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                        dimId = MemberReader.getDimensionIdByNum(this.getModelId(),
                                SysDimensionEnum.getDimNumberByMemberTreefrom(entityNum));
                        formShowParameter.setCustomParam("dimId", dimId);
                        formShowParameter.setCustomParam("value", this.getModel().getValue("condition_value1_number", currentRowIndex));
                        formShowParameter.setCustomParam("entity", entityNum);
                        this.getView().showForm(formShowParameter);
                    }
                }
            }
        }

    }

    /**
     * Dispatches on the callback id, and only when data came back. Exact ids are tested before
     * prefix ids: "getratelacb" alone means a new fragment, while a longer id starting with it
     * means an existing fragment is being edited. After every branch ismodifer is set and the
     * local dataCache is merged into the page cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        String actionId = cb.getActionId();
        Object data = cb.getReturnData();
        CustomControl custom = this.getView().getControl("invchangeformulatext");
        Map<String, String> dataCache = Maps.newHashMap();
        if (cb.getReturnData() != null) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            int currentRowScopeIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
            if ("bcm_checkcondition".equals(actionId)) {
                Map<String, String> map = (Map) cb.getReturnData();
                this.getModel().setValue("check_condition", map.get("name"), currentRowIndex);
                this.getModel().setValue("check_condition_number", map.get("number"), currentRowIndex);
            } else if ("bcm_checkvalue_multi".equals(actionId)) {
                // Names and numbers are joined with commas and the trailing comma is removed, so
                // the choices X and Y become "X,Y".
                List<Map<String, String>> list = (List) cb.getReturnData();
                StringBuilder names = new StringBuilder();
                StringBuilder numbers = new StringBuilder();

                for (Map<String, String> li : list) {
                    names.append(li.get("name")).append(",");
                    numbers.append(li.get("number")).append(",");
                }

                this.getModel().setValue("condition_value2", names.substring(0, names.length() - 1));
                this.getModel().setValue("condition_value2_number", numbers.substring(0, numbers.length() - 1));
            } else if ("bcm_checkvalue".equals(actionId)) {
                Map<String, String> map = (Map) cb.getReturnData();
                String value = map.get("name");
                // For the properties condition the shown value is "number-name", so values that
                // share a name stay distinct.
                if ("properties".equals(this.getModel().getValue("check_condition_number"))) {
                    value = map.get("number") + "-" + value;
                }

                this.getModel().setValue("condition_value1", value, currentRowIndex);
                this.getModel().setValue("condition_value1_number", map.get("number"), currentRowIndex);
            } else if ("bcm_singlemember".equals(actionId)) {
                DynamicObject dynamicObject = (DynamicObject) cb.getReturnData();
                this.getModel().setValue("condition_value1", dynamicObject.get("number") + "-" + dynamicObject.get("name"),
                        currentRowIndex);
                this.getModel().setValue("condition_value1_number", dynamicObject.get("number"), currentRowIndex);
            } else if ("bcm_checkresult".equals(actionId)) {
                String re = cb.getReturnData().toString();
                // The code "2" shows the yes label and any other code shows no. The raw code goes
                // into the number field.
                if ("2".equals(re)) {
                    this.getModel().setValue("condition_value1",
                            ResManager.loadKDString("是", "BizRuleConfigPlugin_0", "fi-bcm-formplugin", new Object[0]),
                            currentRowIndex);
                } else {
                    this.getModel().setValue("condition_value1",
                            ResManager.loadKDString("否", "BizRuleConfigPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            currentRowIndex);
                }

                this.getModel().setValue("condition_value1_number", re, currentRowIndex);
            } else if (actionId.equals("getratelacb")) {
                // A new getRate fragment gets a fresh sign. The page cache maps the formula to its
                // text with the first two arguments unquoted, for getJsFormula, and dataCache maps
                // the sign to the formula before the formula is inserted into the control.
                String sign = BizRuleConfigFormulaHelper.getComboSign("getratelacb", "");
                String getRateformula = ((HashMap) data).get("formula").toString();
                String temporaryStr = getTemporaryStr(getRateformula);
                this.getPageCache().put(getRateformula, temporaryStr);
                dataCache.put(sign, getRateformula);
                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, getRateformula));
            } else if (actionId.equals("espformulacb")) {
                String sign = BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                String espformula = ((HashMap) data).get("formula").toString();
                String espformulaName = ((HashMap) data).get("name").toString();
                // A new esp fragment is cached under its sign, and its name under the sign plus
                // "name".
                dataCache.put(sign, espformula);
                dataCache.put(sign + "name", espformulaName);
                custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, espformula));
            } else if (actionId.equals("formula_temp")) {
                // The answer to the dialog opened by dealMsg. The fragment key is built from the
                // chosen radio option, and the formula is cached under it and inserted into the
                // control.
                String formula = ((HashMap) data).get("formula").toString();
                String radiogroupfield = ((HashMap) data).get("radiogroupfield").toString();
                String key = BizRuleConfigFormulaHelper.getComboSign("formula_temp_", radiogroupfield);
                this.getPageCache().put(key, formula);
                custom.setData(BizRuleConfigFormulaHelper.packAddText(key, formula));
            } else if (actionId.equals("formulacb")) {
                String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", "");
                String vformula = ((HashMap) data).get("formula").toString();
                dataCache.put(sign, vformula);

                try {
                    custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                } catch (Exception e1) {
                    log.error("error", e1);
                }
            } else if (actionId.equals("formula_temp_")) {
                if (StringUtils.isNotEmpty(data.toString())) {
                    // The first character of the returned formula is the radio option and the rest
                    // is the formula. The script text likewise drops its first character. For
                    // example, "1v(x)" gives option "1" and formula "v(x)". An empty script aborts
                    // with an exception.
                    String vformula = ((HashMap) data).get("formula").toString().substring(1);
                    String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                    String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                    String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield);
                    if (!StringUtils.isNotEmpty(jsFormula)) {
                        throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5",
                                "fi-bcm-formplugin", new Object[0]));
                    }

                    // Caching the formula against its script lets getJsFormula swap it in at save
                    // time.
                    this.getPageCache().put(vformula, jsFormula);
                    dataCache.put(sign, vformula);
                    dataCache.put("radiogroupfield", radiogroupfield);

                    try {
                        custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                    } catch (Exception e1) {
                        log.error("error", e1);
                    }
                }
            } else if (actionId.equals("formulacb_choosetype")) {
                if (StringUtils.isNotEmpty(data.toString())) {
                    // The answer from the choose-type dialog that customEvent opens for an empty
                    // f(x) click. It is handled the same way as a formula_temp_ answer, under a
                    // formula_fx_ sign.
                    String vformula = ((HashMap) data).get("formula").toString().substring(1);
                    String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                    String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                    String sign = BizRuleConfigFormulaHelper.getComboSign("formula_fx_", radiogroupfield);
                    if (!StringUtils.isNotEmpty(jsFormula)) {
                        throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5",
                                "fi-bcm-formplugin", new Object[0]));
                    }

                    this.getPageCache().put(vformula, jsFormula);
                    dataCache.put(sign, vformula);
                    dataCache.put("radiogroupfield", radiogroupfield);

                    try {
                        custom.setData(BizRuleConfigFormulaHelper.packAddText(sign, vformula));
                    } catch (Exception e1) {
                        log.error("error", e1);
                    }
                }
            } else if (actionId.startsWith("getratelacb")) {
                // Editing an existing getRate fragment: the new formula replaces the old one under
                // the same callback id. packGetText asks for the text again, and the getText
                // handler rebuilds the display from the cache.
                String getRateFormula = ((HashMap) data).get("formula").toString();
                BizRuleConfigFormulaHelper.getComboSign("espformulacb", "");
                String getRateformula = ((HashMap) data).get("formula").toString();
                String temporaryStr = getTemporaryStr(getRateformula);
                this.getPageCache().put(getRateformula, temporaryStr);
                dataCache.put(actionId, getRateFormula);
                custom.setData(BizRuleConfigFormulaHelper.packGetText());
            } else if (actionId.startsWith("espformulacb")) {
                // Editing an existing esp fragment replaces its cached formula under the same id
                // and refreshes the text in the same way.
                String espformula = ((HashMap) data).get("formula").toString();
                dataCache.put(actionId, espformula);
                custom.setData(BizRuleConfigFormulaHelper.packGetText());
            } else if (actionId.startsWith("formula_temp_")) {
                if (StringUtils.isNotEmpty(data.toString())) {
                    // Editing a formula_temp_ fragment stores the formula, its script and the
                    // radio option, with the same first-character split as above.
                    String vformula = ((HashMap) data).get("formula").toString().substring(1);
                    String radiogroupfield = ((HashMap) data).get("formula").toString().substring(0, 1);
                    String jsFormula = ((HashMap) data).get("jsFormula").toString().substring(1);
                    if (!StringUtils.isNotEmpty(jsFormula)) {
                        throw new KDBizException(ResManager.loadKDString("解析js公式异常。", "BizRuleConfigPlugin_5",
                                "fi-bcm-formplugin", new Object[0]));
                    }

                    this.getPageCache().put(vformula, jsFormula);
                    dataCache.put(actionId, vformula);
                    dataCache.put("radiogroupfield", radiogroupfield);

                    try {
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    } catch (Exception e1) {
                        log.error("error", e1);
                    }
                }
            } else if (actionId.startsWith("formula_fx_")) {
                // Editing an f(x) fragment stores the formula without its first character under
                // the callback id.
                String vformula = ((HashMap) data).get("formula").toString();

                try {
                    dataCache.put(actionId, vformula.substring(1));
                    custom.setData(BizRuleConfigFormulaHelper.packGetText());
                } catch (Exception e1) {
                    log.error("error", e1);
                }
            } else {
                // Member picker results for include, exclude and condition_value2. Columns 2 to 6
                // hold number, name, id, scope and pid. Scope 10 is shown as "number-name" with a
                // bare number. Other scopes add the range name and "@scope". For example, A01 with
                // scope 10 and B02 with scope 20 give the numbers "A01,B02@20", the format
                // getHiddenValue reads.
                DynamicObjectCollection docs = (DynamicObjectCollection) cb.getReturnData();
                StringBuilder sb = new StringBuilder();
                StringBuilder numbersb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList(docs.size());

                for (int i = 0; i < docs.size(); ++i) {
                    Map<String, String> map = new HashMap(16);
                    DynamicObject doc = docs.get(i);
                    map.put("id", doc.getString(4));
                    map.put("scope", doc.getString(5));
                    map.put("number", doc.getString(2));
                    map.put("name", doc.getString(3));
                    map.put("pid", doc.getString(6));
                    if (RangeEnum.getRangeByVal(doc.getInt(5)) == RangeEnum.VALUE_10) {
                        sb.append(doc.get(2).toString()).append("-").append(doc.get(3).toString()).append(',');
                        numbersb.append(doc.get(2).toString()).append(",");
                    } else {
                        sb.append(doc.get(2).toString()).append("-").append(doc.get(3).toString())
                                .append(ResManager.loadKDString("的", "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(doc.getInt(5)).getName()).append(',');
                        numbersb.append(doc.get(2).toString()).append("@").append(doc.getInt(5)).append(',');
                    }

                    list.add(map);
                }

                // Values are written only when something was picked. include and exclude go to the
                // scope grid's current row, and condition_value2 goes to the condition grid's
                // current row, each with its number and hidden JSON.
                if (sb.length() > 0 && !"null".equals(sb.toString()) && !"".equals(sb.toString())) {
                    int indexNum;
                    if (!actionId.equals("include") && !actionId.equals("exclude")) {
                        indexNum = currentRowIndex;
                    } else {
                        indexNum = currentRowScopeIndex;
                    }

                    this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1), indexNum);
                    this.getModel().setValue(actionId + "_number", numbersb.substring(0, numbersb.length() - 1), indexNum);
                    this.getModel().setValue(actionId + "_hidden", SerializationUtils.toJsonString(list), indexNum);
                }

                // condition_value2_number is rewritten with plain numbers and no scope suffixes,
                // so the example above stores "A01,B02".
                if ("condition_value2".equals(actionId)) {
                    List<String> numbers = list.stream().map((v) -> {
                        return v.get("number");
                    }).collect(Collectors.toList());
                    this.getModel().setValue("condition_value2_number", String.join(",", numbers), currentRowIndex);
                }
            }

            this.getPageCache().put("ismodifer", "true");
            this.getPageCache().put(dataCache);
        }
    }

    /**
     * Returns true to block a save. This happens when scope rows exist but the formula is empty,
     * or when a dimension named on the formula's left side also appears in the scope grid. With no
     * scope rows it returns false without any checks.
     */
    private Boolean checkScopeRepetitive(String vformula) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity1");
        if (doc.size() > 0) {
            String memberStr;
            String[] strs;
            if (!StringUtils.isNotEmpty(vformula)) {
                this.getView().showTipNotification(ResManager.loadKDString("已经选择范围计算表达式不能为空",
                        "BizRuleConfigPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return true;
            } else {
                // The left side runs from the first "v(" to the first "=". Its inner arguments are
                // split by comma, and each one containing "@" yields the text between the opening
                // quote and "@". For example, v("Acc@A1","Ent@E1")=... gives Acc and Ent.
                String vstr = vformula.substring(vformula.indexOf("v("), vformula.indexOf("="));
                memberStr = vstr.substring(vstr.indexOf("(") + 1, vstr.length() - 1);
                strs = memberStr.split(",");
                // Scope dimensions that are system dimensions are compared by their short number
                // and the others by their stored number, to match the short form used in formulas.
                Set<String> checkSet = (Set) doc.stream().map((dyo) -> {
                    return SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")) != null ? SysDimensionEnum.getEnumByNumber(dyo.getString("dimension")).getShortnumber() : dyo.getString("dimension");
                }).collect(Collectors.toSet());

                for (String str : strs) {
                    if (str.contains("@")) {
                        String dim = str.substring(1, str.indexOf("@"));
                        if (checkSet.contains(dim)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("同一维度(%s)不能同时出现表达式左边和范围域中", "BizRuleConfigPlugin_8",
                                    "fi-bcm-formplugin", new Object[0]), dim));
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes double quotes from the first two comma-separated parts only and keeps the rest
     * unchanged. For example, getRate("A","B","C") becomes getRate(A,B,"C"). The result is cached
     * as the script form of a getRate fragment.
     */
    public static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strs.length; ++i) {
            if (i <= 1) {
                sb.append(strs[i].replaceAll("\"", ""));
            } else {
                sb.append(strs[i]);
            }

            if (i != strs.length - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Caps each grid at ten rows. Adding is refused once a grid already holds ten rows, so ten is
     * the largest count.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof NewEntry) {
            String operateKey = ((NewEntry) args.getSource()).getOperateKey();
            if ("newentry".equals(operateKey) && this.getModel().getEntryEntity("entryentity").size() >= 10) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("执行条件不允许超过10行", "BizRuleConfigPlugin_15",
                        "fi-bcm-formplugin", new Object[0]));
            } else if ("newentry1".equals(operateKey) && this.getModel().getEntryEntity("entryentity1").size() >= 10) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("执行范围不允许超过10行", "BizRuleConfigPlugin_16",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        int currentRowIndex;
        DynamicObjectCollection entity;
        // A new condition row after the first gets the AND link and a copy of the previous row's
        // priority. A first row has its link and priority disabled. Every new row starts with the
        // member-number condition, its single-value field enabled, and the number cached for the
        // row.
        if ("newentry".equals(eventArgs.getOperateKey())) {
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            entity = this.getModel().getEntryEntity("entryentity");
            if (entity.size() > 1) {
                this.getModel().setValue("link", LinkSymbolEnum.AND.getValue());
                if (currentRowIndex > 0) {
                    this.getModel().setValue("priority", this.getModel().getValue("priority", currentRowIndex - 1), currentRowIndex);
                }
            } else {
                this.getView().setEnable(false, 0, new String[]{"link", "priority"});
            }

            this.getView().setEnable(false, currentRowIndex, new String[]{"condition_value2"});
            this.getModel().setValue("check_condition", ResManager.loadKDString("成员编码", "BizRuleCheckConditionPlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
            this.getModel().setValue("check_condition_number", "number");
            this.getView().getPageCache().put("check_condition" + currentRowIndex, "number");
        }

        // After a delete, whichever row is now first is reset to an empty link and priority 1 and
        // locked. The first row therefore never carries a link.
        if ("deleteentry".equals(eventArgs.getOperateKey())) {
            entity = this.getModel().getEntryEntity("entryentity");
            if (entity.size() > 0) {
                this.getModel().setValue("link", LinkSymbolEnum.EMPTY.getValue(), 0);
                this.getModel().setValue("priority", 1, 0);
                this.getView().setEnable(false, 0, new String[]{"link", "priority"});
            }
        }

        // New scope rows are preset with the default dimension cached in afterCreateNewData, when
        // there is one.
        if ("newentry1".equals(eventArgs.getOperateKey())) {
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
            if (StringUtils.isNotEmpty(this.getPageCache().get("defaultItem"))) {
                this.getModel().setValue("dimension", this.getPageCache().get("defaultItem"), currentRowIndex);
            }
        }

    }

    /**
     * Runs before the new value lands. A method change enables one value field and clears the
     * other. A main_dimension change resets the row's condition and values. A scope dimension
     * change clears include and exclude. Any change marks the page as modified.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int currentRowScopeIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        String name = e.getProperty().getName();
        if ("check_method".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only the method values "3" and "4" use condition_value2. Every other value uses
            // condition_value1.
            if (!"3".equals(newValue) && !"4".equals(newValue)) {
                this.getView().setEnable(false, currentRowIndex, new String[]{"condition_value2"});
                this.getModel().setValue("condition_value2", null, currentRowIndex);
                this.getView().setEnable(true, currentRowIndex, new String[]{"condition_value1"});
            } else {
                this.getView().setEnable(true, currentRowIndex, new String[]{"condition_value2"});
                this.getModel().setValue("condition_value1", null, currentRowIndex);
                this.getView().setEnable(false, currentRowIndex, new String[]{"condition_value1"});
            }
        } else if ("main_dimension".equals(name)) {
            this.getModel().setValue("check_condition", null, currentRowIndex);
            this.getModel().setValue("check_condition_number", null, currentRowIndex);
            this.getModel().setValue("check_method", CheckMethodEnum.EQUAL.getValue(), currentRowIndex);
            this.getModel().setValue("condition_value1", null, currentRowIndex);
            this.getModel().setValue("condition_value1_number", null, currentRowIndex);
            this.getModel().setValue("condition_value2", null, currentRowIndex);
            this.getModel().setValue("condition_value2_number", null, currentRowIndex);
        } else if ("dimension".equals(name)) {
            this.getModel().setValue("include", null, currentRowScopeIndex);
            this.getModel().setValue("exclude", null, currentRowScopeIndex);
            this.getModel().setValue("include_number", null, currentRowScopeIndex);
            this.getModel().setValue("exclude_number", null, currentRowScopeIndex);
        }

        this.getPageCache().put("ismodifer", "true");
    }

    /**
     * Clearing a display field also clears its companion number field, and for multi-member fields
     * its hidden JSON too, so no stale numbers stay on the row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int currentRowScopeIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("check_condition".equals(key)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("check_condition_number", null, currentRowIndex);
            }
        } else if ("condition_value1".equals(key)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("condition_value1_number", null, currentRowIndex);
            }
        } else if ("condition_value2".equals(key)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("condition_value2_number", null, currentRowIndex);
                this.getModel().setValue("condition_value2_hidden", null, currentRowIndex);
            }
        } else if ("include".equals(key)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("include_number", null, currentRowScopeIndex);
                this.getModel().setValue("include_hidden", null, currentRowScopeIndex);
            }
        } else if ("exclude".equals(key) && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
            this.getModel().setValue("exclude_number", null, currentRowScopeIndex);
            this.getModel().setValue("exclude_hidden", null, currentRowScopeIndex);
        }

        this.getPageCache().put("ismodifer", "true");
    }

    /**
     * Handles events from the formula control. f(x) opens a fragment editor, getRate and esp open
     * editors for new fragments, and getText delivers the control's text for save, exit or
     * redisplay.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getEventArgs();
        ParamList paramList;
        VFormula v;
        switch (e.getEventName()) {
            case "f(x)":
                // An empty key starts a new fragment. A default VFormula with an empty parameter
                // list is passed as text to the choose-type dialog, whose answer arrives as
                // formulacb_choosetype.
                if (StringUtils.isEmpty(key)) {
                    v = new VFormula();
                    paramList = new ParamList();
                    v.initParam(paramList);
                    this.showVPanel("chooseVType", (String) null, v.toString());
                } else if (key.startsWith("formula_fx_")) {
                    Map<String, String> dataMap = new HashMap(2);
                    if (StringUtils.isNotEmpty(this.getPageCache().get("radiogroupfield"))) {
                        dataMap.put("radiogroupfield", this.getPageCache().get("radiogroupfield"));
                    }

                    dataMap.put(key, this.getPageCache().get(key));
                    this.showVPanel("formula_fx_", key, dataMap);
                } else if (key.startsWith("getratelacb")) {
                    this.showVPanel("getratelacb", key, this.getPageCache().get(key));
                } else if (key.startsWith("espformulacb")) {
                    this.showVPanel("espformulacb", key, this.getPageCache().get(key));
                } else if (key.startsWith("formula_temp_")) {
                    this.showVPanel("formula_temp_", key, this.getPageCache().get(key));
                }
                break;
            case "getRate":
                this.showVPanel("getratelacb", "getratelacb", (String) null);
                break;
            case "esp":
                this.showVPanel("espformulacb", "espformulacb", (String) null);
                break;
            case "getText":
                String text = e.getEventArgs();
                Map<String, String> maps = Maps.newHashMap();
                String formula;
                // A validation error clears both request flags before it is rethrown, so the next
                // getText is not treated as a save or exit request.
                try {
                    formula = this.getFormula(text, maps);
                } catch (RuntimeException ex) {
                    this.getPageCache().remove("isActionSave");
                    this.getPageCache().remove("getNewFormudata");
                    throw ex;
                }
                Object isActionSave = this.getPageCache().get("isActionSave");
                Object getNewFormudata = this.getPageCache().get("getNewFormudata");
                // The save path logs the outcome. The first successful save of an ADDNEW form is
                // logged as an add, and later saves, marked by isfirstSave, are logged as updates.
                // A failure is logged only if nothing has been saved yet, and isSaved is then set
                // to "false".
                if (isActionSave != null && Boolean.parseBoolean(isActionSave.toString())) {
                    String logicNumber = this.getModel().getValue("logic_number").toString();
                    String logicName = this.getModel().getValue("logic_name").toString();
                    if (this.actionSave(formula).booleanValue()) {
                        this.getPageCache().put("oldformuldata", formula);
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleConfigPlugin_3",
                                "fi-bcm-formplugin", new Object[0]));
                        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                                && this.getPageCache().get("isfirstSave") == null) {
                            this.writeOperationLog(getOperationAddSave(), logicNumber, logicName, getOperationStstusSuccess());
                        } else {
                            this.writeOperationLog(getOperationUpdataSave(), logicNumber, logicName, getOperationStstusSuccess());
                        }

                        this.getPageCache().remove("ismodifer");
                        this.getPageCache().put("isSaved", "true");
                        this.getPageCache().put("isfirstSave", "false");
                    } else if (this.getPageCache().get("isSaved") == null) {
                        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                                && this.getPageCache().get("isfirstSave") == null) {
                            this.writeOperationLog(getOperationAddSave(), logicNumber, logicName, getOperationStstusFail());
                        } else {
                            this.writeOperationLog(getOperationUpdataSave(), logicNumber, logicName, getOperationStstusFail());
                        }

                        this.getPageCache().put("isSaved", "false");
                    }
                } else if (getNewFormudata != null && Boolean.parseBoolean(getNewFormudata.toString())) {
                    // The exit path closes when the formula and oldformuldata are both empty or
                    // are equal. Otherwise it asks whether to save, and that reply goes to
                    // confirmCallBack.
                    String oldforwula = this.getPageCache().get("oldformuldata");
                    if (StringUtils.isNotEmpty(oldforwula) && StringUtils.isNotEmpty(formula)) {
                        if (!oldforwula.equals(formula)) {
                            this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "CheckedFormulaPlugin_1",
                                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("closeBeforeSave", this));
                        } else {
                            this.getView().close();
                        }
                    } else if (StringUtils.isEmpty(oldforwula) && StringUtils.isEmpty(formula)) {
                        this.getView().close();
                    } else {
                        this.getView().showConfirm(ResManager.loadKDString("当前规则未保存，是否保存？", "CheckedFormulaPlugin_1",
                                "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("closeBeforeSave", this));
                    }

                    this.getPageCache().remove("getNewFormudata");
                } else {
                    // With neither flag set, the text is a refresh request from a fragment edit.
                    // The display is rebuilt from the cache and sent back through packUpdateText.
                    String data = BizRuleConfigFormulaHelper.rebuildFormula(text, this.getPageCache());
                    CustomControl custom = this.getView().getControl("invchangeformulatext");
                    custom.setData(BizRuleConfigFormulaHelper.packUpdateText(data));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens a fragment editor, by default bcm_rulevnewformula. With a key, getRate and esp types
     * switch to their own forms, and the callback id is the key, so results reach the edit
     * branches of closedCallBack. Without a key, the callback is formulacb, espformulacb or
     * formulacb_choosetype.
     */
    private void showVPanel(String type, String key, Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rulevnewformula");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("formula", param);
        CloseCallBack closeCallBack;
        if (key != null) {
            if ("getratelacb".equals(type)) {
                formShowParameter.setFormId("bcm_rulegetrateformula");
            } else if ("espformulacb".equals(type)) {
                formShowParameter.setFormId("bcm_ruleespformula");
            } else {
                if (StringUtils.isNotEmpty(type) && type.startsWith("formula_fx_")) {
                    // When the key's second-to-last character is "_", its last character is the
                    // radio option. For a key ending in "_1" that is "1". Otherwise the option
                    // comes from the cached value in the parameter map.
                    if (key.substring(key.length() - 2, key.length() - 1).equals("_")) {
                        formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                    } else {
                        formShowParameter.setCustomParam("radiogroupfield", ((HashMap) param).get("radiogroupfield"));
                    }

                    formShowParameter.setCustomParam("formula", ((HashMap) param).get(key));
                } else if (key.startsWith("formula_temp_")) {
                    formShowParameter.setCustomParam("radiogroupfield", key.substring(key.length() - 1));
                    formShowParameter.setCustomParam("formula", param);
                }
            }

            closeCallBack = new CloseCallBack(this, key);
        } else if ("formula_fx_".equals(type)) {
            formShowParameter.setCustomParam("radiogroupfield", this.getPageCache().get("radiogroupfield"));
            closeCallBack = new CloseCallBack(this, "formulacb");
        } else if ("espformulacb".equals(type)) {
            formShowParameter.setFormId("bcm_ruleespformula");
            closeCallBack = new CloseCallBack(this, "espformulacb");
        } else {
            formShowParameter.setFormId("bcm_choosevtype");
            closeCallBack = new CloseCallBack(this, "formulacb_choosetype");
        }

        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds one condition per grid row in row order, each tagged with the model id, for
     * actionSave.
     */
    private List<BizRuleIfCondition> generateCondition() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<BizRuleIfCondition> bizRuleIfConditions = new ArrayList();

        for (DynamicObject dynamicObject : entryEntity) {
            BizRuleIfCondition bizRuleIfCondition = BizRuleIfCondition.transferFromDynamicObject(dynamicObject);
            bizRuleIfCondition.setModelId(this.getModelId());
            bizRuleIfConditions.add(bizRuleIfCondition);
        }

        return bizRuleIfConditions;
    }

    /**
     * Builds one scope per scope row in row order for actionSave, using the model id.
     */
    private List<BizRuleScope> generateScope() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1");
        List<BizRuleScope> bizRuleScopes = new ArrayList();

        for (DynamicObject dynamicObject : entryEntity) {
            BizRuleScope bizRuleScope = BizRuleScope.transferFromDynamicObject(dynamicObject, this.getModelId());
            bizRuleScopes.add(bizRuleScope);
        }

        return bizRuleScopes;
    }

    /**
     * Gives the logic number back to the code rule when isSaved is absent or "false". Entries
     * loaded for editing set isSaved to "true" on open, so their numbers are kept. The pageId
     * parameter, when present, becomes the parent page id.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if ("false".equals(this.getPageCache().get("isSaved")) || this.getPageCache().get("isSaved") == null) {
            CodeRuleUtil.recycleCodeRuleNumber("bcm_bizruleentityconfig", "number", (String) this.getFormCustomParam("number"),
                    this.getModel().getValue("logic_number").toString());
        }

        if (this.getFormCustomParam("pageId") != null) {
            this.getView().getFormShowParameter().setParentPageId((String) this.getFormCustomParam("pageId"));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        CustomControl custom;
        switch (callBackId) {
            case "closeBeforeSave":
                // A yes answer repeats the save button's checks and starts the same text round
                // trip with isActionSave set. The save path in customEvent does not close the view
                // itself. A no answer closes at once.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    String msg = BizRuleUtil.vailadBizRuleNumber(this.getModel().getValue("logic_number").toString());
                    if (!StringUtils.isEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        return;
                    }

                    if (this.checkNull()) {
                        custom = this.getView().getControl("invchangeformulatext");
                        this.getPageCache().put("isActionSave", "true");
                        custom.setData(BizRuleConfigFormulaHelper.packGetText());
                    }
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }
}
