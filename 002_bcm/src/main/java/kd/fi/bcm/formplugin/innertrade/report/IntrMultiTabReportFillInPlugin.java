/*
 * Runs an editable spreadsheet form for intercompany trade worksheets, with one tab per
 * combination of entity, template, scenario, year, period and currency. Tab state lives in an
 * IntrReportTabManager that is memoized per instance and written back to the page cache through
 * cacheService. The sheet model currently shown is kept separately under INTR_SM_CACHE_KEY. Saving
 * takes two steps: invokeSaveSpreadJsonEvent asks the client for its JSON, the client calls
 * actionSaveSpreadJson, and afterSaveAction then resumes whatever page-cache flag was set before
 * the save (close, switch, quit, notify or generate). Report status and a mutex lock together
 * decide which buttons show and which cells stay editable.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.yzjservicehelper.MessageBcmServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportCacheService;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportPostmanByTemplate;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabManager;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description:内部交易填报底稿处理
 */
public class IntrMultiTabReportFillInPlugin extends SpreadBasePlugin implements IIncreaseReportTab, ISpreadModelSupplier {

    /**
     * Control key of the spreadsheet. getSpreadKey and the direct SpreadClientInvoker calls both
     * use it, so they always address the same control.
     */
    protected static final String SPREAD_KEY = "report";
    protected static final String REPORT_TAB = "reporttab";
    /**
     * Custom event names the client raises to close one tab or several. CMDNAMEKEY is also sent
     * back through executeClientCommand once a tab has been dropped on the server side.
     */
    private static final String CMDNAMEKEY = "closeTab";
    private static final String CMDNAMEKEYS = "closeTabs";
    /**
     * Page-cache key holding "true" or "false". isModified reads it, and every save prompt in this
     * form depends on it.
     */
    private static final String IS_MODIFY = "is_modify";
    /**
     * Confirm callback ids read by confirmCallBack. SWITCH_TAB and CLOSE_TAB are sent as
     * "id,tabKey", and the tab key is read back from the second comma-separated part.
     */
    private static final String SWITCH_TAB = "switch_tab";
    private static final String CLOSE_TAB = "close_tab";
    private static final String FRESH_TAB = "fresh_tab";
    private static final String QUIT_VIEW = "quit_view";
    private static final String CHANGE_CONDITION = "change_condition";
    /**
     * Page-cache key for the serialized SpreadManager of the sheet on screen. It is separate from
     * the copy each tab keeps, which is only refreshed on save or load.
     */
    public static final String INTR_SM_CACHE_KEY = "intr_sm";
    /**
     * Flags set before an asynchronous save. afterSaveAction reads them to finish closing a tab,
     * switching tabs or reporting the save.
     */
    public static final String CLOSE_TAB_FLAG_KEY = "close_tab_flag";
    public static final String SWITCH_TAB_KEY = "switch_tab_key";
    public static final String SAVE_ACTION = "SAVE_ACTION";
    public static final String READ_ONLY_COLOR = "#c2c2c2";
    public static final String DEFAULT_COLOR = "#ffffff";
    /**
     * Set once the quit prompt has been answered, so that the next beforeClosed lets the close
     * through instead of prompting again.
     */
    public static final String CONFIRM_CLOSE = "confirmClose";
    /**
     * While present, actionSaveSpreadJson copies the client JSON into the tab without persisting
     * the report. It is removed after one round.
     */
    public static final String NOSAVE = "nosave";
    /**
     * Buttons that first need an open data period (checkOrgPeriodOpen). updateButtonAndSpread also
     * disables them when the tab is read-only or locked by someone else.
     */
    private static final Set<String> PERIOD_CHECK_BTNS = Sets.newHashSet("btn_save", "btn_complete", "btn_back", "btn_genadjust",
        "btn_caculate", "btn_cancel", "btn_commit", "btn_convert", "btn_reset");
    public static final String RESET_TABLE = "reset_table";
    /**
     * Outcome of a mutex request, stored in the page cache under the mutex key. initTabLock
     * compares against these same literals.
     */
    public static final String LOSE_LOCK = "loseLock";
    public static final String HAS_LOCK = "hasLock";
    public static final String GENERATE_DATA = "generate_data";

    /**
     * Prefix of the link put into notification messages; the extension report id is appended to
     * it.
     */
    private static final String RPT_LINK = UrlService.getDomainContextUrl() + "?formId=bcm_cslreportprocess&reportId=";

    /**
     * Created in initialize, so every access to the tab manager depends on initialize having run
     * first.
     */
    private IntrReportCacheService cacheService;
    /**
     * Memoized tab manager for this plugin instance. It is loaded lazily from cacheService and
     * must be written back with cacherReportTabManager after any change.
     */
    private IntrReportTabManager manager;

