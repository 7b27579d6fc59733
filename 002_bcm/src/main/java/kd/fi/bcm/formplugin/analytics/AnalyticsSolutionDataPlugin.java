/*
 * Runs a spreadsheet-style multidimensional query page. It loads an analysis solution, puts its
 * page dimensions into F7 controls and writes row and column headers onto the "report" sheet. It
 * then fills data cells from OLAP and lets users expand members, pick members, edit and save
 * values, and open trace views. Row dimensions occupy the first rowDimSize columns and column
 * dimensions the first colDimSize rows. Header and data cells carry user objects such as
 * dimMember, selfDimMem, id, level and isleaf that later steps read back. Page-cache flags
 * (queryData, designer, dataunit) and object caches (updateDataMap, updateBeforeValueMap) carry
 * state between requests.
 */
package kd.fi.bcm.formplugin.analytics;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Locale;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import java.util.HashSet;
import java.util.Set;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import java.util.LinkedHashSet;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import java.util.LinkedHashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.formplugin.util.MergeUtil;

/**
 * Form plugin for the query page; as a DynamicPage and MainPage it also receives commands from the
 * query designer page through dealMsg, and it answers context-menu actions such as execcalculate,
 * onekeymerge, openDataTrace, fetchCellInfo and unfoldAllDescendants by public method name.
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /**
     * Key of the spread control that every client call targets; many calls below pass the same
     * "report" literal directly instead of this constant, so both must stay equal.
     */
    private static final String spreadKey = "report";
    /**
     * Dimensions handed to getDefaultSolution when the model has no default solution, so the
     * generated solution is built with these two dimensions treated specially.
     */
    private static final List<String> doNotSaveDim = Collections
            .unmodifiableList(Arrays.asList(new String[] {"Account", "ChangeType"}));
    /*保存数据确认框*/
    private static final String CONFIRM_SAVE = "confirm_save";
    /**
     * Sign of the Area that holds the page-dimension F7 controls; most lookups below use the same
     * literal through findAreaBySign.
     */
    public static final String PAGE_DIM_PANEL = "pagedimpanel";
    private static final String BTN_QUERY = "btn_query";
    private static final String DESIGNER = "designer";
    /**
     * Page-cache key holding the page id of a page-dimension view; showDimDesigner closes that
     * view, and showPageDim only adds the floating panel while this key and DESIGNER are both
     * absent.
     */
    private static final String POV = "POV";
    /**
     * Page-cache flag that, while present, stops propertyChanged from reloading data on every
     * page-dimension value set during a bulk rebuild.
     */
    private static final String QUERY_DATA = "queryData";

    private static final String BTN_HIDE = "btn_hide";
    private static final String BTN_FLOAT = "btn_float";
    public static final String SOLUTION_SERIAL = "solution_serial";
    public static final String ROW_DIM_SIZE = "rowDimSize";
    public static final String COL_DIM_SIZE = "colDimSize";
    public static final String ROW_COL_DIM_NUMBER_LIST = "rowColDimNumberList";
    public static final String ROW_COL_DIM_NAME_LIST = "rowColDimNameList";
    /**
     * Page-cache keys written by querySrcData: the inserted source-row indexes and the columns
     * filled with source-dimension text, both stored as JSON.
     */
    public static final String INSERTROW = "insertrow";
    public static final String SRCDATACOL = "srcdatacol";
    /**
     * Dimensions left out of the extra source-dimension columns that querySrcData appends;
     * addSrcDimensionInfo and packedSrcDimInfo both skip them, which keeps header labels and
     * values in the same columns.
     */
    private static final List<String> hideDim = Arrays.asList(new String[] {"Currency", "ChangeType", "Process",
            "Scenario", "AuditTrail"});
    /**
     * Matches the rowCount written by getInitSpreadJson, which is the blank sheet every rebuild
     * starts from.
     */
    private static final int initMaxRowCount = 10000;
    /**
     * Matches the columnCount written by getInitSpreadJson.
     */
    private static final int initMaxColumnCount = 200;
    /**
     * Makes the "non-numeric content not supported" tip appear once per plugin instance, even when
     * many cells are rejected in one paste.
     */
    private boolean unNumTip = false;
    /**
     * True only while doubleClickLockedCell handles a non-leaf header; getSonDataBySelectRow then
     * loads children in batches through filterThresholdChilds instead of all at once.
     */
    private boolean isDoubleClick;
    /**
     * Set by the after-update listener when an edited data cell's value really changed;
     * afterSpreadEventHandle turns it into the cached is_modify flag.
     */
    private boolean isModified;
    /**
     * Lazily filled by translateDimNumber with user-defined dimension numbers mapped to the
     * comparison-table columns dim1, dim2 and so on.
     */
    private Map<String, String> definedDimMap;
    /**
     * Global switch read when the plugin is created; openDataTrace uses it to try the direct
     * link-query form for a single selected cell.
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    /**
     * Re-registers toolbar clicks and rebinds the dynamically built page-dimension controls on
     * every request, since those controls come from the cached Page rather than from form
     * metadata.
     */
    @Override public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        // getPage returns null until buildPageDim has stored a Page, for example before the first
        // model is chosen.
        if (getPage(this.getView()) != null) {
            getPage(this.getView()).bindCtrlMapping(this.getView());

        }
    }

    @Override public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Dispatches toolbar buttons; most branches end with cacheSpreadModel so that the sheet
     * changes made in the request are stored when the plugin is destroyed.
     */
    @Override public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        FormShowParameter param = new FormShowParameter();
        switch (key) {
            case "btn_save":
                // buildTableHead sets checkTableHeadCount when the sheet grows past 200000 cells,
                // so saving a solution stays blocked until a later build clears it.
                if ("true".equals(getPageCache().get("checkTableHeadCount"))) { // 校验完成员个数，需要禁用保存先
                    getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。", "AnalyticsSolutionDataPlugin_39", "fi-bcm-formplugin", new Object[] {}));
                    break;
                }
                // After the solution is saved the whole sheet is rebuilt from the stored solution
                // so headers and data match what was persisted.
                AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(this);
                buildAllData();
                cacheSpreadModel();
                break;
            // Opening the designer hides the page-dimension panel, because the designer container
            // and the floating filter panel are shown alternately.
            case "btn_dimcfg":
                showDimDesigner();
                hidePageDim();
                break;
            case "btn_list":
                AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(this);
                break;
            case "btn_export":
                // The export file name is the localized page title; only the name is passed, the
                // client produces the workbook.
                Map<String, Object> map2 = new HashMap<String, Object>(16);
                map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("多维查询分析", "AnalyticsSolutionDataPlugin_0", "fi-bcm-formplugin", new Object[] {}));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, map2);
                writeLog(ResManager.loadKDString("导出", "AnalyticsSolutionDataPlugin_1", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("导出成功", "AnalyticsSolutionDataPlugin_2", "fi-bcm-formplugin", new Object[] {}));
                break;
            // 全部展开
            case "btn_unfolddescendant":
                // 调用共同的展开逻辑
                unfoldAllDescendants();
                // A full expansion inserts rows that may hold no data, so the hide-no-data state
                // is reapplied when it was active.
                invokeHideRC();
                break;
            case "btn_unfoldtox":// 展开到x层
                unfoldToX();
                break;
            // 链接数据
            case "btn_linkdata":
                // Traces the selected data cells; see openDataTrace for how members and
                // permissions are gathered.
                openDataTrace();
                break;
            // Switches header text between name, number and "number name" for every row and column
            // dimension index, then stores the mode in showtype, which buildTableHead and
            // buildSingleCellData read when writing new headers.
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
                Sheet sheet = getEffectiveSheet();
                for (int i = 0; i < rowColDimNumberList.size(); i++) {
                    AnalyticsSheetService.getService().changeDisplay(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, i, sheet);
                }
                getModel().setValue("showtype", key);
                // dataunit is a sheet user object set to 0 by initParam; a non-zero value means a
                // scaled unit is shown, so the cached unit key, defaulting to btn_unit0, is
                // applied again after the header text changes.
                if (((Integer) sheet.getUserObject("dataunit")).intValue() != 0) {
                    String dataunit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
                    AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), dataunit, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), false);
                } else {
                    new AnalyticsSolutionStyleHandle(this).statusControl();
                }
                cacheSpreadModel();
                break;
            // The ishide flag lets invokeHideRC reapply the hiding after later expansions;
            // btn_restore removes it.
            case "btn_hidenodata":
                AnalyticsSheetService.getService().clearNoDataRowCol(getClientViewProxy(), spreadKey, getView(), getPageCache(), getEffectiveSheet());
                getPageCache().put("ishide", "true");
                break;
            // Brings back the rows and columns hidden by btn_hidenodata and drops the flag so
            // later expansions no longer hide anything.
            case "btn_restore":
                AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), spreadKey, getPageCache());
                getPageCache().remove("ishide");
                break;
            // Info, save-as and add share one page-opening path; the opened page returns through
            // closedCallBack with ids such as save_other or save_other_info.
            case "bar_info":
            case "btn_saveother":// 另存为
            case "btn_add":
                // 调用共同逻辑
                AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(this, key);

                // Marks the spread model for caching when the plugin is destroyed, so the sheet
                // state survives the round trip to the opened page.
                cacheSpreadModel();
                break;
            case "btn_savedata":
                // 检查
                Map<String, Object> updateMap = getUpdateMapFromCache();
                // Page dimensions must all have a member, with the check allowed to show its own
                // message, before unsaved edits are considered.
                if (!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
                    break;
                }
                // updateDataMap is filled by the after-update listener with "row,col" keys; an
                // empty map means nothing was typed since the last load.
                if (updateMap.size() < 1) {
                    getView().showTipNotification(ResManager.loadKDString(" 没有改变任何值，不需要保存。", "AnalyticsSolutionDataPlugin_3", "fi-bcm-formplugin", new Object[] {}));
                    break;
                }
                // 询问确认框
                getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "AnalyticsSolutionDataPlugin_4", "fi-bcm-formplugin", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_SAVE, this));
                // The answer comes back to confirmCallBack under CONFIRM_SAVE, where the save
                // permission is checked before saveDataEvent runs.
                break;
            // Shows the page-dimension panel and, with true, closes an open designer first and
            // uses the wider F7 width.
            case BTN_QUERY:
                showPageDim(true);
                break;
            // The save button visibility is refreshed from the model parameter before deciding
            // whether unsaved edits need a prompt.
            case "btn_refresh":
                showToolBtn(getModelId());
                // isModified is true only when saving is enabled for the model and the is_modify
                // flag is cached; the prompt then answers through refresh_cf.
                if (isModified()) {
                    getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
                    break;
                }
                refreshData(true, true);
                break;
            // The loading mask is removed in finally so an exception from querySrcData cannot
            // leave the page blocked.
            case "btn_querysrcdata":
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[] {})));
                try {
                    querySrcData();
                } finally {
                    this.getView().hideLoading();
                }
                break;
            // Back to the base unit: the data is re-rendered unscaled, the normal status styling
            // is restored and the key is cached for later refreshes.
            case "btn_unit0":
                AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
                cacheSpreadModel();
                new AnalyticsSolutionStyleHandle(this).statusControl();
                getPageCache().put("dataunit", key);
                writeLog(ResManager.loadKDString("元表", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("切换元表成功", "AnalyticsSolutionDataPlugin_41", "fi-bcm-formplugin", new Object[] {}));
                break;
            // Scaled units share one branch; the key itself tells changeDataUnit which scale to
            // apply.
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
                // 控制按钮样式
                new AnalyticsSolutionStyleHandle(this).UnitDataControl();
                cacheSpreadModel();
                getPageCache().put("dataunit", key);
                // "btn_unit" is eight characters, so substring(8) leaves the scale digit:
                // "btn_unit4".substring(8) gives "4", which getUnitName turns into the unit label
                // for the log text.
                writeLog(String.format(ResManager.loadKDString("%s元表", "AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[] {}), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))),
                                String.format(ResManager.loadKDString("切换%s元表成功", "AnalyticsSolutionDataPlugin_42", "fi-bcm-formplugin", new Object[] {}), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))));
                break;
            default:
                break;
        }
    }

    /**
     * Reapplies hiding of empty rows and columns only when btn_hidenodata was used and not undone
     * by btn_restore.
     */
    private void invokeHideRC() {
        if ("true".equals(getPageCache().get("ishide"))) {
            AnalyticsSheetService.getService().clearNoDataRowCol(getClientViewProxy(), spreadKey, getView(), getPageCache(), getEffectiveSheet());
        }
    }

    /**
     * Opens the query designer inside the designer container; an open page-dimension view is
     * closed first, and a second open is avoided while the DESIGNER key holds a page id.
     */
    private void showDimDesigner() {
        if (getPageCache().get(POV) != null) {
            String pageId = getPageCache().get(POV);
            IFormView childFormView = this.getView().getMainView().getView(pageId);
            childFormView.close();
            this.getView().sendFormAction(childFormView);
        }
        // Reached after closing the POV view, so a repeated click still closes that view but never
        // opens a second designer.
        if (getPageCache().get(DESIGNER) != null) {// 防止多次点击多维查询设计器
            return;
        }
        // The designer receives model id and number and reports back through the dimcfgcallback
        // close callback; solution changes arrive later through dealMsg.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("modelNumber", getModelNumber());
        showParameter.setFormId("bcm_analyticsdimdesign");
        showParameter.setCloseCallBack(new CloseCallBack(AnalyticsSolutionDataPlugin.this, "dimcfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DESIGNER);
        // The page id is generated and cached so the same id can be used to find and close this
        // designer later.
        String pageId = getPageIdAndCache(getPageCache(), "bcm_analyticsdimdesign");
        showParameter.setPageId(pageId);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "AnalyticsSolutionDataPlugin_6", "fi-bcm-formplugin", new Object[] {}));
        getView().setVisible(Boolean.TRUE, new String[] {"designerpanel"});
        this.getView().showForm(showParameter);
        getPageCache().put(DESIGNER, pageId);
        hidePageDim();
    }

    /**
     * Asks for the target level in a modal form; closedCallBack stores the chosen level under
     * unfoldtox and then requests the sheet JSON, which leads to unfoldtox(String).
     */
    public void unfoldToX() {
        // 展开到X层输入窗口
        FormShowParameter param = new FormShowParameter();
        // The form id names the small level-input page; operationKey tells it which operation it
        // confirms.
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin", new Object[] {}));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    // 全部展开，传一个负值-9999
    public void unfoldAllDescendants() {
        // -9999 means no level limit: unfoldAllRow and unfoldAllCol expand every collapsed
        // descendant and skip the openCount bookkeeping used for level-limited expansion.
        unfoid(-9999);
    }

    // 展开到第X层，同
    public void unfoldAllDescendants(int x) {
        // Expands from the selected header down to level x; x values -9999 and -8888 are reserved
        // for full and single-step expansion.
        unfoid(x);
    }

    /**
     * Shared expansion entry: validates the selected cell, decides whether it is a row or column
     * header, collapses it first when already open, then expands to the requested level and
     * reloads data.
     */
    private void unfoid(int x) {
        // 获取Spread组件
        Sheet sheet = getEffectiveSheet();
        // 获取当前选择的单元格
        SpreadSelector selector = getSpreadSelector();
        // Only the first cell of the selection is expanded; the rest of a multi-cell selection is
        // ignored.
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        // 检查当前单元格是否允许展开
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // checkCellAndX rejects cells and levels that cannot be expanded; it reports its own
        // message.
        if (!AnalyticsCheckService.getCheckService().checkCellAndX(getView(), getModelId(), selectCell, x, rowNumber, colNumber)) {
            return;
        }
        // 判断是否选中多行或者多列
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        // Rows and columns marked by solution_currentcell are batch-loading "more" placeholders,
        // which are expanded by double-click instead.
        if (pair.p1.contains(rowNumber) || pair.p2.contains(colNumber)) {
            return;
        }
        // 判断是基准行列还是纵横轴表头行列
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        // Header sizes are read from the cached solution, not from the sheet, so they stay correct
        // after rows or columns are inserted.
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // cellSelectRow acts as jumpCount in addNewRow; forcing 1 makes new rows start directly
        // under the expanded row regardless of the last selection size.
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        // Row headers are rows at or below colDimSize in columns left of rowDimSize; with
        // rowDimSize 2 and colDimSize 3, cell (5,1) is a row header while cell (1,4) is a column
        // header.
        if (colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber < rowDimSize) {
            // 行基准表头
            String values = selectCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            // Header text is indented with full-width and ASCII spaces; after stripping them, "+
            // " marks a collapsed member and "-  " an expanded one.
            if (values.startsWith("+  ")) {// 选择的是行表头，并且处于收起状态。
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {// 选择的是行表头，并且处于展开状态
                // 先将所有子行收起
                int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet, selectCell, false, false);
                // The collapsed row count is reported to the ancestors with the false flag so
                // their openCount values drop before the new expansion adds rows again.
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                // 再将选择的单元格展开
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                // Leaf headers carry neither prefix, so there is nothing to expand.
                getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_8", "fi-bcm-formplugin", new Object[] {}));
                return;
            }
        } else if (rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount() && rowNumber < colDimSize) {
            // 列基准表头
            String values = selectCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            // Same test for column headers, which sit in the top colDimSize rows to the right of
            // the row headers.
            if (values.startsWith("+  ")) {// 选择的是列表头，并且处于收起状态。
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {// 选择的是列表头，并且处于展开状态
                // 先将所有子列收起
                int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet, selectCell, true, false);
                // Column variant: the count update scans column-header rows 0 to colDimSize and
                // columns from rowDimSize to the sheet's last column.
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, openCount, false, 0, rowDimSize, rowDimSize, sheet.getMaxColumnCount());
                // 再将选择的单元格展开
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                // Column header without a prefix is a leaf and cannot be expanded.
                getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_8", "fi-bcm-formplugin", new Object[] {}));
                return;
            }
        }
        /*构建所有组织的币别关系*/
        buildOrgCurrencyMap(sheet);
        // 重新取数
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            // Data is reloaded for all rows below the column headers, but only when every page
            // dimension has a member; no message is shown when one is missing.
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
        }
    }

    /**
     * Loading mask shared by buildAllData, refreshData and double-click handling; callers pair it
     * with hideLoading.
     */
    private void showLoading() {
        this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AnalyticsSolutionDataPlugin_45", "fi-bcm-formplugin"));
    }

    private void hideLoading() {
        this.getView().hideLoading();
    }

    /**
     * 展开所有行
     */
    private void unfoldAllRow(Sheet sheet, int rowNumber, int colNumber, Cell selectCell, int rowDimSize, int colDimSize, int x) {
        // The selected cell's own level decides below whether its openCount counts only direct
        // children or the whole expanded subtree.
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        // 接下来遍历所有的行，然后将是"+  "的给展开
        int insertRowCount = addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x, 0);
        // 加一个总成员新增的行数
        int insertRowCountSum = insertRowCount;
        // Tracks the last cell expanded in the loop; its ancestors receive the final openCount
        // update for a level-limited expansion.
        Cell x_cell = selectCell;
        // Nothing more is expanded when the first insertion added no rows, for example when the
        // member has no children or a row-header cell lacks a member.
        if (insertRowCount > 0) {
            int maxOpeRowCount = rowNumber + insertRowCount;
            // The loop bound grows with each insertion so grandchildren inserted inside the loop
            // are visited too: with 3 children under row 10, rows 11 to 13 are scanned; if row 11
            // adds 2 rows, the bound becomes 15.
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                String tempValues = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                // A row is expanded when it is collapsed and either there is no level limit or its
                // level is still below x.
                if (tempValues.startsWith("+  ") && (x == -9999 || Integer.parseInt(cell.getUserObject().get("level").toString()) < x)) {
                    int insertCount = addNewRow(i, colNumber, rowDimSize, colDimSize, sheet, cell, false, false, x, insertRowCountSum);
                    x_cell = cell;
                    if (insertCount > 0) {
                        maxOpeRowCount = maxOpeRowCount + insertCount;
                        insertRowCountSum = insertRowCountSum + insertCount;
                    }
                }
            }
        }
        // -9999 (expand all) and -8888 (double-click) skip this; only a level-limited expansion
        // writes the accumulated count to the ancestors and the selected cell.
        if (x != -9999 && x != -8888) {// 非全量展开和表头展开
            SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertRowCountSum, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            // When the selected member sits just above the target level only its direct children
            // were inserted, so their count is stored; otherwise the total of all inserted rows is
            // stored.
            if (x_selectCell == x - 1) {
                selectCell.setUserObject("openCount", insertRowCount);
            } else {
                selectCell.setUserObject("openCount", insertRowCountSum);
            }
        }
    }

	/**
	 * Column version of unfoldAllRow; merged header cells span mergeCount extra columns, so
	 * positions are shifted to the last merged column before children are inserted after it.
	 */
	private void unfoldAllCol(Sheet sheet, int rowNumber, int colNumber, Cell selectCell, int rowDimSize,
			int colDimSize, int x) {
		// isMerge and mergeCount are set on column-header cells that span several columns; a
		// missing mergeCount counts as no span.
		Integer isMerge = (Integer) selectCell.getUserObject("isMerge");
		Integer mergeCount = (Integer) selectCell.getUserObject("mergeCount");
		if (mergeCount == null) {
			mergeCount = 0;
		}
		if (isMerge != null && isMerge.equals(1)) {
			colNumber += mergeCount;
		}
		// Cells without a level user object are not header members from the solution, so nothing
		// is expanded or redrawn.
		if (selectCell.getUserObject().get("level") != null) {
			int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
			int insertColCount = addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x);
			int insertColCountSum = insertColCount;
			Cell x_cell = selectCell;
			if (insertColCount > 0) {
				int maxOpeColCount = colNumber + insertColCount;
				// The step skips the merged span of each sibling: with mergeCount 2 the scan
				// visits colNumber+1, colNumber+4, colNumber+7 while the bound grows with each
				// insertion.
				for (int i = colNumber + 1; i < maxOpeColCount + 1; i = i + mergeCount + 1) {
					Cell cell = sheet.getCell(rowNumber, i);
					String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
					// Same expansion rule as rows: collapsed cells are expanded when there is no
					// level limit or their level is below x.
					if ((tempValues.startsWith("+  "))
							&& (x == -9999
									|| (x != -9999 && Integer.parseInt(cell.getUserObject().get("level").toString()) < x))) {
						// Children are inserted after the last column of the merged span, hence i
						// + mergeCount.
						int insertCount = addNewCol(rowNumber, i + mergeCount, rowDimSize, colDimSize, sheet, cell, false, false, x);
						x_cell = cell;
						if (insertCount > 0) {
							maxOpeColCount += insertCount;
							insertColCountSum += insertCount;
						}
					}
				}
			}
			// openCount bookkeeping for level-limited expansion only, as in unfoldAllRow.
			if (x != -9999 && x != -8888) {
				SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertColCountSum, true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
				if (x_selectCell == x-1) {
					selectCell.setUserObject("openCount", insertColCount);
				} else {
					selectCell.setUserObject("openCount", insertColCountSum);
				}
			}
			// Inserted columns need the header display, word wrap and borders reapplied over the
			// whole sheet.
			AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(),
					sheet, false);
			AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(),
					sheet);
			SearchHelper.setSpreadBorder(this.getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount()); // 加边框
		}
	}

	/**
	 * Handles the answers to save, refresh and close prompts; each case id matches a
	 * ConfirmCallBackListener created in this class.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Ids not listed here fall through with only the base handling.
		switch (callBackId) {
		//手动保存
		case "confirm_save":
			// Only Yes saves; No leaves the edits in updateDataMap.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				RequestContext.getOrCreate().getUserId();
				// CM008 is the model parameter that showToolBtn also uses to show the save button;
				// when it is off no data is saved.
				boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
				if (!canSaveData) {
					getView().showTipNotification(
							ResManager.loadKDString("当前用户没有权限，无法修改数据", "AnalyticsSolutionDataPlugin_9", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				saveDataEvent();
			}
			break;
		// Yes checks the save permission and saves (saveDataEvent reloads the data afterwards); No
		// discards edits by reloading; both clear the modified flag.
		case "refresh_cf":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				checkPerm("btn_savedata");
				saveDataEvent();
			} else {
				refreshData(true, true);
			}
			this.setModified(false);
			break;
		// The flag is cleared first so the close triggered in the No branch does not hit
		// beforeClosed's prompt again; Yes saves and leaves the page open.
		case "btn_close_cf":
			this.setModified(false);
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				checkPerm("btn_savedata");
				saveDataEvent();
			} else {
				this.getView().close();
			}
			break;
		}
	}
	
	/**
	 * Entry for saving edited values: refuses when the page Entity member is the root, otherwise
	 * saves, reloads the data area and marks the sheet for caching.
	 */
	private void saveDataEvent() {
		// Only the page-dimension panel is checked; an Entity placed on rows or columns is handled
		// per cell by saveData.
		for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			if ("Entity".equalsIgnoreCase(e.getSign())) {
				DynamicObject col = (DynamicObject) getValue(e.getSign());
				// getValue has already stripped any "parent_" prefix, so the root member compares
				// as its plain number "Entity".
				if ("Entity".equalsIgnoreCase(col.getString("number"))) {
					getView().showTipNotification(
							ResManager.loadKDString(" 组织根节点不能修改数据。", "AnalyticsSolutionDataPlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
		}
		// saveData returns false only when the dimension check fails; the reload then passes false
		// so the unit and style restore happens inside loadSpreadData instead.
		boolean isRefresh = saveData();
		refreshData(false, isRefresh);
		cacheSpreadModel();
	}
	
	/**
	 * Builds one filter that ANDs model, organization numbers, years, periods and statusField
	 * equal to "A"; periodIsOpen uses it with datastatus against bcm_periodmanageentity.
	 */
	public QFilter[] getPeriodQFilter(long model, List<String> orgIdList, List<Long> yearIdList, List<Long> periodIdList,String statusField) {
		QFilter qFilter = new QFilter("model", "=", model);
		qFilter.and("orgnumber", "in", orgIdList);
		qFilter.and("year", "in", yearIdList);
		qFilter.and("period", "in", periodIdList);
		qFilter.and(statusField, "=", "A");
		return new QFilter[] { qFilter };
	}
	
	/**
	 * Routes the results of pages opened from this form by their action id.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Result of the header-cell member picker opened by spreadF7Click; the picked member
		// replaces the member of the selected header cell.
		if ("cellf7callback".equals(actionId)) {
			SpreadSelector selector = this.getSpreadSelector();
			int row = selector.getStartRow();
			int col = selector.getStartCol();
			Sheet sheet = this.getEffectiveSheet();
			List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
			// A closed picker without a choice returns no data and the sheet is left unchanged.
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
				if (coll == null) {
					return;
				}
				// The dimension is chosen by position: a row-header cell uses its column index, a
				// column-header cell uses rowDimSize plus its row, e.g. rowDimSize 2 and header
				// row 1 give index 3.
				Long memberId = coll.getLong("id");
				String dimName;
				boolean isRow = true;
				if (row >= colDimSize) {
					dimName = rowColDimNumberList.get(col);
				} else {
					dimName = rowColDimNumberList.get(rowDimSize + row);
					isRow = false;
				}
				// Writes the new member, rebuilds the row or column combination and reloads data
				// for it.
				showF7CellValue(this.getModelId(),row,col, sheet, colDimSize, memberId, dimName, isRow);
				buildOrgCurrencyMap(sheet);
				cacheSpreadModel();
				// Validates the changed row or column combination after the sheet has been updated
				// and cached.
				AnalyticsCheckService.getCheckService().checkRowColDimension(this.getPageCache(), sheet, isRow, row, col, rowDimSize, colDimSize);
			}
		}else if ("selectNewSolutionCallback".equals(actionId)|| "save_other".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				long newModelId = 0;
				// The form's custom "model" parameter may hold the target model after save-as;
				// zero means no switch.
				if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))){
					newModelId =  (Long) this.getView().getFormShowParameter().getCustomParam("model");
				}
				// KEY_MODEL_ID is written by updateModelCache and reflects the model the sheet was
				// built for.
				long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
				// 假如另存方案时，确定保存到另外的模型
				if (newModelId != 0 && newModelId != modelid) {
					// Setting the model field fires propertyChanged, which rebuilds for the new
					// model; the cache entries are then overwritten with the target model's id and
					// number.
					this.getModel().setValue("model", newModelId);
					String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
					this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
					this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
					showToolBtn(newModelId);
				}
				// The returned data is the id of the solution to show.
				Long solutionId = (Long) closedCallBackEvent.getReturnData();
				changeAnalytisSolutionScheme(solutionId);
				cacheSpreadModel();
				// Only save-as confirms with a success tip; choosing a solution loads silently.
				if ("save_other".equals(actionId)) {
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin", new Object[0]));
				}
			}
		} 
		else if ("save_other_info".equals(actionId)) {  
			// Info page closed: the returned solution is reloaded so edits made there show up.
			Long solutionId = (Long) closedCallBackEvent.getReturnData();
			changeAnalytisSolutionScheme(solutionId);
		}else if("openPageDim".equals(actionId)) {
			// The page-dimension view was closed, so its page id is dropped and the panel can be
			// shown again.
			getPageCache().remove("POV");
			showPageDim(false);
		}else if ("unfoldtox".equals(actionId)) {
			// No return data means the level dialog was cancelled.
			if (closedCallBackEvent.getReturnData() != null) {
				int x = (Integer) closedCallBackEvent.getReturnData();
				// The level is kept in the page cache because the expansion runs in a later
				// request, after the client returns the sheet JSON.
				getPageCache().put("unfoldtox", String.valueOf(x));
				invokeSaveEvent();
			}
			
		}
	}
	
	/**
	 * Asks the client for the current sheet JSON; the callback invokeAction with invokemethod
	 * unfoldtox makes the client call unfoldtox(String) with that snapshot.
	 */
	private void invokeSaveEvent() {
		Map<String,String> params=new HashMap<String,String>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}
	
	/**
	 * Runs the level-limited expansion stored under unfoldtox; json is the sheet as it was before
	 * the expansion.
	 */
	public void unfoldtox(String json) {
		try {
			// The level is parsed from the cache entry set in closedCallBack; a missing entry
			// makes parseInt throw.
			int x = Integer.parseInt(getPageCache().get("unfoldtox"));
			this.unfoldAllDescendants(x);
			this.invokeHideRC();
		} catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);			
		}
	}
	
	/**
	 * Replaces the current solution with the one of this id and rebuilds the page; a null id does
	 * nothing.
	 */
	private void changeAnalytisSolutionScheme(Long solutionId) {
		if (solutionId != null) {
			// queryData stops propertyChanged from loading data for each page-dimension value set
			// during the rebuild; it is removed at the end.
			this.getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			// The loaded solution is serialized into the page cache, which is where buildAllData
			// reads the solution from.
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solution);
			// A build failure is shown as an error, but the designer is still reopened so the user
			// can adjust the solution.
			try {
				this.buildAllData();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			} 
			// Removing the designer key lets showDimDesigner open a fresh designer for the new
			// solution instead of returning early.
			this.getPageCache().remove("designer");
			this.showDimDesigner();
			this.getPageCache().remove("queryData");
		}
	}
	
	/**
	 * Puts a picked member into a header cell: loads it, follows copyfrom to the original member,
	 * writes display text and user objects, rebuilds the data-cell combinations, locks the header
	 * cells and reloads data when page dimensions are complete.
	 */
	private void showF7CellValue(long modelId, int row, int col, Sheet sheet, int colDimSize, Long memberId, String dimName,
			boolean isRow) {
		// The member is looked up in the entity that DimEntityNumEnum maps for the dimension
		// number, restricted to the current model.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("id", "=", memberId);
		DynamicObject memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimName),
				"id,name,number,isleaf,level,copyfrom", new QFilter[] { qFilter });
		// An id that is not found in that entity leaves the sheet unchanged.
		if (memDim != null) {
			// A non-zero copyfrom points to the member this one was copied from; that original is
			// displayed and stored instead.
			long copyFrom = memDim.getLong("copyfrom");
			//该成员是副本成员，获取原始成员来显示
			if (copyFrom != 0) {
				QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
				qfBuilder.and("id", "=", copyFrom);
				memDim = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(dimName),
						"id,number,name,isleaf,level,copyfrom", qfBuilder.toArray());
				if(memDim == null){
					return;
				}
			}
			// Collects client updates so all changed cells are pushed in one call.
			List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
			Cell cell = sheet.getCell(row, col);
			// Only column-header cells use mergeCount here; every merged column gets the member so
			// the span stays consistent.
			Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
			if (mergeCount == null) {
				mergeCount = 0;
			}
			if (isRow) {
				buildSingleCellData(cellValues, row, memDim, col, sheet, dimName);
			} else {
				// For a column header spanning mergeCount extra columns each one is filled:
				// mergeCount 2 writes columns col, col+1 and col+2.
				for (int i = 0; i <= mergeCount; i++) {
					buildSingleCellData(cellValues, row, memDim, col + i, sheet, dimName);
				}
			}

			// Recomputes combinations for the one affected row, or for all columns of the merged
			// span.
			if (isRow) {
				setF7NewRowShowDimMember(sheet, row, 1, cellValues); // 设置新增的行显示维度
			} else {
				setF7NewColShowDimMember(sheet, col, 1+mergeCount, cellValues);// 设置新增的列显示的维度；
			}

			// Header and data-cell updates collected above are sent to the client together.
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			if(isRow){
				// Typed or picked header cells are locked again so they cannot be edited as plain
				// text.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1);
			}else{
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1+mergeCount);
			}
			
			// The organization currency map is rebuilt because the new member may be an
			// organization or currency.
			buildOrgCurrencyMap(sheet);
			// Data is fetched only when every page dimension has a member; otherwise the check
			// shows its message.
			if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
				this.buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
			}
		}
	}
	/**
	 * Rebuilds the cumulative row combination for rows rowNumber to rowNumber+inserCount-1 and,
	 * when complete, gives each data cell in the row the row and column combination, locking cells
	 * whose column combination is incomplete.
	 */
	private void setF7NewRowShowDimMember(Sheet sheet, int rowNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
		// With a single row dimension there is nothing to accumulate, so all data cells are
		// recomputed from their headers instead.
		if (rowDimSize == 1) {
			this.setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowNumber; j < (rowNumber + inserCount); j++) {
			StringBuilder dimMember = new StringBuilder();// 统计维度组合
			boolean isFullMem = true; // 成员是否存在空，如果存在空的话，那么后续的设置也是不符合逻辑的。
			// Each header cell from the second column on stores the members of columns 0 up to
			// itself: members "A","B","C" give "A,B" on column 1 and "A,B,C" on column 2; column 0
			// keeps its own number.
			for (int i = 0; i < rowDimSize; i++) { // 对一行设置不同的维度
				Cell cell = sheet.getCell(j, i);
				// A header cell without selfDimMem makes the row incomplete, and its data cells
				// are locked below.
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}

			// A complete row is unlocked first and then cells are re-locked one by one where the
			// column side is incomplete.
			if (isFullMem) {
				// Unlocks one row from the first data column to the last column: rowDimSize
				// columns are skipped as headers.
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1, sheet.getMaxColumnCount() - rowDimSize);
				Cell rowDimCell = sheet.getCell(j, rowDimSize - 1);
				for (int col = rowDimSize; col < sheet.getMaxColumnCount(); col++) {
					boolean isFullCol = true;// 判断列维度
					// The last column-header row holds the full column combination for each
					// column.
					Cell colDimCell = sheet.getCell(colDimSize - 1, col);
					if(colDimCell.getUserObject("dimMember") != null){
						String colDimMem = colDimCell.getUserObject("dimMember").toString();
						String[] colDimMems = colDimMem.split(",");
						// A column combination is complete when its comma count matches
						// colDimSize: with colDimSize 2, "X,Y" qualifies and "X" does not.
						if (colDimSize == colDimMems.length) {
							Cell dataCell = sheet.getCell(j, col);
							// The data cell key is row combination then column combination, e.g.
							// "A,B" and "X,Y" give "A,B,X,Y"; the value is cleared for the reload.
							dataCell.setUserObject("dimMember", rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(j, col, ""));
						} else {
							isFullCol = false;
						}
					} else {
						isFullCol = false;
					}
						
					if (!isFullCol) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, col, 1, 1);
					}
				}
			} else {
				// Incomplete row: all its data cells are locked.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1, sheet.getMaxColumnCount() - rowDimSize);
			}
		}
	}
	
	/**
	 * Column counterpart of setF7NewRowShowDimMember: rebuilds the cumulative column combination
	 * for each column in the range and gives complete columns' data cells their combined key.
	 */
	private void setF7NewColShowDimMember(Sheet sheet, int rowColNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
		// With a single column dimension every data cell is recomputed from its headers.
		if (colDimSize == 1) {
			this.setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowColNumber; j < (rowColNumber + inserCount); j++) {
			StringBuilder dimMember = new StringBuilder();// 统计维度组合
			boolean isFullMem = true; // 成员是否存在空，如果存在空的话，那么后续的设置也是不符合逻辑的。
			// Column-header row i stores the members of rows 0 to i, e.g. "X" on row 0 and "X,Y"
			// on row 1.
			for (int i = 0; i < colDimSize; i++) { // 对一列设置不同的维度
				Cell cell = sheet.getCell(i, j);
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}

			// The last column-header row carries the full column combination used in each data
			// key.
			if (isFullMem) {
				Cell colDimCell = sheet.getCell(colDimSize - 1, j);
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", colDimSize, j, sheet.getMaxRowCount() - colDimSize, 1);
				// Scans every data row; a row whose combination lacks rowDimSize members leaves
				// its cell in this column locked.
				for (int row = colDimSize; row < sheet.getMaxRowCount(); row++) {
					boolean isFullRow = true;// 判断行维度
					Cell rowDimCell = sheet.getCell(row, rowDimSize-1);
					if(rowDimCell.getUserObject("dimMember") != null){
						String rowDimMem = rowDimCell.getUserObject("dimMember").toString();
						String[] rowDimMems = rowDimMem.split(",");
						// A row combination is complete when it has exactly rowDimSize
						// comma-separated parts.
						if (rowDimSize == rowDimMems.length) {
							Cell dataCell = sheet.getCell(row, j);
							dataCell.setUserObject("dimMember", rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(row, j, ""));
						} else {
							isFullRow = false;
						}
					} else {
						isFullRow = false;
					}
						
					if (!isFullRow) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, j, 1, 1);
					}
				}
			} else {
				// Incomplete column: all data cells below the headers in this column are locked.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", colDimSize, j, sheet.getMaxRowCount() - colDimSize, 1);
			}
		}
	}
	
	/**
	 * Writes one header cell for a picked member: display text follows showtype, non-leaves get
	 * the "+  " prefix, and the member's number, id, level and name go into user objects for later
	 * lookups.
	 */
	private void buildSingleCellData(List<Map<String, Object>> cellValues,int rowNum, DynamicObject dim, int colNum, Sheet sheet, String dimName) {
		// showtype holds btn_name, btn_number or btn_numname; any other value shows the name.
		String showType = this.getModel().getValue("showtype").toString();
		Cell cell = sheet.getCell(rowNum, colNum);
		String displayContent = dim.getString("name");
		// With number "1001", name "Cash" and btn_numname, a non-leaf member is displayed as "+
		// 1001 Cash".
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number");
		} else if ("btn_numname".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number") + " " + dim.getString("name");
		}
		// isleaf 1 marks leaves; it is cleared for parents so double-click treats the cell as
		// expandable.
		if (dim.getBoolean("isleaf")) {
			cell.setUserObject("isleaf", 1);
		} else {
			displayContent = "+  " + displayContent;
			cell.setUserObject("isleaf", null);
		}
		// A previously empty cell gets a fresh cellFlag, which later expansions store as
		// openParent, and isData 0, which marks it as a header to buildSaveCellSet.
		if (cell.getValue() == null) {
			cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
			cell.setUserObject("isData", 0);
		}
		// The cell's dimMember is set to the member's own number; setF7NewRowShowDimMember or
		// setF7NewColShowDimMember then extends it to the cumulative combination.
		cell.setValue(displayContent);
		cell.setUserObject("number", dim.getString("number"));
		cell.setUserObject("id", dim.getLong("id"));
		cell.setUserObject("level", dim.getInt("level"));
		cell.setUserObject("selfDimMem", dim.getString("number"));
		cell.setUserObject("memName", dim.getString("name"));
		cell.setUserObject("dimMember", dim.getString("number"));
		// The display text is queued for the client update built by the caller.
		cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
	}

    /**
     * 过滤出打开的数据
     */
    private Map<String,Object> periodIsOpen(Map<String, Object> updateMap) {
        // Returns only the edits whose organization and period match an open-period record; when
        // CM012 is off the result is an empty map.
        Map<String, Object> isOpenMap = new HashMap<String, Object>(10);
        // CM012 is the same model parameter saveData checks before calling this filter.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            Sheet sheet = getEffectiveSheet();
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            // -1 means the dimension is not on rows or columns, so its member is taken from the
            // page dimension.
            int orgPos = -1, yearPos = -1, periodPos = -1;
            for (int i = 0; i < rowColDimNumberList.size(); i ++) {
                if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    orgPos = i;
                } else if (PresetConstant.FY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    yearPos = i;
                } else if (PresetConstant.PERIOD_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    periodPos = i;
                }
            }
            List<String> yearList = new ArrayList<String>(10);
            List<String> periodList = new ArrayList<String>(10);
            List<String> orgList = new ArrayList<String>(10);
            List<Long> yearIdList = new ArrayList<Long>(10);
            List<Long> periodIdList = new ArrayList<Long>(10);
            List<Long> orgIdList = new ArrayList<Long>(10);
            // Each helper returns numbers and ids from the page member or from every header cell
            // of that dimension.
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, yearPos, yearList, yearIdList, "year");
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, periodPos, periodList, periodIdList, "period");
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, orgPos, orgList, orgIdList, "entity");
            // The organization filter receives the organization numbers, while year and period are
            // filtered by member id.
            QFilter[] qFilters = getPeriodQFilter(getModelId(), orgList, yearIdList, periodIdList, "datastatus");
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, period, datastatus, entrystatus", qFilters, "period");
            // Keys are "row,col" strings as written by the after-update listener.
            for (Map.Entry<String,Object> entry : updateMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                String[] rowcol = k.split(",");
                int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
                // getNumForDisableCell returns number, id and name; organizations are compared by
                // number and periods by id.
                String[] orgInfo = getNumForDisableCell(sheet,rowDimSize,orgPos,row,col,"entity");
                String[] periodInfo = getNumForDisableCell(sheet,rowDimSize,periodPos,row,col,"period");
                for(DynamicObject period : doc) {
                    // One matching record is enough for the cell; the first match stops the scan.
                    if(period.getString("orgnumber").equalsIgnoreCase(orgInfo[0]) && period.getString("period").equalsIgnoreCase(periodInfo[1])) {
                        isOpenMap.put(k, v);
                        break;
                    }
                }
            }
        }
        return isOpenMap;
    }

    /**
     * 保存数据
     */
    private boolean saveData() {
        // 校验维度完整性
        if (!AnalyticsCheckService.getCheckService().checkDimComplete(getView(), getPageCache())) {
            // An incomplete dimension set aborts the save; the check has already informed the
            // user.
            return false;
        }
        // The save command writes the money measure; fixed dimensions come from the page and
        // row/column dimensions from each cell's key.
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 普通维度
        List<String> dimNumberList = getDimNumberList(true);
        // Edits collected since the last load, keyed "row,col".
        Map<String, Object> updateMap = getUpdateMapFromCache();
        Sheet sheet = getEffectiveSheet();
        // saveMap is the same map object as updateMap, so removing entries here removes them from
        // updateMap as well.
        Map<String, Object> saveMap = updateMap;
        Iterator<Map.Entry<String, Object>> it = saveMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            String[] rowcol = item.getKey().split(",");
            int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
            Cell cell = sheet.getCell(row, col);
            // Cells outside the MD data domain, or with no user objects at all, cannot be mapped
            // to a dimension key and are dropped.
            if (!cell.isMdDataDomain() || cell.getUserObject().size() == 0) {
                it.remove();
            }
        }
        // Nothing savable remains; true lets the caller reload anyway.
        if (saveMap.size() == 0) {
            return true;
        }
        // With CM012 on only edits in open periods are saved; periodIsOpen returns a new map, so
        // updateMap keeps its entries.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            saveMap = periodIsOpen(updateMap);
            if (saveMap.size() == 0) {
                return true;
            }
        }
        StringBuilder dimMemberInfo = new StringBuilder();
        // One log slot per candidate cell; buildSaveCellSet fills them in order from index 0.
        DynamicObject[] logInfoList = new DynamicObject[saveMap.size()];
        // 处理公共固定维度
        dealCommonDim(dimNumberList, info, dimMemberInfo);
        // 处理行列维度
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        // Currency and Entity are appended below when absent so the CellSet columns line up with
        // the members that buildSaveCellSet appends to each cell key in the same order.
        info.setDimensions(rowColDimNumberList);
        // -1 marks a dimension that is not on rows or columns; its member then comes from the
        // page.
        int orgPos = -1, proPos = -1, curPos = -1;
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                orgPos = i;
            }
            if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                proPos = i;
            }
            if ("Currency".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                curPos = i;
            }
        }
        // Currency is appended before Entity, matching dealSpecialCurrencySave running before
        // dealSpecialEntitySava.
        if (curPos == -1) {
            rowColDimNumberList.add("Currency");
        }
        if (orgPos == -1) {
            rowColDimNumberList.add("Entity");
        }
        // The cell set has one column per row/column dimension plus the appended ones, and the
        // single money measure.
        CellSet cellSet = new CellSet(rowColDimNumberList.toArray(new String[0]),
                new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // Marks the set as written data rather than a query result.
        cellSet.setFromQuery(false);
        // Values shown before editing, keyed "row,col"; they become the old values in the save
        // log.
        Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
        // Fills cellSet and logInfoList and replaces the before-values with the new ones.
        buildSaveCellSet(saveMap, dimMemberInfo, logInfoList, rowColDimNumberList, orgPos, proPos, curPos, cellSet, sheet, updateBeforeValueMap, info);
        // Data is written to OLAP before the log rows are saved, so logs describe values that were
        // sent.
        OlapServiceHelper.saveData(info, cellSet, getModelNumber(), true);
        SaveServiceHelper.save(logInfoList);
        // The updated before-values are cached so the next save logs the values just written as
        // old values.
        SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin", new Object[0]));

        // The saved entries are cleared and the empty map becomes the cached updateDataMap, so the
        // same edits are not saved twice.
        saveMap.clear();// 移除

        SearchHelper.setObjectCache(getView(), "updateDataMap", saveMap);
        writeLog(ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_43", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_44", "fi-bcm-formplugin", new Object[0]));
        return true;
    }

    /**
     * Converts each saved edit into a full member key: reads organization, process and currency
     * from the cell or the page, maps organization and currency through TransMemberUtil, rewrites
     * special processes and records a log row.
     */
    private List<String> buildSaveCellSet(Map<String, Object> saveMap, StringBuilder dimMemberInfo,
                                          DynamicObject[] logInfoList, List<String> rowColDimNumberList, int orgPos,
                                          int proPos, int curPos, CellSet cellSet, Sheet sheet, Map<String, Object> updateBeforeValueMap,
                                          SaveCommandInfo info) {
        // Collects the "row,col" of each cell put into the set.
        List<String> updateCellInfo = new ArrayList<>(10);
        // Next free slot in logInfoList; it only advances for cells that are saved.
        int pos = 0;
        for (Map.Entry<String, Object> entry : saveMap.entrySet()) {
            String k = entry.getKey();
            String[] rowcol = k.split(",");
            int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
            Cell cell = sheet.getCell(row, col);
            // Header cells carry isData 0, so only cells without isData and with a non-empty key
            // are saved.
            Object obj = cell.getUserObject("isData");
            if (obj == null && cell.getUserObject("dimMember") != null
                    && StringUtils.isNotEmpty(cell.getUserObject("dimMember").toString())) {// 只存明细层级
                // The key holds members in rowColDimNumberList order.
                String[] dimMenber = cell.getUserObject("dimMember").toString().split(",");
                // 处理行列上的动态维度
                int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),
                        getPageCache());
                // Defaults used when a dimension lies on the page instead of the sheet.
                String proNum = "", actualCurNum = "";
                Long orgId = 0L;
                // 拿到动态维度值
                if (orgPos >= 0) {
                    Cell orgCell = null;
                    // Organization on a column dimension: its header row is orgPos - rowDimSize in
                    // the same column; with rowDimSize 2 and orgPos 3 that is header row 1.
                    if (orgPos >= AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),
                            getPageCache())) {// 动态列维度
                        orgCell = sheet.getCell(orgPos - rowDimSize, cell.getCol());
                    } else {// 动态行维度
                        // Organization on a row dimension: the header cell in this row at column
                        // orgPos.
                        orgCell = sheet.getCell(cell.getRow(), orgPos);
                    }
                    // The header cell's id user object holds the member id written by
                    // buildTableHead or buildSingleCellData.
                    orgId = (Long) orgCell.getUserObject("id");
                } else {
                    // getValue returns the page member with any "parent_" prefix removed.
                    DynamicObject org = (DynamicObject) getValue("entity");
                    orgId = org.getLong("id");
                }
                // Process and currency numbers are read straight from the key because their header
                // cells store plain numbers.
                if (proPos >= 0) {
                    proNum = dimMenber[proPos];
                } else {
                    DynamicObject process = (DynamicObject) getValue("process");
                    proNum = process.getString("number");
                }
                if (curPos >= 0) {
                    actualCurNum = dimMenber[curPos];
                } else {
                    DynamicObject process = (DynamicObject) getValue("currency");
                    actualCurNum = process.getString("number");
                }
                // 按组织转换出实际保存的组织与币种
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, proNum,
                        actualCurNum, 0L, 0L);
                // Currency and Entity are replaced in place when on the sheet or appended when on
                // the page, in that order, matching the columns added in saveData.
                dimMenber = dealSpecialCurrencySave(pair, curPos, dimMenber, info);
                dimMenber = dealSpecialEntitySava(pair, orgPos, dimMenber, info);
                // These three processes are written to a different process member;
                // dealSpecialProcessSava chooses which.
                if ("ERpt".equalsIgnoreCase(proNum) || "EIRpt".equalsIgnoreCase(proNum)
                        || "ERAdj".equalsIgnoreCase(proNum)) {// 业务流程在此特殊处理
                    dimMenber = dealSpecialProcessSava(proNum, proPos, dimMenber, info);
                }
                // The cell's edited value is stored under the money measure for this key.
                cellSet.set(dimMenber, FacTabFieldDefEnum.FIELD_MONEY.getField(), entry.getValue());
                // Builds "Dim(member)-" pairs, e.g. "Account(1001)-Entity(E01)-"; the last dash is
                // removed before the text is appended to the page-dimension prefix.
                StringBuilder tempInfo = new StringBuilder();
                for (int i = 0; i < dimMenber.length; i++) {
                    tempInfo.append(rowColDimNumberList.get(i)).append('(').append(dimMenber[i]).append(")-");
                }
                logInfoList[pos] = buildSingleSaveLog(updateBeforeValueMap, entry, row, col,
                        String.format("%s%s", dimMemberInfo, tempInfo.deleteCharAt(tempInfo.length() - 1)));
                // The new value becomes the old value for the next save; null is recorded as an
                // empty string.
                updateBeforeValueMap.put(row + "," + col, entry.getValue() == null ? "" : entry.getValue());
                updateCellInfo.add(row + "," + col);
                pos++;
            }
        }
        return updateCellInfo;
    }

    /**
     * Same lookup as the base class, except that entity-tree members are returned with the part
     * after the first underscore as number: "G01_E01" becomes "E01".
     */
    @Override
    public Object getValue(String sign) {
        Object value = super.getValue(sign);
        if (value != null) {
            DynamicObject object = (DynamicObject) value;
            // Only members of bcm_entitymembertree are rewritten; other dimensions return
            // unchanged.
            if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
                String number = object.getString("number");
                String[] codes = number.split("_");
                // A number without an underscore yields one part and stays unchanged.
                if (codes.length > 1) {
                    number = codes[1];
                }
                object.set("number", number);
            }
            return object;
        }
        return null;
    }

    /**
     * 处理特殊币种保存
     */
    private String[] dealSpecialCurrencySave(Pair<String, String> pair, int curPos, String[] dimMenber,
                                             SaveCommandInfo info) {
        // Currency on rows or columns: the converted currency from TransMemberUtil replaces the
        // member in place.
        if (curPos >= 0) {// 币种在行列维度上
            dimMenber[curPos] = pair.p2;
        } else {
            // Currency on the page: the fixed Currency dimension is dropped so the per-cell value
            // can be used instead.
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Currency".equalsIgnoreCase(next.getName())) {// 固定维度去除
                    iterator.remove();
                }
            }
            // The converted currency is appended only when isNeedAddCurrency is false; when it is
            // true no member is appended here.
            if (!isNeedAddCurrency()) {
                String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
                temDimMember[dimMenber.length] = pair.p2;
                dimMenber = temDimMember;
            }
        }
        return dimMenber;
    }

    /**
     * 处理特殊实体保存
     */
    private String[] dealSpecialEntitySava(Pair<String, String> pair, int orgPos, String[] dimMenber,
                                           SaveCommandInfo info) {
        // Organization on rows or columns: the converted organization number from the pair
        // replaces the member.
        if (orgPos >= 0) {// 组织在行列维度上
            dimMenber[orgPos] = pair.p1;
        } else {
            // Organization on the page: the fixed Entity dimension is removed and the converted
            // number is appended as the last key member.
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Entity".equalsIgnoreCase(next.getName())) {// 去除entity固定维度
                    iterator.remove();
                }
            }
            String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
            temDimMember[dimMenber.length] = pair.p1;
            dimMenber = temDimMember;
        }
        return dimMenber;
    }

    /**
     * 业务流程保存特殊处理，减业务流程转为单层
     */
    private String[] dealSpecialProcessSava(String processNum, int proPos, String[] dimMenber, SaveCommandInfo info) {
        // ERpt, EIRpt and ERAdj are written as Rpt, IRpt and RAdj; other numbers are not passed in
        // by the caller.
        String tarProNum = "";
        if ("ERpt".equalsIgnoreCase(processNum)) {
            tarProNum = "Rpt";
        } else if ("EIRpt".equalsIgnoreCase(processNum)) {
            tarProNum = "IRpt";
        } else if ("ERAdj".equalsIgnoreCase(processNum)) {
            tarProNum = "RAdj";
        }
        // Process on rows or columns: the mapped number replaces the key member.
        if (proPos >= 0) {
            dimMenber[proPos] = tarProNum;
        } else {
            // Process on the page: the fixed dimension is replaced by a new one with the mapped
            // number, so it applies to the whole save command.
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            FixedDimension fixedDimension = null;
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Process".equalsIgnoreCase(next.getName())) {// 去除固定维度
                    iterator.remove();
                    fixedDimension = new FixedDimension("Process",tarProNum);
                }
            }
            // The replacement is added only when a fixed Process dimension was found and removed.
            if (fixedDimension != null) {// 重新添加进去
                info.getFixedDimensions().add(fixedDimension);
            }
        }
        return dimMenber;
    }

    /**
     * 组装单个保存日志
     */
    private DynamicObject buildSingleSaveLog(Map<String, Object> updateBeforeValueMap, Map.Entry entry, int row, int col,
                                             String modifyitem) {
        // One log row per saved cell, naming the member combination, old and new value, user, time
        // and model.
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsavelog_entry");
        logInfo.set("modifyitem", modifyitem);
        // The old value is what buildSpreadData or the previous save cached for this "row,col".
        logInfo.set("oldvalue", updateBeforeValueMap.get(row + "," + col));
        logInfo.set("newvalue", entry.getValue() == null ? "" : entry.getValue());
        logInfo.set("createuserid", getUserId());
        logInfo.set("createtime", TimeServiceHelper.now());
        logInfo.set("model", getModelId());
        return logInfo;
    }

    /**
     * 处理公共固定普通维
     */
    private void dealCommonDim(List<String> dimNumberList, SaveCommandInfo info, StringBuilder dimMemberInfo) {
        // Every page dimension becomes a fixed dimension of the save command and a "Dim(member)-"
        // prefix for the log text.
        for (String dimNumber : dimNumberList) {
            // Page controls use the lower-cased dimension number as sign, as created in
            // buildPageDim.
            DynamicObject obj = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            info.addfixedDimension(new String[] { dimNumber, obj.getString("number") });
            dimMemberInfo.append(dimNumber).append('(').append(obj.getString("number")).append(")-");
        }
    }

    /**
     * 查询成功后构建展示表页信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The client context menu is hidden before the page is built; buildSpreadAndData adds the
        // query page's own menu items.
        AnalyticsSheetService.getService().hideContextMenu(getClientViewProxy(), "report");
        super.afterCreateNewData(e);
        // mainpageid records this page id in the page cache.
        getPageCache().put("mainpageid", getView().getPageId());
        // 重设体系
        Long solutionId = (Long) getView().getFormShowParameter().getCustomParam("key_analyid");
        // A solution id passed as key_analyid means the caller already knows the model; otherwise
        // the user's selected model is used.
        Long modelId;
        if(solutionId != null) {
            modelId = getModelId();
        }else {
            // Without any selectable model the page only shows a tip and stays empty.
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            if (StringUtil.isEmptyString(modelIdStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "AnalyticsSolutionDataPlugin_12", "fi-bcm-formplugin", new Object[0]));
                hidePageDim();
                return;
            }
            // An explicit "model" custom parameter wins over the user's stored selection.
            modelId = (Long) getFormCustomParam("model");
            if (modelId == null) {
                modelId = Long.parseLong(modelIdStr);
            }
        }
        // Order matters: model caches and buttons first, then the display mode, the solution, the
        // sheet, and finally the designer.
        lockToolbarItems();
        // Setting model fires propertyChanged, but updateModelCache and initParam still run here
        // explicitly.
        getModel().setValue("model", modelId);
        updateModelCache(modelId);
        showToolBtn(modelId);
        // New pages show members as number plus name.
        getModel().setValue("showtype", "btn_numname");// 默认展示成员号+名称
        // Picks the solution to show and resets the data unit before anything is drawn.
        initParam();
        buildAllData();
        showDimDesigner();
        settingControlIsVisibleByConfigParam();
        // openFirstOrg opens the page with the first organization row expanded.
        Object openFirstOrg = getFormCustomParam("openFirstOrg");
        if (openFirstOrg != null) {
            // The cache entry makes buildTableHead force AuditTrail to ATTotal and Process to Rpt
            // during this first expansion.
            getPageCache().put("openFirstOrg", "open");
            SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            // Simulates a double-click on the first row-header cell below the column headers.
            doubleClickLockedCell(colDimSize, 0);
            // The forcing applies only to that first expansion.
            getPageCache().put("openFirstOrg", null);
            Sheet sheet = getEffectiveSheet();
            // The last row-dimension column of the first data row; when it shows ATTotal, the
            // audit-trail member is expanded fully.
            Cell ATCell = sheet.getCell(colDimSize, rowDimSize - 1);
            // selfDimMem must be set on that cell; a missing value makes toString throw.
            String number = ATCell.getUserObject("selfDimMem").toString();
            if ("ATTotal".equals(number)) {
                // -9999 expands every descendant row, then currency map and data are refreshed.
                unfoldAllRow(sheet, colDimSize, rowDimSize - 1, ATCell, rowDimSize, colDimSize, -9999);
                buildOrgCurrencyMap(sheet);
                if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                    buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
                }
            }
        }
        // A passed solution replaces the default one loaded above.
        if (solutionId != null) {
            changeAnalytisSolutionScheme(solutionId);
        }
        // The save-log button stays hidden on this page.
        getView().setVisible(false, "btn_savelog");
        writeLog(ResManager.loadKDString("查询", "AnalyticsSolutionDataPlugin_13", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("查询成功", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 在打开page页面时，提前锁定单元格中的功能条中的颜色设置与背景颜色设置
     */
    private void lockToolbarItems() {
        // Locks fore and back color tools so users cannot restyle sheet cells, whose colors the
        // page sets itself.
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
    }

    /**
     * 更新模型缓存
     */
    private void updateModelCache(long modelId) {
        // Reads only id and number of the model; both go into the page cache.
        QFilter qfilter = new QFilter("id", "=", modelId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] { qfilter });
        // Other methods parse KEY_MODEL_ID back with Long.parseLong, so it always holds the model
        // id as a decimal string.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
    }

    /**
     * 根据动态参数设置控件是否可见
     */
    private void settingControlIsVisibleByConfigParam() {
        // The source-data query button is shown only when ConfigServiceHelper.isHwApp() is true.
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "btn_querysrcdata");
        }
    }

    /**
     * 显示跨维动态信息
     */
    public void fetchCellInfo() {
        // getCellInfo returns null after showing a tip when the selection is not a data cell.
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        // The modal shows the text built by getCellInfo as its showMessage parameter.
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }

    /**
     * Builds a description of the selected data cell: each page dimension as "name|number  name;"
     * with the parent organization for entity dimensions, then the cell's row and column members;
     * it also fills a dimension-to-member map used by calculation actions.
     */
    private Map<String, Object> getCellInfo() {
        SpreadSelector selector = getSpreadSelector();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet();
        Cell cell = sheet.getCell(rowNumber, colNumber);
        // Only cells marked as data by buildSpreadData are described.
        if (!cell.isMdDataDomain()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            // Keys are dimension numbers taken from each member's dimension object.
            Map<String, String> dimNumber2MembNumber = new HashMap();
            StringBuilder info = new StringBuilder();
            // Page dimensions without a selected member are skipped.
            for (Element e : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
                DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
                if (mem != null) {
                    DynamicObject dim = (DynamicObject) mem.get("dimension");
                    dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
                    info.append(dim.getString("name")).append("|").append(mem.getString("number")).append("  ").append(mem.getString("name")).append(";\n");
                    // For organization dimensions the parent organization is added as its own
                    // line.
                    if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
                        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", mem.getLong("id"));
                        if (numberTreeNode != null && numberTreeNode.getId() != -1L) {
                            IDNumberTreeNode parent = numberTreeNode.getParent();
                            if (parent != null) {
                                info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_16", "fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ").append(parent.getName()).append(";\n");
                            }
                        }
                    }
                }
            }
            // Row and column members are added line by line with "|" as separator and also stored
            // in dimNumber2MembNumber.
            info.append(this.getSelectCellMessage(true, dimNumber2MembNumber, "|"));
            // infoText holds the StringBuilder itself; callers convert it with toString.
            Map<String, Object> cellInfo = new HashMap();
            cellInfo.put("infoText", info);
            cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
            return cellInfo;
        }
    }

    /**
     * Registers row-header and column-header cells as member-picker cells on the client, including
     * a margin beyond the current sheet size.
     */
    private void bindCellF7Mapping() {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        // Without row or column dimensions there is nothing to bind.
        if (rowColDimNumberList.size() < 1) {
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        // Extra rows and columns beyond the current sheet size that are also registered.
        int maxRow = 2000;
        int maxCol = 50;
        Map<String, Object> features = new HashMap(16);
        List<Map<String, Object>> items = new ArrayList(10);
        // Rows from colDimSize to maxRowCount+2000 in each row-dimension column: with 10000 rows,
        // colDimSize 2 and rowDimSize 3 that is 11998 rows times 3, or 35994 entries.
        for (int r = colDimSize; r < maxRow + sheet.getMaxRowCount(); ++r) {
            for (int c = 0; c < rowDimSize; ++c) {
                Map<String, Object> feature = new HashMap(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        // Both groups are sent with the same select type and lock-clickable settings.
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "report", features);
        Map<String, Object> features2 = new HashMap(16);
        List<Map<String, Object>> items2 = new ArrayList(10);
        // Column headers: the top colDimSize rows from rowDimSize to maxColumnCount+50.
        for (int r = 0; r < colDimSize; ++r) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; ++c) {
                Map<String, Object> feature = new HashMap(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items2.add(feature);
            }
        }
        features2.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items2);
        features2.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features2.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "report", features2);
    }

    /**
     * Opens the single-member picker for a header cell; rows and columns holding "more"
     * placeholders are ignored.
     */
    public void spreadF7Click(int row, int col) {
        Pair<List<Integer>, List<Integer>> pair = this.getMoreRowOrMoreCol();
        // p1 holds "more" rows and p2 "more" columns from getMoreRowOrMoreCol.
        if (!((List) pair.p2).contains(col) && !((List) pair.p1).contains(row)) {
            String dimName = this.getDinNumberByCell(row, col);
            long modelId = this.getModelId();
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("number", "=", dimName);
            // The dimension record supplies the id the picker needs.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter});
            // Picks from the cell's dimension; the result returns to closedCallBack as
            // cellf7callback.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);
            Map<String, Object> customParam = new HashMap(16);
            customParam.put("queryExchangeRate", "true");
            customParam.put("showCurrencyPC", "true");
            f7.setCustomData(customParam);
            // Callback class and display options are set on the picker before it is opened.
            f7.setCallBackClassName(this.getClass().getName());
            f7.setDisplayAllFyOrPeriodMemb(false);
            f7.click();
        }
    }

    /**
     * Maps a header cell to its dimension number: row headers use their column, column headers use
     * rowDimSize plus their row. With rowDimSize 2 and colDimSize 2, cell (4,1) gives index 1 and
     * cell (0,5) gives index 2.
     */
    private String getDinNumberByCell(int row, int col) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        String dimNumber;
        // Rows at or below colDimSize belong to row headers.
        if (row >= colDimSize) {
            // 属于行维度
            dimNumber = rowColDimNumberList.get(col);
        } else {
            // 属于列维度
            dimNumber = rowColDimNumberList.get(rowDimSize + row);
        }
        return dimNumber;
    }

    /**
     * Same position rule as getDinNumberByCell, returning the dimension's display name.
     */
    private String getDinNameByCell(int row, int col) {
        List<String> rowColDimNameList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNameList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        String dimName;
        if (row >= colDimSize) {
            // 属于行维度
            dimName = rowColDimNameList.get(col);
        } else {
            // 属于列维度
            dimName = rowColDimNameList.get(rowDimSize + row);
        }
        return dimName;
    }

    /**
     * Inline lookup while typing in a header cell, filtered by model and the dimension's member
     * entity.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        String dimName = this.getDinNumberByCell(args.getR(), args.getC());
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "report", entity, args, qFilter);
    }

    /**
     * Fill-back of an inline lookup: applies the chosen member like the picker callback and
     * validates the changed row or column.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = this.getEffectiveSheet();
        String dimName = this.getDinNumberByCell(arg.getR(), arg.getC());
        long modelId = this.getModelId();
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
        // Cells at or below the column headers are row headers.
        boolean isRow = arg.getR() >= colDimSize;
        long memberId = arg.getId();
        this.showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimName, isRow);
        AnalyticsCheckService.getCheckService().checkRowColDimension(this.getPageCache(), sheet, isRow, arg.getR(), arg.getC(), rowDimSize, colDimSize);
    }

    /**
     * Full rebuild: resets the client sheet, reads the cached solution, sorts its dimensions,
     * builds page dimensions, caches the row/column dimension list, draws headers and data, and
     * binds pickers. Later steps read the list cached in the middle, so the order must stay.
     */
    private void buildAllData() {
        // The loading mask is removed at the end, or by buildTableHead before it throws the
        // cell-limit exception.
        this.showLoading();
        // 初始化表格节点
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", this.getInitSpreadJson());
        // Reads the solution from the page-cache serial written by cacheAnalyticsSolutionSerial.
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(this.getView(), this.getPageCache());
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
        DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
        // Each list is ordered by its own order-index field so positions match the layout chosen
        // in the designer.
        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
        long modelId = this.getModelId();
        this.getModel().setValue("solutionname", so.getString("solutionname"));
        // dealNewDim receives all three lists and the model before they are used.
        SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);
        // 页签维度
        this.buildPageDim(pageDimList, modelId);
        // 构建全局的维度名称与维度成员数组
        AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(this.getPageCache(), rowDimList, colDimList);
        // 构建spread表格节点
        this.buildSpreadAndData(rowDimList, colDimList, modelId);
        // 绑定单元格维度成员映射关系
        this.bindCellF7Mapping();
        // Skipped when an exception escapes, in which case buildTableHead has already hidden it.
        this.hideLoading();
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // A serial passed by the caller wins; otherwise the model's default solution or a
        // generated one is used.
        String solutionSerial = (String) getFormCustomParam("solutionSerial");
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = this.getModelId();
            // The default solution is found by turnstatus '1' and scope '0' within the model.
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[]{qfilter});
            // Without a stored default, a solution is generated and no solution id is cached, so
            // the page has no stored solution.
            if (obj == null) {
                DynamicObject newObj = AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(this.getView(), modelId, doNotSaveDim);
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(this.getView(), "solutionId", null);
            } else {
                // The stored solution's id is cached so save operations know which solution is
                // shown.
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        // Every later step reads the solution from this page-cache serial.
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
        // 设置数值单位
        this.getEffectiveSheet().putUserObject("dataunit", 0);
    }

    /**
     * 货币缓存到界面
     */
    private void putOrgCurrencyMapToCache(Map<Long, String> orgCurrencyMap) {
        // An empty map is not written, so any map cached earlier stays in place.
        if (orgCurrencyMap.isEmpty()) {
            return;
        }
        // Serialized into the page cache so later requests can read it back through
        // getOrgCurrencyMapFromCache.
        this.getView().getPageCache().put("orgCurrencyMap", toByteSerialized(orgCurrencyMap));
    }

    /**
     * Returns the cached map or an empty one when nothing was cached yet.
     */
    private Map<Long, String> getOrgCurrencyMapFromCache() {
        String orgCurrencyMapSerial = this.getView().getPageCache().get("orgCurrencyMap");
        if (orgCurrencyMapSerial != null) {
            return (Map) deSerializedBytes(orgCurrencyMapSerial);
        }
        return new HashMap(16);
    }

    /**
     * 构建页签维度
     */
    private void buildPageDim(DynamicObjectCollection pageDimList, long modelId) {
        // Collects the page dimension numbers for the dimNumberList object cache.
        List<String> dimNumberList = new ArrayList(10);
        Page oldPage = this.getPage(this.getView());
        // Values held by the previous Page are cleared before it is replaced.
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        String areaPanel = "pagedimpanel";
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyleForData();
        // One F7 element per page dimension whose sign is the lower-cased dimension number;
        // getValue and setValue use that sign.
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            // Entries whose dimension no longer exists are skipped.
            if (dim == null) {
                continue;
            }
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
            // menberid holds the allowed member ids as a comma-separated list; the first one
            // becomes the default value.
            String mem = obj.getString("menberid");
            String[] memList = mem.split(",");
            // The dimension id lets dealMsg match incoming values by dimension id.
            f7.addUserObject("id", dim.getLong("id"));
            f7.addUserObject("memList", memList);
            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);
        }
        page.addArea(area);
        // The data entity is fetched before the new Page is stored and pushed to the view.
        this.getModel().getDataEntity(true);
        this.setPage(this.getView(), page);
        // updatePage creates the controls; only after that can values be set and F7 types
        // registered.
        page.updatePage(this.getView());
        this.setPageDimValue();
        this.getView().updateView();
        // Page F7s are registered as root-type single-member pickers.
        this.registerTreeF7();
        SearchHelper.setObjectCache(this.getView(), "dimNumberList", dimNumberList);
    }

    /**
     * Sets each page F7 to the first member of its memList; an empty menberid splits to one empty
     * string and is skipped.
     */
    private void setPageDimValue() {
        for (Element e : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[]) e.getUserObject("memList");
            // With menberid "101,102" the control is set to member id 101.
            if (memList[0].length() > 0) {
                setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    /**
     * Collects every page-dimension sign and registers them all as ROOT single-member F7s.
     */
    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        List<String> f7List = new ArrayList(10);

        for (Element ele : this.getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }

        this.asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        this.initSingleMemberF7(map);
    }

    /**
     * 创建spread表格节点
     */
    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList, long modelId) {
        // Header sizes come from the solution lists.
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        Sheet sheet = this.getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList(10);
        // The sheet model and client are cleared before new headers are written.
        SearchHelper.clearSheet(sheet, "report", this.getClientViewProxy());
        SearchHelper.setSheetBackColor(this.getClientViewProxy(), "report", "#FFFFFF", "#000000");
        // Row headers start under the column headers, so colDimSize is their start row; a result
        // of 0 means a row dimension had no valid members.
        int rowSize = this.buildTableLeft(rowDimList, colDimSize, sheet, cellValues, "rowdimid", "rowmenberid", modelId);
        if (rowSize == 0) {
            return;
        }
        // Column headers start right of the row headers at column rowDimSize.
        int colSize = this.buildTableTop(colDimList, rowDimSize, sheet, cellValues, "columndimid", "columnmenberid", modelId);
        if (colSize == 0) {
            return;
        }
        // All header texts collected by both builders are pushed in one update.
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), "report");
        // Client toolbar, menus, view switching and file upload are locked or closed so only the
        // page's own actions are available.
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(this.getClientViewProxy(), "report");
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        // Calculation and merge menu items appear only when isHwApp() is true and the user holds
        // the matching operation permission on bcm_mergecontrol.
        if (ConfigServiceHelper.isHwApp()) {
            if (this.checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae")) {
                spreadEasyInvoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "AnalyticsSolutionDataPlugin_17", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
            if (this.checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF")) {
                spreadEasyInvoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AnalyticsSolutionDataPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
        }
        // Trace, expand-all and cell-info menu items are always added; the extended-data trace
        // only when isCM() is true.
        spreadEasyInvoker.addContextMenuItem("openDataTrace", ResManager.loadKDString("联查", "AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        if (this.isCM()) {
            spreadEasyInvoker.addContextMenuItem("openExtDataTrace", ResManager.loadKDString("联查拓展数据", "AnalyticsSolutionDataPlugin_48", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"});
        }
        spreadEasyInvoker.addContextMenuItem("unfoldAllDescendants", ResManager.loadKDString("展开所有下级", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        // Data cells receive their combined keys before formatting and loading.
        this.setSpreadInitValue(sheet);
        SearchHelper.setRowsHeight(this.getClientViewProxy(), "report", colDimSize, 34);
        SearchHelper.setRowsHeight(this.getClientViewProxy(), "report", colDimSize + 1, sheet.getMaxRowCount(), 18);
        // Merges the blank top-left corner above the row headers and left of the column headers.
        SearchHelper.mergeLeftTop(this.getClientViewProxy(), "report", 0, 0, colDimSize, rowDimSize);
        AnalyticsSheetService.getService().setColumnWidth(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);
        AnalyticsSheetService.getService().setFrozen(this.getClientViewProxy(), "report", this.getView(), this.getPageCache());
        // Locks the row-header area (rowSize rows, rowDimSize columns) and the column-header area
        // (colDimSize rows, columns right of the row headers) so headers are not edited as text.
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, 0, rowSize, rowDimSize);
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, rowDimSize, colDimSize, colSize - rowDimSize);
        AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet, true);
        AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);
        // Currency mappings must exist before data is queried, since isNeedCurrency and
        // modifySheet read them.
        this.buildOrgCurrencyMap(sheet);
        this.loadSpreadData(sheet, true);
    }

    /**
     * 加载Spread数据.
     *
     * @param sheet the sheet
     */
    @SuppressWarnings("unchecked")
    private void loadSpreadData(final Sheet sheet, boolean isControlLocked) {
        // rc and cc are the data-area height and width: with 100 rows and colDimSize 2, rc is 98.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        int rc = sheet.getMaxRowCount() - colDimSize;
        int cc = sheet.getMaxColumnCount() - rowDimSize;
        // With all page members chosen, data cells get their edit lock state and values; otherwise
        // the data area stays locked.
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
            // 可改格式
            AnalyticsSheetService.getService().setDataCellLockStatus(this.getClientViewProxy(), "report", getModelId(), colDimSize, rowDimSize, rc, cc);
            // MD query errors are reported as a tip instead of breaking the page.
            try {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, isControlLocked);
            } catch (MDQueryException exception) {
                // The message is trimmed from the first localized start marker through the end
                // marker; +2 keeps the two characters of the end marker in its source text.
                // Without both markers the exception message is shown.
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "AnalyticsSolutionDataPlugin_22", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(ResManager.loadKDString("元素", "AnalyticsSolutionDataPlugin_23", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if (strStartIndex != -1  && strEndIndex != -1) {
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                this.getView().showTipNotification(result);
            }
        } else {
            // 不可改
            AnalyticsSheetService.getService().lockOrUnlockDataCell(this.getClientViewProxy(), "report", true, colDimSize, rowDimSize, rc, cc);
            // The locked sheet is still cached so the next request sees the headers.
            cacheSpreadModel();
        }
    }

    /**
     * 给sheet设置初始值
     * @param sheet
     */
    public void setSpreadInitValue(Sheet sheet) {
        // Gives every data cell the key "rowCombination,columnCombination" taken from the last
        // row-header column and the last column-header row, and clears its client value.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<Map<String, Object>> cellDataValues = new ArrayList<>(10);
        // Every row under the headers and every column right of them is visited, not only newly
        // inserted ones.
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell cell = sheet.getCell(i, j);
                // Cells whose row or column header has no combination keep their old key and
                // value.
                if (rowCell.getUserObject("dimMember") == null || colCell.getUserObject("dimMember") == null) {
                    continue;
                } else {
                    // Row "A,B" and column "X" give the key "A,B,X".
                    cell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
                // A null value clears the cell on the client before data is loaded.
                cellDataValues.add(packedUpdateCellMap(i, j, null));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellDataValues));
    }

    /**
     * 构建Spread数据
     *
     * @param beginRow
     *            开始行
     * @param maxRowCount
     *            最大行数
     * @param sheet
     *            sheet
     */
    @SuppressWarnings("unchecked")
    private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
        // Keys are rebuilt first, then data is queried, then modifySheet adjusts the currency
        // members of the fresh keys; since keys are rebuilt each time, appended currency members
        // do not accumulate.
        setSpreadInitValue(sheet);
        // OLAP values keyed by the same comma-joined member order as the cell keys.
        Map<String, Object> cellValueMap = getDataFromOLAP(sheet);
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache()); //行维度个数
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
        // 修改行列插入行或列后的格式数据(可改动数据格式)
        modifySheet(sheet, rowDimSize, colDimSize, sheet.getMaxRowCount());
        // "More" placeholder rows and columns are skipped so they never receive data.
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
            if (pair.p2.contains(i))
                continue;
            for (int j = beginRow; j < maxRowCount; j++) {
                if (pair.p1.contains(j))
                    continue;
                Cell cell = sheet.getCell(j, i);
                // Every visited cell is marked as part of the data domain, which saveData and
                // getCellInfo test.
                cell.setMdDataDomain(true);
                String userObject = (String) cell.getUserObject("dimMember");
                if (userObject != null) {
                    // handler row/column both single entity dim and single process dim
                    if (rowColDims.contains(PresetConstant.ENTITY_DIM) && rowColDims.contains(PresetConstant.PROCESS_DIM)) {
                        String[] split = userObject.split(",");
                        if (split.length > 1) {
                            int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
                            int index1 = rowColDims.indexOf(PresetConstant.PROCESS_DIM);
                            // Guards against keys that have fewer members than the dimension
                            // positions.
                            if (split.length > index && split.length > index1) {
                                String proess = split[index1];
                                // it's not relaprocess
                                if (!OrgRelaProcessMembPool.isRelaProcess(proess)) {
                                    if (split[index].split("_").length == 2) {
                                        split[index] = split[index].split("_")[1];
                                    }
                                    userObject = String.join(",", split);
                                }
                            }
                        }
                    }
                    // First lookup with the key as built or shortened above.
                    Object value = cellValueMap.get(userObject);
                    // handler row or column only single entity dim
                    if (value == null) {
                        // When the first lookup fails and Entity is on the sheet, the "parent_"
                        // prefix is removed and the lookup retried.
                        if (rowColDims.contains(PresetConstant.ENTITY_DIM)) {
                            String[] split = userObject.split(",");
                            int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
                            if (split.length > 1 && split.length > index) {
                                if (split[index].split("_").length == 2) {
                                    split[index] = split[index].split("_")[1];
                                }
                                userObject = String.join(",", split);
                            }
                        }
                        value = cellValueMap.get(userObject);
                    }
                    // Found values are shown and remembered as before-values for the save log;
                    // misses clear the cell and record null.
                    if (value != null) {
                        cellValues.add(packedUpdateCellMap(j, i, value));
                        // 缓存更新前的值
                        updateBeforeValueMap.put(j + "," + i, value);
                        cell.setValue(value);
                    } else {
                        cellValues.add(packedUpdateCellMap(j, i, null));
                        updateBeforeValueMap.put(j + "," + i, null);
                        cell.setValue(null);
                    }
                }
            }
        }
        // Before-values are cached for saveData to use as old values.
        SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        // A new empty edit map replaces the cached one, so edits not saved before a reload are
        // dropped.
        Map<String, Object> updateMap = new HashMap<>(16);
        SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
        // Sets two-decimal formatting across the sheet.
        AnalyticsSheetService.getService().setTwoPoint(getClientViewProxy(), "report", getView(), getPageCache(), sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        // Cells that received text instead of numbers have their styles cleared.
        for (Map<String, Object> cellValue : cellValues) {
            Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
            if (value != null && value.toString().length() > 0) {
                if (value instanceof String) {
                    int r = (int) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
                    int c = (int) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
                    SearchHelper.clearCellsStyle(getClientViewProxy(), "report", r, c, 1, 1);
                }
            }
        }
        // Borders are redrawn over the whole sheet after the update.
        SearchHelper.setSpreadBorder(getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        // Restores the status styling and, when a scaled unit is active, applies it again to the
        // freshly loaded numbers.
        if (isControlLocked) {
            AnalyticsSolutionStyleHandle styleHandle = new AnalyticsSolutionStyleHandle(this);
            styleHandle.statusControl();
            String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
            if (!"btn_unit0".equals(key)) {
                AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), "report", this.getView(),
                        this.getPageCache(), key, this.getEffectiveSheet(), this.getSpreadModel(), this.getTemplateModel(), false);
            }
        }
        // Marks the sheet for caching when the plugin is destroyed.
        cacheSpreadModel();
    }

    /**
     * 获取标记为插入的行号和列号
     */
    private Pair<List<Integer>, List<Integer>> getMoreRowOrMoreCol() {
        // Collects rows whose row-header cells carry a non-zero solution_currentcell and columns
        // whose column-header cells do; these hold batch-loading placeholders.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<Integer> rows = new ArrayList<Integer>(16);
        List<Integer> cols = new ArrayList<Integer>(16);
        // Scans the row-header block: rows from colDimSize to the last row, columns 0 to
        // rowDimSize-1, both ends inclusive.
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowCount() - 1, 0, rowDimSize - 1, cell -> {
            Integer currentCell = cell.getUserObject("solution_currentcell", 0);
            if (currentCell != 0)
                rows.add(cell.getRow());
        });
        // Scans the column-header block: rows 0 to colDimSize-1, columns from rowDimSize to the
        // last column.
        sheet.iteratorRangeCells(0, colDimSize - 1, rowDimSize, sheet.getMaxColumnCount() - 1, cell -> {
            Integer currentCell = cell.getUserObject("solution_currentcell", 0);
            if (currentCell != 0)
                cols.add(cell.getCol());
        });
        // p1 holds rows and p2 columns; a row appears once for each flagged header cell in it.
        return Pair.onePair(rows, cols);
    }

    /**
     * 获取选择插入的单元格的值
     */
    private String[] getNumForDisableCell(Sheet sheet, int rowDimSize, int pos, int row, int col, String dimNum) {
        // Returns number, id and display text of a dimension's member for the cell at row, col.
        String[] num = new String[3];
        // pos -1 means the dimension is on the page, so the page member supplies all three values.
        if (pos == -1) {
            DynamicObject obj = (DynamicObject) getValue(dimNum);
            num[0] = obj.getString("number");
            num[1] = obj.getString("id");
            num[2] = obj.getString("name");
        } else {
            Cell tempCell;
            // Column dimensions sit in header row pos - rowDimSize above the cell; row dimensions
            // in column pos of the cell's row.
            if (pos >= rowDimSize)
                tempCell = sheet.getCell(pos - rowDimSize, col);
            else
                tempCell = sheet.getCell(row, pos);

            // Missing user objects leave the matching slot null.
            if (tempCell.getUserObject("selfDimMem") != null)
                num[0] = tempCell.getUserObject("selfDimMem").toString();
            if (tempCell.getUserObject("id") != null)
                num[1] = tempCell.getUserObject("id").toString();
            if (tempCell.getValue() != null)
                num[2] = tempCell.getValue().toString();
        }
        return num;
    }

    /**
     * 获取年或者期间信息
     */
    private void buildYearOrPeriodInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos,
            List<String> list, List<Long> memIdList, String dimNum) {
        // Page member: the id is always added; the number only for entity, or for year when it
        // starts with "FY", or when dimNum equals "preiod".
        if (pos == -1) {
            DynamicObject obj = (DynamicObject) getValue(dimNum);
            String number = obj.getString("number");
            if (("year".equals(dimNum) && number.startsWith("FY")) || "preiod".equals(dimNum)
                    || "entity".equals(dimNum))
                list.add(number);
            // Ids feed the year and period filters in periodIsOpen.
            memIdList.add(obj.getLong("id"));
        } else
            getRowOrColDimInfoList(sheet, rowDimSize, colDimSize, pos, list, memIdList);
    }

    /**
     * 获取行维度或者列维度的信息
     */
    private void getRowOrColDimInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos,
            List<String> memList, List<Long> memIdList) {
        // Row dimension: every row-header cell in column pos with a member contributes its number
        // and id; column dimension: header row pos - rowDimSize across all columns.
        if (pos < rowDimSize) {
            for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                Cell rowCell = sheet.getCell(i, pos);
                if (rowCell.getUserObject("selfDimMem") != null) {
                    memList.add(rowCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(rowCell.getUserObject("id").toString()));
                }
            }
        } else {
            // Converts the combined position to the header row index, e.g. rowDimSize 3 and pos 4
            // give row 1.
            int colPos = pos - rowDimSize;
            for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                Cell colCell = sheet.getCell(colPos, i);
                if (colCell.getUserObject("selfDimMem") != null) {
                    memList.add(colCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(colCell.getUserObject("id").toString()));
                }
            }
        }
    }

    /**
     * 从OLAP获取数据
     *
     * @param sheet
     *            Sheet
     * @return 数据集
     */
    private Map<String, Object> getDataFromOLAP(final Sheet sheet) {
        // Builds and runs one OLAP query for the page members and header members, then returns
        // money values keyed by the comma-joined row/column members.
        Map<String, Object> cellValues = new HashMap<>(16);
        // Page dimensions with the model's exact casing.
        List<String> dimNumberList = getDimNumberList(true);
        // 构建sql
        SQLBuilder sql = new SQLBuilder(getModelNumber());
        // Only the money measure is read.
        sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // Adds page filters; true means currency must come from the result rows because
        // organizations vary across the sheet.
        boolean isNeedCurrency = isNeedCurrency(sql, dimNumberList);
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        // Result columns follow rowColDimNumberList, so result keys line up with the cell keys.
        sql.addSelectField(rowColDimNumberList.toArray(new String[0]));
        int orgPos = -1;
        int processPos = -1;
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i)))
                orgPos = i;
            else if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i)))
                processPos = i;
        }
        // Set when Entity is added as an extra select column that must be left out of the key.
        boolean isRemoveEntity = false;
        // Entity on the page: filter by the page organization, possibly mapped to its relation
        // member.
        if (orgPos == -1) {
            DynamicObject entity = (DynamicObject) getValue("entity");
            String entityNum = entity.getString("number");
            String newEntityNum = entityNum;
            // handler entity is not leaf member
            if ("entity".equalsIgnoreCase(entityNum)) {
                // The root organization number is used unchanged.
                sql.addFilter("Entity", new String[] { newEntityNum });
            } else if (processPos == -1) {
                DynamicObject process = (DynamicObject) getValue("process");
                // With Process on the page, a relation process maps the organization through
                // OrgRelaMembSupplier.
                if (process != null && OrgRelaProcessMembPool.isRelaProcess(process.getString("number"))) {
                    OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum,
                            getModelId());
                    newEntityNum = supplier.access(entityNum);
                }
                sql.addFilter("Entity", new String[] { newEntityNum });
            } else {
                // With Process on the sheet, both the plain and the mapped organization are
                // queried, and Entity is selected so dealOlapDataForSpread can tell the rows
                // apart.
                Set<String> set = new HashSet<>(16);
                set.add(entityNum);
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum,
                        getModelId());
                newEntityNum = supplier.access(entityNum);
                set.add(newEntityNum);
                sql.addFilter("Entity", set.toArray(new String[0]));
                sql.addSelectField(new String[] { "Entity" });
                isRemoveEntity = true;
            }
        } else {
            // Entity on the sheet: filter by the numbers found in its header cells.
            setRowOrColOrgFilter(sql, orgPos, processPos);
        }
        // Currency becomes an extra result column, matching the currency that modifySheet appends
        // to cell keys.
        if (isNeedCurrency) {
            sql.addSelectField(new String[] { "Currency" });
        }
        // Adds header member filters for dimensions not already filtered.
        setRowColFilter(sql);
        MDResultSet set = OlapServiceHelper.queryData(sql);
        if (set != null) {
            // Every result column except the last one is joined into the key.
            int columnSize = set.getMetaData().getMetaDatas().size() - 1;
            dealOlapDataForSpread(cellValues, isNeedCurrency, orgPos, processPos, set, columnSize, isRemoveEntity);
        }
        return cellValues;
    }

    /**
     * Adds an "in" filter per row/column dimension from its header members, skipping Currency,
     * empty sets and dimensions that already have a filter.
     */
    private void setRowColFilter(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        Set<String> hasKey = new HashSet<String>(16);
        for (Pair<String, String[]> filter : filters) {
            hasKey.add(filter.p1);
        }
        // Built from the current sheet headers, so filters follow every expansion or member
        // change.
        Map<String, Set<String>> rowColFilterMap = getRowColDimFilter();
        for (Map.Entry<String, Set<String>> entry : rowColFilterMap.entrySet()) {
            String dimNumber = entry.getKey();
            // Currency filters come from isNeedCurrency or from the selected currency column.
            if ("Currency".equals(dimNumber)) {
                continue;
            }
            Set<String> filter = entry.getValue();
            if (filter == null || filter.size() <= 0) {
                continue;
            }
            // Page and Entity filters added earlier take precedence.
            if (hasKey.contains(dimNumber)) {
                continue;
            }
            sql.addFilter(dimNumber, filter.toArray(new String[0]));
        }
    }

    /**
     * for get row/col dim filter
     */
    private Map<String, Set<String>> getRowColDimFilter() {
        // Maps each row/column dimension except Entity to the set of members in its header cells.
        Map<String, Set<String>> rowColFilterMap = new HashMap<>(16);
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            String dimNumber = rowColDimNumberList.get(i);
            // Entity is filtered by setRowOrColOrgFilter, which applies relation mapping.
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            Set<String> set = new HashSet<String>(16);
            // Row dimension i lives in column i; column dimension i lives in header row i -
            // rowDimSize.
            if (i < rowDimSize) {
                for (int rowIndex = colDimSize; rowIndex < sheet.getMaxRowCount(); rowIndex++) {
                    Cell cell = sheet.getCell(rowIndex, i);
                    if (cell.getUserObject("selfDimMem") != null) {
                        set.add(cell.getUserObject("selfDimMem").toString());
                    }
                }
                rowColFilterMap.put(dimNumber, set);
            } else {
                for (int colIndex = rowDimSize; colIndex < sheet.getMaxColumnCount(); colIndex++) {
                    Cell cell = sheet.getCell(i - rowDimSize, colIndex);
                    if (cell.getUserObject("selfDimMem") != null) {
                        set.add(cell.getUserObject("selfDimMem").toString());
                    }
                }
                rowColFilterMap.put(dimNumber, set);
            }
        }
        return rowColFilterMap;
    }
    
    /**
     * 行或列设置组织过滤
     */
    private void setRowOrColOrgFilter(SQLBuilder sql, int orgPos, int processPos) {
        // Collects organization numbers from the Entity header cells, mapping them through each
        // relevant process, and filters the query by them.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        Set<String> orgNumberSet = new HashSet<>(16);
        // Process on the page: one pass with the page process.
        if (processPos == -1) {
            // The page process must be selected; its number decides the relation mapping.
            DynamicObject process = (DynamicObject) getValue("process");
            // setRowOrColOrgFilter row org
            if (orgPos < rowDimSize)
                setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), colDimSize,
                        sheet.getMaxRowCount(), orgPos, true);
            else
                setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), rowDimSize,
                        sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
        } else {
            // set filter for org and process是行或列
            Set<String> processNumberSet;
            // Process on the sheet: every distinct process number in its headers gets a pass, so
            // an organization may enter the set in both plain and mapped form.
            if (processPos < rowDimSize)
                processNumberSet = getProcessNumberForRowOrColDim(sheet, colDimSize, sheet.getMaxRowCount(), processPos,
                        true);
            else
                processNumberSet = getProcessNumberForRowOrColDim(sheet, rowDimSize, sheet.getMaxColumnCount(),
                        processPos - rowDimSize, false);
            // set org filter for every process
            for (String processNumber : processNumberSet) {
                // Entity on rows uses header column orgPos; on columns header row orgPos -
                // rowDimSize.
                if (orgPos < rowDimSize)
                    setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, colDimSize,
                            sheet.getMaxRowCount(), orgPos, true);
                else
                    setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, rowDimSize,
                            sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
            }
        }
        // This number is removed from the filter set before the query.
        orgNumberSet.remove("Entity_RateEntity");
        sql.addFilter("Entity", orgNumberSet.toArray(new String[0]));
    }

    /**
     * Returns the distinct non-empty process numbers found along one header line.
     */
    private Set<String> getProcessNumberForRowOrColDim(Sheet sheet, int beginCount, int endCount, int processPos,
            boolean isRow) {
        Set<String> processNumberSet = new HashSet<>(16);
        for (int i = beginCount; i < endCount; i++) {
            Cell cell;
            if (isRow)
                cell = sheet.getCell(i, processPos);
            else
                cell = sheet.getCell(processPos, i);
            // Blank header cells are skipped.
            String processNumber = (String) cell.getUserObject("selfDimMem");
            if (!StringUtil.isEmptyString(processNumber))
                processNumberSet.add(processNumber);
        }
        return processNumberSet;
    }
    /**
     * 取行/列维中的组织
     */
    private void setOLAPOrgFilterForRowOrColDim(Set<String> orgNumberSet, Sheet sheet, String processNumber, int beginCount, int endCount, int orgPos, boolean isRow) {
        // Adds each organization number in the header line, replaced by its relation member when
        // the process is a relation process.
        Set<String> set = new HashSet<>(16);
        Cell cell;
        for (int i = beginCount; i < endCount; i++) {
            if (isRow) {
                cell = sheet.getCell(i, orgPos);
            } else {
                cell = sheet.getCell(orgPos, i);
            }
            // Header cells without a member are skipped.
            if (cell.getUserObject("selfDimMem") != null) {
                String entityNum = cell.getUserObject("selfDimMem").toString();
                String newEntityNum = entityNum;
                // The root "Entity" is kept unchanged; other organizations are mapped when the
                // process is a relation process.
                if (!"Entity".equals(entityNum) && OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
                    OrgRelaMembSupplier supplier = new OrgRelaMembSupplier((Long) cell.getUserObject("id"), entityNum, this.getModelId());
                    newEntityNum = supplier.access(entityNum);
                }
                set.add(newEntityNum);
            }
        }
        // Merged into the caller's set, which collects numbers across all processes.
        orgNumberSet.addAll(set);
    }

    /**
     * 处理olap跑出来的数据
     */
    private void dealOlapDataForSpread(Map<String, Object> cellValues, boolean isNeedCurrency, int orgPos, int processPos, MDResultSet set, int columnSize, boolean isRemoveEntity) {
        // Column positions of Entity and Process in the result.
        int entityIndex = set.getMetaData().getColIndex(PresetConstant.ENTITY_DIM);
        int processindex = set.getMetaData().getColIndex(PresetConstant.PROCESS_DIM);
        // Reads every result row; rows without a money value are skipped.
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value == null) {
                continue;
            } else {
                StringBuilder key = new StringBuilder();
                // Joins the first columnSize values with commas, leaving out the Entity column
                // when it was added only for filtering.
                for (int i = 0; i < columnSize; i++) {
                    if (isRemoveEntity && entityIndex == i) {
                        continue;
                    }
                    String rowVal = row.getValue(i).toString();
                    key.append(rowVal).append(",");
                }
                if (key.length() > 0) {
                    // Drops the trailing comma.
                    key = new StringBuilder(key.substring(0, key.length() - 1));
                    // With a relation process and the extra Entity column, rows whose organization
                    // has no "_" are dropped so only the relation-form rows are kept.
                    if (row.getValue(processindex) != null && row.getValue(entityIndex) != null) {
                        String rowProVal = row.getValue(processindex).toString();
                        String rowEnVal = row.getValue(entityIndex).toString();
                        if (OrgRelaProcessMembPool.isRelaProcess(rowProVal)
                                && isRemoveEntity && !rowEnVal.contains("_")) {
                            continue;
                        }
                    }
                    // A later row with the same key replaces an earlier one.
                    cellValues.put(key.toString(), value);
                }
            }
        }
    }

    /**
     * 判断查询是否需要过滤币种
     */
    private boolean isNeedCurrency(SQLBuilder sql, List<String> dimNumberList) {
        // Adds page member filters to sql and reports whether currency must be read per row.
        boolean isNeedCurrency = false;
        // 取组织对应的本位币或者是记账币种
        Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
        // Only page dimensions with a selected member are considered.
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem != null) {
                // EC, PC and DC are currency members resolved per organization.
                if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                        || "PC".equalsIgnoreCase(mem.getString("number"))
                        || "DC".equalsIgnoreCase(mem.getString("number")))) {
                    //如果查询中有单位和流程，则接下来按组织查询币种
                    if (dimNumberList.contains("Entity") && dimNumberList.contains("Process")) {
                        // Entity and Process on the page: the organization's cached currency is
                        // used when known, otherwise the raw member number.
                        DynamicObject org = (DynamicObject) getValue("entity");
                        if (orgCurrencyMap.get(org.getLong("id")) == null) {
                            sql.addFilter(dimNumber, new String[]{mem.getString("number")});
                        } else {
                            sql.addFilter(dimNumber, new String[]{orgCurrencyMap.get(org.getLong("id"))});
                        }
                    } else {
                        // Otherwise the currency varies with the organizations on the sheet and is
                        // read from each result row.
                        isNeedCurrency = true;
                    }
                } else if ("Entity".equalsIgnoreCase(dimNumber)) {
                    // Entity is filtered by getDataFromOLAP itself.
                    continue;
                } else {
                    // Any other page dimension is filtered by its selected member number.
                    sql.addFilter(dimNumber, new String[]{mem.getString("number")});
                }
            }
        }
        return isNeedCurrency;
    }

    /**
     * 判断查询是否需要放入币种维
     */
    public boolean isNeedAddCurrency() {
        // True when the page currency is EC, PC or DC and Entity and Process are not both page
        // dimensions; modifySheet then appends a currency member to every data key.
        boolean isNeedCurrency = false;
        List<String> dimNumberList = getDimNumberList(true);
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            // Only a selected Currency page member with one of these three numbers triggers the
            // check.
            if (mem != null && "Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                    || "PC".equalsIgnoreCase(mem.getString("number"))
                    || "DC".equalsIgnoreCase(mem.getString("number")))) {
                //如果查询中有单位和流程，则接下来按组织查询币种
                if (!dimNumberList.contains("Entity") || !dimNumberList.contains("Process")) {
                    // Any other page dimension or currency member leaves the result false.
                    isNeedCurrency = true;
                }
            }

        }
        return isNeedCurrency;
    }

    /**
     * 获取维度编号列表
     */
    private List<String> getDimNumberList(boolean isCase) {
        // Returns page dimension numbers; with isCase true the lower-case control signs are mapped
        // back to the model's exact casing, e.g. "entity" to "Entity", and signs with no matching
        // dimension are dropped.
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            QFilter qf = new QFilter("model", "=", getModelId());
            // The model's dimensions are loaded through the cache to build the lower-case lookup.
            Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                    "id,name,number", new QFilter[]{qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        // Order follows the page-dimension panel.
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    /**
     * 构造组织对应的本位币和记账币种
     *
     * @param sheet spread实体类
     */
    private Map<Long, String> buildOrgCurrencyMap(Sheet sheet) {
        // Resolves the page currency and maps organization ids to their EC or PC currency; the
        // result is cached for the query and trace code.
        Map<Long, String> orgCurrencyMap = new HashMap<>(16);
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        // Uses the lower-case control signs; the equalsIgnoreCase tests below compare them without
        // case.
        List<String> dimNumberList = this.getDimNumberList(false);
        for (String dimNumber : dimNumberList) {
            // Only a Currency page dimension matters; without one the empty map is cached.
            if ("Currency".equalsIgnoreCase(dimNumber)) {
                DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                if (mem != null) {
                    // DC becomes PC or EC according to the page process; other members pass
                    // through unchanged.
                    String dimMenNumber = dealDCCurrencyByProcess(mem, dimNumberList, rowColDimNumberList, sheet);
                    // Only EC and PC need organization lookups; other currencies leave the map
                    // empty.
                    if ("EC".equalsIgnoreCase(dimMenNumber)
                            || "PC".equalsIgnoreCase(dimMenNumber)) {
                        boolean isOrgInPageDim = false;
                        // Entity on the page: the map covers just that organization.
                        for (String dimNum : dimNumberList) {
                            if ("Entity".equalsIgnoreCase(dimNum)) {
                                DynamicObject entity = (DynamicObject) this.getValue(dimNum.toLowerCase(Locale.ENGLISH));
                                if (entity != null) {
                                    // One organization id is looked up for EC or PC.
                                    Set<Long> orgIdSet = new HashSet<>(16);
                                    orgIdSet.add(entity.getLong("id"));
                                    if ("EC".equalsIgnoreCase(dimMenNumber)) {
                                        orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, this.getModelId());
                                    } else {
                                        orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, this.getModelId());
                                    }
                                }
                                // Marked even when no organization is selected, so the sheet scan
                                // below is skipped.
                                isOrgInPageDim = true;
                                break;
                            }

                        }
                        // Entity on the sheet: every header cell of the Entity dimension
                        // contributes its id.
                        if (!isOrgInPageDim) {
                            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
                            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
                            // Defaults to the first row/column dimension when Entity is not on the
                            // sheet.
                            int pos = 0;
                            for (int i = 0; i < rowColDimNumberList.size(); i++) {
                                if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                                    pos = i;
                                    break;
                                }
                            }
                            Set<Long> orgIdSet = new HashSet<>(16);
                            Cell cell;
                            // Row position: column pos below the column headers; column position:
                            // header row pos - rowDimSize across the data columns.
                            if (pos < rowDimSize) {
                                for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                                    cell = sheet.getCell(i, pos);
                                    orgIdSet.add((Long) cell.getUserObject("id"));
                                }
                            } else {
                                int rowPos = pos - rowDimSize;
                                for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                                    cell = sheet.getCell(rowPos, i);
                                    orgIdSet.add((Long) cell.getUserObject("id"));
                                }
                            }
                            // One lookup for all collected organization ids.
                            if ("EC".equalsIgnoreCase(dimMenNumber)) {
                                orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, this.getModelId());
                            } else {
                                orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, this.getModelId());
                            }
                        }
                    }
                }
                // Only the first Currency page dimension is processed.
                break;
            }
        }
        // An empty result is not cached, so an earlier map stays readable.
        this.putOrgCurrencyMapToCache(orgCurrencyMap);
        return orgCurrencyMap;
    }

    /**
     * 每次查询都先看DC是否被流程推翻
     */
    private String dealDCCurrencyByProcess(DynamicObject mem, List<String> dimNumberList, List<String> rowColDimNumberList, Sheet sheet) {
        // Returns the currency member to use; DC is replaced by PC when
        // TransMemberUtil.isPCByProcess is true for the page process, otherwise by EC.
        String result = "";
        // Any currency other than DC is returned unchanged.
        if ("DC".equalsIgnoreCase(mem.getString("number"))) {
            DynamicObject process = null;
            for (String dimNumber : dimNumberList) {
                if ("Process".equalsIgnoreCase(dimNumber)) {
                    process = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                    break;
                }
            }
            // DC without a Process page dimension resolves to an empty string, which
            // buildOrgCurrencyMap treats as neither EC nor PC.
            if (process != null) {
                if (TransMemberUtil.isPCByProcess(process.getString("number"))) {
                    result = "PC";
                } else {
                    result = "EC";
                }
            }
        } else {
            result = mem.getString("number");
        }
        return result;
    }

    /**
     * 加载分析方案表头
     *
     * @param dimList    分析方案列维
     * @param dimSize    逻辑维度个数
     * @param sheet      列维sheet表
     * @param cellValues 单元格数据
     * @param dimIdName  维度管理的列名（分析方案的列名）
     * @param memIdName  成员管理的列名
     * @param modelId    模型id
     * @return 下一个单元格行号，维度下没有成员时为0
     */
    private int buildTableTop(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
                              List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        // Loads the members of each column dimension from the solution fields given by name.
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        //判断所有维度下是否有成员
        for (int i = 0; i < dimAndMember.length; i++) {
            // A dimension with no members, or with an unresolved member (id -1), stops the build
            // with a tip naming it.
            if (dimAndMember[i].size() < 1 || isExistUnvalidMember(dimAndMember[i])) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0])
                                ,dimList.get(i).getDynamicObject("columndimid").getString("name")));
                return 0;
            }
        }
        // Column headers start in row 0 and column dimSize, with no parent cell.
        return this.buildTableHead(dimAndMember, dimSize, sheet, cellValues, true, 0, null, null, null);
    }


    /**
     * 加载分析方案表左
     *
     * @param dimList    分析方案行维
     * @param dimSize    逻辑维度个数
     * @param sheet      行维sheet表
     * @param cellValues 单元格数据
     * @param dimIdName  维度管理的列名（分析方案的列名）
     * @param memIdName  成员管理的列名
     * @param modelId    模型id
     * @return 下一个单元格行号，维度下没有成员时为0
     */
    private int buildTableLeft(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
                               List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        // Loads the members of each row dimension.
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        //判断所有维度下是否有成员
        for (int i = 0; i < dimAndMember.length; i++) {
            // Same validity rule as for columns; the tip names the row dimension.
            if (dimAndMember[i].size() < 1 || isExistUnvalidMember(dimAndMember[i])) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0])
                                ,dimList.get(i).getDynamicObject("rowdimid").getString("name")));
                return 0;
            }
        }
        // Row headers start in row dimSize and column 0.
        return this.buildTableHead(dimAndMember, dimSize, sheet, cellValues, false, 0, null, null, null);
    }

    /**
     * 维度成员是否存在非法数据
     */
    private boolean isExistUnvalidMember(List<IDNumberTreeNode> idNumberTreeNodes) {
        // A member that could not be resolved is represented by a node with id -1.
        for (IDNumberTreeNode idNumberTreeNode : idNumberTreeNodes) {
            if (idNumberTreeNode.getId() == -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建表头
     *
     * @param dimAndMember 各维度下成员
     * @param dimSize      维度个数
     * @param sheet        spread实体对象
     * @return 下一个单元格行号
     */
    private int buildTableHead(List<IDNumberTreeNode>[] dimAndMember, int dimSize, Sheet sheet,
                               List<Map<String, Object>> cellValues, boolean isH, int oldColNumber,
                               String openParent, String parentDimMember, Cell clickCell) {
        // Writes one header line per member combination, from the first dimension to the last,
        // starting at position dimSize, and returns the position after the last line; row headers
        // when isH is false, column headers when true.
        Map<String, String> orgNameByFYAndPeriod = getOrgName(dimAndMember);
        // showtype decides between name, number and "number name" text.
        String showType = this.getModel().getValue("showtype").toString();
        // Set by afterCreateNewData during the first-organization expansion.
        Object openFirstOrg = getPageCache().get("openFirstOrg");
        boolean isFirstLoadSetAuditTrail = false;
        IDNumberTreeNode ATTotal = null;
        IDNumberTreeNode Rpt = null;
        // Only expansions (openParent set) in first-organization mode force AuditTrail to ATTotal
        // and Process to Rpt.
        if (openFirstOrg != null && openParent != null) {
            isFirstLoadSetAuditTrail = true;
            ATTotal = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                    "ATTotal");
            Rpt = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.PROCESS.getNumber(),
                    "Rpt");
        }
        // Dimension numbers are read by position; column header i maps to index rowDimSize + i.
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        // elem holds the current member index for each dimension while AnalyticsSolutionTool steps
        // through the combinations.
        int dimAndMemSize = dimAndMember.length;
        int[] elem = new int[dimAndMemSize];//用于遍历各维度成员
        AnalyticsSolutionTool tool = new AnalyticsSolutionTool(dimAndMember, elem);
        // Client calls for indents are batched for the whole header build.
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        spreadEasyInvoker.setBatch(true);
        // 下一个可以放置单元格的行号
        int rowNumber = dimSize;
        // For row dimensions {A1, A2} and {E1} the combinations give two lines: A1/E1 then A2/E1.
        while (tool.hasNext()) {
            // The position reached by the tool is offset by dimSize, the first free header line.
            rowNumber = tool.next() + dimSize;
            // Accumulates the members of this line, so the last dimension's cell holds the full
            // combination.
            String dimMenber = "";
            for (int i = 0; i < elem.length; i++) {
                int colNumber = i;
                Cell cell;
                String dimName;
                // Column headers: header row i at position rowNumber, which is a column index
                // here.
                if (isH) {
                    cell = sheet.getCell(colNumber, rowNumber);
                    dimName = rowColDimNumberList.get(colNumber + rowDimSize);
                } else {
                    // Row headers are shifted by oldColNumber, which callers pass as 0.
                    colNumber += oldColNumber;
                    cell = sheet.getCell(rowNumber, colNumber);
                    dimName = rowColDimNumberList.get(colNumber);
                }
                // Forced members take precedence; otherwise the member at elem[i] is used.
                IDNumberTreeNode member = null;
                //首次打开组织时，审计轨迹取ATTotal，流程取Rpt
                if (isFirstLoadSetAuditTrail && "AuditTrail".equals(dimName) && ATTotal != null) {
                    // ATTotal and Rpt are only forced when the members were found in the model.
                    member = ATTotal;
                } else if (isFirstLoadSetAuditTrail && "Process".equals(dimName) && Rpt != null) {
                    member = Rpt;
                } else {
                    member = dimAndMember[i].get(elem[i]);
                }
                // The key member number may differ from selfDimMem for organizations.
                String memberNumber = member.getNumber();
                // Organization keys are "parent_child", e.g. "G01_E01", while selfDimMem keeps
                // "E01"; buildSpreadData and getValue strip the prefix where plain numbers are
                // needed.
                if (PresetConstant.ENTITY_DIM.equals(dimName)) {
                    IDNumberTreeNode parent = member.getParent();
                    if (parent != null && parent.getNumber() != null) {
                        memberNumber = parent.getNumber() + "_" + memberNumber;
                    }
                }
                // An expansion starts from the parent's combination so the new line inherits the
                // members to its left.
                if (dimMenber.length() == 0) {
                    if (parentDimMember != null) {
                        dimMenber = parentDimMember + "," + memberNumber;
                    } else {
                        dimMenber = memberNumber;
                    }
                } else {
                    dimMenber += "," + memberNumber;
                }
                // Organizations may show a versioned name for the page year and period.
                String realName = member.getName();
                if (orgNameByFYAndPeriod.get(member.getNumber()) != null) {
                    realName = orgNameByFYAndPeriod.get(member.getNumber());
                }
                // With btn_numname, member "E01" named "East" under parent "G01" shows "G01_E01
                // East".
                String diplayContent = realName;
                if ("btn_number".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber;
                } else if ("btn_numname".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber + " " + diplayContent;
                }
                // Parents get the "+  " prefix; leaves get isleaf 1 and no prefix.
                if (!member.isLeaf()) {
                    diplayContent = "+  " + diplayContent;
                } else {
                    cell.setUserObject("isleaf", 1);
                }
                // openParent links inserted lines to the cellFlag of the header that was expanded.
                if (openParent != null) {
                    cell.setUserObject("openParent", openParent);
                }
                // Every header cell gets a new cellFlag and isData 0, which buildSaveCellSet uses
                // to exclude header cells from saving.
                cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                cell.setUserObject("id", member.getId());
                cell.setUserObject("isData", 0);
                cell.setUserObject("level", member.getLevel());
                cell.setUserObject("selfDimMem", member.getNumber());
                cell.setUserObject("dimNum", member.getDimNumber());
                cell.setUserObject("memName", realName);
                cell.setUserObject("dimMember", dimMenber);
                // Row expansion: the expanded column gets a deeper indent, other columns copy the
                // indent of the expanded row.
                if (clickCell != null && !isH) {// 展开左侧成员时
                    if (cell.getCol() == clickCell.getCol()) {
                        SearchHelper.setCellIndent(this.getClientViewProxy(), "report", clickCell, cell);
                    } else {
                        Cell oldCell = sheet.getCell(clickCell.getRow(), i);
                        SearchHelper.copyCellIndent(this.getClientViewProxy(), "report", oldCell, cell);
                    }
                }
                // 设置单元格显示内容
                cell.setValue(diplayContent);
                // Column headers are sent with row and column swapped back into sheet coordinates.
                if (isH) {
                    cellValues.add(packedUpdateCellMap(colNumber, rowNumber, diplayContent));
                } else {
                    cellValues.add(packedUpdateCellMap(rowNumber, colNumber, diplayContent));
                }
            }
        }
        // The size check covers the whole sheet; during a double-click (ThreadCache isDoubleClick)
        // it is skipped because those expansions load in batches.
        if (getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount() > 200000 && !ThreadCache.exists("isDoubleClick")) {
            // The flag blocks solution saving in itemClick until a later build passes this check.
            this.getPageCache().put("checkTableHeadCount", "true");
            // The mask is hidden before throwing so the page is not left loading.
            this.hideLoading();
            throw new KDBizException(ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsCheckService_13", "fi-bcm-formplugin", new Object[0]));
        }
        // A build within the limit clears the flag.
        this.getPageCache().remove("checkTableHeadCount");
        // Returns the position after the last written line, which callers test against 0.
        return rowNumber + 1;
    }


    /**
     * 构造组织的版本名称
     */
    private Map<String, String> getOrgName(List<IDNumberTreeNode>[] dimAndMember) {
        // 成员版本名称
        Map<String, String> orgNameByFYAndPeriod = new HashMap<>(16);
        // The year/period map says whether both are page dimensions and which members are chosen.
        Map<String, Object> yearPeriodMap = AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(this.getView(), this.getPageCache(), this.getModelId(), null);
        // Versioned organization names are used only when year and period are page dimensions.
        if ((Boolean) yearPeriodMap.get("isInPageDim")) {
            orgNameByFYAndPeriod = this.getOrgNameByFYAndPeriod(dimAndMember, yearPeriodMap);
        }
        return orgNameByFYAndPeriod;
    }

    /**
     * 获取组织版本  有年和期间时生效
     */
    private Map<String, String> getOrgNameByFYAndPeriod(List<IDNumberTreeNode>[] dimAndMember, Map<String, Object> yearPeriodMap) {
        // Collects every organization number among the loaded members, regardless of dimension
        // position.
        List<String> orgnums = new ArrayList<>(16);
        for (List<IDNumberTreeNode> list : dimAndMember) {
            for (IDNumberTreeNode node : list) {
                if (PresetConstant.ENTITY_DIM.equals(node.getDimNumber())) {
                    orgnums.add(node.getNumber());
                }
            }
        }
        //获取实体名称
        return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(this.getModelId()), orgnums, yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString());
    }
    /**
     * 初始化spread的代码，是一个json串
     */
    private String getInitSpreadJson() {
        // A blank single-sheet workbook with 10000 rows and 200 columns, loaded before every full
        // rebuild.
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"10000\",\"columnCount\":\"200\",\"data\": {\"dataTable\": {}}}}}";
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The view works on a clone of the original entity type; a clone failure is rethrown
            // unchecked.
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An emptied F7 is refilled with its previous member, so page dimensions always keep a
        // value.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject obj = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if (obj != null) {
                this.setValue(e.getProperty().toString(), obj.getLong("id"));
            }
            return;
        }
        // 切换模型
        if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            // Model switch: the queryData flag suppresses per-field reloads during the rebuild and
            // is removed afterwards.
            getPageCache().put("queryData", "queryData");   // 暂停数据构建事件
            DynamicObject newModel = (DynamicObject)getModel().getValue("model");
            long modelId = newModel.getLong("id");
            updateModelCache(modelId);
            showToolBtn(modelId);
            // Dropping the passed solution makes initParam load the new model's default.
            this.getView().getFormShowParameter().setCustomParam("solutionSerial", null);
            initParam();
            buildAllData();
            // Reopens the designer for the new model.
            this.getPageCache().remove("designer");
            this.showDimDesigner();
            this.getPageCache().remove("queryData");
            // forcePushCache is called in both branches once the change is handled.
            this.forcePushCache();
        } else {
            // Any other page dimension: reload the data when not suppressed and all page members
            // are set.
            forcePushCache();
            // 切换维度成员后清空数据区并重新取数
            if (this.getPageCache().get("queryData") == null && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                // Currency mappings are rebuilt before the data area is cleared and reloaded.
                Sheet sheet = getEffectiveSheet();
                buildOrgCurrencyMap(sheet);
                int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                // Clears old values so cells without data do not keep stale numbers.
                AnalyticsSheetService.getService().clearDataAreaData(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet);
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
            }
        }
    }

    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber) {
        // Marks this request as a double-click so buildTableHead skips the cell-limit check.
        ThreadCache.put("isDoubleClick", true);
        // New rows start directly under the clicked row.
        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);
        showLoading();
        try {
            // Rows inserted by querySrcData are not expandable.
            if (AnalyticsCheckService.getCheckService().checkIsIntegrateCell(this.getPageCache(), rowNumber, colNumber)) {
                return;
            }
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Sheet sheet = getEffectiveSheet();
            Cell cell = sheet.getCell(rowNumber, colNumber);
            // 检查是否是数据单元格
            if (cell.isMdDataDomain()) {
                // Data cells explain why they are locked; with a scaled unit active the user is
                // asked to switch back to the base unit first.
                String msg = new AnalyticsSolutionStyleHandle(this).getLockMsg(cell);
                // dataunit is the sheet user object set by initParam and the unit buttons.
                int dataunit = (Integer) this.getEffectiveSheet().getUserObject("dataunit");
                if (dataunit != 0) {
                    msg = ResManager.loadKDString("请切换元表再录入数据。", "AnalyticsSolutionDataPlugin_37", "fi-bcm-formplugin",
                            new Object[0]);
                }
                this.getView().showTipNotification(msg);
                return;
            }
            // Hidden rows and columns are restored before the layout changes; invokeHideRC hides
            // them again afterwards.
            AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), "report", this.getPageCache());
            Integer isMerge = (Integer) cell.getUserObject("isMerge");

            Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
            // A missing mergeCount counts as 0.
            mergeCount = mergeCount == null ? 0 : mergeCount;

            // Only non-leaf header cells react; leaves only trigger invokeHideRC.
            if (cell.getUserObject("isleaf") == null) {// 非叶子单元格
                // An empty non-leaf cell is not a header.
                if (cell.getValue() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Enables batch loading in getSonDataBySelectRow; reset in finally.
                isDoubleClick = true;
                // 行头纵向添加行 双击单元格
                if (colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber < rowDimSize) {
                    // "+  " expands one level (-8888); any other text collapses the row and lowers
                    // the ancestors' openCount.
                    if (cell.getValue().toString().startsWith("+  ")) {
                        this.addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true, -8888, 0);
                    } else {
                        //该层级打开的下级维度个数
                        int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, cell, false, false);
                        // Collapsing reports the removed row count to the ancestors.
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                    }
                } else if (rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount()
                        && rowNumber < colDimSize)//列头横向添加列 双击
                {
                    // Merged column headers expand after the last column of their span.
                    if (isMerge != null && isMerge.equals(1))//如果是合并弹出所选的下标
                    {
                        colNumber += mergeCount;
                    }
                    // Same rule for columns: "+  " expands, anything else collapses.
                    if (cell.getValue().toString().startsWith("+  ")) {
                        this.addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true, -8888);
                    } else {
                        int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, cell, true, false);
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                    }
                }

                // After any change, currency map, borders, header display, data locks and data are
                // refreshed.
                buildOrgCurrencyMap(sheet);
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
                AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet, false);
                AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet);
                AnalyticsSheetService.getService().lockSpreadData(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet, this.getModelId());
                // Loading with styling restore because this is not a refresh.
                loadSpreadData(sheet, true);
                // lockMoreCell stores the placeholder range; it is locked only after the reload so
                // the data load cannot unlock it.
                if (this.getPageCache().get("lock_more_cell") != null) {
                    Map<String, String> cellMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("lock_more_cell"));
                    SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", Collections.singletonList(cellMap));
                    this.getPageCache().remove("lock_more_cell");
                }
            }
            invokeHideRC();
        } finally {
            // Runs on every exit, including the early returns above.
            hideLoading();
            isDoubleClick = false;
        }
    }

    /**
     * Inserts child columns after a column header: checks the column is complete, loads children,
     * inserts blank columns, writes headers, formats and locks, updates openCount and optionally
     * reloads data. Returns the number of columns inserted.
     */
    private int addNewCol(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta, boolean updateParent, int x) {
        // Every column-header row above this column must have a member combination.
        for (int i = 0; i < colDimSize; i++) {
            Cell dimCell = sheet.getCell(i, colNumber);
            if (dimCell.getUserObject("dimMember") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("本列有部分维度没有设置成员，请先给所有维度设置成员。", "AnalyticsSolutionDataPlugin_26", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }

        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // Merged header cells report how many extra columns they span.
        int mergeCount = cell.getUserObject("mergeCount") == null ? 0
                : (Integer) cell.getUserObject("mergeCount");
        // The selected cell is updated at the first column of its span.
        SearchHelper.updateSelectCellValues(rowNumber, colNumber - mergeCount, cell, cellValues);
        // 获取这列下级维度成员的信息
        boolean isMoreCell = cell.getUserObject("solution_currentcell", 0) != 0;
        // The dimension index is rowDimSize plus the header row: rowDimSize 2 and header row 1
        // give index 3.
        List<IDNumberTreeNode> col = this.getSonDataBySelectRow(cell, rowNumber + rowDimSize, false);
        // No children: openCount 0 and the sheet is cached, with no insertion.
        if (col.size() < 1) {
            cell.setUserObject("openCount", 0);
            // 未能找到对应维度成员,写入缓存
            this.cacheSpreadModel();
            return 0;
        }
        // Builds the member lists for every header row; the clicked row gets the children.
        List<IDNumberTreeNode>[] colDimMember = getAddColDimMember(rowNumber, rowDimSize, colDimSize, sheet, cell, col, colNumber);
        // A non-zero solution_currentcell means this cell is a batch placeholder.
        int currentCol = cell.getUserObject("solution_currentcell", 0);
        boolean flag = currentCol == 0;
        // 在所选单元格所在列后插入空白列
        int insertCount = AnalyticsSheetService.getService().insertSpaceCol(this.getClientViewProxy(), "report", colNumber, col.size(), sheet, mergeCount, flag);
        // 填写新增列的表头
        if (mergeCount <= 0) {
            // Merged cells have no new header lines written here; the rest start at colNumber+1
            // with the clicked cell as parent.
            this.buildTableHead(colDimMember, 1 + colNumber, sheet, cellValues, true, 0, (String) cell.getUserObject("cellFlag"), null, cell);
        }
        // Another batch remains, so the next placeholder column is prepared.
        if(!flag){
            fillMoreCell(sheet, cell, insertCount, colDimMember.length, cellValues,  false);
        }
        // 设置新增列的宽度
        AnalyticsSheetService.getService().setNewColWidth(this.getClientViewProxy(), "report",colNumber, insertCount);
        // 锁定行头、列头
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, colNumber + 1, colDimSize, insertCount);
        // New header columns are greyed like the rest of the header area.
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", 0,  colNumber + 1, colDimSize, insertCount, "#D9D9D9", false);
        // 设置新增数据单元格状态
        this.setNewColDataCellStatus(colNumber +1, rowDimSize, colDimSize, sheet, insertCount);
        // 更新表格单元格值
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        // openCount bookkeeping only for cells with a level.
        if (cell.getUserObject().get("level") != null) {
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            if (updateParent) {
                // Full and single-step expansion pass the cell's own openCount to the ancestors.
                if (x == -9999 || x == -8888) {
                    SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                }
                // Level-limited expansion updates ancestors only for cells just above the target
                // level.
                if (x_cell == x - 1) {
                    // 需要更新父结点的openCount值
                    SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                }
            }
        }
        // Only double-click asks for a reload here; bulk expansions reload once at the end.
        if (isNeedLoadDta && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
            if(!flag){
                lockMoreCell(cell, insertCount, sheet, false);
            }
        }
        // The old placeholder column is deleted after its content moved to the new one.
        if (isMoreCell) {
            this.deleteMoreCell(false, rowNumber, colNumber, sheet);
        }
        return insertCount;
    }

    /**
     * 返回要插入的列信息
     */
    private List<IDNumberTreeNode>[] getAddColDimMember(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet,
                                                        Cell cell, List<IDNumberTreeNode> col, int colNumber) {
        // One list per column-header row.
        List<IDNumberTreeNode>[] result = new List[colDimSize];
        Integer isMerge = (Integer) cell.getUserObject("isMerge");
        Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
        for (int i = 0; i < result.length; i++) {
            // The clicked cell's header row receives the children.
            if (i == cell.getRow()) {
                result[i] = col;
            } else {
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
                String dimName = rowColDimNumberList.get(i + rowDimSize);
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimName);
                List<IDNumberTreeNode> nodeList = new ArrayList<IDNumberTreeNode>();
                // For a merged cell every column of the span contributes the member above it;
                // otherwise only colNumber's member.
                if (isMerge != null && isMerge.equals(1))//如果是合并弹出所选的下标
                {
                    for (int j = cell.getCol(); j <= cell.getCol() + mergeCount; j++) {
                        Cell tempCell = sheet.getCell(i, j);
                        // Members are looked up by the id stored in each header cell.
                        nodeList.add(MemberReader.findMemberById(this.getModelId(), entityNumber, (Long) tempCell.getUserObject("id")));

                    }
                } else {
                    Cell tempCell = sheet.getCell(i, colNumber);
                    nodeList.add(MemberReader.findMemberById(this.getModelId(), entityNumber, (Long) tempCell.getUserObject("id")));
                }
                result[i] = nodeList;
            }
        }
        return result;
    }


    /**
     * Row counterpart of addNewCol; returns the number of rows inserted, 0 when the row is
     * incomplete or has no children.
     */
    private int addNewRow(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta, boolean updateParent, int x, int insertRowCountSum) {
        // Every row-header cell in this row must already have a combination.
        for (int i = 0; i < rowDimSize; i++) {
            Cell dimCell = sheet.getCell(rowNumber, i);
            if (dimCell.getUserObject("dimMember") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("本行有部分维度没有设置成员，请先给所有维度设置成员。", "AnalyticsSolutionDataPlugin_27", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }
        // 储存更新值
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // 更新选中单元格的值
        SearchHelper.updateSelectCellValues(rowNumber, colNumber, cell, cellValues);
        // 获取这行下级维度成员的信息
        boolean isMoreCell = cell.getUserObject("solution_currentcell", 0) != 0;
        // Null when the clicked member has no visible children.
        List<IDNumberTreeNode>[] dimAndMember = getInsertDimMemberInfo(colNumber, cell, sheet);
        if (dimAndMember == null) {
            cell.setUserObject("openCount", 0);
            return 0;
        }
        // A non-zero value marks the clicked cell as a batch placeholder.
        int cuurentRow = cell.getUserObject("solution_currentcell", 0);
        boolean flag = cuurentRow == 0;
        // 在所选单元格下方插入空白行
        int insertCount = AnalyticsSheetService.getService().insertSpaceRow(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), rowNumber, dimAndMember,
                sheet, this.getEffectiveSheet().getMaxColumnCount(), flag);
        // Writes the header lines for the inserted rows.
        this.setNewRowDim(rowNumber, colNumber, sheet, cell, dimAndMember, cellValues);
        // Another batch remains, so the next placeholder row is prepared.
        if(!flag){
            fillMoreCell(sheet, cell, insertCount, dimAndMember.length, cellValues,  true);
        }
        // updateParent is false for nested expansions inside unfoldAllRow, where counts are
        // handled by the caller.
        if (updateParent) {
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            // Full and single-step expansion propagate the cell's openCount.
            if (x == -9999 || x == -8888) {
                SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            }
            // Level-limited expansion updates ancestors only for cells just above the target
            // level.
            if (x_cell == x - 1) {
                // 需要更新父结点的openCount值
                SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            }
        }
        // Selected row count from the last CELL_SELECT, or 1 when forced; new rows start at
        // rowNumber + jumpCount, e.g. row 10 with jumpCount 1 gives row 11.
        int jumpCount = (Integer)SearchHelper.getObjectCache(this.getView(), "cellSelectRow");
        // 锁定行头、列头
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", rowNumber + jumpCount, 0, insertCount, rowDimSize);
        // New row headers are greyed like the rest of the header area.
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", rowNumber + jumpCount, 0, insertCount, rowDimSize, "#D9D9D9", false);
        // 设置新增数据单元格状态
        this.setNewRowDataCellStatus(rowNumber + jumpCount, rowDimSize, colDimSize, sheet, cellValues, insertCount);
        // 更新表格单元格值
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        // Reloads only the inserted rows when requested and all page members are set.
        if (isNeedLoadDta && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            // With jumpCount 3 and row 10, beginRow becomes 11 + 2 = 13, matching where the new
            // rows were placed.
            int beginRow = rowNumber + 1;
            if ( jumpCount > 1 ) {
                beginRow += jumpCount -1;
            }
            buildSpreadData(beginRow , insertCount + beginRow, sheet, true);
            if(!flag){
                lockMoreCell(cell, insertCount, sheet, true);
            }
        }
        // The old placeholder row is deleted after its content moved to the new one.
        if (isMoreCell) {
            this.deleteMoreCell(true, rowNumber, colNumber, sheet);
        }
        return insertCount;
    }

    /**
     * 填充新增行或列后的“更多”单元格
     */
    private void fillMoreCell(Sheet sheet, Cell cell, int insertCount, int dimSize, List<Map<String,Object>> cellValues, boolean isRow){
        // Writes the next "+  more" placeholder after the inserted block and copies member user
        // objects into the other header cells of that line.
        int colNumber = cell.getCol();
        int rowNumber = cell.getRow();
        // With a row placeholder clicked at (10,1) and 5 rows inserted, the new placeholder line
        // is row 15.
        int r = isRow ?  rowNumber + insertCount : rowNumber;
        int c = isRow ?  colNumber : colNumber + insertCount;
        // Walks every header position in the placeholder line.
        for(int j = 0; j < dimSize; j++){
            // The text uses the localized "more" message with the expand prefix.
            String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
            // Row placeholders fill row r across the header columns; column placeholders fill
            // column c down the header rows.
            Cell moreCell = sheet.getCell(isRow ? r : j, isRow ? j : c);
            // Reads as (j == rowNumber && !isRow) || (isRow && j == colNumber): the clicked
            // dimension's position gets the placeholder.
            if(j == rowNumber && !isRow || isRow && j == colNumber) {
                moreCell.setValue(value);
                cellValues.add(packedUpdateCellMap(r, c, value));
                // The batch position moves from the clicked cell to the new placeholder, together
                // with its member identity and open state.
                Integer curCol = (Integer) cell.getUserObject("solution_currentcell");
                cell.removeUserObject("solution_currentcell");
                moreCell.setUserObject("solution_currentcell", curCol);
                moreCell.setUserObject("dimMember", cell.getUserObject("dimMember"));
                moreCell.setUserObject("id", cell.getUserObject("id"));
                moreCell.setUserObject("level", cell.getUserObject("level"));
                moreCell.setUserObject("ti", cell.getUserObject("ti"));
                moreCell.setUserObject("cellFlag", cell.getUserObject("cellFlag"));
                moreCell.setUserObject("openParent", cell.getUserObject("openParent"));
                moreCell.setUserObject("openCount", cell.getUserObject("openCount"));
            }else {
                // Other header positions copy the member, level and indent from the clicked row or
                // column.
                Cell tabCell = sheet.getCell(isRow ? rowNumber : j, isRow ? j : colNumber);
                moreCell.setUserObject("dimMember", tabCell.getUserObject("dimMember"));
                moreCell.setUserObject("id", tabCell.getUserObject("id"));
                moreCell.setUserObject("level", tabCell.getUserObject("level"));
                moreCell.setUserObject("ti", tabCell.getUserObject("ti"));
            }
        }
    }

    /**
     * 锁定更多单元格
     */
    private void lockMoreCell(Cell cell, int insertCount, Sheet sheet , boolean isRow){
        // Locks and colours the placeholder line after the data load.
        int rowNumber = cell.getRow();
        int colNumber = cell.getCol();
        Map<String, Object> map = new HashMap<>(16);
        // A whole row across all columns, or a whole column down all rows.
        int r = isRow ? rowNumber + insertCount : 0;
        int c = isRow ? 0 : colNumber + insertCount;
        int rc = isRow? 1 : sheet.getMaxRowCount();
        int cc = isRow? sheet.getMaxColumnCount() : 1;
        map.put(SpreadProperties.UnlockCellMethod.R.k(), r);
        map.put(SpreadProperties.UnlockCellMethod.C.k(), c);
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), rc);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), cc);
        // Stored for doubleClickLockedCell, which applies the lock after the reload.
        this.getPageCache().put("lock_more_cell", ObjectSerialUtil.toByteSerialized(map));
        // Row placeholders are indented two steps deeper than the clicked cell.
        if(isRow) {
            SearchHelper.setIndent(this.getClientViewProxy(), "report", r, colNumber, 1, 1, cell.getUserObject("ti", 0) + 2);
        }
        // Placeholder line is highlighted.
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", r, c, rc, cc, "#8594f0", false);
    }

    /**
     * 删除更多单元格
     */
    private void deleteMoreCell(boolean isRow, int rowNumber, int colNumber, Sheet sheet){
        // Removes the old placeholder line from both the client and the sheet model so they stay
        // aligned.
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        // Only one row or column is removed, at the clicked position.
        if(isRow) {
            easyInvoker.batchDelRow(rowNumber ,1);
            sheet.delRow(rowNumber);
        }else {
            easyInvoker.batchDelCol(colNumber, 1);
            sheet.delColumn(colNumber);
        }

    }

    /**
     * Returns the visible children of the member in a header cell, sorted by dSeq, filtering
     * special members; colNumber is the dimension index.
     */
    private List<IDNumberTreeNode> getSonDataBySelectRow(Cell cell, int colNumber, boolean isShowRow) {

        // The header's member id.
        long memberId = (long) cell.getUserObject("id");

        List<String> rowColDimNumberList = AnalyticsDimMemService
                .getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        // colNumber is a dimension index: a row-header column or rowDimSize plus a column-header
        // row.
        String dimNum = rowColDimNumberList.get(colNumber);
        IDNumberTreeNode node = MemberReader
                .findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // When the id lookup yields no children, the member is looked up again by number in the
        // model.
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            String dimMenNum = cell.getUserObject("selfDimMem").toString();
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        // Direct children are inserted; all descendants are counted for openCount.
        List<IDNumberTreeNode> childs = node.getChildren();
        List<IDNumberTreeNode> allchilds = node.getAllChildren();

        // Year and Period drop LastYear/CurrentYear and LastPeriod/CurrentPeriod.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
                    .collect(Collectors.toList());
            allchilds = allchilds.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
                    .collect(Collectors.toList());
            allchilds = allchilds.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            // Entity drops RateEntity and organizations that the solution marks disabled.
            List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), getModelId(), null);
            childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
            allchilds = allchilds.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
        }
        // Children are ordered by dSeq.
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        // Double-click loads children in batches and tracks the position; other expansions take
        // all children and store the descendant count.
        if (isDoubleClick) {
            childs = filterThresholdChilds(cell, isShowRow, childs);
        } else {
            // openCount holds all descendants, not only direct children.
            cell.setUserObject("openCount", allchilds.size());
        }

        return childs;
    }

    // Expands the children in batches so the sheet stays around 20000 cells; the position reached is kept on the cell
    private List<IDNumberTreeNode> filterThresholdChilds(Cell cell, boolean isShowRow, List<IDNumberTreeNode> childs) {
        Sheet sheet = getEffectiveSheet();
        AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        // The extent crossed by each new line: a new row spans every column, a new column spans
        // every row.
        int exitRowOrColSize = isShowRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        // solution_currentcell holds the position reached by earlier batches; 0 means first batch.
        int row = (int) cell.getUserObject("solution_currentcell", 0);
        // Batch size keeps each batch near 20000 cells: expanding a column in a 500-row sheet
        // gives 20000/500 = 40 columns per batch.
        int size = (int) Math.floor(20000 / exitRowOrColSize);
        // Very large sheets still load one child per batch.
        if (size == 0) {
            size = 1;
        }
        // First batches start at 0; later ones continue at the stored position minus one.
        boolean isFirst = row == 0;
        int count = row;
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
        int start = row;
        if (row != 0) {
            start = row - 1;
        }
        // With 100 children and size 40: the first batch takes 0–39 and stores 41; the next starts
        // at 40, takes 40–79 and stores 81; the last starts at 80, takes 80–99 and removes the
        // marker.
        if (childs.size() > start + size) {
            for (int i = start; i < start + size; i++) {
                nodeList.add(childs.get(i));
            }
            childs = nodeList;
            count = isFirst ? childs.size() + 1 : count + childs.size();
            // The stored position keeps the batch going.
            cell.setUserObject("solution_currentcell", count);
        } else {
            // Last batch: the marker is removed so the placeholder becomes an ordinary header.
            cell.removeUserObject("solution_currentcell");
            count = childs.size();
            // A later final batch returns only the children from start onward; a single first
            // batch returns them all.
            if (!isFirst) {
                for (int i = start; i < count; i++) {
                    nodeList.add(childs.get(i));
                }
                childs = nodeList;
            }
        }
        // openCount is set on the clicked cell for the first batch, otherwise on the cell that
        // many lines back.
        if (isFirst) {
            cell.setUserObject("openCount", count);
        } else if (isShowRow) {
            sheet.getCell(rowNum - row, colNum).setUserObject("openCount", count);
        } else {
            sheet.getCell(rowNum, colNum - row).setUserObject("openCount", count);
        }
        return childs;
    }

    /**
     * Builds the member lists for inserting child rows: the clicked column gets the children,
     * other row dimensions repeat the member already in this row; returns null without children.
     */
    private List<IDNumberTreeNode>[] getInsertDimMemberInfo(int colNumber, Cell cell, Sheet sheet) {
        List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, colNumber, true);
        // No visible children means nothing to insert.
        if (col.size() < 1) {
            return null;
        }
        // The row dimensions are re-read and sorted so list index i matches header column i.
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
                .getAnalyticsSolutionDynamicObject(getView(), getPageCache());
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
        Collections.sort(rowDimList, SearchHelper.getCompareMethod("roworderindex_id"));
        List<IDNumberTreeNode>[] result = new List[rowDimList.size()];
        // True when more than one child is inserted.
        boolean isleaf = col.size() > 1;
        for (int i = 0; i < result.length; i++) {
            // The clicked cell's column receives the children.
            if (i == cell.getCol()) {
                result[i] = col;
            } else {
                DynamicObject dimObj = rowDimList.get(i);
                DynamicObject dim = dimObj.getDynamicObject("rowdimid");
                // In first-organization mode, Process is forced to Rpt when at most one child is
                // inserted.
                if (getFormCustomParam("openFirstOrg") != null && "process".equalsIgnoreCase(dim.getString("number")) && !isleaf) {
                    IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                } else if (getFormCustomParam("openFirstOrg") != null && "audittrail".equalsIgnoreCase(dim.getString("number"))) {
                    // In first-organization mode, AuditTrail is always forced to ATTotal.
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                } else {
                    // Other dimensions repeat the member stored in this row's header cell.
                    Cell tempCell = sheet.getCell(cell.getRow(), i);
                    IDNumberTreeNode node = MemberReader
                            .findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), (Long) tempCell.getUserObject("id"));
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Gives each new data cell its combined key from the row and column headers, then clears
     * styles on the inserted block.
     */
    private void setNewRowDataCellStatus(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet, List<Map<String, Object>> cellValues, int insertCount) {
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell dataCell = sheet.getCell(i, j);
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    dataCell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
            }
        }
        // Clears styles from rowNumber down insertCount rows, across all data columns.
        SearchHelper.clearCellsStyle(getClientViewProxy(), "report", rowNumber, rowDimSize, insertCount, sheet.getMaxColumnCount() - rowDimSize);
    }

    /**
     * Column counterpart: keys for every data row in the new columns, then styles cleared on that
     * block.
     */
    private void setNewColDataCellStatus(int colNumber, int rowDimSize, int colDimSize, Sheet sheet, int insertCount) {
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = colNumber; j < colNumber + insertCount; j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell dataCell = sheet.getCell(i, j);
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    dataCell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
            }
        }
        // Clears styles below the column headers in the new columns.
        SearchHelper.clearCellsStyle(getClientViewProxy(), "report", colDimSize, colNumber, sheet.getMaxRowCount() - colDimSize, insertCount);
    }

    private void setNewRowDim(int rowNumber, int colNumber, Sheet sheet, Cell cell, List<IDNumberTreeNode>[] dimAndMember, List<Map<String, Object>> cellValues) {
        // Inserted rows start at rowNumber + jumpCount, so header lines are written from there.
        int jumpCount = (int) SearchHelper.getObjectCache(getView(), "cellSelectRow");
        // openParent is the clicked cell's cellFlag; clickCell lets buildTableHead copy indents
        // from it.
        buildTableHead(dimAndMember, jumpCount + rowNumber, sheet, cellValues, false, 0, (String) cell.getUserObject("cellFlag"), null, cell);
    }

    @Override
    public void registerListener(EventObject e) {
        // Spread listeners and the designer panel buttons are registered on every request.
        super.registerListener(e);
        initSpreadListener();
        this.addClickListeners("btn_hide", "btn_float");
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Page-dimension pickers receive the same exchange-rate and PC options as the header
        // pickers, plus a "from" marker.
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    /**
     * Turns typed header text into a member id according to showtype; prefixes "+  " and "-  " are
     * removed, and 0 means not found.
     */
    private long getMemberIdByName(String dimName, String dimMemberName) {
        String showType = getModel().getValue("showtype").toString();
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // Number mode: the text after the prefix is the number.
        if ("btn_number".equalsIgnoreCase(showType)) {
            String trimDimMemberNumber = dimMemberName.trim();
            // The expand or collapse prefix is three characters.
            if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")) {
                trimDimMemberNumber = trimDimMemberNumber.substring(3);
            }
            qFilter.and("number", "=", trimDimMemberNumber.trim());
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            String trimDimMemberNumber = dimMemberName.trim();
            if (trimDimMemberNumber.startsWith("+  ") || trimDimMemberNumber.startsWith("-  ")) {
                trimDimMemberNumber = trimDimMemberNumber.substring(3).trim();
            }
            // Number-and-name mode keeps the text before the last space: "+  1001 Cash" becomes
            // "1001".
            int index = trimDimMemberNumber.lastIndexOf(' ');
            if (index > 0) {
                trimDimMemberNumber = trimDimMemberNumber.substring(0, index);
            }
            qFilter.and("number", "=", trimDimMemberNumber.trim());
        } else {
            // Name mode looks the member up by name.
            String trimDimMemberName = dimMemberName.trim();
            if (trimDimMemberName.startsWith("+  ") || trimDimMemberName.startsWith("-  ")) {
                trimDimMemberName = trimDimMemberName.substring(3);
            }
            qFilter.and("name", "=", trimDimMemberName.trim());
        }
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        // The lookup goes through the cache, restricted to the model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{qFilter});
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Hides the designer panel, closes its embedded view and shows the page-dimension
            // panel.
            case "btn_hide": {
                this.getView().setVisible(Boolean.FALSE, new String[]{"designerpanel"});
                // The designer key is removed before closing so a later showDimDesigner can reopen
                // it.
                if (null != getPageCache().get("designer")) {
                    String pageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getView(pageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                showPageDim(false);
                break;
            }
            // Opens the designer as a floating window, then closes the embedded one.
            case "btn_float": {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber", getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
                // Floating designer with a 500px height from the cached form configuration.
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The cached form config object is adjusted before being passed to the show
                // parameter.
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                String pageId = getPageIdAndCache(this.getPageCache(), "bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(ResManager.loadKDString("设计器", "AnalyticsSolutionDataPlugin_28", "fi-bcm-formplugin", new Object[0]));
                // The new floating designer is shown before the embedded one is closed.
                this.getView().showForm(showParameter);
                this.getView().setVisible(Boolean.FALSE, new String[]{"designerpanel"});
                // The embedded designer is found through the main view, since it was opened there.
                if (null != getPageCache().get("designer")) {
                    String designPageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    IFormView childFormView = this.getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                break;
            }
            default:
                break;
        }
    }

    private void initSpreadListener() {
        // Each selection stores how many rows were selected, which addNewRow uses as jumpCount,
        // and updates the status bar.
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo selectCell = (SpreadPostDataInfo) e.getSource();
            SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
            setReportStatusBar();
        });
        // Before a value is written: text in a data cell is rejected and cleared.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            // Only data-domain cells are restricted; header cells may receive text.
            if (cell.isMdDataDomain()) {
                Variant val = new Variant((Object) e.getParam());
                // Empty and numeric values pass; anything else is cancelled.
                if (!val.isNull() && !val.isNumber()) { //不支持填入文本内容
                    e.setCancel(true);
                    cell.setValue(null);
                    // The clearing is merged with other update commands of the event.
                    mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                    // The tip is shown once per plugin instance.
                    if (!unNumTip) {
                        unNumTip = true;
                        String message = ResManager.loadKDString("不支持填入非数值内容!", "AnalyticsSolutionDataPlugin_29", "fi-bcm-formplugin", new Object[0]);
                        getView().showTipNotification(message);
                    }
                }
            }
        });
        // After a value is written: header text is resolved to a member, and data edits are
        // recorded.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (event -> {
            Cell cell = (Cell) event.getSource();
            Object value = cell.getValue();
            if (value != null) {
                int row = cell.getRow();
                int col = cell.getCol();
                int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
                int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                Sheet sheet = getEffectiveSheet();
                boolean isRow = true;
                boolean isRowOrColDim;
                // Row headers: rows at or below colDimSize, columns left of rowDimSize.
                if (colDimSize <= row && col < rowDimSize) {
                    // 编辑维度行
                    isRowOrColDim = true;
                } else if (rowDimSize <= col && row < colDimSize) {
                    // 编辑维度列
                    isRow = false;
                    // Column headers: the top rows right of the row headers; isRow is false.
                    isRowOrColDim = true;
                } else {
                    isRowOrColDim = false;
                }
                // Typed header text goes through the same path as picked members.
                if (isRowOrColDim) {
                    String dimName = getDinNumberByCell(row, col);
                    long memberId = getMemberIdByName(dimName, value.toString());
                    // A member id of 0 means the text matched nothing.
                    if (memberId > 0) {
                        showF7CellValue(getModelId(), row, col, sheet, colDimSize, memberId, dimName, isRow);
                        cacheSpreadModel();
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前维度成员不存在。", "AnalyticsSolutionDataPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
            // Any cell in the data region is recorded; saveData later drops cells that are not in
            // the data domain.
            if (isDataCell(cell.getRow(), cell.getCol())) {
                // isChangeVal says whether the value really changed.
                if (cell.isChangeVal()) {
                    isModified = true;
                }
                // Edits are keyed "row,col" and cached for saveData.
                Map<String, Object> updateMap = getUpdateMapFromCache();
                updateMap.put(cell.getRow() + "," + cell.getCol(), cell.getValue());
                SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
            }
        }));
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Once an edit is recorded, the flag is cached and sent to the designer.
        if (isModified) {
            setModified(true);
        }
    }

    private void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
        // The designer receives the flag as a setModified command.
        CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "setModified", isModified);
        sendMsg(this.getView(), commandParam);
    }

    private boolean isModified() {
        // Modified only counts when saving is enabled for the model.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM008");
        return canSaveData && isTrueFlagInCache("is_modify");
    }

    private void setReportStatusBar() {
        // The status bar shows the selected cell's members on one line.
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getSelectCellMessage(false, null, ":"));
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }

	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String separator) {
		// -1 means no selection.
		if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1) {
			return "";
		}
		int rowNumber = getSpreadSelector().getStartRow();
		int colNumber = getSpreadSelector().getStartCol();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// Data cells list their row and column members; header cells only their own number and
		// name.
		if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
			StringBuilder sb = new StringBuilder();
			// Line-feed mode writes one entry per line for the info dialog.
			String connector = " , ";
			if (needLineFeed) {
				connector = ";\n";
			}
			// Row headers: "DimName<sep>number  name" for each row dimension.
			for (int i = 0; i < rowDimSize; i++) {
				Cell rowCell = sheet.getCell(rowNumber, i);
				sb.append(getDinNameByCell(rowNumber, i)).append(separator).append((Object) rowCell.getUserObject("selfDimMem")).append("  ")
						.append((Object) rowCell.getUserObject("memName")).append(connector);
				// 换行格式时追加上级组织信息
				if (needLineFeed) {
					// Line-feed mode adds the parent organization after each member that resolves
					// to an organization.
					addParentEntityInfo(rowCell, sb, separator);
				}
				// Also records the member numbers for calculation actions.
				if (dimNumber2MembNumber != null && rowCell.getUserObject("selfDimMem") != null) {
					String dimNumber = getDinNumberByCell(rowNumber, i);
					dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
				}

			}
			// Column headers follow in header-row order.
			for (int i = 0; i < colDimSize; i++) {
				Cell colCell = sheet.getCell(i, colNumber);
				sb.append(getDinNameByCell(i, colNumber)).append(separator).append((Object) colCell.getUserObject("selfDimMem")).append("  ")
						.append((Object) colCell.getUserObject("memName")).append(connector);
				if (needLineFeed) {
					addParentEntityInfo(colCell, sb, separator);
				}
				if (dimNumber2MembNumber != null && colCell.getUserObject("selfDimMem") != null) {
					String dimNumber = getDinNumberByCell(i, colNumber);
					dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
				}

			}
			// Line-feed mode drops the final newline; single-line mode removes the last comma of "
			// , ", so "Account:1001  Cash , " ends as "Account:1001  Cash  ".
			return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString() : sb.deleteCharAt(sb.length() - 2).toString();
		} else {
			// Header cells without number or name return an empty string.
			String number = (String) cell.getUserObject("selfDimMem");
			String name = (String) cell.getUserObject("memName");
			if (number == null || name == null) {
				return "";
			}
			return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
		}
	}

	private void addParentEntityInfo(Cell cell, StringBuilder sb, String separator) {
		// Looks up the cell's id in the entity tree, whichever dimension the cell belongs to.
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree",
				(Long) cell.getUserObject("id"));
		// Only ids that resolve to an entity node with a parent add the parent line.
		if (numberTreeNode != null && numberTreeNode.getId() != -1) {
			IDNumberTreeNode parent = numberTreeNode.getParent();
			if (parent != null) {
				sb.append(ResManager.loadKDString("上级组织", "AnalyticsSolutionDataPlugin_16", "fi-bcm-formplugin",
						new Object[0])).append(separator).append(parent.getNumber()).append("  ")
						.append(parent.getName()).append(";\n");
			}
		}
	}

	/**
	 * True for cells right of the row headers and below the column headers.
	 */
	private boolean isDataCell(int rowNumber, int colNumber) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		Sheet sheet = getEffectiveSheet();
		return colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber >= rowDimSize && colNumber < sheet.getMaxColumnCount();
	}

	private Map<String, Object> getUpdateMapFromCache() {
		// Returns the cached edits or a new empty map; a new map is not cached until a caller
		// stores it.
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateDataMap");
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}

	private Map<String, Object> getUpdateBeforeValueFromCache() {
		// Returns the cached before-values or a new empty map.
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateBeforeValueMap");
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}


	@Override
	public void showFormulaPanel(int row, int col) {
		// This page offers no formula wizard.
		getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。", "AnalyticsSolutionDataPlugin_31", "fi-bcm-formplugin", new Object[]{}));
	}

	/**
	 * 为数据格的维度成员组合替换或补充币种成员
	 */
	private void modifySheet(Sheet sheet, int rowDimSize, int beginRow, int maxRowCount) {
		// Positions of Currency, Entity and Process decide where members are read and replaced.
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
		int orgIndex = -1;
		int currencyIndex = -1;
		int processIndex = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if ("Currency".equals(rowColDimNumberList.get(i))) {
				currencyIndex = i;
			}
			if ("Entity".equals(rowColDimNumberList.get(i))) {
				orgIndex = i;
			}
			if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				processIndex = i;
			}
		}
		// Organization-to-currency maps, filled once for a page organization or per cell for sheet
		// organizations.
		Map<Long, String> orgECMap = new HashMap<>(16);
		Map<Long, String> orgPCMap = new HashMap<>(16);
		// true when Entity is a row/column dimension.
		boolean orgInRowCol = orgIndex != -1;
		Long orgId = 0L;
		// Entity on the page: both maps are loaded once for that organization.
		if (!orgInRowCol) {
			orgId = ((DynamicObject) this.getValue("entity")).getLong("id");
			Set<Long> orgIdSet = new HashSet<>(16);
			orgIdSet.add(orgId);
			orgECMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId());
			orgPCMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId());
		}
		// Currency on the sheet: EC, PC and DC in a key are replaced by the organization's
		// currency.
		if (currencyIndex != -1) {
			String processNum = "";
			// Process on the page supplies the process used to resolve DC.
			if (processIndex == -1) {
				processNum = ((DynamicObject) this.getValue("process")).getString("number");
			}
			// Visits the data cells from beginRow to maxRowCount in every data column.
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						// Cells with fewer members than row plus column dimensions are flagged
						// notcomb; complete ones lose the flag.
						if (dimMembers.length != 0) {
							if (dimMembers.length < AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache())) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								// The currency member is read from its key position.
								String currencyMemberNumber = dimMembers[currencyIndex];
								// Only EC, PC and DC are replaced.
								if (currencyMemberNumber.equals("EC") || currencyMemberNumber.equals("PC") || currencyMemberNumber.equals("DC")) {
									// Entity on the sheet: the organization id comes from its
									// header cell, and both maps are extended.
									if (orgInRowCol) {
										String orgNumber = dimMembers[orgIndex];
										Cell orgCell;
										// Column dimensions use header row orgIndex - rowDimSize;
										// row dimensions use column orgIndex.
										if (orgIndex >= rowDimSize) {
											orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
										} else {//在行上
											orgCell = sheet.getCell(cell.getRow(), orgIndex);
										}
										orgId = (Long) orgCell.getUserObject("id");
										Set<Long> orgIdSet = new HashSet<>(16);
										orgIdSet.add(orgId);
										orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId()));
										orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId()));
									}
									// Rebuilds the key with only the currency member replaced.
									StringBuilder sb = new StringBuilder();
									boolean isUpdate = false;
									Map<Long, String> currencyMap = new HashMap<>(16);
									if (currencyMemberNumber.equals("EC")) {
										currencyMap = orgECMap;
									} else if (currencyMemberNumber.equals("PC")) {
										currencyMap = orgPCMap;
									} else if (currencyMemberNumber.equals("DC")) {
										// DC uses the process from the sheet header when Process
										// is a row/column dimension.
										if (processIndex != -1) {
											Cell proCell;
											if (processIndex >= rowDimSize) {
												proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
											} else {
												proCell = sheet.getCell(cell.getRow(), processIndex);
											}
											processNum = (String) proCell.getUserObject("selfDimMem");
										}
										// isPCByProcess picks the PC map, otherwise the EC map is
										// used.
										if (TransMemberUtil.isPCByProcess(processNum)) {
											currencyMap = orgPCMap;
										} else {
											currencyMap = orgECMap;
										}
									}
									// With EC mapped to "C1", key "1001,E01,EC" becomes
									// "1001,E01,C1".
									for (int m = 0; m < dimMembers.length; m++) {
										// Replaced only when the organization has a currency in
										// the map.
										if (m == currencyIndex && currencyMap.get(orgId) != null) {
											sb.append(currencyMap.get(orgId));
											sb.append(',');
											isUpdate = true;
										} else {
											sb.append(dimMembers[m]);
											sb.append(',');
										}
									}
									// Keys without a replacement are left as built.
									if (isUpdate) {
										cell.setUserObject("dimMember", sb.substring(0, sb.length() - 1));
									}
								}
							}
						}
					}
				}
			}
		} else if (isNeedAddCurrency()) {
			// Currency on the page: every complete key gets a currency member appended.
			String processNum = "";
			if (processIndex == -1) {
				processNum = ((DynamicObject) this.getValue("process")).getString("number");
			}
			// The page currency member to resolve.
			String currencyMemberNumber = ((DynamicObject) this.getValue("currency")).getString("number");
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							// Incomplete keys are flagged notcomb and nothing is appended to them.
							if (dimMembers.length < AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache())) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								// Sheet organizations are read per cell, as in the branch above.
								if (orgInRowCol) {
									Cell orgCell;
									if (orgIndex >= rowDimSize) {
										orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
									} else {//在行上
										orgCell = sheet.getCell(cell.getRow(), orgIndex);
									}
									orgId = (Long) orgCell.getUserObject("id");
									Set<Long> orgIdSet = new HashSet<>(16);
									orgIdSet.add(orgId);
									orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId()));
									orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId()));
								}
								Map<Long, String> currencyMap = new HashMap<>(16);
								if (currencyMemberNumber.equals("EC")) {
									currencyMap = orgECMap;
								} else if (currencyMemberNumber.equals("PC")) {
									currencyMap = orgPCMap;
								} else if (currencyMemberNumber.equals("DC")) {
									if (processIndex != -1) {
										Cell proCell;
										if (processIndex >= rowDimSize) {
											proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
										} else {
											proCell = sheet.getCell(cell.getRow(), processIndex);
										}
										processNum = (String) proCell.getUserObject("selfDimMem");
									}
									if (TransMemberUtil.isPCByProcess(processNum)) {
										currencyMap = orgPCMap;
									} else {
										currencyMap = orgECMap;
									}
								}
								// Appends the resolved currency, or the page member itself when
								// the organization has none.
								if (currencyMap.get(orgId) != null) {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMap.get(orgId)));
								} else {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMemberNumber));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each page dimension's exact number to its selected member number, skipping empty
	 * fields.
	 */
	private Map<String, String> getPageDimValueNumberMap() {
		Map<String, String> dimValueNumberMap = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		// Lower-case control signs are mapped back to dimension numbers by model.
		Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for (Element e : pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) this.getValue(sign);
			if (col != null) {
				String memberNumber = col.getString("number");
				// The key is the model's dimension number, e.g. "Entity" for sign "entity".
				dimValueNumberMap.put(dimMap.get(sign), memberNumber);
			}
		}
		return dimValueNumberMap;
	}

	/**
	 * 隐藏页面维度
	 */
	private void hidePageDim() {
		// Collapses the upper panel of the split container that holds page dimensions.
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		splitContainer.hidePanel(SplitDirection.up, true);
	}

	/**
	 * 展示页面维度
	 *
	 * @param modelChange true时关闭维度设计面板并使用较宽的页面维度F7
	 */
	private void showPageDim(boolean modelChange) {

		// With true, the designer is hidden and its embedded view closed before the panel is
		// shown.
		if (modelChange && getPageCache().get("designer") != null) {
			getView().setVisible(false, "designerpanel");
			if (getPageCache().get("designer") != null) {
				String pageId = getPageCache().get("designer");
				// The designer view is looked up through the main view when there is one,
				// otherwise through this view.
				IFormView childFormView = getView().getMainView() == null ? getView().getView(pageId) : getView().getMainView().getView(pageId);
				childFormView.close();
				getView().sendFormAction(childFormView);
				getPageCache().remove("designer");
			}
		}

		//添加页面维度
		if (getPageCache().get("POV") == null && getPageCache().get("designer") == null) {
			// Opens the upper panel and sends a client action that turns pagedimpanel into a
			// draggable floating panel.
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.up, false);
			// The property map describes the panel key, drag support, title and docked height.
			Map<String, Object> prop = new HashMap<>(16);
			prop.put("k", "pagedimpanel");
			prop.put("floatDrag", true);
			// With true the panel can also float freely.
			if (modelChange) {
				prop.put("isFlexDragFloat", true);
			}
			prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "AnalyticsSolutionDataPlugin_32", "fi-bcm-formplugin", new Object[]{}));
			Map<String, Integer> winStyle = new HashMap<>(16);
			// The docked window height value is passed as h.
			winStyle.put("h", 5);
			prop.put("docWinStyle", winStyle);
			IClientViewProxy proxy = this.getView()
					.getService(IClientViewProxy.class);
			// "u" is the client action that applies the property map to the panel.
			proxy.addAction("u", prop);

			// The F7 width depends on how the panel was opened: 270px or 150px.
			if (modelChange) {
				setPageDimF7Width("pagedimpanel", 270);
			} else {
				setPageDimF7Width("pagedimpanel", 150);
			}
		}
	}

	/**
	 * Commands from the designer page: queryData, dimdesigner, setModified and savedataAndRefresh.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		if ("queryData".equals(com.getOperation())) {
			// queryData suppresses propertyChanged reloads while many page values are set; a
			// single refresh follows.
			getPageCache().put("queryData", "queryData");
			List<Object> param = com.getParam();
			if (param != null && param.size() > 0) {
				@SuppressWarnings("unchecked")
				Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				// Values are matched to page controls by the dimension id stored on each element.
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for (Element e : pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if (memberValue != null) {
						setValue(e.getSign(), memberValue);
					}
				}
			}
			// The flag is cleared before the refresh, which does not check it.
			getPageCache().remove("queryData");
			// Refreshes without tips and restores unit and style.
			refreshData(false, true);
		} else if ("dimdesigner".equals(com.getOperation())) {
			// 根据传入的方案序列化串，方案未变化时只回填页面维度并刷新，否则重建全部数据
			String solutionSerial = (String) com.getParam().get(0);
			// An empty serial is ignored.
			if (StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData", "queryData");
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				// Compares the new solution with the cached one.
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial, oldSolution);
				// A previous build that exceeded the cell limit must be rebuilt.
				String checkTableCount = getPageCache().get("checkTableHeadCount");

				// Disabled organizations under the old and new solution, and renamed ones, force a
				// rebuild because headers would change.
				List<Long> lastList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(this.getView(), this.getPageCache(), this.getModelId(), null);
				List<Long> curList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(this.getView(), this.getPageCache(), this.getModelId(), solutionSerial);
				List<Long> nameChangeList = AnalyticsDimMemService.getAnalyticsDimMemService().getNameChangedOrg(this.getView(), this.getPageCache(), this.getModelId(), solutionSerial);
				// Any structural change triggers a full rebuild; otherwise only page values are
				// set and data refreshed.
				if (isChange || "true".equals(checkTableCount) || (lastList.size() > 0 || curList.size() > 0 || nameChangeList.size() > 0)) {
					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
					buildAllData();
				} else {
					// Unchanged layout: page values come from the first member of each menberid
					// list.
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long, Long> pageDimMember = new HashMap<>(16);
					for (DynamicObject dy : pageDimList) {
						String[] memList = dy.getString("menberid").split(",");
						// Empty member lists are skipped.
						if (memList[0].length() > 0) {
							pageDimMember.put(dy.getLong("dimid.id"), Long.valueOf(memList[0]));
						}
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for (Element e : pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if (memberValue != null) {
							setValue(e.getSign(), memberValue);
						}
					}

					// The new serial is cached so later rebuilds use it.
					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
					refreshData(true, true);
					cacheSpreadModel();
				}
				getPageCache().remove("queryData");

			}
		} else if ("setModified".equals(com.getOperation())) {
			// The designer's modified flag is mirrored into this page's cache.
			List<Object> param = com.getParam();
			cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
		} else if ("savedataAndRefresh".equals(com.getOperation())) {
			// 保存并刷新
			saveDataEvent();
			// After saving, the designer is told to refresh.
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(this.getView(), commandParam);
		}

	}

	/**
	 * Reloads data when every page dimension has a member and every row/column dimension has
	 * members; isRefresh true keeps the current unit and styling.
	 */
	private void refreshData(boolean isShowMsg, boolean isRefresh) {
		// The mask is removed at the end whether or not the checks pass.
		showLoading();
		// isShowMsg controls whether the page-dimension check shows its message.
		AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
		// 1、检查页面和行列维是否选择成员值
		if(analyticsCheckService.checkPageDimAllSelect(this, isShowMsg) && analyticsCheckService.checkRowColDimHasMember(this)) {
			// 初始化有效表单
			Sheet sheet= getEffectiveSheet();
			//组织币种获取
			buildOrgCurrencyMap(sheet);
			//清理数据区域数据
			AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(),"report", this.getView(), this.getPageCache(),sheet);
			//加载sheet
			this.loadSpreadData(sheet, !isRefresh);
			//如果是刷新数据触发
			if(isRefresh){
				// Clears saveDataFlag and reapplies the current data unit and its styling.
				this.getPageCache().remove("saveDataFlag");
				String key = this.getPageCache().get("dataunit") == null ? "btn_unit0" : this.getPageCache().get("dataunit");
				// The cached unit key, defaulting to btn_unit0, is applied to the new numbers.
				AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report", this.getView(),this.getPageCache(),key, this.getEffectiveSheet(),this.getSpreadModel(),this.getTemplateModel(),false);
				//刷新数据的时候保持样式
				if("btn_unit0".equals(key)){
					// Base unit uses the normal status styling, scaled units the unit styling.
					new AnalyticsSolutionStyleHandle(this).statusControl();
				}else{
					new AnalyticsSolutionStyleHandle(this).UnitDataControl();
				}
			}
			//缓存模型
			cacheSpreadModel();
		}
		// Reached on both paths.
		hideLoading();
	}




	@Override
	public void customEvent(CustomEventArgs e) {
		String key =e.getKey();
		String eventName = e.getEventName();
		// Dragging the floating filter panel widens its F7s to 290px.
		if ("flexpanelDrag".equals(eventName)){
			setPageDimF7Width(key,290);
		}
		// Dropping or closing the panel shrinks them back to 150px.
		if ("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName) ){
			setPageDimF7Width(key,150);
		}

	}

	private void setPageDimF7Width(String key, int width) {
		Page page = getPage(getView());
		// Finds the Area by sign and restyles every element, then redraws the page.
		Area area = (Area) page.seaechSign(key);
		List<Element> elementList = area.getElementListList( );
		for (Element element : elementList){
			BaseEditElement baseEditElement = (BaseEditElement)element;
			// All elements are assumed to be BaseEditElement, as created in buildPageDim.
			baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
			baseEditElement.setWidth(new LocaleString(width+"px"));
		}
		page.updatePage(getView());

	}





	/**
	 * 数据追踪
	 *
	 */
	public void openDataTrace() {
		// Collects the selected data cells' members, checks permissions and opens the data trace,
		// or the direct link view when a single leaf cell has a trace source.
		Sheet sheet=this.getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();

		// 1、判断是否选择有效区域
		List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
		// The last cell whose key carries an extra currency member sets realCurrency.
		String realCurrency = null;
		// Key positions follow rowColDimNumberList.
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(),this.getPageCache()).toArray(new String[0]);
		// Members the user may not see, in first-found order.
		Set<String> noPermMembers = new LinkedHashSet<>(16);
		// 获取多行多表和多列多表
		Pair<List<Integer>,List<Integer>> pair = this.getMoreRowOrMoreCol();
		// Every cell of the selection, inclusive.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				// 跳过多行多表、多列多表所在的行列
				if(pair.p1.contains(i) || pair.p2.contains(j)) {
					// "More" placeholder rows and columns are skipped.
					continue;
				}
				if(cell.getUserObject("dimMember") != null) {
					// One member map per cell.
					Map<String, Object> map = new HashMap<>(16);
					String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
					// Keys with fewer members than dimensions are skipped: with three dimensions,
					// "A,B" is skipped.
					if (dimMemberKeyArray.length > dimMemberValueArray.length) {
						continue;
					}
					// A longer key ends with a currency member appended by modifySheet: "A,B,C,C1"
					// gives currency "C1".
					if (dimMemberKeyArray.length != dimMemberValueArray.length) {
						realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
						map.put("Currency", realCurrency);
					}
					for (int k = 0; k < dimMemberKeyArray.length; k++) {
						map.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
					}
					// 判断用户是否是模型管理员，非管理员，判断用户是否有行列维成员的权限

					boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());

					// Model administrators see every cell; others need member and member-class
					// permission on every member.
					if (modelManage) {
						map.put("cellValue", cell.getValue());
						selectDimCell.add(map);
					} else {
						Boolean noPermCellflag = Boolean.TRUE;
						// Collects every member without permission; the cell is dropped when any
						// exists.
						for (Map.Entry<String, Object> entry : map.entrySet()) {

							if (PermEnum.NOPERM == IntegrationUtil
									.getMemePerm(this.getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
							if (PermEnum.NOPERM == IntegrationUtil
									.getMemeClassPerm(this.getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
						}
						// The cell value is attached only after the permission check.
						map.put("cellValue", cell.getValue());
						if (noPermCellflag) {
							selectDimCell.add(map);
						}
					}
				}
			}
		}

		int size = selectDimCell.size();
		// No usable cells: names the first member without permission, or asks for a valid
		// selection.
		if (size < 1 && noPermMembers.size() > 0) {
			String message = String.format(
					ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
							"AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
					noPermMembers.iterator().next());
			this.getView().showTipNotification(message);
			return;
		} else if (size < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 1、获取页面维成员
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();

		// 2、获取组织id和number
		Map<String, Long> orgNumberIdMap = new HashMap<>();
		// Organization ids come from the page member or from each selected cell's Entity.
		buildOrgIdNumberMap(commonMemberMap, selectDimCell, orgNumberIdMap);

		// 单元格自带币种时不使用页面维币种
		if (realCurrency != null) {
			// A cell-level currency makes the page currency irrelevant.
			commonMemberMap.remove("Currency");
		}

		// EC or DC on the page is replaced by the cached currency of the page organization.
		if (commonMemberMap.get("Currency") != null
				&& ("EC".equalsIgnoreCase(commonMemberMap.get("Currency"))
						|| "DC".equalsIgnoreCase(commonMemberMap.get("Currency")))
				&& commonMemberMap.get("Entity") != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			if (orgCurrencyMap.get(org.getLong("id")) != null) {
				commonMemberMap.put("Currency", orgCurrencyMap.get(org.getLong("id")));
			}
		}
		// Page members are checked too; the first one without permission stops the trace.
		boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());
		if (!modelManage) {
			String commonDimNoPerm = null;
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(this.getModelId(), entry.getKey(),
						entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
				if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(this.getModelId(), entry.getKey(),
						entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
			}
			if (commonDimNoPerm != null) {
				String message = String.format(
						ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
								"AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),
						commonDimNoPerm);
				this.getView().showTipNotification(message);
				return;
			}
		}

		FormShowParameter showParameter = new FormShowParameter();

		showParameter.setCustomParam("model", this.getModelId());
		// The consolidation scheme of the organization in use.
		long schemeId = getSchemeId();
		showParameter.setCustomParam("schemeId", schemeId);

		// 年、期间、场景
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year");
		// Year, Period and Scenario ids come from the page, or from the first selected cell
		// carrying them.
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period");
		dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario");
		// 组织id和number
		showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
		// 数据track的维度
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		// 页面维度
		showParameter.setCustomParam("commonMemberList", commonMemberMap);
		showParameter.setCaption(
				ResManager.loadKDString("多维查询分析：数据追溯",
						"AnalyticsSolutionDataPlugin_34", "fi-bcm-formplugin", new Object[0]));
		showParameter.setFormId("bcm_datatrace");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// With the switch on and one cell selected, the link view is tried first.
		if (supportNewLink && size == 1){
			Map<String, String> memberMap = new HashMap<>(commonMemberMap);
			// Combines page members with the cell's members; cellValue is not a member.
			selectDimCell.get(0).forEach( (k,v) ->{
				if (!"cellValue".equals(k)){
					memberMap.put(k, v.toString());
				}
			});
			// The direct link needs every member to be a leaf.
			if (MemberReader.isAllLeaf4DataTrace(this.getModelNumber(), memberMap)) {
				DataTrace2FromService service = new DataTrace2FromService(this.getModelId());
				// Looks up the trace source for that member combination.
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				if (dtf != null) {
					Map<String, Object> commonParamId = getCommonParamId(this.getModelNumber(), memberMap);
					// The link view gets the source as JSON, Entity, Year, Period and the member
					// ids.
					showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commonParamId);
					this.getView().showForm(showParameter);
					return;
				}
			}
		}

		// Otherwise the generic trace form opens in a new main tab.
		this.getView().showForm(showParameter);
	}


	/**
	 * 联查拓展数据
	 *
	 */
	public void openExtDataTrace() {

		// Only one cell may be selected.
		SpreadSelector selector = this.getSpreadSelector();
		if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
			this.getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Sheet sheet=this.getEffectiveSheet();
		// 1、判断是否选择有效区域
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(),this.getPageCache()).toArray(new String[0]);

		// dims_value
		Map<String, String> selectCellDimMap = new HashMap<>(16);

		// The selected cell's key is mapped to dimension numbers, with an extra trailing currency
		// member if present.
		Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
		if (cell.getUserObject("dimMember") != null) {
			String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
			// Keys shorter than the dimension list are not valid data cells.
			if (dimMemberKeyArray.length > dimMemberValueArray.length) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效的数据区域。",
						"AnalyticsSolutionDataPlugin_47", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (dimMemberKeyArray.length != dimMemberValueArray.length) {
				String realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
				selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), realCurrency);
			}

			for (int k = 0; k < dimMemberKeyArray.length; k++) {
				selectCellDimMap.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
			}
		}
		// 获取页面维成员
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();

		// EC or DC on the page becomes the page organization's cached currency.
		if (commonMemberMap.get(SysDimensionEnum.Currency.getNumber()) != null
				&& (CurrencyEnum.EC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))
				|| CurrencyEnum.DC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber())))
				&& commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue(SysDimensionEnum.Entity.getNumber());
			if (orgCurrencyMap.get(org.getLong("id")) != null) {
				commonMemberMap.put(SysDimensionEnum.Currency.getNumber(), orgCurrencyMap.get(org.getLong("id")));
			}
		}

		// year period scenario currency
		selectCellDimMap.putAll(commonMemberMap);

		Long modelID =   this.getModelId();
		//调整类流程取对应的下级组织
		if(LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))){
			// Adjustment processes use the child organization derived from the page organization.
			DynamicObject org = (DynamicObject)this.getValue(SysDimensionEnum.Entity.getNumber());
			selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(),LinkExtDataUtil.parent2ChildEntity(modelID,org.getLong("id")));
		}

		//总维度
		String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap,modelID);

		// Opens the extended data list only when a sync record exists for the combination.
		if(LinkExtDataUtil.existExtData(dimStr,modelID)) {
			//同步记录存在
			ListShowParameter parameter= LinkExtDataUtil.getLinkExtDataParameter(modelID,selectCellDimMap,dimStr);
			getView().showForm(parameter);
		}else{
			//同步记录不存在
			getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
		}
	}








	/**
	 * 组装联查所需的公共维度成员id
	 * @param modelNum
	 * @param memberMap
	 * @return
	 */
	private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
		Map<String, Object> result = new HashMap<>();
		// Resolves ids of model, Entity, Scenario, Year, Period and Currency by number, plus the
		// member map.
		result.put("model", MemberReader.findModelIdByNum(modelNum));
		result.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
		result.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
		result.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
		result.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
		result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
		result.put("memberMap", memberMap);
		return result;
	}

	/**
	 * 构建组织number与id的映射
	 * @param commonMemberMap
	 * @param selectDimCell
	 * @param orgNumberIdMap
	 */
	private void buildOrgIdNumberMap(Map<String, String> commonMemberMap, List<Map<String, Object>> selectDimCell, Map<String, Long> orgNumberIdMap) {

		// Page Entity: one organization; otherwise one per selected cell's Entity.
		if (commonMemberMap.get("Entity") != null) {
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
		} else {
			String modelNumber = this.getModelNumber();

			// 一个单元格的一个组织
			for (Map<String, Object> map : selectDimCell) {
				Object entity = map.get("Entity");
				// Each cell's Entity number is resolved through the model's member tree.
				IDNumberTreeNode entityMember = MemberReader.findMemberByNumber(modelNumber, "Entity",
						entity.toString());
				orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());

			}
		}


	}

	/**
	 * 将年、期间或场景成员id放入联查参数，页面维未选择时取选中单元格的成员
	 */
	private void dealYearPeriodScenario(List<Map<String, Object>> selectDimCell,
			Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName) {
		// Holds the first member number found for the dimension.
		String yearNum = "";

		// Not on the page: the first selected cell carrying the dimension provides the member,
		// resolved to its id.
		if (commonMemberMap.get(dimCellName) == null) {
			for (Map<String, Object> dimCell : selectDimCell) {
				// The length check makes only the first such cell count.
				if (dimCell.get(dimCellName) != null && yearNum.length() == 0) {
					yearNum = (String) dimCell.get(dimCellName);
					QFilter qFilter = new QFilter("model", "=", this.getModelId());
					qFilter.and("number", "=", yearNum);
					DynamicObject obj = QueryServiceHelper.queryOne(
							DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number",
							new QFilter[] { qFilter });
					// The parameter name is the lower-cased dimension number, e.g. "year".
					showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
				}
			}
		} else {
			// On the page: the selected member's id.
			DynamicObject dynamicObject = (DynamicObject) this.getValue(dimCellName.toLowerCase(Locale.ENGLISH));
			showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
		}

	}

	/**
	 * 处理按钮的显示或者隐藏
	 * @param modelId
	 */
	private void showToolBtn(long modelId) {
		// CM008 controls whether the data-save button is visible.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008");
		if (canSaveData) {
			getView().setVisible(Boolean.TRUE, new String[] { "btn_savedata" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "btn_savedata" });
		}
	}

	private long getSchemeId() {
		// Finds where Entity sits; -1 means it is a page dimension.
		int position = this.getDimPosition("Entity");
		Long entityId ;
		if (position == -1) {
			//根据当前单据获取实体ID
			 DynamicObject entity = (DynamicObject)  this.getModel().getValue("entity");
			// No organization selected: scheme 0.
			if(entity == null){
				return 0L;
			}
			entityId = entity.getLong("id");
		}else {
			Sheet sheet=this.getEffectiveSheet();
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());

			// 根据维度位置定位组织所在的单元格
			Cell orgCell;
			// Entity on columns: header row position - rowDimSize in the first data column; on
			// rows: the first data row in column position.
			if (position >= rowDimSize){
				int row  = position - rowDimSize;
				orgCell = sheet.getCell(row, rowDimSize);
			}else{
				orgCell = sheet.getCell(colDimSize, position);
			}
			 entityId = (Long) orgCell.getUserObject("id");

		}
		//排除无效的组织id
		if(entityId == null  || entityId < 1L){
			// Missing or non-positive ids give scheme 0.
			return 0L;
		}
		QFBuilder qfBuilder = new QFBuilder("id", "=", entityId);
		// Reads cslscheme of the organization member.
		DynamicObject entityAllInfo = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,cslscheme", qfBuilder.toArray());
		return entityAllInfo.getLong("cslscheme");

	}

	/**
	 * Suffix appended to dimension numbers in the source-data header cells.
	 */
	private static final String S_APPEND = "-S";


	/**
	 * Returns the last position whose number matches case-insensitively, or -1.
	 */
	private int getDimPosition(String dimNumber) {
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(getView(),getPageCache());
		int position = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if (dimNumber.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				position = i;
			}
		}
		return position;
	}

	public Map<String, Pair<Long, String>> getPageDimParam() {
		Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
		// Maps page dimension numbers to the selected member's id and number; empty fields are
		// skipped.
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
			if (mem != null) {
				DynamicObject dim = (DynamicObject) mem.get("dimension");
				Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
				pageDimParamMap.put(dim.getString("number"), pair);
			}
		}
		return pageDimParamMap;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Unsaved edits cancel the close and ask first; the answer comes back as btn_close_cf.
		if (this.isModified()) {
			this.getView()
					.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin",
							new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
			e.setCancel(true);
		}
	}

	/**
	 * Runs the calculation for the selected data cell's members; Entity must be among them.
	 */
	public void execcalculate() {
		Map<String, Object> cellInfo = getCellInfo();
		if (cellInfo == null) {
			return;
		}
		// Filled by getCellInfo from the page and the cell's headers.
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		String orgNumber = dimNumber2MembNumber.get("Entity");
		// Without an organization the member combination is incomplete.
		if (StringUtils.isEmpty(orgNumber)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MergeUtil_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		MergeUtil.calculateResult(this.getModelId(), dimNumber2MembNumber, this.getView());
	}

	/**
	 * Runs the one-key merge for the selected cell's members, with the same checks as
	 * execcalculate.
	 */
	public void onekeymerge() {
		Map<String, Object> cellInfo = getCellInfo();
		if (cellInfo == null) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		String orgNumber = dimNumber2MembNumber.get("Entity");
		if (StringUtils.isEmpty(orgNumber)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MergeUtil_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		MergeUtil.calcAllMergeResult(this.getModelId(), dimNumber2MembNumber, this.getView());
	}


	/**
	 * Shows source records under cells whose row and column headers are all leaves: each record
	 * becomes a new row below its cell, with source members in the row-header columns, page and
	 * column members in appended columns, the scheme number and the amount.
	 */
	private void querySrcData() {
		int rowSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), getPageCache());
		int colSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), getPageCache());
		List<String> rowColDim = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(getView(), getPageCache());
		// Column dimensions follow the row dimensions in the list.
		List<String> colDim = new ArrayList<>(16);
		for (int index = rowSize; index < rowColDim.size(); index++) {
			colDim.add(rowColDim.get(index));
		}
		// Filled by buildData4QueryIntegrate: leaf members per dimension, cell position per member
		// key, and header indents per row.
		Map<String, Set<String>> leafMember = new HashMap<>();
		Map<String, Pair<Integer, Integer>> memberIndex = new LinkedHashMap<>();
		Map<Integer, List<Integer>> indentMap = new HashMap<>();

		buildData4QueryIntegrate(rowSize, colSize, rowColDim, leafMember, memberIndex, indentMap);

		// No leaf data cells with values: nothing to query.
		if (memberIndex.isEmpty()) {
			return;
		}

		// 查询维度和维度成员
		Map<String, String> pageDim = getPageDimValueNumberMap();
		// Queries comparison records matching the page members and leaf members.
		DynamicObjectCollection srcData = queryDataFromCompareTable(pageDim, leafMember);
		if (srcData == null || srcData.isEmpty()) {
			return;
		}
		Map<String, List<DynamicObject>> memberRow = new HashMap<>();
		// Groups records by their target members in row/column order, matching the keys in
		// memberIndex.
		srcData.forEach(dot -> {
			StringBuilder sb = new StringBuilder();
			rowColDim.forEach(dim -> {
				sb.append(dot.getString(translateDimNumber(dim)));
				sb.append(",");
			});
			String key = sb.substring(0, sb.length() - 1);
			memberRow.computeIfAbsent(key, k -> new ArrayList<>());
			List<DynamicObject> data = memberRow.get(key);
			data.add(dot);
		});

		// Client updates for values, indents and text formats are collected first and sent
		// together.
		List<Map<String, Object>> cellValues = new ArrayList<>(10);

		LinkedHashMap<String, Object> insertRow = new LinkedHashMap<>(16);
		List<Integer> insertRowList = new ArrayList<>(10);
		// Inserted rows copy the style of their neighbours.
		insertRow.put("copyStyle", Boolean.TRUE);
		insertRow.put("data", insertRowList);

		List<Map<String, Object>> indentList = new ArrayList<>(10);
		List<Map<String, Object>> txtStyleList = new ArrayList<>(10);

		Set<Integer> srcDataCol = new HashSet<>(10);
		Sheet sheet = this.getEffectiveSheet();
		// Writes the header labels of the appended columns in row 0.
		addSrcDimensionInfo(pageDim, cellValues, colDim);
		// Counts inserted rows; later rows are shifted by it. Two records under row 5 land on rows
		// 6 and 7; a later cell at row 8 starts at 8 + 3 = 11.
		Recorder<Integer> i = new Recorder<>(0);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		Map<String, Object> styleMap = new HashMap<>();
		// "@" is the text format, so source member numbers are not read as numbers.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		memberIndex.forEach((k, v) -> {
			if (memberRow.get(k) != null) {
				for (DynamicObject dot : memberRow.get(k)) {

					// Each record advances the counter before its row is written.
					i.setRecord(i.getRecord() + 1);

					for (int j = 0; j < rowSize; j++) {
						// Row-header columns show the source members read from the md_ fields.
						String field = "md_" + translateDimNumber(rowColDim.get(j));
						cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), j, dot.getString(field)));
						// Source rows are indented two steps deeper than their row's header
						// indent.
						indentList.add(AnalyticsSheetService.getService().packedCellIndentInfo(
								v.p1 + i.getRecord(), j, indentMap.get(v.p1).get(j) + 2));
						txtStyleList.add(invoker.packedStyleCellMap(v.p1 + i.getRecord(), j, 1, 1, styleMap));
					}
					// Appended columns start at the current column count for each record.
					Recorder<Integer> col = new Recorder<>(sheet.getMaxColumnCount());
					for (String e : pageDim.keySet()) {
						packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot,
								styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					}
					for (String e : colDim) {
						packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot,
								styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					}
					packedISSchemeInfo(v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
					// The amount goes into the original cell's column without trailing zeros.
					cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), v.p2,
							dot.getBigDecimal("amount").stripTrailingZeros()));
					insertRowList.add(v.p1 + i.getRecord());
					// The sheet model gets the row too, keeping it aligned with the client insert.
					sheet.insertRow(v.p1 + i.getRecord());
				}
			}
		});

		// All rows are inserted on the client before values and styles are applied.
		SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", insertRow);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
				cellValues);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report",
				indentList);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report",
				txtStyleList);
		// 锁定插入的数据
		AnalyticsSheetService.getService().lockInsertIntegrateData(this.getClientViewProxy(),
				"report", insertRowList, pageDim.size() + colSize,
				this.getEffectiveSheet().getMaxColumnCount());
		// Inserted rows and source columns are cached as JSON under INSERTROW and SRCDATACOL.
		getPageCache().put("insertrow", SerializationUtils.toJsonString(insertRowList));
		getPageCache().put("srcdatacol", SerializationUtils.toJsonString(srcDataCol));
		this.cacheSpreadModel();
	}

	private void packedISSchemeInfo(int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap,
									SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String,
			Object>> txtStyleList,
									Set<Integer> srcDataCol) {
		// The scheme number is written at the current column; the column counter is not advanced.
		cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString("scheme.number")));
		txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
		srcDataCol.add(col.getRecord());
	}

	private void buildData4QueryIntegrate(int rowSize, int colSize, List<String> rowColDim,
										  Map<String, Set<String>> leafMember,
										  Map<String, Pair<Integer, Integer>> memberIndex,
										  Map<Integer, List<Integer>> indentMap) {
		Sheet sheet = this.getEffectiveSheet();
		// Only cells where every column header and every row header is a leaf are used.
		Set<Integer> leafColIndex = getAllLeafCol(sheet, rowSize, colSize);
		Set<Integer> leafRowIndex = getAllLeafRow(sheet, rowSize, colSize);

		// Process position; -1 when Process is a page dimension.
		final int BPIndex = rowColDim.indexOf(DimTypesEnum.PROCESS.getNumber());


		// Rows and columns come from hash sets, so cells are visited in no fixed order.
		leafRowIndex.forEach(row -> leafColIndex.forEach(col -> {
			Cell cell = sheet.getCell(row, col);
			// Empty cells are skipped.
			if (cell.getValue() != null) {
				StringBuilder key = new StringBuilder();
				String[] dimMember = cell.getUserObject("dimMember").toString().split(",");

				// EIRpt and ERAdj are looked up as IRpt and RAdj.
				if (BPIndex >= 0) {
					if ("EIRpt".equals(dimMember[BPIndex])) {
						dimMember[BPIndex] = "IRpt";
					} else if ("ERAdj".equals(dimMember[BPIndex])) {
						dimMember[BPIndex] = "RAdj";
					}
				}

				// Adds each member to its dimension's set and builds the key.
				for (int i = 0; i < rowColDim.size(); i++) {
					Set<String> members = leafMember.computeIfAbsent(rowColDim.get(i), k -> new HashSet<>());
					members.add(dimMember[i]);
					key.append(dimMember[i]).append(",");
				}

				// The key maps to the cell's position; duplicate keys keep the last cell.
				memberIndex.put(key.substring(0, key.length() - 1), Pair.onePair(cell.getRow(), cell.getCol()));

				List<Integer> indents = indentMap.computeIfAbsent(cell.getRow(), k -> new ArrayList<>());
				// Indents are recorded once per row, from each row-header cell's ti value or 0.
				if (indents.isEmpty()) {
					for (int colIndex = 0; colIndex < rowSize; colIndex++) {
						Cell rowMember = sheet.getCell(row, colIndex);
						if (rowMember.getUserObject("ti") != null) {
							indents.add((int) rowMember.getUserObject("ti"));
						} else {
							indents.add(0);
						}
					}
				}
			}
		}));
	}

	private Set<Integer> getAllLeafCol(Sheet sheet, int rowSize, int colSize) {
		Set<Integer> result = new HashSet<>();
		for (int col = rowSize; col < sheet.getMaxColumnCount(); col++) {
			int leafCount = 0;
			for (int row = 0; row < colSize; row++) {
				Cell cell = sheet.getCell(row, col);
				// A column qualifies when every header cell above it has isleaf 1.
				if (cell.getUserObject("isleaf") != null && 1 == (int) (cell.getUserObject("isleaf"))) {
					leafCount++;
				}
			}
			// Count must equal the number of column dimensions.
			if (leafCount == colSize) {
				result.add(col);
			}
		}
		return result;
	}

	private Set<Integer> getAllLeafRow(Sheet sheet, int rowSize, int colSize) {
		Set<Integer> result = new HashSet<>();
		for (int row = colSize; row < sheet.getMaxRowCount(); row++) {
			int leafCount = 0;
			for (int col = 0; col < rowSize; col++) {
				Cell cell = sheet.getCell(row, col);
				if (cell.getUserObject("isleaf") != null && 1 == (int) (cell.getUserObject("isleaf"))) {
					leafCount++;
				}
			}
			// A row qualifies when every row-header cell has isleaf 1.
			if (leafCount == rowSize) {
				result.add(row);
			}
		}
		return result;
	}

	private DynamicObjectCollection queryDataFromCompareTable(Map<String, String> pageDim,
															  Map<String, Set<String>> leafMember) {
		// Page members become equality filters, leaf members "in" filters.
		QFBuilder qb = new QFBuilder("modelid", "=", this.getModelId());
		Recorder<String> entity = new Recorder<>("");
		Recorder<String> currency = new Recorder<>("");
		// Entity is recorded for the currency lookup and also filtered.
		pageDim.forEach((k, v) -> {
			if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
				entity.setRecord(v);
			}
			// EC and DC on the page are not filtered directly; the page organization's currency is
			// used below.
			if (DimTypesEnum.CURRENCY.getNumber().equals(k)
					&& ("DC".equals(v) || "EC".equals(v))) {
				currency.setRecord(v);
			} else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
				// EIRpt and ERAdj are filtered as IRpt and RAdj.
				String process = v;
				if ("EIRpt".equals(v)) {
					process = "IRpt";
				} else if ("ERAdj".equals(v)) {
					process = "RAdj";
				}
				qb.add(translateDimNumber(k), "=", process);
			} else {
				qb.add(translateDimNumber(k), "=", v);
			}
		});
		// 币别特殊处理
		if (StringUtils.isNotEmpty(currency.getRecord())) {
			// The page organization's currency replaces EC or DC.
			IDNumberTreeNode org = MemberReader.findEntityMemberByNum(this.getModelNumber(), entity.getRecord());
			qb.add(translateDimNumber(DimTypesEnum.CURRENCY.getNumber()), "=", org.getCurrency());
		}
		// Leaf members of each row/column dimension restrict the records.
		leafMember.forEach((k, v) -> qb.add(translateDimNumber(k), "in", v));

		// Every dimension is read twice: the plain field matches target members, the md_ field
		// supplies the source member shown on the sheet.
		String selectFields =
				"amount" +
						",entity" +
						",md_entity" +
						",fy" +
						",md_fy" +
						",period" +
						",md_period" +
						",scenario" +
						",md_scenario" +
						",multigaap" +
						",md_multigaap" +
						",currency" +
						",md_currency" +
						",account" +
						",md_account" +
						",changetype" +
						",md_changetype" +
						",audittrail" +
						",md_audittrail" +
						",process" +
						",md_process" +
						",datasort" +
						",md_datasort" +
						",internalcompany" +
						",md_internalcompany" +
						",mycompany" +
						",md_mycompany" +
						",dim1" +
						",md_dim1" +
						",dim2" +
						",md_dim2" +
						",dim3" +
						",md_dim3" +
						",dim4" +
						",md_dim4" +
						",dim5" +
						",md_dim5" +
						",dim6" +
						",md_dim6" +
						",scheme.number";

		// Returns all matching comparison records.
		return QueryServiceHelper.query("bcm_datacomparisontable", selectFields, qb.toArray());
	}

	private String translateDimNumber(String dimNum) {
		// User-defined dimensions are mapped once per plugin instance, in the order returned by
		// getUserDefineDim.
		if (definedDimMap == null) {
			definedDimMap = new HashMap<>(16);
			List<DynamicObject> defineDim = QueryDimensionServiceHelper.getUserDefineDim(this.getModelId());
			for (int i = 0; i < defineDim.size(); i++) {
				// The first user-defined dimension maps to "dim1", the second to "dim2".
				definedDimMap.put(defineDim.get(i).getString("number"), "dim" + (i + 1));
			}
		}
		// Year maps to "fy"; other dimensions use their lower-cased number, e.g. "Account" to
		// "account".
		if (definedDimMap.containsKey(dimNum)) {
			return definedDimMap.get(dimNum);
		} else if ("Year".equals(dimNum)) {
			return "fy";
		}
		return dimNum.toLowerCase(Locale.ENGLISH);
	}

	private void addSrcDimensionInfo(Map<String, String> pageDim,
									 List<Map<String, Object>> cellValues, List<String> colDim) {
		// Labels start at the first column after the current sheet width.
		int colIndex = this.getEffectiveSheet().getMaxColumnCount();
		for (String e : pageDim.keySet()) {
			// Hidden dimensions are skipped, as in packedSrcDimInfo, so labels and values line up.
			if (hideDim.contains(e)) {
				continue;
			}
			// Label is the dimension number plus "-S", e.g. "Account-S".
			cellValues.add(packedUpdateCellMap(0, colIndex, e + S_APPEND));
			colIndex++;
		}
		for (String e : colDim) {
			if (hideDim.contains(e)) {
				continue;
			}
			cellValues.add(packedUpdateCellMap(0, colIndex, e + S_APPEND));
			colIndex++;
		}
		// The last label marks the scheme-number column.
		cellValues.add(packedUpdateCellMap(0, colIndex,
				ResManager.loadKDString("集成方案", "AnalyticsSolutionDataPlugin_36", "fi-bcm-formplugin", new Object[0])));
	}


	private void packedSrcDimInfo(String dimNum, int row, Recorder<Integer> col, DynamicObject dot,
								  Map<String, Object> styleMap, SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String,
			Object>> txtStyleList,
								  Set<Integer> srcDataCol) {
		// Hidden dimensions get no column.
		if (hideDim.contains(dimNum)) {
			return;
		}
		// Reads the source member from the md_ field of the translated column name.
		String field = "md_" + translateDimNumber(dimNum);
		cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString(field)));
		txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
		srcDataCol.add(col.getRecord());
		// Advances to the next appended column.
		col.setRecord(col.getRecord() + 1);
	}

	/**
	 * Set by cacheSpreadModel; the spread model is stored once, in beforeDestroy.
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * Only records that caching is wanted; many calls in one request result in a single store.
	 */
	@Override
	public void cacheSpreadModel(){
		isCacheSpreadModel = true;
	}

	@Override
	protected void beforeDestroy() {
		// Stores the current spread model when any step asked for it, then resets the flag.
		if (isCacheSpreadModel) {
			cacheSpreadModel(this.getSpreadModel());
		}
		isCacheSpreadModel = false;
	}
}
