package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.invest.multi.SheetCacheService;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabManager;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Base of the investment elimination sheet page: one tab per saved sheet (bcm_invlimsheetentity) of
 * the entity, scenario, year and period a postman brings; each tab's spread is kept in the page cache
 * (SheetCacheService) and shown in the spread "report".
 */
public abstract class AbstractMultiSheetPlugin extends AbstractTemplateBasePlugin implements IIncreaseReportTab {
    protected static final String REPORT = "report";
    protected static final String REPORT_TAB = "reporttab";
    protected static final String TABKEY_SELECTED = "tabkey_selected";
    private static final String SHEET_ENTITY = "bcm_invlimsheetentity";
    private static final String FILTER_DIMS = "FilterDimensinInfo";
    private static final String IS_MODIFY = "is_modify";
    private static final String NOTIFY_FLAG = "notify_flag";
    private static final String REFRESH_LIST = "refresh_list";
    private static final String CHANGE_CONFIRM = "change_confirm";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String[][] DIMS = {{"bcm_entitymembertree", "ENTITY"}, {"bcm_scenemembertree", "SCENARIO"},
            {"bcm_fymembertree", "YEAR"}, {"bcm_periodmembertree", "PERIOD"}};

    protected SheetCacheService cacheService;
    protected SheetTabModel currTabModel;
    private SheetTabManager manager;
    private boolean isMockCreateNewData = false;

    /** Whether the sheet of the current tab is still saved. */
    protected abstract boolean isExistSheet();

    /** The number of investment relations of that type for the page's entity, scenario, year and period. */
    public abstract int getInvRelasCount(String invRelaType);

    /** Writes the row and column labels of the sheet into its cells and the client spread. */
    public abstract void buildRowData(SheetTabModel draft, SpreadManager spreadManager);

    @Override
    public void initialize() {
        super.initialize();
        cacheService = new SheetCacheService(getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = getControl(REPORT_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this::reportTabSelected);
        }
        // an edit of the user marks the sheet changed, unless changes are not to be noticed now
        for (EventConstant.ActionName action : new EventConstant.ActionName[]{EventConstant.ActionName.UPDATE_VALUE,
                EventConstant.ActionName.UPDATE_MULVALUE, EventConstant.ActionName.UPDATE_FORMULA}) {
            registerAfterEvent(action, evt -> {
                if (!"false".equals(getPageCache().get(NOTIFY_FLAG))) {
                    setModified(true);
                }
            });
        }
    }

    @Override
    public String getSpreadKey() {
        return REPORT;
    }

    protected boolean isMockCreateNewData() {
        return isMockCreateNewData;
    }

    /** Whether later edits of the sheet data count as changes to save. */
    protected void setNotifyFlag(boolean notify) {
        getPageCache().put(NOTIFY_FLAG, String.valueOf(notify));
    }

    protected boolean isModified() {
        return isTrueFlagInCache(IS_MODIFY);
    }