    /**
     * Background styles lockTable applies: grey for locked data columns, white when an editable
     * table is unlocked again.
     */
    private ImmutableMap<String, Object> READONLY_STYLE_MAP = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), READ_ONLY_COLOR);
    private Map<String, Object> DEFAULT_STYLE_MAP = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), DEFAULT_COLOR);

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Scenario, year, period and currency F7s allow only leaf members, while the entity F7 uses
     * the common selector. The cache service is bound to this page's cache.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Arrays.asList("scenario", "year", "period", "currency"), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        initSingleMemberF7(map);
        cacheService = new IntrReportCacheService(getPageCache());
    }

    /**
     * The four dimension F7s get this plugin as before-select listener, so beforeF7Select can stop
     * a condition change while edits are unsaved.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("taskcomplete", "taskcancelcomplete");
        Arrays.asList("scenario", "year", "period", "currency").forEach(item -> {
            BasedataEdit control = this.getControl(item);
            control.addBeforeF7SelectListener(this);
        });
        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener();
    }

    /**
     * Before the client applies a multi-value update, the edit is cancelled on a read-only or
     * locked tab. Otherwise the page is marked modified, and this flag later drives the save
     * prompts.
     */
    private void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            if (tab.isReadOnly() || tab.isLock()) {
                e.setCancel(true);
                return;
            }
            this.setModified(true);
        });
    }

    /**
     * Only explains why a locked cell cannot be edited. The read-only message wins over the lock
     * message, and cells locked only because of report status get no message.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tab.isReadOnly()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "IntrMultiTabReportFillInPlugin_22",
                    "fi-bcm-formplugin", new Object[0]));
        } else if (tab.isLock()) {
            getView().showTipNotification(ResManager.loadKDString("底稿已其他用户被锁定，只能查看。", "IntrMultiTabReportFillInPlugin_28",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * checkOrgPeriodOpen throws KDBizException for a closed period, so for the listed buttons the
     * switch below is never reached.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (PERIOD_CHECK_BTNS.contains(evt.getItemKey())) {
            checkOrgPeriodOpen();
        }
        switch (evt.getItemKey()) {
            // With unsaved edits the user is asked first. FRESH_TAB then either saves or reloads
            // in confirmCallBack.
            case "btn_fresh":
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                            "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), FRESH_TAB);
                    break;
                }
                loadSheetData();
                break;
            // The save finishes in a later client callback. SAVE_ACTION makes afterSaveAction hide
            // the loading mask, show success and write the log.
            case "btn_save":
                getView().showLoading(new LocaleString(
                        ResManager.loadKDString("数据保存中，请稍后...", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin", new Object[0])));
                invokeSaveSpreadJsonEvent();
                getPageCache().put(SAVE_ACTION, "true");
                break;
            // Completion needs a persisted report, so both unsaved edits and a missing report id
            // stop it with the same tip.
            case "btn_complete":
                Long reportId = getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId();
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
                            "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (reportId == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
                            "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Persists the new status, caches the tab and then refreshes button visibility and
                // cell locks for that status.
                updateReportStatus(IntrReportStatusEnum.COMPLETE.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15",
                        "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin",
                        new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                        ResManager.loadKDString("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_cancel":
                updateReportStatus(IntrReportStatusEnum.EDITING.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin",
                        new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                        ResManager.loadKDString("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_commit":
                updateReportStatus(IntrReportStatusEnum.REPORTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin",
                        new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                        ResManager.loadKDString("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_back":
                updateReportStatus(IntrReportStatusEnum.REJECTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功，底稿所生成的分录已被同步打回并删除。",
                        "IntrMultiTabReportFillInPlugin_17", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin",
                        new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                        ResManager.loadKDString("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_quit":
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                            "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), QUIT_VIEW);
                } else {
                    this.getView().close();
                }
                break;
            // With unsaved edits the sheet is saved first, and GENERATE_DATA makes afterSaveAction
            // run generateData and log it. Otherwise generation runs now.
            case "btn_caculate":
                if (isModified()) {
                    invokeSaveSpreadJsonEvent();
                    getPageCache().put(GENERATE_DATA, "true");
                } else {
                    generateData();
                    writeLog(ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin",
                            new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0])));
                }
                break;
            case "btn_convert":
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。",
                            "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                convertCurrency();
                break;
            case "btn_genadjust":
                generateAdjust();
                break;
            // A reported worksheet cannot be reset. Any other status asks for confirmation, and
            // RESET_TABLE in confirmCallBack does the reset.
            case "btn_reset":
                if (IntrReportStatusEnum.REPORTED.value.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getStatus())) {
                    getView().showTipNotification(ResManager.loadKDString("请打回底稿生成的分录后再执行整表重置。",
                            "IntrMultiTabReportFillInPlugin_24", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                showConfirm(ResManager.loadKDString("确认是否清空底稿数据且将底稿编制状态重置为未编制？",
                                "IntrMultiTabReportFillInPlugin_23", "fi-bcm-formplugin", new Object[0]),
                        RESET_TABLE);
                break;
            case "btn_linkreport":
                linkReport();
                break;
            case "btn_linkadjust":
                linkAdjust();
                break;
            case "btn_smartnotice":
                sendDiffNotice();
                break;
            default:
                break;
        }
    }

    /**
     * Needs a saved sheet and at least one selected row with both organisations filled. It opens
     * the modal notice settings form, and closedCallBack handles "smart_notice" to send the
     * messages.
     */
    private void sendDiffNotice() {
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行智能通知。",
                    "IntrMultiTabReportFillInPlugin_40", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Set<Pair<String, String>> orgs = getIntrOrgs();
        if (CollectionUtils.isEmpty(orgs)) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据行进行智能通知。",
                    "IntrMultiTabReportFillInPlugin_35", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportnotice");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The notice form is rooted at the parent page when one exists; otherwise the platform
        // default applies.
        if (this.getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setCaption(ResManager.loadKDString("通知设置", "IntrMultiTabReportFillInPlugin_39",
                "fi-bcm-formplugin", new Object[0]));
        param.setCustomParam("KEY_MODEL_ID", tab.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "smart_notice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Collects distinct (entity number, internal company number) pairs from the selected rows,
     * read from each cell's user-object "number". Multi-selections give row and rowCount, so row 5
     * with rowCount 3 reads rows 5, 6 and 7. A row missing either number is skipped, and the Set
     * merges repeats.
     */
    private Set<Pair<String, String>> getIntrOrgs() {
        SpreadSelector selector = this.getSpreadSelector();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Sheet sheet = this.getEffectiveSheet(tab.getSpreadManager());
        int orgIndex = tab.getColIndex("entity");
        int icIndex = tab.getColIndex("internalcompany");
        Set<Pair<String, String>> orgs = new HashSet<>(16);
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; i++) {
                    Object cellOrgNum = sheet.getCell(row + i, orgIndex).getUserObject().get("number");
                    Object buyOrgNum = sheet.getCell(row + i, icIndex).getUserObject().get("number");
                    if (cellOrgNum != null && buyOrgNum != null) {
                        orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
                    }
                }
            }
        } else {
            // Without a selections list the single range string is parsed instead. A blank range
            // returns an empty set, which callers treat as nothing selected.
            String rangePosition = selector.getRangePosition();
            if (StringUtils.isEmpty(rangePosition)) {
                return orgs;
            }
            RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
            // The range end is inclusive, so Y_start 4 and Y_end 6 read three rows.
            for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                Object cellOrgNum = sheet.getCell(i, orgIndex).getUserObject().get("number");
                Object buyOrgNum = sheet.getCell(i, icIndex).getUserObject().get("number");
                if (cellOrgNum != null && buyOrgNum != null) {
                    orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
                }
            }
        }
        return orgs;
    }

    /**
     * Replaces each placeholder from IntrConstant.getMessageParam with its bracketed value.
     * String.replace is literal and replaces every occurrence. A null or empty template is
     * returned unchanged.
     */
    private String getContent(String contentTemplate, String mcOrgName, String tmplName, String year, String period,
                              String icOrgName) {
        if (StringUtils.isEmpty(contentTemplate)) {
            return contentTemplate;
        }
        Map<String, String> messageParam = IntrConstant.getMessageParam();
        return contentTemplate
                .replace(messageParam.get("mcOrg"), formateParam(mcOrgName))
                .replace(messageParam.get("year"), formateParam(year))
                .replace(messageParam.get("period"), formateParam(period))
                .replace(messageParam.get("report"), formateParam(tmplName))
                .replace(messageParam.get("icOrg"), formateParam(icOrgName));
    }

    /**
     * Wraps a value in corner brackets; String.format turns null into the text "null".
     */
    private String formateParam(String value) {
        return String.format("【%s】", value);
    }

    /**
     * Only reported worksheets have generated entries, so other statuses fail at once. The
     * selected cell must lie at or after the data start row and column and hold a value. The
     * stored record for that row is then found, and bcm_rptadjust rows whose checkrecord is that
     * record's id are listed.
     */
    public void linkAdjust() {
        super.checkPerm("btn_linkadjust", this.getView().getEntityId());
        SpreadSelector selector = this.getSpreadSelector();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (!IntrReportStatusEnum.REPORTED.value.equals(tab.getStatus())) {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = this.getEffectiveSheet(tab.getSpreadManager());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        if (rowNumber < tab.getStartPoint().p1 || colNumber < tab.getStartPoint().p2 || (selectCell.getValue() == null)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        // Matches the stored worksheet row using the tab's field-to-column map and the current
        // form dimensions. A null result means the row was never saved.
        DynamicObject dynamicObject = QueryIntrDataHelper.queryRowDataByCellValue(getIntrParam(tab), row,
                tab.getFieldIndexMap());
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", tab.getModelId());
        qb.add("checkrecord", "=", dynamicObject.getLong("id"));
        DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id", qb.toArray());
        if (adjusts.size() > 0) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            List<Long> idList = adjusts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // Walks up to the bcm_apphome ancestor so the entry list opens as a main tab there. If
            // there is none, parentView ends null and the form opens from this view.
            while (parentView != null && !parentView.getEntityId().equals("bcm_apphome")) {
                parentView = parentView.getParentView();
            }
            Collections.sort(idList);
            // The page id is the hash of the result's id strings joined by "_" (ids 11 and 12 give
            // "11_12".hashCode()). The same entries reuse an already open page instead of opening
            // a second one.
            String menuPageID = String.format("innertrade_to_rptadjust_%s",
                    String.join("_", adjusts.stream().map(e -> e.getString("id")).collect(Collectors.toList())).hashCode());
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                // sendFormAction pushes the activation of the existing page to the client.
                getView().sendFormAction(childFormView);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType", "mergeView");
                parameter.setCustomParam("selectedOrgid", tab.getEntityId());
                parameter.setCustomParam("adjustStatus", 0);
                parameter.setCustomParam("modelId", tab.getModelId());
                parameter.setCustomParam("scenarioId", tab.getScenarioId());
                parameter.setCustomParam("yearId", tab.getYearId());
                parameter.setCustomParam("perioId", tab.getPeriodId());
                parameter.setCustomParam("adjustIds", idList);
                parameter.setFormId("bcm_rptadjust_list");
                parameter.setCaption(String.format(ResManager.loadKDString("联查：%s", "IntrMultiTabReportFillInPlugin_34", "fi-bcm-formplugin", new Object[0]),
                                MemberReader.findEntityMemberById(modelNumber, tab.getEntityId()).getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (parentView == null) {
                    getView().showForm(parameter);
                } else {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    getView().sendFormAction(parentView);
                }
            }
            writeLog(ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0]),
                    getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0])));
        } else {
            getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Needs a saved sheet and a valid cell in the data area. Which extension model to query
     * depends on whether the selected column is a buyer field or a seller field of the template.
     * The dimension numbers are then passed to LinkQueryUtil, and the matching report opens in
     * FormulaLinkShowForm.
     */
    public void linkReport() {
        super.checkPerm("btn_linkreport", this.getView().getEntityId());
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行联查。",
                    "IntrMultiTabReportFillInPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        SpreadSelector selector = this.getSpreadSelector();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = this.getEffectiveSheet(tab.getSpreadManager());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        if (rowNumber < tab.getStartPoint().p1 || colNumber < tab.getStartPoint().p2 || (selectCell.getValue() == null)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        QFilter qFilter = new QFilter("model", "=", tab.getModelId());
        qFilter.and("id", "=", tab.getTemplateId());
        DynamicObject intrTemplate = QueryServiceHelper.queryOne("bcm_papertemplate",
                "id,seller.id,purchaser.id,mergenode.id",
                new QFilter[]{qFilter});
        if (intrTemplate == null) {
            return;
        }
        // Stays 0 when the column belongs to neither the buyer nor the seller field list, which
        // gives the final tip.
        long extModelId = 0;
        String entityNum = "";
        String icNum = "";
        // Reverse lookup in the field-to-column map to find the field number of the selected
        // column. A column with no field, such as a label column, returns without a message.
        Optional<Map.Entry<String, Integer>> head = tab.getFieldIndexMap().entrySet().stream().filter(e -> e.getValue().equals(selectCell.getCol())).findFirst();
        if (!head.isPresent()) {
            return;
        }
        Cell entityCell = row.get(tab.getColIndex("entity"));
        Cell icCell = row.get(tab.getColIndex("internalcompany"));
        Cell typeCell = row.get(tab.getColIndex("INTR_001"));
        List<IntrField> buyerFields = QueryIntrDataHelper.queryBuyerFields(tab.getTemplateId());
        List<IntrField> sellerFields = QueryIntrDataHelper.querySellerFields(tab.getTemplateId());
        // For a buyer field the purchaser model is used and the roles swap: the row's internal
        // company becomes Entity and the row's entity becomes InternalCompany.
        if (buyerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("purchaser.id");
            entityNum = (String) icCell.getUserObject("number");
            icNum = (String) entityCell.getUserObject("number");
        } else if (sellerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("seller.id");
            entityNum = (String) entityCell.getUserObject("number");
            icNum = (String) icCell.getUserObject("number");
        }
        if (extModelId != 0) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            Map<String, String> param = new HashMap<>(16);
            param.put("Entity", entityNum);
            param.put("InternalCompany", icNum);
            param.put("Scenario", MemberReader.findScenaMemberById(modelNumber, tab.getScenarioId()).getNumber());
            param.put("Year", MemberReader.findFyMemberById(modelNumber, tab.getYearId()).getNumber());
            param.put("Period", MemberReader.findPeriodMemberById(modelNumber, tab.getPeriodId()).getNumber());
            // Currency is the one set up for that entity at the tab's year and period, not the
            // currency chosen on the form.
            DynamicObject currencyOrg = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(
                    MemberReader.findEntityMemberByNum(modelNumber, entityNum).getId(), tab.getYearId(),
                    tab.getPeriodId());
            param.put("Currency", currencyOrg.getString("number"));
            param.put("INTR_001", (String) typeCell.getValue());
            Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(tab.getModelId(), param, extModelId);
            if (linkParam == null) {
                getView().showTipNotification(ResManager.loadKDString("当前单元格未找到匹配的报表，联查失败。", "IntrMultiTabReportFillInPlugin_43",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            new FormulaLinkShowForm(this.getView(), linkParam, true).showForm();
            writeLog(ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0]),
                    getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0])));
        } else {
            getView().showTipNotification(ResManager.loadKDString("所选单元格的成员不是报表项目成员，无法联查到报表。",
                    "IntrMultiTabReportFillInPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Runs only when the model's CM012 parameter is on. A missing status row or datastatus "B"
     * throws with the entity name, which aborts the button action.
     */
    private void checkOrgPeriodOpen() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        boolean periodManage = ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM012");
        if (periodManage) {
            DynamicObject checkRows = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model.getLong("id"), entity.getString("number"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            if (checkRows == null || "B".equals(checkRows.getString("datastatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"没有打开数据期间，操作失败。", "IntrMultiTabReportFillInPlugin_16", "fi-bcm-formplugin", new Object[0]), entity.getString("name")));
            }
        }
    }

    /**
     * Dimensions are read from the stored report record rather than the form, so this acts on what
     * was last saved. Result code "0" means success, and the helper's message is shown and logged
     * in either case.
     */
    private void generateAdjust() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        String selectFields = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime,model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
        DynamicObject report = BusinessDataServiceHelper.loadSingle(tab.getReportId(), "bcm_intrreportentity", selectFields);
        Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(report.getLong("model.id"), report.getLong("papertemplate.id"), report.getLong("scenario.id"),
                report.getLong("year.id"), report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"));
        if ("0".equals(result.get("code"))) {
            getView().showSuccessNotification(result.get("message"));
        } else {
            getView().showErrorNotification(result.get("message"));
        }
        writeLog(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin", new Object[0]),
                tab.getTabName() + ":" + result.get("message"));
    }

    /**
     * Opens the conversion dialog as a modal with the tab's scenario, year, period and entity
     * preselected. Its result comes back as "convert_confirm" in closedCallBack.
     */
    protected void convertCurrency() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentFormId(getView().getEntityId());
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", tab.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", tab.getScenarioId());
        formShowParameter.setCustomParam("bcm_fymembertree", tab.getYearId());
        formShowParameter.setCustomParam("bcm_periodmembertree", tab.getPeriodId());
        formShowParameter.setCustomParam("bcm_entitymembertree", tab.getEntityId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    /**
     * Handles the two modal results. "smart_notice" sends system messages for the selected
     * organisation pairs, and "convert_confirm" converts the worksheet data between two currency
     * paths.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("smart_notice".equals(actionId)) {
            // Null return data means the notice dialog was closed without confirming.
            if (data == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) data;
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            DynamicObject intrTmpl = IntrTemplateHelper.getTemplateInfo(tab.getModelId(), tab.getTemplateId());
            // Both extension templates, for seller and purchaser, must exist for the form's year
            // and period. If either is missing an error is shown and nothing is sent.
            DynamicObject sellExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"),
                    intrTmpl.getLong("seller.id"), year.getLong("id"), period.getLong("id"));
            if (sellExtTemplate == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维销售方报表模板，请检查拓展维报表模板的数据。",
                        "IntrMultiTabReportFillInPlugin_37", "fi-bcm-formplugin", new Object[0]), intrTmpl.getString("seller.name"),
                        year.getString("name"), period.getString("name")));
                return;
            }
            DynamicObject buyExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"),
                    intrTmpl.getLong("purchaser.id"), year.getLong("id"), period.getLong("id"));
            if (buyExtTemplate == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维采购方报表模板，请检查拓展维报表模板的数据。",
                        "IntrMultiTabReportFillInPlugin_44", "fi-bcm-formplugin", new Object[0]), intrTmpl.getString("purchaser.name"),
                        year.getString("name"), period.getString("name")));
                return;
            }
            String title = ResManager.loadKDString("合并报表内部交易底稿消息通知", "IntrMultiTabReportFillInPlugin_38", "fi-bcm-formplugin", new Object[0]);
            String contentTemplate = (String) returnData.get("content");
            Boolean isSendSeller = (Boolean) returnData.get("isSendSeller");
            Boolean isSendbuyer = (Boolean) returnData.get("isSendBuyer");
            UserSelectModel usm = new UserSelectModel();
            Map<String, Object> configObj = new HashMap<>(16);
            JSONObject nus = new JSONObject();
            nus.put("content", contentTemplate);
            nus.put("isSendSeller", isSendSeller);
            nus.put("isSendBuyer", isSendbuyer);
            configObj.put("intrNoticeContent", nus);
            usm.setConfig(configObj);
            // Stores the chosen content and recipients as this user's notice config, so the dialog
            // can start from them next time.
            savetUserSelectWhenOtherChange("config", usm);
            Set<Pair<String, String>> orgs = getIntrOrgs();
            // Groups the pairs both ways. Pairs (A,B), (A,C) and (D,B) give sellMap A→{B,C}, D→{B}
            // and buyMap B→{A,D}, C→{A}, so each organisation gets one message listing all its
            // counterparts.
            Multimap<String, String> sellMap = HashMultimap.create();
            Multimap<String, String> buyMap = HashMultimap.create();
            for (Pair<String, String> orgPair : orgs) {
                sellMap.put(orgPair.p1, orgPair.p2);
                buyMap.put(orgPair.p2, orgPair.p1);
            }
            String modelNumber = model.getString("number");
            if (isSendSeller) {
                for (String sellOrg : sellMap.keySet()) {
                    IDNumberTreeNode sellOrgNode = MemberReader.findEntityMemberByNum(modelNumber, sellOrg);
                    String icOrgs = sellMap.get(sellOrg).stream().map(item -> MemberReader.findEntityMemberByNum(modelNumber, item).getName())
                            .collect(Collectors.joining(","));
                    String content = getContent(contentTemplate, sellOrgNode.getName(), sellExtTemplate.getString("name"),
                            year.getString("name"), period.getString("name"), icOrgs);
                    // The message goes to the last modifier of that organisation's extension
                    // report. Organisations without such a report are skipped silently.
                    DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), sellExtTemplate.getLong("id"),
                            sellOrgNode.getId(),
                            scene.getLong("id"), year.getLong("id"), period.getLong("id"));
                    if (rpt != null) {
                        MessageBcmServiceHelper.sendSystemMessage(title, content,
                                Lists.newArrayList(rpt.getLong("modifier.id")),
                                RPT_LINK + rpt.getLong("id"));
                    }
                }
            }
            if (isSendbuyer) {
                for (String buyOrg : buyMap.keySet()) {
                    IDNumberTreeNode buyOrgNode = MemberReader.findEntityMemberByNum(modelNumber, buyOrg);
                    String icOrgs = buyMap.get(buyOrg).stream().map(item -> MemberReader.findEntityMemberByNum(modelNumber, item).getName()).collect(Collectors.joining(","));
                    String content = getContent(contentTemplate, buyOrgNode.getName(), buyExtTemplate.getString("name"),
                            year.getString("name"), period.getString("name"), icOrgs);
                    DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), buyExtTemplate.getLong("id"),
                            buyOrgNode.getId(),
                            scene.getLong("id"), year.getLong("id"), period.getLong("id"));
                    if (rpt != null) {
                        MessageBcmServiceHelper.sendSystemMessage(title, content,
                                Lists.newArrayList(rpt.getLong("modifier.id")),
                                RPT_LINK + rpt.getLong("id"));
                    }
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("通知发送成功。", "IntrMultiTabReportFillInPlugin_36", "fi-bcm-formplugin",
                    new Object[0]));
            writeLog(ResManager.loadKDString("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin", new Object[0]),
                    getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin", new Object[0])));
        }
        // The returned paths are first normalised for the entity, year and period. Two paths
        // ending in the same value mean there is nothing to convert, so it returns without a
        // notification.
        if ("convert_confirm".equals(actionId) && data != null) {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            IntrMergeParam imp = getIntrParam(tab);
            List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) data;
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, imp.getEntity().p1, imp.getYear().p1, imp.getPeriod().p1);
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                return;
            }
            ExtConvertServiceHelper.convertIntrMergeData(cvtPaths.get(0), cvtPaths.get(1), imp);
            getView().showSuccessNotification(ResManager.loadKDString("折算成功！", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("内部交易底稿折算", "IntrMultiTabReportFillInPlugin_20", "fi-bcm-formplugin", new Object[0]),
                    getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("折算", "IntrMultiTabReportFillInPlugin_21", "fi-bcm-formplugin", new Object[0])));
        }
    }

    /**
     * Stops a close with unsaved edits and asks through QUIT_VIEW. Once that prompt sets
     * CONFIRM_CLOSE, the next close passes and the flag is cleared, so later closes are checked
     * again.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isModified() && getPageCache().get(CONFIRM_CLOSE) == null) {
            e.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                    "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), QUIT_VIEW);
        } else {
            getPageCache().remove(CONFIRM_CLOSE);
        }
    }

    /**
     * Persists the status for the current user, then updates and caches the tab before refreshing.
     * Later requests read the status from the cached tab, so the cache step cannot move after the
     * refresh.
     */
    private void updateReportStatus(String status) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrReportHelper.updateStatus(RequestContext.get().getCurrUserId(), tab.getReportId(), status, Boolean.FALSE);
        tab.setStatus(status);
        cacherReportTabManager();
        updateButtonAndSpread(tab);
    }

    /**
     * Sets editability of the data block. Data rows are counted from the start row until the first
     * empty cell in the start column. Header rows above the start row are always locked. With
     * start row 3 and 5 data rows, a read-only column is greyed on rows 3–7 and locked on 3–8,
     * while an editable column only has row 8 locked.
     */
    private void lockTable(boolean lock) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<IntrField> head = QueryIntrDataHelper.queryMergeFields(tab.getTemplateId());
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        Integer rowSize = 0;
        for (int i = startPoint.p1; i < sheet.getMaxRowCount(); i++) {
            if (sheet.getCell(i, startPoint.p2).isNullValue()) {
                break;
            }
            rowSize++;
        }
        // Editing and rejected worksheets first get the whole data block unlocked and whitened,
        // clearing marks left by an earlier locked state, before the per-column locks below.
        if (IntrReportStatusEnum.REJECTED.value.equals(tab.getStatus())
                || IntrReportStatusEnum.EDITING.value.equals(tab.getStatus())) {
            SpreadEasyInvoker sei = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
            sei.setStyle(startPoint.p1, startPoint.p2, rowSize, tab.getColSize(), DEFAULT_STYLE_MAP);
            sei.unlockCell(startPoint.p1, startPoint.p2, rowSize, tab.getColSize());
        }
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            invoker.lockCell(0, colIndex, startPoint.p1, 1);
            if (lock || intrField.isReadOnly()) {
                invoker.setStyle(startPoint.p1, colIndex, rowSize, 1, READONLY_STYLE_MAP);
                invoker.lockCell(startPoint.p1, colIndex, rowSize + 1, 1);
            } else {
                invoker.lockCell(startPoint.p1 + rowSize, colIndex, 1, 1);
            }
        }
        invoker.startToInvoke();
    }

    /**
     * Only tabs whose form currency is DC, EC or the entity's own currency can be edited. Their
     * buttons follow the status: editing, complete, reported or rejected. Any other currency hides
     * every action button and locks the table. A read-only or locked tab also disables the
     * period-checked buttons.
     */
    private void updateButtonAndSpread(IntrReportTabInfo tab) {
        String status = tab.getStatus();
        boolean lockTable = false;
        if (isDCCurrency(tab)) {
            if (IntrReportStatusEnum.EDITING.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_cancel", "btn_commit", "btn_back", "btn_genadjust");
                getView().setVisible(Boolean.TRUE, "btn_save", "btn_complete", "btn_caculate", "btn_reset",
                        "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
            }
            if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_save", "btn_complete", "btn_back", "btn_genadjust",
                        "btn_caculate", "btn_reset");
                getView().setVisible(Boolean.TRUE, "btn_cancel", "btn_commit",
                        "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
                lockTable = true;
            }
            if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_save", "btn_complete", "btn_cancel", "btn_commit",
                        "btn_caculate", "btn_reset");
                getView().setVisible(Boolean.TRUE, "btn_back", "btn_genadjust",
                        "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
                lockTable = true;
            }
            if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, "btn_back", "btn_genadjust", "btn_cancel", "btn_commit");
                getView().setVisible(Boolean.TRUE, "btn_save", "btn_complete", "btn_caculate", "btn_reset",
                        "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice");
            }
        } else {
            lockTable = true;
            getView().setVisible(Boolean.FALSE, "btn_save", "btn_complete", "btn_cancel", "btn_commit",
                    "btn_caculate", "btn_reset", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice",
                    "btn_back", "btn_genadjust", "btn_smartnotice");
        }
        if (tab.isReadOnly() || tab.isLock()) {
            for (String btn : PERIOD_CHECK_BTNS) {
                getView().setEnable(Boolean.FALSE, btn);
            }
            lockTable = true;
        }
        lockTable(lockTable);
        // Clears hidden context-menu items first, then hides the six row and column insert or
        // delete items. The sheet structure therefore stays tied to the template.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREAD_KEY, MapInitHelper.ofMap("isHide", Boolean.FALSE));
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Row and column toolbar items are locked, and the two link actions are added to the
        // viewport context menu.
        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
        invoker.addContextMenuItem("linkReport", ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0]), "viewport");
        invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0]), "viewport");
        invoker.startToInvoke();
    }

    /**
     * The form must be opened with a serialized IntrReportPostmanByTemplate under "reportpostman";
     * without it opening fails. It supplies the model and the first tab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, "hidepanel");
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) throw new KDBizException("not found ReportPostman Info!");
        IntrReportPostmanByTemplate postman = (IntrReportPostmanByTemplate) deSerializedBytes(postmanSerial);
        this.getModel().setValue("model", postman.getModelPK());
        initReportTabEnv(postman);
    }

    /**
     * Global parameter P001 off means no locking. Otherwise the cached outcome for this tab's key
     * is reused, so the mutex is requested only once per key until releaseOldMutexLock clears it.
     */
    private void initTabLock(IntrReportTabInfo tab) {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            tab.setLock(Boolean.FALSE);
            return;
        }
        String mutexKey = getMutexKey(tab);
        String lockStatus = getPageCache().get(mutexKey);
        if (org.apache.commons.lang3.StringUtils.isBlank(lockStatus)) {
            tab.setLock(!requestMutex(mutexKey));
            return;
        }
        if ("loseLock".equals(lockStatus)) {
            tab.setLock(Boolean.TRUE);
        }
        if ("hasLock".equals(lockStatus)) {
            tab.setLock(Boolean.FALSE);
        }
    }

    /**
     * Records the outcome under the key. On failure it shows who holds the lock for 3000 ms, but
     * only when lock info is found.
     */
    private boolean requestMutex(String mutexKey) {
        String opDesc = ResManager.loadKDString("修改", "IntrMultiTabReportFillInPlugin_26", "fi-bcm-formplugin", new Object[0]);
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_intrreportentity", opDesc);
        if (!mutex) {
            getPageCache().put(mutexKey, LOSE_LOCK);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_intrreportentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "IntrMultiTabReportFillInPlugin_27", "fi-bcm-formplugin", new Object[0]),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            getPageCache().put(mutexKey, HAS_LOCK);
        }
        return mutex;
    }

    /**
     * For DC or EC currency the entity currency id replaces the tab currency. DC, EC and
     * entity-currency tabs of the same worksheet therefore share one key, shaped
     * INTR_TAB_entity_template_scenario_year_period_currency.
     */
    private String getMutexKey(IntrReportTabInfo tab) {
        Long currencyId = tab.getCurrencyId();
        String currency = IntrReportHelper.getCurrencyDyn(tab.getModelId(), currencyId).getString("number");
        if ("DC".equals(currency) || "EC".equals(currency)) {
            currencyId = tab.getEntityCurrencyId();
        }
        return String.format("INTR_TAB_%s_%s_%s_%s_%s_%s", tab.getEntityId(), tab.getTemplateId(), tab.getScenarioId(),
                tab.getYearId(), tab.getPeriodId(), currencyId);
    }

    /**
     * Releases every tab's lock when the page goes away.
     */
    @Override
    public void pageRelease(EventObject e) {
        getReportTabInfoManager().getTabs().forEach(item -> {
            releaseOldMutexLock(item);
        });
    }

    /**
     * Only a lock this page holds is released. The cache entry is removed either way, so the next
     * initTabLock asks again.
     */
    private void releaseOldMutexLock(IntrReportTabInfo tab) {
        String mutexKey = getMutexKey(tab);
        String lockStatus = getPageCache().get(mutexKey);
        if (HAS_LOCK.equals(lockStatus)) {
            String opDesc = ResManager.loadKDString("修改", "IntrMultiTabReportFillInPlugin_26",
                    "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(mutexKey, "bcm_intrreportentity", opDesc);
        }
        getPageCache().remove(mutexKey);
    }

    /**
     * Unsaved edits defer the switch behind a prompt whose id carries the target key. Otherwise
     * the new selection is cached before loading, so the load reads the right tab.
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String targetKey = evt.getTabKey();
        if (isModified()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2",
                            "fi-bcm-formplugin", new Object[0]),
                    String.format("%s,%s", SWITCH_TAB, targetKey));
        } else {
            getReportTabInfoManager().setSelectReportTabInfo(targetKey);
            cacherReportTabManager();
            loadReport();
        }
    }

    /**
     * Dimension fields are set between beginInit and endInit, so propertyChanged does not fire.
     * Otherwise it would release the lock and reload again.
     */
    private void loadReport() {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        this.getModel().beginInit();
        this.getModel().setValue("entity", irt.getEntityId());
        this.getModel().setValue("scenario", irt.getScenarioId());
        this.getModel().setValue("year", irt.getYearId());
        this.getModel().setValue("period", irt.getPeriodId());
        this.getModel().setValue("currency", irt.getCurrencyId());
        this.getModel().endInit();
        this.getView().updateView();
        loadSheetData();
    }

    /**
     * Main load path. A tab without cached JSON or model is filled from the saved report if it has
     * content, and otherwise from the template version for its year and period. Template-based
     * sheets get their formulas evaluated. Non-DC tabs, and saved reports with empty content, are
     * refilled with live intercompany data. Client JSON is then synced back into the tab without
     * persisting.
     */
    private void loadSheetData() {
        if (!validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！",
                    "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0])));
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean refreshFromTmpl = Boolean.FALSE;
        boolean isSmartMergeData = Boolean.FALSE;
        if (StringUtils.isEmpty(tab.getSpreadJson()) || (tab.getSpreadManager() == null)) {
            SpreadManager sm = null;
            String spreadJson = null;
            DynamicObject report = IntrReportHelper.getReportInfo(tab.getModelId(), tab.getTemplateId(), tab.getEntityId(),
                    tab.getScenarioId(),
                    tab.getYearId(), tab.getPeriodId(), tab.getCurrencyId());
            if (report != null) {
                // A report record whose spreadjson or data is empty is rebuilt from the template.
                // isSmartMergeData then forces the live data query below even for DC tabs.
                if (StringUtils.isEmpty(report.getString("spreadjson")) || StringUtils.isEmpty(report.getString("data"))) {
                    DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(),
                            tab.getPeriodId(), tab.getTemplateId());
                    sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
                    spreadJson = ts.getString("spreadjson");
                    tab.setAreaPoint(ts.getString("areapoint"));
                    isSmartMergeData = Boolean.TRUE;
                    refreshFromTmpl = Boolean.TRUE;
                } else {
                    sm = JsonSerializerUtil.toSpreadManager(report.getString("data"));
                    spreadJson = report.getString("spreadjson");
                    tab.setAreaPoint(
                            IntrTemplateHelper.getTemplateInfo(tab.getModelId(), tab.getTemplateId()).getString("areapoint"));
                }
                tab.setReportId(report.getLong("id"));
                tab.setStatus(report.getString("reportstatus"));
            } else {
                DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(),
                        tab.getPeriodId(), tab.getTemplateId());
                sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
                spreadJson = ts.getString("spreadjson");
                // With no saved report the tab switches to the template version valid for its year
                // and period, and DC tabs start as editing.
                tab.setTemplateId(ts.getLong("id"));
                tab.setAreaPoint(ts.getString("areapoint"));
                if (isDCCurrency(tab)) {
                    tab.setStatus(IntrReportStatusEnum.EDITING.value);
                }
                refreshFromTmpl = Boolean.TRUE;
            }
            tab.setSpreadManager(sm);
            tab.setSpreadJson(spreadJson);
            tab.getFieldIndexMap();
            cacherReportTabManager();
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, tab.getSpreadJson());
        Boolean syncSpreadModel = Boolean.FALSE;
        // Only template-based sheets run formula evaluation; saved sheets already hold values.
        if (refreshFromTmpl) {
            caculateRptInfoFormula(tab, tab.getSpreadManager());
            cacheSpreadModel(tab.getSpreadManager());
            if (isDCCurrency(tab)) {
                syncSpreadModel = Boolean.TRUE;
            }
        } else {
            cacheSpreadModel(tab.getSpreadManager());
        }
        // Non-DC tabs are always refilled from live data because they are never saved as edited
        // sheets. getSpreadModel returns the model just cached above.
        if (!isDCCurrency(tab) || isSmartMergeData) {
            IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(getIntrParam(tab));
            SpreadManager spreadModel = this.getSpreadModel();
            if (spreadModel != null) {
                updateSpread(tab, spreadModel, table);
                cacheSpreadModel(spreadModel);
                syncSpreadModel = Boolean.TRUE;
            }
        }
        // NOSAVE plus a save request makes the client return its current JSON, which
        // actionSaveSpreadJson stores in the tab without writing a report.
        if (syncSpreadModel) {
            getPageCache().put(NOSAVE, "true");
            invokeSaveSpreadJsonEvent();
        }
        updateButtonAndSpread(tab);
        this.getView().hideLoading();
    }

    /**
     * Evaluates every formula cell of the first sheet once, using a context built from the form
     * dimensions and the resolved real currency. Each result goes into the model and the client,
     * and the client formula is cleared so the value stays fixed. The scan covers every cell up to
     * the sheet's maximum row and column.
     */
    private void caculateRptInfoFormula(IntrReportTabInfo tab, SpreadManager sm) {
        IntrMergeParam param = getIntrParam(tab);
        Pair<Long, String> realCurrency = IntrReportHelper.getRealCurrencyId(
                param.getModel().p1,
                param.getEntity().p1, param.getYear().p1, param.getPeriod().p1, param.getCurrency().p1);
        CalContext calContext = new CalContext(param.getModelNumber(), param.getEntity().p2, param.getYear().p2,
                param.getPeriod().p2,
                param.getScenario().p2, realCurrency.p2);
        CalculateService calculateService = new CalculateService(calContext);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = getEffectiveSheet(sm);
        for (int i = 0; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell.hasFormula()) {
                    Object value = calculateService.singleCalculate(cell.getFormula());
                    cell.setValue(value);
                    invoker.updataValue(i, j, value);
                    invoker.setFormula(i, j, null);
                }
            }
        }
        invoker.startToInvoke();
    }

    /**
     * Reads the currency from the form, not the tab. It is true for DC, EC, or a currency whose id
     * equals the tab's entity currency id.
     */
    private Boolean isDCCurrency(IntrReportTabInfo tab) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        return "DC".equals(currency.getString("number")) || "EC".equals(currency.getString("number"))
                || tab.getEntityCurrencyId().equals(currency.getLong("id"));
    }

    /**
     * Replaces the client sheet with the template's spread, fills it from
     * IntrMergeHelper.generateData, and refreshes the buttons. updateSpread marks the page
     * modified, so the result still has to be saved.
     */
    private void generateData() {
        if (!validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！",
                    "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0])));
        IntrReportTabInfo csrt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        DynamicObject ts = IntrTemplateHelper.getTemplateSpread(csrt.getModelId(), csrt.getTemplateId());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, ts.getString("spreadjson"));
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
        updateTab(csrt, sm, IntrMergeHelper.generateData(getIntrParam(csrt)));
        updateButtonAndSpread(csrt);
        this.getView().hideLoading();
    }

    /**
     * On failure only the message is shown, and the client keeps the template JSON the caller
     * already sent.
     */
    private void updateTab(IntrReportTabInfo tab, SpreadManager sm, IntrMergeResult result) {
        if (result.isSuccess()) {
            caculateRptInfoFormula(tab, sm);
            updateSpread(tab, sm, result.getTable());
            cacheSpreadModel(sm);
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * Writes table rows from the start row on. Pair values show p2 and keep p1 and p2 as the
     * user-object number and name, which save and link lookups read. Other values are written
     * directly. Each field column then gets a border, an optional enum dropdown, a format and an
     * alignment.
     */
    private void updateSpread(IntrReportTabInfo tab, SpreadManager sm, IntrTable table) {
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        this.setModified(true);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = getEffectiveSheet(sm);
        List<IntrField> head = table.getHead();
        // Needs rows through start row plus data count; start row 3 with 40 rows asks for 43.
        appendRows(sheet, table.getRows().size() + startPoint.p1, startPoint.p1);
        for (int i = 0; i < table.getRows().size(); i++) {
            IntrRow row = table.getRows().get(i);
            Map<String, Object> rowData = row.getData();
            int rowInx = startPoint.p1 + i;
            for (IntrField intrField : head) {
                Object fieldValue = rowData.get(intrField.getNumber());
                int colInx = tab.getColIndex(intrField.getNumber());
                Cell cell = sheet.getCell(rowInx, colInx);
                cell.clearAllUserObject();
                Object cellValue = fieldValue;
                if (fieldValue != null) {
                    if (fieldValue instanceof Pair) {
                        Pair<Object, Object> pair = (Pair<Object, Object>) fieldValue;
                        cell.setValue(pair.p2);
                        cellValue = pair.p2;
                        cell.setUserObject("number", pair.p1);
                        cell.setUserObject("name", pair.p2);
                    } else {
                        cell.setValue(fieldValue);
                    }
                }
                // The value goes to the client even when null, so the client cell is blanked for
                // that field.
                invoker.updataValue(rowInx, colInx, cellValue);
            }
        }
        Map<String, Object> gridStyleMap = getGridStyleMap();
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            // The border starts one row above the data (the header row) and runs through the last
            // data row.
            invoker.setStyle(startPoint.p1 - 1, colIndex, table.getRows().size() + 1, 1, gridStyleMap);

            if (!intrField.isReadOnly() && DataTypeEnum.ENUMTP.getOIndex().equals(intrField.getDataType())
                    && CollectionUtils.isNotEmpty(intrField.getEunmList())) {
                // Editable enum fields get dropdown cells over the data rows. The options are
                // stored only on the start-row cell, which is where spreadF7LookUpData reads them.
                invoker.setF7TypeCell(startPoint.p1, colIndex, table.getRows().size(), 1, 0, 1);
                Cell cell = sheet.getCell(startPoint.p1, colIndex);
                cell.setUserObject("options", Joiner.on(",").join(intrField.getEunmList()));
            }
            Map<String, Object> styleMap = new HashMap<>(16);
            if (DataTypeEnum.PROPORTION.getOIndex().equals(intrField.getDataType())) {
                styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "0.00%");
            }
            // Alignment code 2 is used for digital data types and 1 for all others, across every
            // row from the start row to the sheet end.
            if (IntrConstant.DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
            } else {
                styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            }
            invoker.setStyle(startPoint.p1, colIndex, sheet.getMaxRowCount() - startPoint.p1, 1, styleMap);
        }
        invoker.startToInvoke();
    }

    /**
     * Thin black left-border style under the spreadsheet's "bl" key, used for the data grid
     * columns.
     */
    private Map<String, Object> getGridStyleMap() {
        Map<String, Object> styleMap = new HashMap<>();
        Map<String, Object> styleMap0 = new HashMap<>();
        styleMap0.put("bls", new String[]{"thin"});
        styleMap0.put("blc", new String[]{"#000000"});
        styleMap.put("bl", styleMap0);
        return styleMap;
    }

    /**
     * @param needtotalrows need  rows
     * @param currentRow    current row
     */
    private void appendRows(Sheet sheet, int needtotalrows, int currentRow) {
        // Counts from the larger of the sheet's rows and IntrConstant.TMP_INIT_ROW_COUNT. With 50
        // available and 63 needed, 13 rows are appended at currentRow. Only the client is told to
        // add them.
        int realMaxRowCount = Math.max(sheet.getMaxRowCount(), IntrConstant.TMP_INIT_ROW_COUNT);
        if (needtotalrows > realMaxRowCount) {
            SpreadClientInvoker.appendRows(getClientViewProxy(), SPREAD_KEY, currentRow, needtotalrows - realMaxRowCount);
        }
    }

    /**
     * Builds dropdown data for an enum column from the comma-separated options on its start-row
     * cell. Each option becomes [hashCode, text, text], and the list is sent back with the
     * requesting row and column.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        int col = args.getC();
        int row = getReportTabInfoManager().getCurrSelectReportTabInfo().getStartPoint().p1;
        UserObject userObject = this.getEffectiveSheet(getSpreadModel()).getCell(row, col).getUserObject();

        Map<String, Object> data = new HashMap<>(16);
        List<List<Object>> options = Arrays.stream(userObject.getUserObject("options").toString()
                .split(",")).map(item -> {
            List<Object> temp = new ArrayList<>(3);
            temp.add(item.hashCode());
            temp.add(item);
            temp.add(item);
            return temp;
        }).collect(Collectors.toList());
        data.put("data", options);
        data.put("r", args.getR());
        data.put("c", args.getC());
        getClientViewProxy().invokeControlMethod(SPREAD_KEY,"setLookupData", new Object[] {data});
    }

    /**
     * Writes the picked number into the cached model and the client cell and marks the page
     * modified. No user-object number is set, so the plain value is what gets saved.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        this.setModified(true);
        int row = arg.getR();
        int col = arg.getC();
        SpreadManager spreadModel = getSpreadModel();
        Cell cell = this.getEffectiveSheet(spreadModel).getCell(row, col);
        cell.setValue(arg.getNumber());
        this.cacheSpreadModel(spreadModel);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.updataValue(row, col,  arg.getNumber());
    }

    /**
     * Every read and write in this form uses only the first sheet.
     */
    private Sheet getEffectiveSheet(SpreadManager spreadModel) {
        return spreadModel.getBook().getSheet(0);
    }

    /**
     * Entity is not checked here; the four other dimensions must all be set.
     */
    private boolean validateCondition() {
        return this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null &&
                this.getModel().getValue("period") != null && this.getModel().getValue("currency") != null;
    }

    /**
     * Corrects invalid cells first, so the JSON the client returns already holds the fixed values.
     * The client then calls actionSaveSpreadJson through invokeAction.
     */
    public void invokeSaveSpreadJsonEvent() {
        if (!validateCondition()) {
            this.getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！",
                    "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            this.getView().hideLoading();
            return;
        }
        validateData();
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * Clears the modified flag and stores the client JSON and cached model on the tab. Unless
     * NOSAVE is set it persists the report, keeps the returned id, and runs the pending after-save
     * action. NOSAVE is removed on every call.
     */
    public void actionSaveSpreadJson(String spreadJson) {
        this.setModified(false);
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        irt.setSpreadJson(spreadJson);
        irt.setSpreadManager(getSpreadModel());
        if (getPageCache().get(NOSAVE) == null) {
            Long rptId = IntrReportHelper.saveReport(getReortData(irt));
            irt.setReportId(rptId);
            afterSaveAction();
        }
        getPageCache().remove(NOSAVE);
        cacherReportTabManager();
    }

    /**
     * Builds the save payload from form dimensions plus rows read from the start row down to the
     * first blank cell in the start column. A coded cell contributes its user-object number
     * instead of its display name.
     */
    private IntrReportData getReortData(IntrReportTabInfo irt) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrReportData rptData = new IntrReportData();
        rptData.setActionUserId(RequestContext.get().getCurrUserId());
        rptData.setModel(new Pair<>(model.getLong("id"), model.getString("shownumber")));
        rptData.setReportId(irt.getReportId());
        rptData.setTemplateId(irt.getTemplateId());
        rptData.setEntity(new Tuple<>(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")));
        rptData.setScenario(new Pair<>(scenario.getLong("id"), scenario.getString("number")));
        rptData.setYear(new Pair<>(year.getLong("id"), year.getString("number")));
        rptData.setPeriod(new Pair<>(period.getLong("id"), period.getString("number")));
        rptData.setCurrency(new Pair<>(currency.getLong("id"), currency.getString("number")));
        rptData.setSpreadJson(irt.getSpreadJson());
        rptData.setSpreadManager(JsonSerializerUtil.toJson(irt.getSpreadManager()));
        Sheet sheet = this.getEffectiveSheet(irt.getSpreadManager());
        List<IntrField> mergeFieldList = QueryIntrDataHelper.queryMergeFields(irt.getTemplateId());
        List<IntrRow> rows = new ArrayList<>(16);
        Pair<Integer, Integer> point = irt.getStartPoint();
        Integer rowIndex = point.p1;
        while (true) {
            Map<String, Object> row = new HashMap<>(mergeFieldList.size());
            Object value = sheet.getCell(rowIndex, point.p2).getValue();
            if (value == null || StringUtils.isBlank(value.toString())) {
                break;
            }
            for (IntrField intrField : mergeFieldList) {
                String fieldNumber = intrField.getNumber();
                Cell cell = sheet.getCell(rowIndex, irt.getColIndex(fieldNumber));
                Map<String, Object> userObject = cell.getUserObject();
                if (userObject != null && userObject.containsKey("number")) {
                    row.put(fieldNumber, userObject.get("number"));
                } else {
                    row.put(fieldNumber, cell.getValue());
                }
            }
            rows.add(new IntrRow(row));
            rowIndex++;
        }
        rptData.setTable(new IntrTable(mergeFieldList, rows));
        return rptData;
    }

    /**
     * For editable fields in each data row, a database-digital field whose text is not a number
     * reverts to the tab's previous value ("12a" reverts). Other text over 200 characters is cut
     * to 200. Fixes go to both the client and the cached model.
     */
    private void validateData() {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        SpreadManager sm = getSpreadModel();
        Sheet sheet = this.getEffectiveSheet(sm);
        Sheet oldSheet = this.getEffectiveSheet(irt.getSpreadManager());
        List<IntrField> mergeFieldList = QueryIntrDataHelper.queryMergeFields(irt.getTemplateId());
        Pair<Integer, Integer> point = irt.getStartPoint();
        Integer rowIndex = point.p1;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        while (true) {
            Object value = sheet.getCell(rowIndex, point.p2).getValue();
            if (value == null || StringUtils.isBlank(value.toString())) {
                break;
            }
            for (IntrField field : mergeFieldList) {
                if (field.isReadOnly()) {
                    continue;
                }
                int colIndex = irt.getColIndex(field.getNumber());
                Cell cell = sheet.getCell(rowIndex, colIndex);
                Object cellValue = getCellValue(cell);
                if (cellValue != null) {
                    if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        if (!NumberUtils.isCreatable(cellValue.toString())) {
                            Object oldValue = getCellValue(oldSheet.getCell(rowIndex, colIndex));
                            invoker.updataValue(rowIndex, colIndex, oldValue);
                            cell.setValue(oldValue);
                        }
                    } else {
                        if (cellValue.toString().length() > 200) {
                            String subValue = org.apache.commons.lang3.StringUtils.substring(cellValue.toString(),
                                    0, 200);
                            invoker.updataValue(rowIndex, colIndex, subValue);
                            cell.setValue(subValue);
                        }
                    }
                }
            }
            rowIndex++;
        }
        invoker.startToInvoke();
        cacheSpreadModel(sm);
    }

    /**
     * Returns the user-object number when the cell holds one, otherwise the displayed value.
     */
    private Object getCellValue(Cell cell) {
        Object cellValue = cell.getValue();
        Map<String, Object> userObject = cell.getUserObject();
        if (userObject != null && userObject.containsKey("number")) {
            cellValue = userObject.get("number");
        }
        return cellValue;
    }

    /**
     * Resumes the action that started the save. Each flag is removed when used, so it runs once.
     * Order matters: the tab is closed or switched, then the view quits, then the save message
     * appears, and finally generation runs on the now-current tab.
     */
    private void afterSaveAction() {
        if ("true".equals(getPageCache().get(CLOSE_TAB_FLAG_KEY))) {
            closeTab(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey());
            getPageCache().remove(CLOSE_TAB_FLAG_KEY);
        }
        if (StringUtils.isNotEmpty(getPageCache().get(SWITCH_TAB_KEY))) {
            getReportTabInfoManager().setSelectReportTabInfo(getPageCache().get(SWITCH_TAB_KEY));
            cacherReportTabManager();
            getPageCache().remove(SWITCH_TAB_KEY);
            loadReport();
        }
        if (StringUtils.isNotEmpty(getPageCache().get(QUIT_VIEW))) {
            getPageCache().remove(QUIT_VIEW);
            this.getView().close();
        }
        if ("true".equals(getPageCache().get(SAVE_ACTION))) {
            getPageCache().remove(SAVE_ACTION);
            this.getView().hideLoading();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "IntrMultiTabReportFillInPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("内部抵销填报保存", "IntrMultiTabReportFillInPlugin_8", "fi-bcm-formplugin",
                    new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                    ResManager.loadKDString("保存", "IntrMultiTabReportFillInPlugin_18", "fi-bcm-formplugin", new Object[0])));
        }
        if ("true".equals(getPageCache().get(GENERATE_DATA))) {
            getPageCache().remove(GENERATE_DATA);
            generateData();
            writeLog(ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0]),
                    getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                            ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0])));
        }
    }

    /**
     * Dimensions come from the form, and only the template id from the tab. The model pair carries
     * shownumber, while modelNumber is set separately from number.
     */
    private IntrMergeParam getIntrParam(IntrReportTabInfo tab) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrMergeParam param = new IntrMergeParam(
                new Pair<>(model.getLong("id"), model.getString("shownumber")),
                tab.getTemplateId(),
                new Tuple<>(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")),
                new Pair<>(scenario.getLong("id"), scenario.getString("number")),
                new Pair<>(year.getLong("id"), year.getString("number")),
                new Pair<>(period.getLong("id"), period.getString("number")),
                new Pair<>(currency.getLong("id"), currency.getString("number")));
        param.setModelNumber(model.getString("number"));
        return param;
    }

    /**
     * Resets the manager to the single tab from the postman and selects it. It then builds the tab
     * control, takes the lock and caches, all before activating the tab.
     */
    private void initReportTabEnv(IntrReportPostmanByTemplate postman) {
        getReportTabInfoManager().releaseAll();
        getReportTabInfoManager().addReportTabInfo4List(new IntrReportTabInfo(postman));
        IntrReportTabInfo tab = getReportTabInfoManager().getFirstReportTabInfo();
        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        contructReportTab();
        initTabLock(tab);
        cacherReportTabManager();
        Tab reporttab = this.getControl(REPORT_TAB);
        reporttab.activeTab(tab.getTabKey());
    }

    /**
     * Adds a tab for another postman. The control is rebuilt and the tab activated only when the
     * manager accepts it, keyed by the postman's first pair.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman pm) {
        String tabKey = pm.getTabKey(pm.getPairs().get(0));
        IntrReportPostmanByTemplate intrpm = (IntrReportPostmanByTemplate) pm;
        IntrReportTabInfo tabInfo = new IntrReportTabInfo(intrpm);
        if (getReportTabInfoManager().addReportTabInfo4List(tabInfo)) {
            contructReportTab();
            initTabLock(tabInfo);
            cacherReportTabManager();
            Tab reporttab = this.getControl(REPORT_TAB);
            reporttab.activeTab(tabKey);
        }
    }

    /**
     * Rebuilds the whole tab control from the manager in iteration order, adds a zh_CN busy tip,
     * and then makes each page closable.
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>();
        for (Iterator<IntrReportTabInfo> it = getReportTabInfoManager().iterator(); it.hasNext(); ) {
            IntrReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", true);
        keys.forEach(tabkey -> {
            this.getView().updateControlMetadata(tabkey, closeMap);
        });
    }

    /**
     * With unsaved edits the F7 is cancelled and the flag cleared before the CHANGE_CONDITION
     * prompt. Answering No therefore drops edit tracking, and the next F7 opens without asking.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if (isModified()) {
            this.setModified(false);
            beforeF7SelectEvent.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                            "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    CHANGE_CONDITION);
        }
    }

    /**
     * Only the first change is used. Clearing a field restores the old value inside init, so no
     * further event fires. A change between two values releases the old lock before changCondition
     * alters the dimensions the key is built from. A first fill from null is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().beginInit();
            this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
            this.getModel().endInit();
        } else if (e.getChangeSet()[0].getOldValue() != null) {
            releaseOldMutexLock(getReportTabInfoManager().getCurrSelectReportTabInfo());
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            changCondition(e.getProperty().getName(), LongUtil.toLong(newValue.get("id")));
        }
    }

    /**
     * Copies the new id into the tab. Year and period changes also move to the template version
     * valid for them. The cached JSON and model are dropped so loadSheetData reloads, and the lock
     * is requested again under the new key.
     */
    private void changCondition(String keyName, Long id) {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean isNeedUpdateTempplateVersion = Boolean.FALSE;
        switch (keyName) {
            case "year":
                irt.setYearId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            case "period":
                irt.setPeriodId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            case "currency":
                irt.setCurrencyId(id);
                break;
            case "scenario":
                irt.setScenarioId(id);
                break;
            case "entity":
                irt.setEntityId(id);
                break;
            default:
                break;
        }
        if (isNeedUpdateTempplateVersion) {
            DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(irt.getModelId(), irt.getYearId(),
                    irt.getPeriodId(), irt.getTemplateId());
            irt.setTemplateId(ts.getLong("id"));
        }
        irt.setSpreadManager(null);
        irt.setSpreadJson(null);
        initTabLock(irt);
        loadSheetData();
    }

    /**
     * A close for a tab other than the selected one closes it without asking, since only the
     * selected tab's edits are tracked. A multi-close gets a JSON array of {id}. Closing every tab
     * closes the view instead, where beforeClosed still checks for unsaved edits.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String tabKey = e.getEventArgs();
        if (CMDNAMEKEY.equals(name)) {
            String selectKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
            if (!tabKey.equals(selectKey)) {
                closeTab(tabKey);
            } else {
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                                    "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]),
                            String.format("%s,%s", CLOSE_TAB, tabKey));
                } else {
                    closeTab(tabKey);
                }
            }
        }
        if (CMDNAMEKEYS.equals(name)) {
            JSONArray keyArray = JSONArray.parseArray(tabKey);
            if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
                getView().close();
            } else {
                for (Object o : keyArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    String closeKey = jsonObject.getString("id");
                    closeTab(closeKey);
                }
            }
        }
    }

    /**
     * The modified flag is cleared first, so the close or reload that follows does not prompt
     * again. Yes saves and lets afterSaveAction finish through the flag set here. No acts at once.
     * CHANGE_CONDITION with No does nothing more, so the F7 stays cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String[] callBackParts = e.getCallBackId().split(",");
        this.setModified(false);
        switch (callBackParts[0]) {
            case CLOSE_TAB:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    getPageCache().put(CLOSE_TAB_FLAG_KEY, "true");
                    invokeSaveSpreadJsonEvent();
                } else {
                    closeTab(callBackParts[1]);
                }
                break;
            case SWITCH_TAB:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    getPageCache().put(SWITCH_TAB_KEY, callBackParts[1]);
                    invokeSaveSpreadJsonEvent();
                } else {
                    getReportTabInfoManager().setSelectReportTabInfo(callBackParts[1]);
                    cacherReportTabManager();
                    loadReport();
                }
                break;
            case FRESH_TAB:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    invokeSaveSpreadJsonEvent();
                } else {
                    loadSheetData();
                }
                break;
            case CHANGE_CONDITION:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().showLoading(new LocaleString(
                            ResManager.loadKDString("数据保存中，请稍后...", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin", new Object[0])));
                    invokeSaveSpreadJsonEvent();
                    getPageCache().put(SAVE_ACTION, "true");
                }
                break;
            case QUIT_VIEW:
                // Set before either answer, so the close that follows, direct or after saving,
                // passes beforeClosed.
                getPageCache().put(CONFIRM_CLOSE, CONFIRM_CLOSE);
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    getPageCache().put(QUIT_VIEW, QUIT_VIEW);
                    invokeSaveSpreadJsonEvent();
                } else {
                    this.getView().close();
                }
                break;
            case RESET_TABLE:
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
                    IntrReportHelper.resetTable(getIntrParam(tab));
                    writeLog(ResManager.loadKDString("整表重置", "IntrMultiTabReportFillInPlugin_25", "fi-bcm-formplugin",
                            new Object[0]), getLogDescription(tab, ResManager.loadKDString("整表重置", "IntrMultiTabReportFillInPlugin_25",
                            "fi-bcm-formplugin", new Object[0])));
                    // The reset removes the stored data, so the cached JSON and model are dropped
                    // and loadSheetData rebuilds from the report or template.
                    tab.setSpreadJson(null);
                    tab.setSpreadManager(null);
                    loadSheetData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the localized log pattern with the form entity number, template number, template name
     * and action.
     */
    private String getLogDescription(IntrReportTabInfo tabInfo, String action) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(tabInfo.getModelId(), tabInfo.getTemplateId());
        return String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s成功", "IntrMultiTabReportFillInPlugin_19",
                "fi-bcm-formplugin", new Object[0]), entity.getString("number"), template.getString("number"),
                template.getString("name"), action);
    }

    /**
     * Releases the closed tab's lock and drops the tab from the manager and the cache service.
     * The next tab is activated and the client is told to remove the closed page. The view closes
     * when no tab is left.
     */
    private void closeTab(String tabKey) {
        // An empty key does nothing.
        if (StringUtils.isNotEmpty(tabKey)) {
            IntrReportTabManager reportTabManager = getReportTabInfoManager();
            // The lock is released while the closing tab info is still in the manager, because
            // releaseByKey removes it.
            for (Iterator<IntrReportTabInfo> it = reportTabManager.iterator(); it.hasNext(); ) {
                IntrReportTabInfo closing = it.next();
                if (tabKey.equals(closing.getTabKey())) {
                    releaseOldMutexLock(closing);
                }
            }
            reportTabManager.releaseByKey(tabKey);
            cacheService.release(tabKey);
            // Caches the manager without the closed tab, so later requests no longer see it.
            cacherReportTabManager();
            String lastTabKey = reportTabManager.getLastTabKey();
            if (lastTabKey != null) {
                Tab tab = this.getControl(REPORT_TAB);
                tab.activeTab(lastTabKey);
                getView().executeClientCommand(CMDNAMEKEY, tabKey);
            } else {
                getView().close();
            }
        }
    }

    /**
     * Stored in the page cache rather than a field, so every handler of this page reads the same
     * flag.
     */
    protected void setModified(boolean isModified) {
        this.getPageCache().put(IS_MODIFY, Boolean.toString(isModified));
    }

    /**
     * Missing or empty means not modified.
     */
    protected boolean isModified() {
        String str = this.getPlugin().getPageCache().get(IS_MODIFY);
        return StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }

    /**
     * The callback id routes the Yes or No answer to confirmCallBack.
     */
    protected void showConfirm(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * Must follow every change to a tab or the selection; otherwise the next request reads the old
     * manager.
     */
    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
    }

    /**
     * Returns the memoized manager, or loads it from cacheService. An empty new manager is used
     * when nothing is cached, and it is not stored until cacherReportTabManager runs.
     */
    protected IntrReportTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = cacheService.getReportTabInfoManager();
        if (manager == null) {
            manager = new IntrReportTabManager();
        }
        return manager;
    }

    /**
     * Deserializes a fresh copy on each call, or returns null when nothing is cached. Changes to
     * the returned model are lost unless it is passed to cacheSpreadModel.
     */
    @Override
    public SpreadManager getSpreadModel() {
        String data = getPageCache().get(INTR_SM_CACHE_KEY);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return JsonSerializerUtil.toSpreadManager(data);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        getPageCache().put(INTR_SM_CACHE_KEY, JsonSerializerUtil.toJson(sm));
    }

    @Override
    public void destory() {
        super.destory();
    }
}
