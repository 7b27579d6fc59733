/*
 * Drives the editor form for an inner trade paper template. It loads a saved template by id or
 * builds a new one from the form's custom parameters, keeps the template model and the spreadsheet
 * model in the page cache, and shows them on two tabs: the sheet style and the extension field
 * area. A mutex keyed by template id guards editing, and a page-cache flag tracks unsaved changes.
 * Toolbar buttons open modal sub-forms whose results come back through closedCallBack and are
 * written into the model. Saving, and leaving the style tab, both ask the client for its spread
 * JSON and continue in actionSave or syncStyle2Model.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.handle.PaperViewSwitchers;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * description: inner trade
 *
 */
public class InnerTradeTemplatePlugin extends AbstractPaperTemplate {

    // 页签标记
    private static final String TAB_VIEW = "tabview";
    // 页签底稿样式
    private static final String TAB_VIEW_STYLE = "tab_style";
    // 页签维度及成员
    private static final String TAB_VIEW_FIELD = "tab_field";
    // 非模态表单互斥服务打开的旧页面标记
    private static final String PAGE_CACHE_OLD_MUTEX_KEY = "page_cache_oldMutexKey";
    // 是否锁定
    private static final String PAGE_CACHE_LOCKED = "page_cache_locked";
    // 是否修改未保存
    private static final String IS_MODIFY = "is_modify";

    /**
     * formula name
     */
    private static final String[] formulaNumbers = new String[]{"newrptinfo"};


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * registerListener
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Besides the toolbar, select events of the tabview control are routed to topTabSelected.
        // initSpreadListener attaches the before and after handlers for cell edits and for row and
        // column changes.
        super.registerListener(e);
        //itemclick
        this.addItemClickListeners("toolbarap");
        // tab切换事件
        Tab topTab = this.getControl(TAB_VIEW);
        topTab.addTabSelectListener(this::topTabSelected);
        initSpreadListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters here. loadData fills the cached template model that the view switch and
        // mutexControl read, and mutexControl builds its lock key from the template id. The
        // modified flag is reset last so that loading never counts as an unsaved edit.
        super.afterCreateNewData(e);
        registerFormula();
        loadData();
        buildTabView();
        new PaperViewSwitchers().switchView(TAB_VIEW_STYLE, this, SPREAD_KEY, false);
        mutexControl();
        setModified(false);