    protected void setModified(boolean isModified) {
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    /** Asks the list page the sheets came from to refresh once this page is released. */
    public void setRefreshListFlag() {
        cacheTrueOrFalseFlag(REFRESH_LIST, true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        String listPageId = getFormCustomParam("listPageID");
        IFormView mainView = getView().getMainView();
        if (isTrueFlagInCache(REFRESH_LIST) && listPageId != null && mainView != null && mainView.getView(listPageId) != null) {
            IFormView list = mainView.getView(listPageId);
            list.invokeOperation("refresh");
            getView().sendFormAction(list);
        }
    }

    protected void showConfirm(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /** Opens the tabs of the postman's sheets, remembers its model and dimensions and shows the first tab. */
    protected void initReportTabEnv(AbstractReportPostman p) {
        getPageCache().put("KEY_MODEL_ID", String.valueOf(LongUtil.toLong(p.getModelPK())));
        collectCommonDimensionInfo(p);
        getSheetTabManager().getTabs().clear();
        String first = addTabs(p);
        if (first != null) {
            selectTab(first);
        }
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        String first = addTabs(postman);
        if (first != null) {
            selectTab(first);
        }
    }

    /** Adds a tab per sheet of the postman not open yet; returns the key of the first added, null when none. */
    private String addTabs(AbstractReportPostman p) {
        Set<Long> ids = new HashSet<>();
        p.getPairs().forEach(pair -> ids.add(LongUtil.toLong(pair.p2)));
        Map<Long, String> names = new HashMap<>(ids.size());
        QueryServiceHelper.query(SHEET_ENTITY, "id,name", new QFilter[]{new QFilter("id", "in", ids)})
                .forEach(row -> names.put(row.getLong("id"), row.getString("name")));
        String first = null;
        for (Pair<Object, Object> pair : p.getPairs()) {
            Long sheetId = LongUtil.toLong(pair.p2);
            SheetTabInfo tab = new SheetTabInfo(p.getTabKey(pair), names.get(sheetId), sheetId, LongUtil.toLong(p.getTemplatePK(pair)));
            if (getSheetTabManager().addSheetTabInfo(tab) && first == null) {
                first = tab.getTabKey();
            }
        }
        cacheService.cacheReportTabInfoManager(getSheetTabManager());
        constructReportTab();
        return first;
    }

    /** Shows the tab pages of the open sheets, each closable. */
    private void constructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        for (SheetTabInfo tab : getSheetTabManager().getTabs()) {
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            tabap.getItems().add(page);
        }
        getView().updateControlMetadata(REPORT_TAB, tabap.createControl());
        Map<String, Object> closable = new HashMap<>(2);
        closable.put("closable", true);
        getSheetTabManager().getTabs().forEach(tab -> getView().updateControlMetadata(tab.getTabKey(), closable));
    }

    private void selectTab(String tabKey) {
        Tab tab = getControl(REPORT_TAB);
        if (tab != null) {
            tab.activeTab(tabKey);
        }
        reportTabSelected(new TabSelectEvent(tab == null ? this : tab, tabKey));
    }

    /** Keeps the entity, scenario, year and period of the postman (id, number, name) in the page cache. */
    private void collectCommonDimensionInfo(AbstractReportPostman p) {
        Object entity = p.getEntityPK(p.getPairs().isEmpty() ? null : p.getPairs().get(0));
        Object[] pks = {entity, p.getScenarioPK(), p.getYearPK(), p.getPeriodPK()};
        JSONObject dims = new JSONObject();
        for (int i = 0; i < DIMS.length; i++) {
            DynamicObject member = QueryServiceHelper.queryOne(DIMS[i][0], "id,number,name",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pks[i]))});
            if (member != null) {
                dims.put(DIMS[i][0], dimItem(member));
            }
        }
        getPageCache().put(FILTER_DIMS, dims.toJSONString());
    }

    private static Map<String, Object> dimItem(DynamicObject member) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("id", member.getLong("id"));
        item.put("number", member.getString("number"));
        item.put("name", member.getString("name"));
        return item;
    }

    private JSONObject getFilterDims() {
        String info = getPageCache().get(FILTER_DIMS);
        return StringUtils.isEmpty(info) ? new JSONObject() : JSONObject.parseObject(info);
    }

    /** A dimension chosen on the page replaces the page's member of that dimension. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        JSONObject dims = getFilterDims();
        if (value instanceof DynamicObject && dims.containsKey(key)) {
            dims.put(key, dimItem((DynamicObject) value));
            getPageCache().put(FILTER_DIMS, dims.toJSONString());
        }
    }

    /** The ids of the page's entity, scenario, year and period, by member entity. */
    protected Map<String, Long> commonFilterMap() {
        Map<String, Long> map = new HashMap<>(4);
        JSONObject dims = getFilterDims();
        for (String key : dims.keySet()) {
            map.put(key, dims.getJSONObject(key).getLong("id"));
        }
        return map;
    }

    /** The field (id, number or name) of the page's entity, scenario, year and period members. */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String field) {
        Map<DimTypesEnum, Object> param = new EnumMap<>(DimTypesEnum.class);
        JSONObject dims = getFilterDims();
        for (String[] dim : DIMS) {
            if (dims.containsKey(dim[0])) {
                param.put(DimTypesEnum.valueOf(dim[1]), dims.getJSONObject(dim[0]).get(field));
            }
        }
        return param;
    }

    /** As {@link #getCurrentReportCommonParam(String)}, keyed by dimension number. */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String field) {
        Map<String, Object> param = new HashMap<>(4);
        getCurrentReportCommonParam(field).forEach((dim, value) -> param.put(dim.getNumber(), value));
        return param;
    }

    protected SheetTabManager getSheetTabManager() {
        if (manager == null) {
            manager = cacheService.getReportTabInfoManager();
            if (manager == null) {
                manager = new SheetTabManager();
            }
        }
        return manager;
    }

    public SheetTabInfo getCurrentReportTabInfo() {
        return getSheetTabManager().getCurrSelectSheetTabInfo();
    }

    protected SheetTabModel getCurrentTabModel() {
        if (currTabModel == null) {
            currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
        }
        currTabModel.setPageCache(getPageCache());
        return currTabModel;
    }

    /** The spread of the current tab; read again once the tab model was dropped. */
    @Override
    public SpreadManager getSpreadModel() {
        if (spread == null || currTabModel == null) {
            spread = getCurrentTabModel().getSpreadModel();
        }
        return spread;
    }

    /** Keeps the spread as the current tab's, in the page cache. */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        this.spread = spread;
        getCurrentTabModel().setSpreadModel(spread);
        cacheService.cacheReportTabModel(getCurrentTabModel());
    }

    /** The status of the current tab's sheet (its "from", see SheetStatusEnum). */
    public String getCurrentReportStatus() {
        return getCurrentTabModel().getStatus();
    }

    /** Keeps the current tab, selects the tab of that key and shows its sheet. */
    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        getPageCache().put(TABKEY_SELECTED, tabKey);
        if (currTabModel != null && spread != null) {
            cacheSpreadModel(spread);
        }
        getSheetTabManager().setSelectSheetTabInfo(tabKey);
        cacheService.cacheReportTabInfoManager(getSheetTabManager());
        currTabModel = null;
        spread = null;
        loadSheet();
    }

    /** Shows the current tab's sheet: the page's dimensions, the spread's layout and values. */
    protected void loadSheet() {
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiSheetPlugin_0", FI_BCM_FORMPLUGIN)));
        try {
            initPageDimensions();
            String spreadJson = getCurrentTabModel().getSpreadJson();
            if (StringUtils.isNotEmpty(spreadJson)) {
                if (spreadJson.startsWith("base64")) {
                    spreadJson = updateWorkPaperSheetName(spreadJson);
                }
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), REPORT, spreadJson);
            }
            afterLoadReport4WorkPaper();
            updateClientSpreadValues();
            setModified(false);
            setReportStausBar(null);
        } finally {
            getView().hideLoading();
        }
    }

    /** Builds the page data anew and fills the page's dimension fields with the page's members. */
    private void initPageDimensions() {
        isMockCreateNewData = true;
        try {
            getModel().createNewData();
        } finally {
            isMockCreateNewData = false;
        }
        JSONObject dims = getFilterDims();
        for (String key : dims.keySet()) {
            if (getModel().getDataEntityType().getProperties().containsKey(key)) {
                getModel().getDataEntity().set(key, BusinessDataServiceHelper.loadSingleFromCache(dims.getJSONObject(key).getLong("id"), key));
            }
        }
        getView().updateView();
    }

    /** Work on a sheet once it is loaded; sheet pages that rework the loaded sheet override this. */
    protected void afterLoadReport4WorkPaper() {
    }

    /** The client spread JSON (base64 form) to show; pages that rename the sheet override this. */
    protected String updateWorkPaperSheetName(String spreadStr) {
        return spreadStr;
    }

    /** Reads the values of the sheet's data cells from the cube for the page's entity, year and period. */
    protected void refreshReport() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        String modelNumber = getModelNumber();
        new ReportDataRefleshService().reflesh(getSpreadModel(), modelNumber,
                new OrgRelaMembSupplier(LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)), (String) numbers.get(DimTypesEnum.ENTITY), getModelId()),
                new PeriodRelaMembSupplier(modelNumber, (String) numbers.get(DimTypesEnum.YEAR), (String) numbers.get(DimTypesEnum.PERIOD)));
        cacheSpreadModel();
    }

    /** Sends the values of the sheet's cells to the client spread and keeps the spread. */
    protected void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), REPORT, cellValues);
        }
        cacheSpreadModel();
    }

    /** Shows the sheet as saved again, or asks to save it first when it was changed. */
    protected void refresh() {
        if (isModified()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiSheetPlugin_1", FI_BCM_FORMPLUGIN), CHANGE_CONFIRM);
            return;
        }
        reloadSheet();
    }

    /** Drops the cached spread of the current tab and shows the saved sheet. */
    private void reloadSheet() {
        currTabModel = null;
        spread = null;
        cacheService.release(getCurrentReportTabInfo().getTabKey());
        loadSheet();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (CHANGE_CONFIRM.equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                if (!checkPeriod()) {
                    syncDataAndSave();
                }
            } else {
                reloadSheet();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey()) && !checkPeriod()) {
            syncDataAndSave();
        }
    }

    /** Tells the user, and returns true, when the entity's data period is closed or not open (parameter CM012). */
    protected boolean checkPeriod() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Object entity = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        boolean closed = ConfigServiceHelper.getBoolParam(getModelId(), "CM012")
                && !PeriodSettingHelper.checkPeriodStatus(getModelId(), String.valueOf(entity), LongUtil.toLong(ids.get(DimTypesEnum.SCENARIO)),
                LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)), "datastatus");
        if (closed) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiSheetPlugin_2", FI_BCM_FORMPLUGIN));
        }
        return closed;
    }

    /** Sends the sheet's values to the client spread and saves the sheet. */
    protected void syncDataAndSave() {
        new SpreadEasyInvoker(getClientViewProxy(), REPORT).syncSpreadJsData2SpreadModel(getSpreadModel());
        invokeSaveEvent();
    }

    /** Saves the spread of the current tab into its sheet. */
    public void invokeSaveEvent() {
        if (!isExistSheet()) {
            getView().showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "AbstractMultiSheetPlugin_3", FI_BCM_FORMPLUGIN));
            return;
        }
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), SHEET_ENTITY);
        sheet.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        cacheSpreadModel();
        setModified(false);
        setRefreshListFlag();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiSheetPlugin_4", FI_BCM_FORMPLUGIN));
        writeOperationLog(ResManager.loadKDString("保存", "AbstractMultiSheetPlugin_5", FI_BCM_FORMPLUGIN), ResultStatusEnum.SUCCESS.getName());
    }

    /** A calculated and saved sheet is kept as stored: automatic generation no longer replaces it. */
    protected void actionCommitReport() {
        updateSheetStatus(null, SheetStatusEnum.STORAGE);
    }

    /** Once entries are generated from it, a stored sheet counts as handled. */
    protected void actionCompleteReport() {
        updateSheetStatus(SheetStatusEnum.STORAGE, SheetStatusEnum.HAND);
    }

    /** Sets the current sheet's status to {@code to} when it is {@code from} (any status when null). */
    private void updateSheetStatus(SheetStatusEnum from, SheetStatusEnum to) {
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), SHEET_ENTITY);
        if (sheet == null || (from != null && !from.status().equals(sheet.getString("from")))) {
            return;
        }
        sheet.set("from", to.status());
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        getCurrentTabModel().setStatus(to.status());
        cacheService.cacheReportTabModel(getCurrentTabModel());
        setRefreshListFlag();
    }

    /** Shows the selected cell, its formula and the sheet's status in the spread's status bar. */
    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel bar = new StatusBarModel();
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        Cell cell = row < 0 || col < 0 ? null : getEffectiveSheet().getCell(row, col);
        bar.setCellNameStr(cell == null ? "" : ExcelUtils.xy2Pos(col, row));
        bar.setCellFormulaStatus(cell == null || cell.getFormula() == null ? "" : cell.getFormula());
        bar.setStatus(getStatusText(SheetStatusEnum.getStatusEnumBy(getCurrentReportStatus())));
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), REPORT, bar);
    }

    private static String getStatusText(SheetStatusEnum status) {
        switch (status) {
            case AUTO:
                return ResManager.loadKDString("自动生成", "AbstractMultiSheetPlugin_6", FI_BCM_FORMPLUGIN);
            case STORAGE:
                return ResManager.loadKDString("暂存", "AbstractMultiSheetPlugin_7", FI_BCM_FORMPLUGIN);
            default:
                return ResManager.loadKDString("手工", "AbstractMultiSheetPlugin_8", FI_BCM_FORMPLUGIN);
        }
    }

    /**
     * Hides the rows and columns of the sheet's areas in which no cell holds a value (or only zeros),
     * and keeps them under "hiderow"/"hidecol" so that they can be shown again.
     */
    protected void modifySheetTable() {
        Pair<Point, Point> range = getAreaRange();
        if (range == null) {
            return;
        }
        Point start = range.p1;
        Point end = range.p2;
        Sheet sheet = getEffectiveSheet();
        List<Integer> hideRow = new ArrayList<>();
        List<Integer> hideCol = new ArrayList<>();
        for (int r = start.y; r <= end.y; r++) {
            if (isEmptyRange(sheet, r, r, start.x, end.x)) {
                hideRow.add(r);
            }
        }
        for (int c = start.x; c <= end.x; c++) {
            if (isEmptyRange(sheet, start.y, end.y, c, c)) {
                hideCol.add(c);
            }
        }
        getPageCache().put("hiderow", SerializationUtils.toJsonString(hideRow));
        getPageCache().put("hidecol", SerializationUtils.toJsonString(hideCol));
        SpreadEasyInvoker.setRowsVisble(getClientViewProxy(), REPORT, hideRow.stream().mapToInt(Integer::intValue).toArray(), false);
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), REPORT, hideCol.stream().mapToInt(Integer::intValue).toArray(), false);
    }

    private static boolean isEmptyRange(Sheet sheet, int startRow, int endRow, int startCol, int endCol) {
        boolean[] empty = {true};
        sheet.iteratorRangeCells(startRow, endRow, startCol, endCol, false, cell -> {
            Object v = cell.getValue();
            if (v != null && !(v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)) {
                empty[0] = false;
            }
        });
        return empty[0];
    }

    /** From the top-left to the bottom-right corner of the spread's areas, within the sheet; null when it has none. */
    private Pair<Point, Point> getAreaRange() {
        Point start = null;
        Point end = null;
        for (PositionInfo ps : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            String[] split = ps.getAreaRange().split(":");
            Point s = ExcelUtils.pos2Point(split[0]);
            Point t = ExcelUtils.pos2Point(split[1]);
            start = start == null ? s : new Point(Math.min(start.x, s.x), Math.min(start.y, s.y));
            end = end == null ? t : new Point(Math.max(end.x, t.x), Math.max(end.y, t.y));
        }
        if (start == null) {
            return null;
        }
        Sheet sheet = getEffectiveSheet();
        end = new Point(Math.min(end.x, sheet.getMaxColumnCount() - 1), Math.min(end.y, sheet.getMaxRowCount() - 1));
        return Pair.onePair(start, end);
    }

    /** Inserts num rows (columns when isCol) at start into the sheet and the client spread. */
    public void insertRank(int start, int num, String range, boolean isCol) {
        List<Integer> data = new ArrayList<>();
        AskExcuteInfo info = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, data) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, data);
        if (num == 1) {
            data.add(start);
        } else if (num > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(start, num);
            info.setBatchOperateData(batch);
        }
        SpreadDataModel.adjustSheet(info, getSpreadModel());
        SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), REPORT, info);
    }
}
