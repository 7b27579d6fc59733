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

/**
 * Form plugin for the multidimensional query page: it routes toolbar clicks and expands row or
 * column header members in the "report" spread.
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    private static final String spreadKey = "report";
    private static final List<String> doNotSaveDim = Collections
            .unmodifiableList(Arrays.asList(new String[] {"Account", "ChangeType"}));
    /*保存数据确认框*/
    private static final String CONFIRM_SAVE = "confirm_save";
    public static final String PAGE_DIM_PANEL = "pagedimpanel";
    private static final String BTN_QUERY = "btn_query";
    private static final String DESIGNER = "designer";
    private static final String POV = "POV";
    private static final String QUERY_DATE = "queryData";

    private static final String BTN_HIDE = "btn_hide";
    private static final String BTN_FLOAT = "btn_float";
    public static final String SOLUTION_SERIAL = "solution_serial";
    public static final String ROW_DIM_SIZE = "rowDimSize";
    public static final String COL_DIM_SIZE = "colDimSize";
    public static final String ROW_COL_DIM_NUMBER_LIST = "rowColDimNumberList";
    public static final String ROW_COL_DIM_NAME_LIST = "rowColDimNameList";
    public static final String INSERTROW = "insertrow";
    public static final String SRCDATACOL = "srcdatacol";
    private static final List<String> hideDim = Arrays.asList(new String[] {"Currency", "ChangeType", "Process",
            "Scenario", "AuditTrail"});
    private static final int initMaxRowCount = 10000;
    private static final int initMaxColumnCount = 200;
    private boolean unNumTip = false;
    private boolean isDoubleClick;
    private boolean isModified;
    private Map<String, String> definedDimMap;
    /**
     * The new-link switch is read once, when the plugin is created.
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    @Override public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        // Controls are bound only when a page object exists for this view.
        if (getPage(this.getView()) != null) {
            getPage(this.getView()).bindCtrlMapping(this.getView());

        }
    }

    @Override public String getSpreadKey() {
        return spreadKey;
    }

    @Override public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        FormShowParameter param = new FormShowParameter();
        switch (key) {
            case "btn_save":
                // The member-count check sets this cache flag, and saving stays blocked while the
                // flag is "true".
                if ("true".equals(getPageCache().get("checkTableHeadCount"))) { // 校验完成员个数，需要禁用保存先
                    getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。", "AnalyticsSolutionDataPlugin_39", "fi-bcm-formplugin", new Object[] {}));
                    break;
                }
                AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(this);
                // The data is rebuilt before the spread model is cached, so the cache holds the
                // refreshed sheet.
                buildAllData();
                cacheSpreadModel();
                break;
            case "btn_dimcfg":
                showDimDesigner();
                hidePageDim();
                break;
            case "btn_list":
                AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(this);
                break;
            case "btn_export":
                Map<String, Object> map2 = new HashMap<String, Object>(16);
                map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("多维查询分析", "AnalyticsSolutionDataPlugin_0", "fi-bcm-formplugin", new Object[] {}));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, map2);
                writeLog(ResManager.loadKDString("导出", "AnalyticsSolutionDataPlugin_1", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("导出成功", "AnalyticsSolutionDataPlugin_2", "fi-bcm-formplugin", new Object[] {}));
                break;
            // 全部展开
            case "btn_unfolddescendant":
                // 调用共同的展开逻辑
                unfoldAllDescendants();
                invokeHideRC();
                break;
            case "btn_unfoldtox":// 展开到x层
                unfoldToX();
                break;
            // 链接数据
            case "btn_linkdata":
                openDataTrace();
                break;
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
                Sheet sheet = getEffectiveSheet();
                for (int i = 0; i < rowColDimNumberList.size(); i++) {
                    AnalyticsSheetService.getService().changeDisplay(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, i, sheet);
                }
                getModel().setValue("showtype", key);
                // A non-zero "dataunit" on the sheet means a scaled unit is active. It is
                // reapplied after the display change, falling back to btn_unit0 when nothing was
                // cached. The cast fails if the sheet has no "dataunit" value.
                if (((Integer) sheet.getUserObject("dataunit")).intValue() != 0) {
                    String dataunit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
                    AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), dataunit, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), false);
                } else {
                    new AnalyticsSolutionStyleHandle(this).statusControl();
                }
                cacheSpreadModel();
                break;
            case "btn_hidenodata":
                AnalyticsSheetService.getService().clearNoDataRowCol(getClientViewProxy(), spreadKey, getView(), getPageCache(), getEffectiveSheet());
                getPageCache().put("ishide", "true");
                break;
            case "btn_restore":
                AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), spreadKey, getPageCache());
                getPageCache().remove("ishide");
                break;
            case "bar_info":
            case "btn_saveother":// 另存为
            case "btn_add":
                // 调用共同逻辑
                AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(this, key);

                cacheSpreadModel();
                break;
            case "btn_savedata":
                // 检查
                Map<String, Object> updateMap = getUpdateMapFromCache();
                if (!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
                    break;
                }
                // An empty update map means no cell changed, so no confirmation is shown.
                if (updateMap.size() < 1) {
                    getView().showTipNotification(ResManager.loadKDString(" 没有改变任何值，不需要保存。", "AnalyticsSolutionDataPlugin_3", "fi-bcm-formplugin", new Object[] {}));
                    break;
                }
                // 询问确认框
                getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "AnalyticsSolutionDataPlugin_4", "fi-bcm-formplugin", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_SAVE, this));
                break;
            case BTN_QUERY:
                showPageDim(true);
                break;
            case "btn_refresh":
                showToolBtn(getModelId());
                // The refresh runs directly only when there are no pending edits. Otherwise the
                // user is first asked to save, under the "refresh_cf" callback.
                if (isModified()) {
                    getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
                    break;
                }
                refreshData(true, true);
                break;
            case "btn_querysrcdata":
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[] {})));
                // The loading mask is hidden in finally, so it is cleared even if querySrcData
                // throws.
                try {
                    querySrcData();
                } finally {
                    this.getView().hideLoading();
                }
                break;
            case "btn_unit0":
                AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
                cacheSpreadModel();
                new AnalyticsSolutionStyleHandle(this).statusControl();
                // The last chosen unit key is cached so display switches can reapply it.
                getPageCache().put("dataunit", key);
                writeLog(ResManager.loadKDString("元表", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("切换元表成功", "AnalyticsSolutionDataPlugin_41", "fi-bcm-formplugin", new Object[] {}));
                break;
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), spreadKey, getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
                // 控制按钮样式
                new AnalyticsSolutionStyleHandle(this).UnitDataControl();
                cacheSpreadModel();
                getPageCache().put("dataunit", key);
                // The digit after the 8-character "btn_unit" prefix selects the unit name, e.g.
                // "btn_unit4" gives 4.
                writeLog(String.format(ResManager.loadKDString("%s元表", "AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[] {}), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))),
                                String.format(ResManager.loadKDString("切换%s元表成功", "AnalyticsSolutionDataPlugin_42", "fi-bcm-formplugin", new Object[] {}), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))));
                break;
            default:
                break;
        }
    }

    private void invokeHideRC() {
        // After an expansion, rows and columns without data are hidden again if hiding was
        // switched on with btn_hidenodata.
        if ("true".equals(getPageCache().get("ishide"))) {
            AnalyticsSheetService.getService().clearNoDataRowCol(getClientViewProxy(), spreadKey, getView(), getPageCache(), getEffectiveSheet());
        }
    }

    private void showDimDesigner() {
        // An open POV child view is closed, and the close is pushed to the client, before the
        // designer is shown.
        if (getPageCache().get(POV) != null) {
            String pageId = getPageCache().get(POV);
            IFormView childFormView = this.getView().getMainView().getView(pageId);
            childFormView.close();
            this.getView().sendFormAction(childFormView);
        }
        // The cached designer page id blocks opening the designer twice. It is set only after
        // showForm succeeds.
        if (getPageCache().get(DESIGNER) != null) {// 防止多次点击多维查询设计器
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("modelNumber", getModelNumber());
        showParameter.setFormId("bcm_analyticsdimdesign");
        showParameter.setCloseCallBack(new CloseCallBack(AnalyticsSolutionDataPlugin.this, "dimcfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DESIGNER);
        String pageId = getPageIdAndCache(getPageCache(), "bcm_analyticsdimdesign");
        showParameter.setPageId(pageId);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "AnalyticsSolutionDataPlugin_6", "fi-bcm-formplugin", new Object[] {}));
        getView().setVisible(Boolean.TRUE, new String[] {"designerpanel"});
        this.getView().showForm(showParameter);
        getPageCache().put(DESIGNER, pageId);
        hidePageDim();
    }

    public void unfoldToX() {
        // 展开到X层输入窗口
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin", new Object[] {}));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    // 全部展开，传一个负值-9999
    public void unfoldAllDescendants() {
        // -9999 means expand every level. unfoldAllRow skips the level limit for this value and
        // does not record openCount for it.
        unfoid(-9999);
    }

    // 展开到第X层，同
    public void unfoldAllDescendants(int x) {
        unfoid(x);
    }

    /**
     * The expansion starts from the first cell of the current selection. x is a target level or
     * the -9999 "all levels" marker.
     */
    private void unfoid(int x) {
        // 获取Spread组件
        Sheet sheet = getEffectiveSheet();
        // 获取当前选择的单元格
        SpreadSelector selector = getSpreadSelector();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        // 检查当前单元格是否允许展开
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        if (!AnalyticsCheckService.getCheckService().checkCellAndX(getView(), getModelId(), selectCell, x, rowNumber, colNumber)) {
            return;
        }
        // 判断是否选中多行或者多列
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        // Returns without a message when the start row or start column appears in the pair of
        // multi-selection lists.
        if (pair.p1.contains(rowNumber) || pair.p2.contains(colNumber)) {
            return;
        }
        // 判断是基准行列还是纵横轴表头行列
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        // Row headers sit at rows from colDimSize onward and columns before rowDimSize. Column
        // headers use the mirrored ranges. A cell in neither area is not expanded, but the
        // currency map and data refresh below still run.
        if (colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber < rowDimSize) {
            // 行基准表头
            String values = selectCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            if (values.startsWith("+  ")) {// 选择的是行表头，并且处于收起状态。
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {// 选择的是行表头，并且处于展开状态
                // 先将所有子行收起
                int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet, selectCell, false, false);
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                // 再将选择的单元格展开
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_8", "fi-bcm-formplugin", new Object[] {}));
                return;
            }
        } else if (rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount() && rowNumber < colDimSize) {
            // 列基准表头
            String values = selectCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            if (values.startsWith("+  ")) {// 选择的是列表头，并且处于收起状态。
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {// 选择的是列表头，并且处于展开状态
                // 先将所有子列收起
                int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet, selectCell, true, false);
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, openCount, false, 0, rowDimSize, rowDimSize, sheet.getMaxColumnCount());
                // 再将选择的单元格展开
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_8", "fi-bcm-formplugin", new Object[] {}));
                return;
            }
        }
        /*构建所有组织的币别关系*/
        buildOrgCurrencyMap(sheet);
        // 重新取数
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
        }
    }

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
        // The selected header cell must carry a "level" user object. parseInt fails on a missing
        // or non-numeric value.
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        // 接下来遍历所有的行，然后将是"+  "的给展开
        int insertRowCount = addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x, 0);
        // 加一个总成员新增的行数
        int insertRowCountSum = insertRowCount;
        // Holds the last header expanded in the loop. Parent open counts are updated from it, not
        // from the selected cell.
        Cell x_cell = selectCell;
        if (insertRowCount > 0) {
            int maxOpeRowCount = rowNumber + insertRowCount;
            // The bound grows as rows are inserted, so newly inserted children are also visited.
            // With rowNumber 5 and 3 inserted rows, rows 6 to 8 are scanned. If row 6 then inserts
            // 2 rows, the scan runs to row 10.
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                String tempValues = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                // Only collapsed headers ("+  ") are expanded: every one for -9999, otherwise only
                // those whose level is below x. With x = 3, cells at levels 1 and 2 are expanded
                // and level 3 cells stay collapsed.
                if (tempValues.startsWith("+  ") && (x == -9999 || Integer.parseInt(cell.getUserObject().get("level").toString()) < x)) {
                    // The running total of inserted rows is passed so the insert position accounts
                    // for rows already added above.
                    int insertCount = addNewRow(i, colNumber, rowDimSize, colDimSize, sheet, cell, false, false, x, insertRowCountSum);
                    x_cell = cell;
                    if (insertCount > 0) {
                        maxOpeRowCount = maxOpeRowCount + insertCount;
                        insertRowCountSum = insertRowCountSum + insertCount;
                    }
                }
            }
        }
        // -8888 is excluded together with -9999, so openCount and the parent counts are only
        // maintained for an expansion to a given level.
        if (x != -9999 && x != -8888) {// 非全量展开和表头展开
            SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertRowCountSum, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            // When the selected cell is one level above the target, only its direct children were
            // inserted, so the first insert count is recorded. Otherwise the total of all nested
            // inserts is recorded.
            if (x_selectCell == x - 1) {
                selectCell.setUserObject("openCount", insertRowCount);
            } else {
                selectCell.setUserObject("openCount", insertRowCountSum);
            }
        }
    }
}