        // A template already referenced by any bcm_intrreportentity row has its save button
        // disabled. Because this is an if/else, the read custom parameter is only checked when no
        // such record exists, so at most one tip is shown.
        if (checkIsExistReportRecordByTemplateId(getTemplateModel().getId())) {
            getView().showTipNotification(ResManager.loadKDString("当前模板存在编制记录无法编辑保存，如需修改请先整表重置。", "InnerTradeTemplatePlugin_20", "fi-bcm-formplugin", new Object[0]));
            getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
        } else if (this.getFormCustomParam("read") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前模板只有查询权限，无法编辑保存。", "InnerTradeTemplatePlugin_19", "fi-bcm-formplugin", new Object[0]));
            getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
        }
    }

    /**
     * Clears the spread and template references held by the plugin. It then either loads the
     * stored template or assembles a new model from the custom parameters. The template_id
     * parameter is preferred over id, and whichever is used must hold a Long for the cast to
     * succeed. Removing KEY_SPREAD_MODEL afterwards keeps a spread model from an earlier load out
     * of the page cache.
     */
    private void loadData() {
        //清除
        this.spread = null;
        this.template = null;
        //判断是否是新增
        if (LongUtil.isvalidLong(this.getFormCustomParam("template_id")) || LongUtil.isvalidLong(this.getFormCustomParam("id"))) {
            Long templateId = Objects.nonNull(this.getFormCustomParam("template_id")) ? (Long) this.getFormCustomParam("template_id") : (Long) this.getFormCustomParam("id");
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
            InnerTradeTemplateModel templateModel = (constructTemplateModel(template));
            this.cacheTemplateModel(templateModel);
        } else {
            this.buildFromCusParameter();
        }
        getPageCache().remove("KEY_SPREAD_MODEL");
    }


    /**
     * Wraps loadDynaObj2Model so that the load path in loadData ends in an
     * InnerTradeTemplateModel, which the rest of the plugin casts to.
     */
    private InnerTradeTemplateModel constructTemplateModel(DynamicObject dyna) {
        InnerTradeTemplateModel template = new InnerTradeTemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * build Tab View
     */
    private void buildTabView() {
        // 父控件类型
        TabAp tabap = new TabAp();
        // Builds the tab metadata at runtime: a TabAp keyed tabview, with one TabPageAp per pair
        // in insertion order, so the style tab comes first. updateControlMetadata then sends this
        // definition to the client. The page keys must stay equal to TAB_VIEW_STYLE and
        // TAB_VIEW_FIELD, because every view check in the plugin compares against them.
        tabap.setKey(TAB_VIEW);
        tabap.setGrow(0);

        PairList<String, String> tabs = new PairList<>();
        tabs.addPair(TAB_VIEW_STYLE, ResManager.loadKDString("底稿表样", "InnerTradeTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair(TAB_VIEW_FIELD, ResManager.loadKDString("维度及成员", "InnerTradeTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]));
        tabs.forEach(p -> {
            // 页签
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });
        //创建根元数据对象
        Map<String, Object> features = tabap.createControl();
        //更新元数据
        getView().updateControlMetadata(TAB_VIEW, features);
    }

    private void mutexControl() {
        // Decides whether this page may edit. If global parameter P001 is off, the holder key is
        // set to "P001", which makes success true without requesting any lock. Otherwise, on first
        // entry (neither locked nor holder cached) it requests the mutex, and on later entries it
        // trusts the cache: a holder present means success, while locked alone means failure. On
        // failure the edit buttons are disabled, the whole spread toolbar is locked and every
        // sheet cell is locked.
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, "P001");
        }
        String locked = getPageCache().get(PAGE_CACHE_LOCKED);
        String mutexKey = getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        boolean success;
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            success = mutexKey != null;
        }
        if (!success) {
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), SPREAD_KEY, true);
            lockSheet();
        }
    }

    /**
     * Description:  获取互斥锁
     *
     * @return
     */
    private boolean requestMutex() {
        // The lock key is "MutexLock_PaperTemplate_" plus the template id under entity
        // bcm_templateentity, so all pages on the same template compete for one lock. On refusal
        // the page records locked=true and, when the holder's info is found, shows the holder's
        // user name for 3000 ms. On success it stores this page id as holder, so
        // releaseOldMutexLock knows to release.
        String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = "MutexLock_PaperTemplate_" + getTemplateModel().getId();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!mutex) {
            getPageCache().put(PAGE_CACHE_LOCKED, "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "InnerTradeTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, this.getView().getPageId());
        }
        return mutex;
    }

    @Override
    public void pageRelease(EventObject e) {
        releaseOldMutexLock();
    }

    private void releaseOldMutexLock() {
        // Only a page that cached a holder entry calls release. A page that was refused the lock
        // stores no holder in requestMutex, so it releases nothing.
        String mutexHolder = getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]);
            String mutexKey = "MutexLock_PaperTemplate_" + getTemplateModel().getId();
            MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
        }
    }

    /**
     * Locks the range from cell (0,0) over the sheet's maximum row and column counts. Together
     * with the disabled toolbar, this leaves the sheet view-only.
     */
    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), SPREAD_KEY).lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    private void lockToolbar(boolean isLock) {
        // isLock is passed straight to setEnable, so false disables these seven buttons.
        // btn_refresh and btn_close are not listed and stay usable.
        getView().setEnable(isLock, "btn_save", "btn_baseinfo", "btn_explain", "btn_filed_area", "btn_formula_setting", "btn_entryset", "btn_check_setting");
    }

    /**
     * Overrides the inherited push so that every call goes through forcePushCache.
     */
    @Override
    public void pushCache() {
        // 强制刷新缓存
        forcePushCache();
    }

    private void topTabSelected(TabSelectEvent tabSelectEvent) {
        // Leaving the style tab takes two steps. The cached tab key is checked, not the event's
        // target tab. If it is tab_style, the client is asked for its spread JSON with
        // invokeAction naming syncStyle2Model, which stores the style and only then switches to
        // the tab now current on the control. The early return keeps the switch from happening
        // before the style is stored.
        String tabKey = tabSelectEvent.getTabKey();
        //如果tab标签页从底稿表样切换to其他标签页，同步一下当前面的样式信息到后台，
        if ("tab_style".equals(this.getCurrentViewTabKey())) {
            this.getSpreadModel();
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");
            params.put("invokemethod", "syncStyle2Model");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
            return;
        }
        // Any other transition switches directly. When save was clicked on a non-style tab,
        // beforeItemClick set dosave and activated the style tab; when that switch reaches here it
        // triggers the save. The flag is then removed so later tab changes do not save again.
        new PaperViewSwitchers().switchView(tabKey, this, SPREAD_KEY, false);
        //切到底稿样式页面，触发保存
        if (isTrueFlagInCache("dosave")) {
            invokeSaveEvent();
        }
        getPageCache().remove("dosave");
    }

    public void syncStyle2Model(String spreadJson) {
        // Receives the JSON requested in topTabSelected, whose invokemethod value is this method's
        // name, so renaming one needs the other renamed too. The style is stored in the model and
        // cached before the switch. getCurrentTab makes the switch follow whichever tab the user
        // picked.
        this.getTemplateModel().setSpreadJson(spreadJson);
        cacheTemplateModel();
        Tab reportTab = this.getControl(TAB_VIEW);
        new PaperViewSwitchers().switchView(reportTab.getCurrentTab(), this, SPREAD_KEY, false);
    }

    private void initSpreadListener() {
        //当值更新后的函数回调
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (NotifyEvent e) -> {
            // After a cell value changes on the style tab, a null or empty value also drops the
            // cell's formula, so clearing a cell on the client removes its server-side formula.
            // Any change there marks the page modified. Changes on the field tab are ignored by
            // this handler.
            Cell cell = (Cell) e.getSource();
            if (isIncludeViewsOnCurrView(TAB_VIEW_STYLE)) {
                if (Objects.isNull(cell.getValue()) || StringUtils.isEmpty(cell.getValue().toString())) {
                    cell.setFormula(null);
                }
                setModified(true);
            }
        });
        // 选择成员
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, (NotifyEvent e) -> {
            // Before a batch update on the field tab, each posted entry carries r, c and v. The
            // distinct non-null v texts are looked up in one query as extension field names under
            // the template's merge node. An entry with null v clears the cell value and all user
            // objects. A matching name rewrites the cell with fieldId (the bcm_extmodelfield id),
            // number and name. An unmatched name leaves the cell as it was.
            if (isIncludeViewsOnCurrView(TAB_VIEW_FIELD)) {
                SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
                List<LinkedHashMap<String, Object>> values = data.getValues();
                Set<String> fieldNameSet = new HashSet<>(16);
                for (LinkedHashMap<String, Object> map : values) {
                    Object v = map.get("v");
                    if (Objects.nonNull(v)) {
                        fieldNameSet.add(v.toString());
                    }
                }
                Map<String, DynamicObject> fieldNameMap = new HashMap<>(16);
                if (!fieldNameSet.isEmpty()) {
                    QFilter qFilter = new QFilter("extmodelid", "=", getTemplateModel().getMergeNode());
                    qFilter.and("extfield.name", "in", fieldNameSet);
                    Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                            "id,extfield.id,extfield.number,extfield.name", qFilter.toArray());
                    for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
                        DynamicObject fieldDy = entry.getValue();
                        // If two rows share one name, the later one overwrites the earlier in this
                        // map, so each name resolves to a single field.
                        fieldNameMap.put(fieldDy.getString("extfield.name"), fieldDy);
                    }
                }
                for (LinkedHashMap<String, Object> map : values) {
                    Object v = map.get("v");
                    Cell cell = this.getEffectiveSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
                    if (Objects.isNull(v)) {
                        cell.setValue(null);
                        cell.clearAllUserObject();
                    } else {
                        DynamicObject fieldDy = fieldNameMap.get(v.toString());
                        if (Objects.nonNull(fieldDy)) {
                            cell.clearAllUserObject();
                            cell.setValue(fieldDy.getString("extfield.name"));
                            cell.setUserObject("fieldId", fieldDy.getLong("id"));
                            cell.setUserObject("number", fieldDy.getString("extfield.number"));
                            cell.setUserObject("name", fieldDy.getString("extfield.name"));
                        }
                    }
                }
                // Rebuilding the field entries right away keeps paperTemplateField in step with
                // the cells after every batch.
                setModified(true);
                updateTemplateModelField();
            }
        });
        // BEFORE ADD_ROW
        this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        // BEFORE REMOVE_ROW
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        // BEFORE ADD_COL
        this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        // BEFORE REMOVE_COL
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        // for multi sync
        this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        // These after handlers, together with the ADD_ROW one, replay each executed change on the
        // client control and shift the cached field area. operationCheck runs before the same four
        // row and column actions and may cancel column changes. Pasted copied cells use the same
        // after handler.
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }


    /**
     * Reads the tab control's own current tab, not the tab key cached in the page. Returns true
     * when it equals any given key, and false when no keys are passed.
     */
    private boolean isIncludeViewsOnCurrView(String... views) {
        Tab tab = this.getControl(TAB_VIEW);
        String currView = tab.getCurrentTab();
        for (String view : views) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Save, formula editing and the style-sync step all key off this cached value rather than the
     * tab control.
     */
    private String getCurrentViewTabKey() {
        return getPageCache().get("tab_current_key");
    }

    private void buildFromCusParameter() {
        // Fills the model for a new template from the form's custom parameters. Each id parameter
        // is applied only when LongUtil.isvalidLong accepts it, and is then cast to Long; model
        // and scenario ids are also mirrored into the page cache as strings. The catalog record is
        // loaded for its name and longnumber, and the template type is derived from that
        // longnumber. Name and number are copied only when present, so absent values leave the
        // model as it was.
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();

        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            templateModel.setModelId(modelId);
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }

        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"))) {
            Long scenarioId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");
            templateModel.setScenario(scenarioId);
            getPageCache().put("KEY_SCENARIO_ID", String.valueOf(scenarioId));
        }

        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("templatecatalog"))) {
            Long catalogId = (Long) this.getView().getFormShowParameter().getCustomParam("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(catalogId, catalog.getDataEntityNumber());
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }

        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("permclass"))) {
            Long permClassId = (Long) this.getView().getFormShowParameter().getCustomParam("permclass");
            templateModel.setPermClass(permClassId);
        }
        if (Objects.nonNull(name)) {
            templateModel.setName(name);
        }
        if (Objects.nonNull(number)) {
            templateModel.setNumber(number);
        }
        this.cacheTemplateModel(templateModel);

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Saving only works from the style tab. Clicking save elsewhere activates that tab and
        // leaves a dosave flag, and topTabSelected performs the save when the switch arrives.
        // itemClick still runs for this click, but handleSaveEvent only sends a request if the
        // cached tab key already reads tab_style.
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_save") && !TAB_VIEW_STYLE.equals(this.getCurrentViewTabKey())) {
            Tab tab = this.getControl(TAB_VIEW);
            tab.activeTab(TAB_VIEW_STYLE);
            cacheTrueOrFalseFlag("dosave", true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // dispatch btn event
        switch (key) {
            // 维度及成员，判断是否有扩展数据维度
            case "btn_filed_area":
                if (checkIsExistExtDimension(getModelId(), true)) {
                    openFormPage("bcm_papertpl_datamodel");
                }
                break;
            case "btn_formula_setting":
                openFormPage("bcm_papertpl_fieldlist");
                break;
            case "btn_check_setting":
                openFormPage("bcm_mffunctionset");
                break;
            case "btn_explain":
                openFormPage("explain_setting");
                break;
            case "btn_baseinfo":
                openFormPage("baseinfo_setting");
                break;
            case "btn_save":
                // checkPerm runs before the save request. The save itself finishes later in
                // actionSave, once the client returns its spread JSON.
                checkPerm("btn_modify", "bcm_papertemplatelist");
                handleSaveEvent();
                break;
            case "btn_entryset":
                openAdjSettingListPage();
                break;
            case "btn_refresh":
                // With no pending changes, refresh does nothing here. With changes, the user is
                // asked to confirm, and the reload happens in confirmCallBack. Close skips the
                // prompt and closes at once when nothing is modified.
                checkIsModified(key);
                break;
            case "btn_close":
                if (!checkIsModified(key)) {
                    getView().close();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Looks up the btn_modify entry for bcm_papertemplatelist in the cached permission items. A
     * missing entry, or a value with fewer than two @-separated parts, grants permission.
     * Otherwise both parts go to BcmBasePluginUtil.checkPermission with the app id, after BGMD is
     * mapped to EB. A result of 0 denies unless the user has root permission on the model; any
     * other result grants. Example: "a@b" checks with a and b, while "a" alone returns true.
     */
    public boolean checkPermModify() {
        String opkey = "btn_modify";
        String entityId = "bcm_papertemplatelist";
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map != null && map.get(opkey) != null) {
            String[] perm = map.get(opkey).split("@");
            if (perm.length < 2) {
                return true;
            }
            String bizAppId = this.getBizAppId();
            if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
                bizAppId = ApplicationTypeEnum.EB.appnum;
            }
            int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]);
            if (is == 0) {
                if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }
        return true;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes answers act. reset_filed_area removes the area from the spread's area manager
        // using both halves of areaPoint, so areaPoint must be non-null and contain a colon. It
        // then clears areaPoint, caches both models, redraws the current tab and reopens the data
        // model form. btn_refresh reloads the template, dropping unsaved edits, and btn_close
        // closes the view.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 点击确定清除维度及成员页签数据
            if ("reset_filed_area".equals(callBackId)) {
                String areaPoint = this.getTemplateModel().getAreaPoint();
                String[] point = areaPoint.split(":");
                this.getSpreadModel().getAreaManager().removeArea(new PositionInfo(point[0], point[1]));
                this.getTemplateModel().setAreaPoint(null);
                this.cacheTemplateModel();
                this.cacheSpreadModel();
                new PaperViewSwitchers().switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                // 切换到数据模型设置
                this.openFormPage("bcm_papertpl_datamodel");
            } else if ("btn_refresh".equals(callBackId)) {
                loadData();
                new PaperViewSwitchers().switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                setModified(false);
            } else if ("btn_close".equals(callBackId)) {
                getView().close();
            }
        }
    }

    /**
     * Takes the part before the colon of the selector rectangle: "C5:F9" gives "C5", and a string
     * without a colon is returned whole.
     */
    private String getCurrentSelectAreaPointStart() {
        String selectorRect = this.getSelectorRect();
        return selectorRect.split(":")[0];
    }

    private void openAdjSettingListPage() {
        // The child page id is this page id followed by the template id. If the main view already
        // holds that page and this form has a parent, the existing tab is activated instead of a
        // new one being opened. Otherwise a new main tab in _submaintab_ is shown from the parent
        // when there is one, else from this view. Ids are passed as strings, and noModify follows
        // the same three conditions as in openFormPage.
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = this.getView().getPageId() + templateModel.getId();
        //查看该页面是否已经打开过，如果打开过，直接激活
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjsettinglist");
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", getModelId() + "");
            param.setCustomParam("scenario", templateModel.getScenario() + "");
            param.setCustomParam("templateid", templateModel.getId() + "");
            param.setCustomParam("templatenumber", templateModel.getNumber());
            // 当前无维护权限时，传递noModify
            if (!checkPermModify() || this.checkIsExistReportRecordByTemplateId(templateModel.getId()) || this.getFormCustomParam("read") != null) {
                param.setCustomParam("noModify", "true");
            }
            param.setCaption(ResManager.loadKDString("分录设置", "InnerTradeTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    private void openFormPage(String formName) {
        // Shared opener for the modal sub-forms. The form id defaults to bcm_papertemplate, which
        // explain_setting and baseinfo_setting keep, while the other cases replace it with
        // formName. Every path that reaches the end gets the same noModify rule and a close
        // callback whose action id is formName, which closedCallBack switches on.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        Map<String, Object> params;

        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();

        switch (formName) {
            case "bcm_papertpl_fieldlist":
                formShowParameter.setFormId(formName);
                formShowParameter.setRootPageId(this.getView().getPageId());
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCaption(ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                // The field entry list is passed byte-serialized, and the edited list comes back
                // under the formula key of the fieldlist callback.
                List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
                formShowParameter.setCustomParam("paperTemplateField", ObjectSerialUtil.toByteSerialized(paperTemplateField));
                formShowParameter.setCustomParam("seller", templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_papertpl_fieldlist"));
                break;
            case "explain_setting":
                params = buildBaseParams(templateModel);
                if (Objects.nonNull(templateModel.getDescription())) {
                    params.put("description", ObjectSerialUtil.toByteSerialized(templateModel.getDescription()));
                }
                params.put("explain", "isexplain");
                formShowParameter.setCustomParams(params);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "InnerTradeTemplatePlugin_7", "fi-bcm-formplugin", new Object[0]));
                break;
            case "baseinfo_setting":
                params = buildBaseParams(templateModel);
                formShowParameter.setCustomParams(params);
                // exist is true when no other template, meaning one with a different id, shares
                // this template's group.
                QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
                QFilter filter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("bcm_papertemplate", filters);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("exist", !flag);
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = new HashMap<>();
                dataModelInfo.put("mergenode", templateModel.getMergeNode());
                dataModelInfo.put("seller", templateModel.getSeller());
                dataModelInfo.put("purchaser", templateModel.getPurchaser());
                // The data model form receives both the current selection's start cell and the
                // previous area's start cell, or "" when there is no area, so the new area begins
                // wherever the user has selected.
                dataModelInfo.put("newAreaPointStart", this.getCurrentSelectAreaPointStart());
                dataModelInfo.put("oldAreaPointStart", templateModel.getAreaPoint() == null ? "" : templateModel.getAreaPoint().split(":")[0]);
                dataModelInfo.put("KEY_MODEL_ID", this.getModelId());
                formShowParameter.setCustomParams(dataModelInfo);
                formShowParameter.setFormId(formName);
                formShowParameter.setCaption(ResManager.loadKDString("数据模型设置", "InnerTradeTemplatePlugin_8", "fi-bcm-formplugin", new Object[0]));
                break;
            case "bcm_mffunctionset":
                // Reconciliation setup needs both seller and purchaser. If either is null or 0, a
                // tip is shown and the method returns before any form opens.
                if (Objects.isNull(templateModel.getSeller()) || Objects.isNull(templateModel.getPurchaser()) || templateModel.getSeller() == 0L || templateModel.getPurchaser() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isNotEmpty(templateModel.getMfFormula())) {
                    formShowParameter.setCustomParam("formula", templateModel.getMfFormula());
                }
                formShowParameter.setCustomParam("seller", templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                formShowParameter.setFormId(formName);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_mffunctionset"));
                break;
        }
        if (!checkPermModify() || this.checkIsExistReportRecordByTemplateId(templateModel.getId()) || this.getFormCustomParam("read") != null) {
            formShowParameter.setCustomParam("noModify", "true");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, formName);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the base parameters for the info sub-forms. templatecatalog reads
     * getTemplateCatalog().getId(), so the model must have a catalog. id and group are added only
     * when LongUtil.isvalidLong accepts them, and description only when it is non-empty.
     */
    private Map<String, Object> buildBaseParams(CommonPaperTemplateModel templateModel) {
        Map<String, Object> params = new HashMap<>(6);
        params.put("name", templateModel.getName());
        params.put("number", templateModel.getNumber());
        params.put("KEY_MODEL_ID", templateModel.getModelId());
        params.put("KEY_SCENARIO_ID", templateModel.getScenario());
        params.put("permclass", templateModel.getPermClass());
        params.put("templatecatalog", templateModel.getTemplateCatalog().getId());
        if (LongUtil.isvalidLong(templateModel.getId())) {
            params.put("id", templateModel.getId());
        }
        if (LongUtil.isvalidLong(templateModel.getGroup())) {
            params.put("group", templateModel.getGroup());
        }
        if (StringUtils.isNotEmpty(templateModel.getDescription())) {
            params.put("description", templateModel.getDescription());
        }
        return params;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each sub-form result is applied to the cached template model. A null return leaves
        // everything untouched, including the modified flag. isModify records whether this return
        // changed anything, and the flag update and forced cache push run once after the switch.
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        boolean isModify = false;
        switch (action) {
            case "bcm_papertpl_fieldlist":
                Map<String, Object> data = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                // The fieldlist form reports its own change flag under is_modify, and the page
                // stays modified if it already was. The returned formula entry is the full
                // replacement field list.
                isModify = this.isModified() || (Boolean) data.get(IS_MODIFY);
                @SuppressWarnings("unchecked")
                List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) data.get("formula");
                templateModel.setPaperTemplateField(fieldList);
                this.cacheTemplateModel(templateModel);
                break;
            case "explain_setting":
                fillBackDescInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "baseinfo_setting":
                fillBackBaseInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                Long newSeller = (Long) dataModelInfo.get("seller");
                Long newPurchaser = (Long) dataModelInfo.get("purchaser");
                Long newMergeNode = (Long) dataModelInfo.get("mergenode");
                String newAreaPointStart = (String) dataModelInfo.get("newAreaPointStart");
                //需要判断下新设置的db和cr与旧版是否相同，如果不同，则清空mfformula;
                this.clearMfFormula(templateModel, newSeller, newPurchaser);
                // These setters come after clearMfFormula, which compares against the old seller
                // and purchaser. A changed pair empties the reconciliation formula, and
                // checkFieldCanToSave then demands it again.
                templateModel.setSeller(newSeller);
                templateModel.setPurchaser(newPurchaser);
                templateModel.setMergeNode(newMergeNode);
                // setFiledArea derives the new area from the field count of the new merge node,
                // and the field tab is redrawn to show it.
                setFiledArea(templateModel, newAreaPointStart);
                new PaperViewSwitchers().switchView(TAB_VIEW_FIELD, this, SPREAD_KEY, true);
                isModify = true;
                break;
            case "spread_field_f7":
                handleReturnF7DataToCell(returnData);
                isModify = true;
                break;
            case "bcm_mffunctionset":
                // The page counts as modified only if the reconciliation formula changed or an
                // earlier edit was still unsaved.
                isModify = handleReturnMfFormula(returnData, templateModel) || this.isModified();
                break;
            case "selectFormula":
            case "setFormula":
                String formulaStr = returnData.toString();
                // Formulas referencing template.data are refused with a tip and nothing is
                // written. This return also skips the flag update and cache push at the end.
                if (formulaStr.contains("template.data")) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持金额单位设置。", "InnerTradeTemplatePlugin_23", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The formula goes into the selection's start cell of the server sheet.
                // handleCallBackFormula then writes it again and pushes it to the client as an
                // undoable set.
                int row = this.getSpreadSelector().getStartRow(), col = this.getSpreadSelector().getStartCol();
                Cell formulaCell = getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formulaStr);
                cacheSpreadModel();
                handleCallBackFormula(formulaStr);
                isModify = true;
                break;
            default:
                break;
        }
        setModified(isModify);
        this.forcePushCache();
    }

    /**
     * The area width comes from the number of bcm_extmodelfield rows for the merge node plus one,
     * offset from the start cell along its row. With 4 fields the offset is 5; if offsetAxisByCol
     * moves right by that count, the area spans 6 cells. That covers the two fixed columns plus
     * one column per field, matching the startCol + 2 .. endCol loops elsewhere. The initField
     * page-cache flag is set as well.
     */
    private void setFiledArea(CommonPaperTemplateModel templateModel, String start) {
        DynamicObject[] extModelFields = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extfield", new QFilter("extmodelid", "=", templateModel.getMergeNode()).toArray());
        String end = ExcelUtils.offsetAxisByCol(start, extModelFields.length + 1);
        String areaPoint = start + ":" + end;
        templateModel.setAreaPoint(areaPoint);
        this.cacheTemplateModel(templateModel);
        getPageCache().put("initField", "true");
    }

    /**
     * Only a non-null description is copied. The model is written to the page cache under
     * paper_template_model and also through cacheTemplateModel.
     */
    private void fillBackDescInfo(Map<String, Object> param) {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        this.getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
        this.cacheTemplateModel(templateModel);
    }

    /**
     * A null or empty result changes nothing. Catalog, model, scenario, name, number and
     * description are copied only when present. A missing permclass, however, clears the model's
     * permission class to null, so the base info form must always return it for the class to be
     * kept.
     */
    private void fillBackBaseInfo(Map<String, Object> param) {
        if (Objects.isNull(param) || param.size() == 0) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        // 模板分类
        if (Objects.nonNull(param.get("templatecatalog"))) {
            Long catalogId = (Long) param.get("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(catalogId, catalog.getDataEntityNumber());
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }
        if (Objects.nonNull(param.get("model"))) {
            Long modelId = (Long) param.get("model");
            templateModel.setModelId(modelId);
        }
        if (Objects.nonNull(param.get("scenario"))) {
            Long scenarioId = (Long) param.get("scenario");
            templateModel.setScenario(scenarioId);
        }
        if (Objects.nonNull(param.get("permclass"))) {
            Long permClassId = (Long) param.get("permclass");
            templateModel.setPermClass(permClassId);
        } else {
            templateModel.setPermClass(null);
        }
        if (Objects.nonNull(param.get("name"))) {
            String name = (String) param.get("name");
            templateModel.setName(name);
        }
        if (Objects.nonNull(param.get("number"))) {
            String number = (String) param.get("number");
            templateModel.setNumber(number);
        }
        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        this.getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
        this.cacheTemplateModel(templateModel);
    }

    protected void handleSaveEvent() {
        // Saving needs the style tab's client spread JSON, so the request is sent only while the
        // cached tab key is tab_style. From other tabs the dosave flag set in beforeItemClick
        // triggers the save after the switch.
        if (TAB_VIEW_STYLE.equals(getPageCache().get("tab_current_key"))) {
            invokeSaveEvent();
        }
    }

    private void invokeSaveEvent() {
        // Asks the client for its spread JSON. The reply comes back through invokeAction to the
        // method named in invokemethod, here actionSave.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    }

    public void actionSave(String spreadJson) {
        // Receives the client's spread JSON, copies its formulas into the server sheet, and
        // serializes the spread model into the template data. It then validates the field area,
        // which throws a KDBizException on any rule break. isNew is taken before the transaction
        // and only selects the log message. Inside a new transaction the stored row is deleted and
        // saved again from genDynamicObject, and the permission class is saved. Any exception
        // marks rollback, logs a failed save and is rethrown wrapped.
        InnerTradeTemplateModel template = (InnerTradeTemplateModel) this.getTemplateModel();
        long templateId = template.getId();
        boolean isNew = !QueryServiceHelper.exists("bcm_papertemplate", templateId);
        // 保存页面样式数据
        template.setSpreadJson(spreadJson);
        syncFrontFormulasToSpreadModel(spreadJson);
        //缓存spreadModel
        template.setData(this.getSpreadModelSerial());
        LinkedHashMap<String, String> templateFieldInfo = this.getTemplateFieldInfo();
        // 校验维度设置
        if (!checkFieldCanToSave(templateFieldInfo, template)) {
            return;
        }
        try (TXHandle th = TX.requiresNew()) {
            try {
                // New templates get version 1, the current user as creator, status "1", a fresh
                // global group id, and an effective date from the model's begin date. Existing
                // ones only get the modifier and modify time.
                if (QueryServiceHelper.exists("bcm_papertemplate", template.getId())) {
                    template.setModifierId(this.getUserId());
                    template.setModifyTime(TimeServiceHelper.now());
                } else {
                    template.setVersionNumber(new BigDecimal(1));
                    template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
                    template.setCreateTime(TimeServiceHelper.now());
                    template.setStatus("1");
                    template.setGroup(GlobalIdUtil.genGlobalLongId());
                    template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(template.getModelId()));
                }
                // 保存模板主表数据
                DynamicObject t = template.genDynamicObject();

                // 先删除旧的模板数据再保存
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});

                // Deleting and then saving by primary key rewrites the row under the same key
                // instead of updating it in place.
                BusinessDataWriter.save(t.getDataEntityType(), new DynamicObject[]{t});

                PermClassEntityHelper.savePermClass(t, ConvertUtil.convertObjToLong(this.getModelId()));
                // 重新缓存模型
                this.cacheTemplateModel(template);
                addOperationLog(isNew, true);
            } catch (Exception e) {
                th.markRollback();
                addOperationLog(isNew, false);
                throw new KDBizException(e, new ErrorCode("inner_tpl_0000", "Paper Template Save Error."));
            }
        }
        // Reached only when the transaction block ends without an exception, so the flag is
        // cleared only after a save that went through.
        setModified(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InnerTradeTemplatePlugin_9", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Maps each field cell's Excel axis to its extension member number along the area's row. With
     * start column index s and end index e it reads s+2 through e, skipping the two fixed columns
     * and any cell without a number. It returns an empty map when no area is set, and
     * checkFieldCanToSave rejects that map.
     */
    private LinkedHashMap<String, String> getTemplateFieldInfo() {
        LinkedHashMap<String, String> fieldLocationMap = new LinkedHashMap<>(16);
        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return fieldLocationMap;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        Sheet sheet = this.getEffectiveSheet();

        //前两列为固定成员列，从startCol+2开始取成员
        for (int i = startCol + 2; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String extMemberNumber = (String) cell.getUserObject("number");
            if (extMemberNumber != null) {
                fieldLocationMap.put(cell.getExcelAxis(), extMemberNumber);
            }
        }
        return fieldLocationMap;
    }

    /**
     * Every rule throws, so the method either returns true or does not return. It needs a
     * non-empty field map and a merge node, a reconciliation formula, and members numbered
     * INTR_001 and INTR_000 among the field cells. Members are then grouped by number to find
     * duplicates: if D3 and F3 both hold number X, the message lists "D3,F3". Several duplicated
     * numbers are joined with semicolons into one exception.
     */
    private boolean checkFieldCanToSave(LinkedHashMap<String, String> fieldLocationMap, InnerTradeTemplateModel templateModel) {
        Long extModelId = templateModel.getMergeNode();
        if (fieldLocationMap.isEmpty() || extModelId == null) {
            throw new KDBizException(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtil.isEmptyString(templateModel.getMfFormula())) {
            throw new KDBizException(ResManager.loadKDString("“对账设置”未设置，请设置后再保存。", "InnerTradeTemplatePlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
        if (!fieldLocationMap.containsValue("INTR_001")) {
            throw new KDBizException(ResManager.loadKDString("没有选择业务类型字段，请重新选择。", "InnerTradeTemplatePlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
        if (!fieldLocationMap.containsValue("INTR_000")) {
            throw new KDBizException(ResManager.loadKDString("没有选择差额项字段，请重新选择。", "InnerTradeTemplatePlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, List<String>> fieldMap = new HashMap<>();
        for (Map.Entry<String, String> entry : fieldLocationMap.entrySet()) {
            List<String> locationList = fieldMap.get(entry.getValue());
            if (locationList != null) {
                locationList.add(entry.getKey());
            } else {
                locationList = new ArrayList<>(10);
                locationList.add(entry.getKey());
                fieldMap.put(entry.getValue(), locationList);
            }
        }
        List<String> msg = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                msg.add(String.format(ResManager.loadKDString("%s存在相同成员。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]), String.join(",", entry.getValue())));
            }
        }
        if (!msg.isEmpty()) {
            throw new KDBizException(String.join(";", msg));
        }
        return true;
    }


    /**
     * @param row
     * @param col
     * @Description 拓展数据区域点击需要弹出拓展公式选择
     */
    public void spreadF7Click(int row, int col) {
        // Opens a single-select lookup list of bcm_extmodelfield, limited to the template's merge
        // node and ordered by number. The chosen row returns under action spread_field_f7 and is
        // written into the selection's start cell.
        Long mergeNode = getTemplateModel().getMergeNode();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId("bcm_extmodelfield");

        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        QFilter filter = new QFilter("extmodelid", "=", mergeNode);
        listShowParameter.getListFilterParameter().setFilter(filter);
        listShowParameter.getListFilterParameter().setOrderBy("number asc");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "spread_field_f7"));
        this.getView().showForm(listShowParameter);
    }

    private void handleReturnF7DataToCell(Object returnData) {
        // Only a ListSelectedRowCollection is handled, and only its first row, matching the
        // single-select list opened in spreadF7Click.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() > 0) {
                long dataModelFiledId = (long) selectedRows.get(0).getPrimaryKeyValue();
                setFiledIdToCell(dataModelFiledId);
            }
        }
    }

    private void setFiledIdToCell(long filedId) {
        // Looks the field up by id. When found, the selection's start cell gets the field name as
        // its value and fieldId, number and name as user objects, the keys the field-area loops
        // read. When not found, the cell is emptied. Either way the client cell is updated and the
        // field entry list rebuilt.
        DynamicObject dataModelFiled = QueryServiceHelper.queryOne("bcm_extmodelfield", "id,extfield.id,extfield.number,extfield.name",
                new QFilter("id", "=", filedId).toArray());
        int row = this.getSpreadSelector().getStartRow();
        int col = this.getSpreadSelector().getStartCol();
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (Objects.nonNull(dataModelFiled)) {
            cell.setValue(dataModelFiled.getString("extfield.name"));
            cell.setUserObject("fieldId", filedId);
            cell.setUserObject("number", dataModelFiled.getString("extfield.number"));
            cell.setUserObject("name", dataModelFiled.getString("extfield.name"));
        } else {
            cell.setValue(null);
            cell.getUserObject().clear();
        }

        invokeJsUpdateCellValues(row, col, dataModelFiled);
        updateTemplateModelField();
    }

    /**
     * An inline F7 pick from the spread takes the same path as a selection from the lookup list.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        long filedId = arg.getId();
        setFiledIdToCell(filedId);
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        // 下拉查找的返回值必须是List<List<Object>> , 即查询后是一行多列，而不是一列多行
        Long mergeNode = getTemplateModel().getMergeNode();
        // Matches text in name or number within the merge node, wrapping the trimmed input in the
        // caller's left and right wildcards. top is countEnd, or 20 when countEnd is 0 or less.
        // Rows are read from countStart-1, so countStart counts from 1. Each match becomes a row
        // [id, number, name], and the list goes to the client's setLookupData with the request's r
        // and c so the answer lands on the right cell.
        ORM orm = ORM.create();
        QFilter filterName = new QFilter("extfield.name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterNumber = new QFilter("extfield.number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterExtModel = new QFilter("extmodelid", "=", mergeNode);
        int top = args.getCountEnd() > 0 ? args.getCountEnd() : 20;
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bcm_extmodelfield", "id,extfield.number,extfield.name", new QFilter[]{filterName.or(filterNumber), filterExtModel}, "extfield.number", top);
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap<>();
        List<Object> arrayList = new ArrayList<>();
        for (DynamicObject object : queryCollection) {
            List<Object> arr = new ArrayList<>();
            arr.add(object.getString("id"));
            arr.add(object.getString("extfield.number"));
            arr.add(object.getString("extfield.name"));
            arrayList.add(arr);
        }
        data.put("data", arrayList);
        data.put("r", args.getR());
        data.put("c", args.getC());
        this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
    }

    private void operationCheck(NotifyEvent notifyEvent) {
        // Guards the two fixed columns of the field area. A column insert or delete whose first
        // index is startCol or startCol+1 is cancelled with a tip. With startCol 2, index 3 gives
        // 3-2=1 and is cancelled, while index 4 is allowed. Row changes, and column changes
        // outside the area, pass; with no area set, every change passes.
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);

        // 固定成员列不允许插入或删除
        EventConstant.ActionName actionname = info.getActionname();

        Integer index = info.getOperationdata().get(0);

        if ((EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) && (index >= startCol && index <= endCol)) {
            if (index - startCol < 2) {
                getView().showTipNotification(ResManager.loadKDString("固定成员列不允许插入或删除列。", "InnerTradeTemplatePlugin_24", "fi-bcm-formplugin", new Object[0]));
                notifyEvent.setCancel(true);
            }
        }
    }

    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        // Replays the executed change on the client by calling the method the info names, with the
        // affected indexes, the undo flag and status true. For pasted copied cells, copyStyle is
        // false. The field area is then shifted to match.
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        map.put("isUndo", info.isUndo());
        if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
            map.put("copyStyle", false);
        }
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(SPREAD_KEY,
                info.getMethod().getMethod(), new Object[]{map});
        syncFieldArea(info);
    }


    private void syncFieldArea(AskExcuteInfo info) {
        // Keeps the field area on the same cells after structure changes. A column change before
        // startCol shifts both ends, one inside the area moves only the end, and one after it
        // changes nothing. A row change at or above the area row moves the row. Example: area
        // columns 2..7 on row 4. Adding 2 columns at index 1 gives 4..9, removing at index 5 gives
        // 2..6, and adding a row at index 4 moves the row to 5.
        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        EventConstant.ActionName actionname = info.getActionname();
        Integer index = info.getOperationdata().get(0);
        int insertCount = info.getOperationdata().size();
        if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
            if (index < startCol) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    startCol = startCol + insertCount;
                    endCol = endCol + insertCount;
                } else {
                    startCol = startCol - 1;
                    endCol = endCol - 1;
                }

            } else if (index <= endCol) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    endCol = endCol + insertCount;
                } else {
                    endCol = endCol - 1;
                }
            }
        } else if (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname) {
            if (index <= row) {
                if (EventConstant.ActionName.ADD_ROW == actionname) {
                    row = row + insertCount;
                } else {
                    row = row - 1;
                }
            }
        }
        start = ExcelUtils.xy2Pos(startCol, row);
        end = ExcelUtils.xy2Pos(endCol, row);
        this.getTemplateModel().setAreaPoint(start + ":" + end);
        this.cacheTemplateModel();

        // Column changes can move fields within the area, so only they rebuild the field entry
        // list.
        if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
            updateTemplateModelField();
        }
    }

    private void updateTemplateModelField() {
        // Rebuilds paperTemplateField from the field row. Existing entries are found by member
        // number, so settings made earlier survive a reorder. New members get a fresh entry with
        // execute sequence 1. seq is renumbered 1, 2, 3 and so on in column order, counting only
        // cells that have a number. Both models are cached and pushed so the client sees the new
        // list.
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        Sheet sheet = this.getEffectiveSheet();
        List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
        // The map is built before the clear below because it reads the same list that clear
        // empties.
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = getFieldFormulaInfoMap(templateModel);
        // 清空维度公式信息
        paperTemplateField.clear();
        int seq = 1;
        for (int i = startCol + 2; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            Long fieldId = (Long) cell.getUserObject("fieldId");
            String number = (String) cell.getUserObject("number");
            if (number != null) {
                PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get(number);
                // 之前未设置该公式，初始化
                if (fieldEntry == null) {
                    fieldEntry = new PaperTemplateFieldEntry(templateModel);
                    fieldEntry.setExtModelField(LongUtil.toLong(fieldId));
                    fieldEntry.setExtModelFieldNumber(number);
                    fieldEntry.setExtModelId(templateModel.getMergeNode());
                    fieldEntry.setExecuteSeq(1);
                }
                fieldEntry.setSeq(seq);
                seq += 1;
                paperTemplateField.add(fieldEntry);
            }
        }
        templateModel.setPaperTemplateField(paperTemplateField);
        this.cacheTemplateModel(templateModel);
        // 更新spreadMode
        this.cacheSpreadModel();
        this.forcePushCache();
    }

    private Map<String, PaperTemplateFieldEntry> getFieldFormulaInfoMap(InnerTradeTemplateModel templateModel) {
        // Keyed by extension field number. A later entry with the same number replaces an earlier
        // one.
        List<PaperTemplateFieldEntry> fieldFormulaInfo = templateModel.getPaperTemplateField();
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
        for (PaperTemplateFieldEntry fieldEntry : fieldFormulaInfo) {
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }
        return fieldFormulaInfoMap;
    }

    private void setModified(boolean isModified) {
        // The flag is kept in the page cache under is_modify and read back by isModified.
        this.cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    private boolean isModified() {
        return this.isTrueFlagInCache(IS_MODIFY);
    }

    private boolean checkIsModified(String key) {
        // Returns true whenever there are unsaved edits, whatever the key. Only refresh and close
        // show a Yes/No confirmation, whose answer returns to confirmCallBack under the same key.
        if (isModified()) {
            if ("btn_refresh".equals(key)) {
                getView().showConfirm(ResManager.loadKDString("数据已修改，刷新会丢失修改的内容，是否确认刷新？", "InnerTradeTemplatePlugin_13", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            } else if ("btn_close".equals(key)) {
                getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "InnerTradeTemplatePlugin_14", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            }
            return true;
        }
        return false;
    }

    // 返回对账公式为空或未变化，则不进行修改
    private boolean handleReturnMfFormula(Object returnData, InnerTradeTemplateModel templateModel) {
        // The return value is expected to be a HashMap with a formula entry. Unchanged text
        // returns false and leaves the model alone. Changed text is stored, cached under
        // paper_template_model and through cacheTemplateModel, and returns true.
        if (Objects.isNull(returnData)) {
            return false;
        }
        @SuppressWarnings("all") Map<String, Object> returnMap = (HashMap) returnData;
        String formulaText = returnMap.get("formula").toString();
        String oldFormula = templateModel.getMfFormula();
        if (!Objects.equals(oldFormula, formulaText)) {
            templateModel.setMfFormula(formulaText);
            getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
            this.cacheTemplateModel(templateModel);
            return true;
        }
        return false;
    }

    //需要判断下新设置的db和cr与旧版是否相同，如果不同，则清空mfformula;
    private void clearMfFormula(InnerTradeTemplateModel templateModel, Long newSeller, Long newPurchaser) {
        // The comparison handles nulls: going from no seller to seller 5 counts as a change and
        // empties the formula, while an identical pair keeps it.
        if (!Objects.equals(templateModel.getSeller(), newSeller) || !Objects.equals(templateModel.getPurchaser(), newPurchaser)) {
            templateModel.setMfFormula("");
        }
    }

    private void addOperationLog(boolean isNew, boolean success) {
        // Logs with the number and name of the inherited template field. actionSave caches the
        // saved model before logging success.
        String operation = isNew ? this.getOperationNew() : this.getOperationEdit();
        String status = success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeOperationLog(operation, template.getNumber(), template.getName(), status);
    }

    private String getOperationNew() {
        return ResManager.loadKDString("新增模板", "InnerTradeTemplatePlugin_15", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationEdit() {
        return ResManager.loadKDString("修改模板", "InnerTradeTemplatePlugin_16", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * True when any bcm_intrreportentity row points to the template. This disables saving on open
     * and sets noModify on the sub-forms.
     */
    private boolean checkIsExistReportRecordByTemplateId(long templateId) {
        QFilter filter = new QFilter("papertemplate", "=", templateId);
        return QueryServiceHelper.exists("bcm_intrreportentity", filter.toArray());
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // Formula editing works only on the style tab; with no sheet or negative coordinates the
        // method returns silently. An empty formula opens the picker. Otherwise characters in the
        // Unicode \p{C} category, such as zero-width spaces, are stripped before parsing, and any
        // parse or editor failure becomes a generic formula error.
        String tab = getCurrentViewTabKey();
        if (!TAB_VIEW_STYLE.equals(tab)) {
            getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑，请在底稿表样页签进行公式编辑。", "InnerTradeTemplatePlugin_21", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (this.getEffectiveSheet() == null || row < 0 || col < 0) {
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        String formula = cell.getFormula();
        if (StringUtils.isEmpty(formula)) {
            //展示公式列表
            showFormulaList(formula);
        } else {
            try {
                //去掉零宽字符
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);
                openFormulaEdit(e, formula);
            } catch (Exception ee) {
                throw new KDBizException(ResManager.loadKDString("公式解析错误。", "InnerTradeTemplatePlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void registerFormula() {
        // Sends custom formula definitions to the client spread, one call per registered formula.
        // Only newrptinfo passes the filter. Its definition carries its argument count, return
        // type 1, an optional minArgs, and a description with its name and parameters. The model's
        // dimensions are loaded first for the dimension-based description.
        QFilter qf = new QFilter("model", "=", getModelId());
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension", "name,shortnumber", new QFilter[]{qf});
        int dimCount = dcs.length;
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            // 仅注册newrptinfo自定义公式
            if (!f.getNumber().equalsIgnoreCase("newrptinfo")) {
                continue;
            }
            Map<String, Object> formula = new HashMap<>();
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            // 最小参数
            if (f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }
            // 公式弹出
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            if ("v".equalsIgnoreCase(f.getNumber())) {
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dimCount);
                List<Map<String, String>> params = new ArrayList<>(dimCount);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dimension : dcs) {
                    sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getLocaleString("name")).append("  ");
                }
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formula));
        }

    }

    /**
     * 展示公式列表
     */
    public void showFormulaList(String formula) {
        // Opens the picker limited to the numbers in formulaNumbers, joined with commas, and
        // passes the current text as txtadvance. The choice returns as selectFormula, which
        // closedCallBack handles the same way as setFormula.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("filter", org.apache.poi.util.StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void openFormulaEdit(Expression e, String formula) {
        // A top-level binary operation, such as A+B, is edited in the picker. A function known to
        // FormulaConfig, compared case-insensitively, opens its guide page with the formula
        // lowercased. Unknown functions and all other expressions fall back to the picker.
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
                    .anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            //如果是公式无效，也弹出公式列表
            if (exitformula) {
                //打开公式详情
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                //公式向导需要改成小写
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } else {
                showFormulaList(formula);
            }

        } else {
            showFormulaList(formula);
        }
    }


    // 处理回写的公式
    private void handleCallBackFormula(String returnData) {
        // Stores the formula on the server cell at the selector's start, then pushes the same row,
        // column and text to the client with isUndo true.
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), SPREAD_KEY,
                Lists.newArrayList(formula));
    }

    private void syncFrontFormulasToSpreadModel(String spreadJson) {
        // Walks the uncompressed client JSON from sheets to data, dataTable, row and cell, where
        // row and cell keys are numeric indexes. Each non-null formula is copied onto the
        // effective server sheet at that row and column, and missing levels are skipped. Cells
        // without a formula in the JSON keep whatever formula the server sheet had. The spread
        // model is cached before actionSave serializes it.
        String frontJson = JsonSerializerUtil.uncompress(spreadJson);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(frontJson);
        JSONObject sheets = (JSONObject) obj.get("sheets");
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Object data = ((JSONObject) value).get("data");
            if (data == null) {
                continue;
            }
            Object datatable = ((JSONObject) data).get("dataTable");
            if (datatable == null) {
                continue;
            }
            for (Map.Entry<String, Object> row : ((JSONObject) datatable).entrySet()) {
                if (row == null) {
                    continue;
                }
                for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                    if (cell == null) {
                        continue;
                    }
                    if (cell.getValue() instanceof JSONObject && ((JSONObject) cell.getValue()).containsKey("formula")) {
                        Object formulaObj = ((JSONObject) cell.getValue()).get("formula");
                        if (formulaObj != null) {
                            getEffectiveSheet().getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey())).setFormula(formulaObj.toString());
                        }
                    }
                }
            }
        }
        this.cacheSpreadModel();
    }


}
