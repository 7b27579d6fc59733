/*
 * Runs a spreadsheet form for a working paper. It reacts to tab switches, dimension changes and
 * toolbar clicks by reloading the sheet model, relabelling member cells, resizing rows or columns
 * on the client sheet, calculating formulas and generating elimination entries. Server state lives
 * in the inherited spread model and the page cache, which holds the column list, the display mode
 * for each tab, and the hidden rows and columns. Each visual change is pushed to the client sheet
 * named "report". The isCalculate flag gates resizing in modifySytle, and actions that need saved
 * data first ask to save and then continue in confirmCallBack.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;
import kd.fi.bcm.spread.util.GZIPUtils;

public class InvLimSheetPlugin extends AbstractMultiSheetPlugin {

    /**
     * Gate for modifySytle. False lets the next run resize rows or columns, and modifySytle sets
     * it back to true in its finally block. Only calculate resets it to false, so after one
     * adjustment the structure stays as it is until a calculation completes.
     */
    private Boolean isCalculate = false;

    private static final String YEAR_ID = "yearId";

    private static final String PERIOD_ID = "periodId";

    private static final String NUMBER = "number";

    /**
     * User-object key on the effective sheet that propertyChanged sets to null before rebuilding,
     * so no processed marker is left from the previous dimension values.
     */
    private static final String HAS_PROCESSED = "hasProcessed";

    /**
     * Page-cache flag set to "true" on every handled property change. The year and period cases
     * remove it again, so it stays only for other properties such as the scenario.
     */
    private static final String PROPERTY_CHANGE = "propertychange";

    /**
     * Key for a base64-serialized list of Column objects, read from the page cache and from the
     * first sheet's user objects.
     */
    private static final String COLUMN_LIST = "column_list";

    /**
     * Prefix joined with the selected tab key, so each tab keeps its own label display mode.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";

    /**
     * After the inherited tab switch, relabels member cells in the tab's display mode and makes
     * visible again the rows and columns the page cache lists as hidden. It then lets the base
     * class adjust the sheet table and checks the period.
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        buildRowData(getCurrentTabModel(), getSpreadModel());
        restoreNoDataRowCol();
        super.modifySheetTable();
        checkPeriod();
    }

    /**
     * Tells whether the bcm_invlimsheetentity record behind the current tab still exists.
     * propertyChanged and itemClick close the form when it does not.
     */
    @Override
    protected boolean isExistSheet() {
        return QueryServiceHelper
                .exists("bcm_invlimsheetentity", getCurrentReportTabInfo().getReportId());
    }

    /**
     * Runs the inherited load and then afterRefreshReport, so each loaded working paper gets
     * resized, has its cells marked changed and has its spread model cached.
     */
    @Override
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();
        afterRefreshReport();

    }

    /**
     * Renames the sheet to entityNumber_YEAR_period_entityName. The %S conversion upper-cases the
     * year, so "E01", "fy1", "m01" and "Alpha" give "E01_FY1_m01_Alpha".
     */
    @Override
    protected String updateWorkPaperSheetName(String spreadStr) {
        String year = (String) getFormCustomParam("yearNum");
        String period = (String) getFormCustomParam("periodNum");
        String name = String.format("%s_%S_%s_%s", getFormCustomParam("entityNumber"), year, period,
                getFormCustomParam("entityName"));
        // The payload is base64 of GZIP-compressed JSON. It is prepared by
        // TempFormulaUtil.dealBase64Str, decoded here, and re-encoded the same way below with a
        // "base64" prefix.
        String ssjson = new String(GZIPUtils.uncompress(
                Base64.getDecoder().decode(TempFormulaUtil.dealBase64Str(spreadStr))));
        // OrderedField keeps the original key order when the object is written back out.
        JSONObject ssjsonObject = JSONObject.parseObject(ssjson, Feature.OrderedField);
        // Takes the first entry of the sheets map and throws if the map is empty. A new sheets
        // object holding only the renamed sheet replaces the old map, so any other sheets are not
        // kept.
        JSONObject sheet = (JSONObject) ssjsonObject.getJSONObject("sheets").values().iterator().next();
        // The sheet's inner name and its map key are both set to the new name.
        sheet.put("name", name);
        JSONObject sheets = new JSONObject();
        sheets.put(name, sheet);
        ssjsonObject.put("sheets", sheets);
        String spreadjson = new String(
                Base64.getEncoder().encode(GZIPUtils.compress(JSONObject.toJSONString(ssjsonObject))));
        return "base64" + spreadjson;
    }

    /**
     * Post-load step shared by afterLoadReport4WorkPaper, propertyChanged and confirmCallBack. It
     * resizes the sheet via modifySytle, marks every cell changed and sends one cell style to the
     * client. It then auto-fits rows and caches the spread model last.
     */
    private void afterRefreshReport() {
        List<Column> paperColumnList = getColumnListFromCache();

        // Does nothing unless the isCalculate gate is open and the sheet status is AUTO.
        modifySytle();

        // 将整个sheet的单元格标记为已变更
        getEffectiveSheet().iteratorRangeCells(0, getEffectiveSheet().getMaxRowCount(), 0,
                getEffectiveSheet().getMaxColumnCount(), cell -> cell.setChangeVal(true));

        List<Map<String, Object>> contents = new ArrayList<>(10);
        List<Map<String, Object>> formulas = new ArrayList<>(10);

        LinkedHashMap<String, Pair<Integer, Boolean>> numberIndex = new LinkedHashMap<>();
        for (Column column : paperColumnList) {
            String number = column.getNumber();
            String indexkey = number.split("@")[0];
            numberIndex.computeIfAbsent(indexkey,
                    k -> Pair.onePair(column.getColIndex(), column.getDisplayChild()));
        }

        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", contents);
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", formulas);
        }

        List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        invoker.setBatch(true);
        List<Map<String, Object>> plus = new ArrayList<>(spanInfo.size());

        invoker.startToInvoke();

        if (!plus.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", plus);
            List<Map<Object, Object>> plusCell = new ArrayList<>(plus.size());
            for (Map<String, Object> cell : plus) {
                Map<Object, Object> map = new HashMap<Object, Object>() {{
                    put(cell.get("c"), cell.get("v"));
                }};
                plusCell.add(map);
            }
            getPageCache().put("pluscell", SerializationUtils.toJsonString(plusCell));
        }

        // Builds one range with C = 0, RC = 1 and CC = the sheet's maximum column count, and one
        // style with WW = true. Both go in a single feature map for invokeSetCellStyleMethod.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());

        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report",
                Lists.newArrayList(features));

        Map<String, Object> featureMap = new HashMap<>(16);
        // Auto-fits row heights on the client after the style call; the feature map is sent empty.
        SpreadClientInvoker.invokeAutoFitRows(getClientViewProxy(), "report", featureMap);

        // Caching comes last, so the stored model includes the changed flag set on every cell
        // above.
        cacheSpreadModel();

    }


    /**
     * For AUTO-status sheets, resizes the client sheet while the isCalculate gate is open.
     * FLOAT_COL templates get floating columns and other templates get floating rows. The target
     * count is the sheet's inv_relation_count user object, or else the table size past the start
     * position.
     */
    private void modifySytle() {
        try {
            String reportStatus = getCurrentReportStatus();
            SheetStatusEnum status = SheetStatusEnum.getStatusEnumBy(reportStatus);

            // Early returns still pass through the finally block, which closes the gate.
            if (isCalculate || status != SheetStatusEnum.AUTO) {
                // 不做处理
                return;
            }

            DynamicObject template = BusinessDataServiceHelper.loadSingle(
                    LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()), "bcm_papertemplate");
            // Without a template, spreadType falls back to "1" and the relation count stays 0.
            String spreadType = template == null ? "1" : template.getString("spreadtype");
            int relaCount = 0;
            if (template != null) {
                relaCount = getInvRelasCount(template.getString("invrelationtype"));
            }
            int orgNumber = 1;

            // A missing startCol or startRow user object makes the unboxing throw a
            // NullPointerException. Both values are shifted by one before use.
            int startCol = (Integer) getEffectiveSheet().getUserObject("startCol");
            int startRow = (Integer) getEffectiveSheet().getUserObject("startRow");

            startCol = startCol + 1;
            startRow = startRow + 1;

            // An empty table leaves the client sheet untouched, but the gate is still closed by
            // finally.
            if (getEffectiveSheet().getTable().isEmpty()) {
                return;
            }

            // First inserts a column at startCol and then deletes the column at startCol + 1, as
            // two separate client calls. Only after that does it compute how many columns to add
            // or remove.
            if (spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())) {
                // 1. 删除多的列
                List<Integer> needDelCols = new ArrayList<>();
                List<Integer> insertCols = new ArrayList<>();

                List<Integer> modify = new ArrayList<>(1);
                modify.add(startCol);
                //front列样式
                frontInsertCols(modify);
                modify.clear();
                modify.add(startCol + 1);
                //front列样式
                frontDeleteCols(modify);

                // The target defaults to the first row's width minus startCol. It is overridden by
                // inv_relation_count when that user object is set.
                int maxColumnIdx = getEffectiveSheet().getTable().get(0).size() - startCol;
                if (getEffectiveSheet().getUserObject("inv_relation_count") != null) {
                    maxColumnIdx = ((Integer) getEffectiveSheet().getUserObject("inv_relation_count"));
                }

                // orgNumber 1 counts as the existing column. With startCol 3 (user object 2), a
                // target of 4 inserts at 3, 4 and 5, a target of 0 deletes column 3, and a target
                // of 1 changes nothing.
                if (maxColumnIdx > orgNumber) {
                    // 添加
                    for (int index = orgNumber; index < maxColumnIdx; index++) {
                        insertCols.add(index + startCol - 1);
                    }
                } else {
                    // 进行列删除
                    for (int index = orgNumber; index > maxColumnIdx; index--) {
                        needDelCols.add(index + startCol - 1);
                    }
                }
                if (!needDelCols.isEmpty()) {
                    //front列样式
                    frontDeleteCols(needDelCols);
                }
                if (!insertCols.isEmpty()) {
                    //front列样式
                    frontInsertCols(insertCols);
                }
            } else {
                // Row branch, mirroring the column branch with startRow, the table's row count and
                // the row insert and delete calls.
                List<Integer> needDelRows = new ArrayList<>();
                List<Integer> insertRows = new ArrayList<>();

                List<Integer> modify = new ArrayList<>(1);
                modify.add(startRow);
                //front行样式
                frontInsertRows(modify);
                modify.clear();
                modify.add(startRow + 1);
                //front行样式
                frontDeleteRows(modify);

                int maxRowumnIdx = getEffectiveSheet().getTable().size() - startRow;
                if (getEffectiveSheet().getUserObject("inv_relation_count") != null) {
                    maxRowumnIdx = ((Integer) getEffectiveSheet().getUserObject("inv_relation_count"));
                }

                // Same arithmetic as for columns: startRow 5 (user object 4) with a target of 3
                // inserts rows at 5 and 6.
                if (maxRowumnIdx > orgNumber) {
                    // 添加
                    for (int index = orgNumber; index < maxRowumnIdx; index++) {
                        insertRows.add(index + startRow - 1);
                    }
                } else {
                    // 进行行删除
                    for (int index = orgNumber; index > maxRowumnIdx; index--) {
                        needDelRows.add(index + startRow - 1);
                    }
                }

                if (!needDelRows.isEmpty()) {
                    //front行样式
                    frontDeleteRows(needDelRows);
                }
                if (!insertRows.isEmpty()) {
                    //front行样式
                    frontInsertRows(insertRows);
                }

            }

        } finally {
            // Runs on every exit, including the early returns, and keeps the gate closed until
            // calculate reopens it.
            setCalculate(true);
        }
    }

    /**
     * 根据关系类型 获取关系确定的数量
     */
    @Override
    public int getInvRelasCount(String invRelaType) {
        // Counts bcm_invrelation rows that match the current model, scenario, year and period, the
        // given relation type, and an orgunit equal to the entity's base member, with isdelete
        // "0". An empty result gives 0.
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");

        QFBuilder qf = new QFBuilder();

        qf.add("model", "=", getModelId());
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);

        qf.add("isdelete", "=", "0");
        qf.add("invrelatype", "=", invRelaType);

        // Filters on the base member id resolved from the selected entity tree id, not on the tree
        // id itself.
        qf.add("orgunit", "=", TreeStructureServiceHelper.getEntityBaseMemberId(orgId));

        DynamicObjectCollection relas = QueryServiceHelper
                .query("bcm_invrelation", "invrelatype,shareholder.id,investeecompany.id,shareholder.number,investeecompany.number,investeecompany.longnumber,shareholder.name,investeecompany.name", qf.toArray());

        return relas.isEmpty() ? 0 : relas.size();
    }


    /**
     * Copies the indexes into the "data" key of an ordered map and asks the client sheet "report"
     * to insert those columns. The three helpers below send column deletes and row inserts and
     * deletes the same way.
     */
    private void frontInsertCols(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), "report", map);
    }

    private void frontDeleteCols(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeDelCol(getClientViewProxy(), "report", map);
    }


    private void frontInsertRows(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "report", map);
    }

    private void frontDeleteRows(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeDelRow(getClientViewProxy(), "report", map);
    }


    /**
     * Groups consecutive cached columns that share a number and returns a (start column index, run
     * length) pair for each run of two or more. For numbers A, A, B, C, C, C at indexes 0 to 5,
     * the result is (0, 2) and (3, 3), and the lone B adds nothing. Only adjacent columns form a
     * run, so A, B, A gives no pair.
     */
    private List<Pair<Integer, Integer>> getSpanInfo() {

        List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();

        Stack<Column> stack = new Stack<>();

        for (Column column : getColumnListFromCache()) {

            // A column is pushed when the stack is empty or its number matches the current run.
            // Otherwise the top still holds the previous run, and the column is handled below.
            if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
                stack.push(column);
            }

            if (!column.getNumber().equals(stack.peek().getNumber())) {

                // A run of one is discarded, and the new column starts the next run.
                if (stack.size() == 1) {
                    stack.clear();
                    stack.push(column);
                    continue;
                }

                // Pops down to the bottom element, the first column of the run, to read its start
                // index, then starts the new run.
                if (stack.size() >= 2) {
                    int colLenth = stack.size();
                    for (int i = 0; i < colLenth - 1; i++) {
                        stack.pop();
                    }
                    Column start = stack.pop();
                    int colStart = start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart, colLenth));
                    stack.push(column);
                }

            }
        }

        // Flushes the final run, which the loop leaves on the stack.
        if (stack.size() >= 2) {
            int colLenth = stack.size();
            for (int i = 0; i < colLenth - 1; i++) {
                stack.pop();
            }
            Column start = stack.pop();
            int colStart = start.getColIndex();
            spanInfo.add(Pair.onePair(colStart, colLenth));
        }

        return spanInfo;
    }

    /**
     * If the record is gone, shows an error on the list view named by the pageId parameter and
     * closes this form. A change whose old value is null is ignored. When a member field is
     * cleared, the old member is written back. A real change rebuilds labels, refreshes the
     * report, pushes values, re-runs afterRefreshReport and force-pushes the cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if (!isExistSheet()) {
            IFormView list = this.getView().getMainView().getView((String) this.getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！",
                        "InvLimSheetPlugin_13", "fi-bcm-formplugin", new Object[0]));
                this.getView().sendFormAction(list);
            }
            this.getView().close();
            return;
        }

        // Puts needCheckPerm = true in the thread cache before the change is handled.
        ThreadCache.put("needCheckPerm", true);
        // Only the first entry of the change set is inspected.
        if (e.getChangeSet()[0].getOldValue() == null) {
            return;
        }
        // Clearing a member field is refused: the old member is written back and nothing is
        // refreshed.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            return;
        }
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        getPageCache().put(PROPERTY_CHANGE, "true");
        switch (propertyName) {
            // The new year and period ids are copied into the form's yearId and periodId custom
            // parameters.
            case "bcm_fymembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(YEAR_ID,
                        ((DynamicObject) getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_periodmembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(PERIOD_ID,
                        ((DynamicObject) getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_scenemembertree":
                break;
            default:
        }
        this.getEffectiveSheet().putUserObject(HAS_PROCESSED, null);
        buildRowData(getCurrentTabModel(), getSpreadModel());
        refreshReport();
        updateClientSpreadValues();
        afterRefreshReport();
        // forcePushCache runs after afterRefreshReport has cached the spread model.
        forcePushCache();
    }

    /**
     * Handles a missing record as propertyChanged does. Otherwise it turns on change notification,
     * runs the inherited handling and then dispatches on the item key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        if (!isExistSheet()) {
            IFormView list = this.getView().getMainView().getView((String) this.getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！",
                        "InvLimSheetPlugin_13", "fi-bcm-formplugin", new Object[0]));
                this.getView().sendFormAction(list);
            }
            this.getView().close();
            return;
        }

        setNotifyFlag(true);

        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        switch (itemKey) {

            // 工具条
            case "bar_formulaview":
                // The formula view opens later, when the client returns its spread JSON to
                // showFormulaView.
                beforeShowFormulaView();
                String operation1 = ResManager
                        .loadKDString("打开公式视图", "InvLimSheetPlugin_9", "fi-bcm-formplugin", new Object[0]);
                writeOperationLog(operation1, ResultStatusEnum.SUCCESS.getName());
                break;

            case "btn_refresh":
                ThreadCache.put("needCheckPerm", true);
                refresh();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":

                // The three display buttons store the mode for the selected tab and then relabel
                // the member cells.
                cacheShowtype(itemKey);

                changeDisplay();

                break;

            case "btn_access":

                // checkPeriod returning true stops the action here.
                if (checkPeriod()) {
                    return;
                }

                // Closes the modifySytle gate before any reload that follows.
                setCalculate(true);

                // Unsaved edits first prompt the user, and the answer is handled under
                // "calculate_confirm" in confirmCallBack.
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            "calculate_confirm");
                    return;
                }

                calculate();
                break;

            case "btn_generate":
                if (checkPeriod()) {
                    return;
                }
                // The loading mask wraps generate, which may stop early at the save prompt.
                getView().showLoading(
                        new LocaleString(ResManager.loadKDString("生成中...", "InvLimSheetPlugin_1", "fi-bcm-formplugin", new Object[0])));
                generate();
                getView().hideLoading();
                break;
            default:
                break;

        }


    }

    /**
     * With unsaved edits, asks to save under "generate_confirm" and returns. Otherwise it flags
     * the list for refresh, clears the status bar and generates entries. It then marks the report
     * complete if the returned id set is non-empty and reports how many entries were generated.
     */
    private void generate() {

        if (isModified()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]),
                    "generate_confirm");
            return;
        }

        setRefreshListFlag();
        setReportStausBar(null);

        Pair<Integer, Set<Long>> result = generateEntry();

        // A negative count is treated as 0, so no notice or log entry follows.
        int resultP1 = result.p1 < 0 ? 0 : result.p1;

        Set<Long> successIds = result.p2;

        if (successIds.size() > 0) {
            actionCompleteReport();
        }
        if (resultP1 > 0) {
            // The notice stays for 3000 milliseconds, and the same count is written to the
            // operation log.
            getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("生成%s个抵销分录,请进入调整抵销分录界面查看。", "InvLimSheetPlugin_11",
                            "fi-bcm-formplugin", new Object[0]), Math.max(resultP1, 0)),
                    3000);
            writeOperationLog(String
                    .format(ResManager.loadKDString("生成%s个抵销分录", "InvLimSheetPlugin_12", "fi-bcm-formplugin", new Object[0]),
                            Math.max(resultP1, 0)), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Builds the generation service for the current model, scenario, year, period and entity,
     * passing a one-element list with the current bcm_invlimsheetentity record. The returned pair
     * holds the entry count and the id set generate reports.
     */
    private Pair<Integer, Set<Long>> generateEntry() {

        long modelId = getModelId();
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        List<DynamicObject> sheetList = Collections
                .singletonList(BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity"));
        InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(
                modelId, sceneId, yearId, periodId, orgId, sheetList);

        return elimCreateService.generate();
    }

    /**
     * Continues after a save prompt. For "calculate_confirm", Yes saves, while No discards edits,
     * reloads the sheet and calculates. For "generate_confirm", both answers mark the report
     * complete and generate entries: Yes after saving, and No after reloading and clearing the
     * modified flag.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();

        if ("calculate_confirm".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                invokeSaveEvent();
            } else {
                setCalculate(true);
                // Nulling the tab model and releasing the tab's cache entry makes the reload below
                // rebuild from stored data instead of the edited model.
                currTabModel = null;
                cacheService.release(getCurrentReportTabInfo().getTabKey());
                afterLoadReport4WorkPaper();
                updateClientSpreadValues();
                buildRowData(getCurrentTabModel(), getSpreadModel());
                calculate();
            }
        } else if ("generate_confirm".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                invokeSaveEvent();
                actionCompleteReport();
                setRefreshListFlag();
                setReportStausBar(null);
                generateEntry();
            } else {
                currTabModel = null;
                cacheService.release(getCurrentReportTabInfo().getTabKey());
                afterLoadReport4WorkPaper();
                updateClientSpreadValues();
                buildRowData(getCurrentTabModel(), getSpreadModel());
                setModified(false);
                actionCompleteReport();
                generateEntry();
            }
        }
    }

    /**
     * Evaluates the sheet's formulas for the record's entity against the spread model, using a
     * context of model, scenario, year and period. It then pushes the values to the client, saves,
     * commits the report and reopens the modifySytle gate.
     */
    private void calculate() {

        // 设置底稿数据变动不予提示
        setNotifyFlag(false);

        getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据計算中，请稍后...", "InvLimSheetPlugin_5", "fi-bcm-formplugin", new Object[0])));

        // Scenario, year, period and entity come from the stored record, not from the form's
        // fields.
        DynamicObject draft = BusinessDataServiceHelper
                .loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");

        InvestFormulaContext context = new InvestFormulaContext(getModelId(), draft.getLong("scenario.id"),
                draft.getLong("year.id"), draft.getLong("period.id"));

        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        formulaHandler.calculateSpreadManagerFormulas(draft.getLong("entity.id"), getSpreadModel());
        updateClientSpreadValues();

        syncDataAndSave();
        actionCommitReport();

        // Reopened here, so the next afterRefreshReport may resize the sheet again.
        setCalculate(false);

        getView().hideLoading();
        getView().showSuccessNotification(
                ResManager.loadKDString("执行取数成功。", "InvLimSheetPlugin_8", "fi-bcm-formplugin", new Object[0]));
        String operation = ResManager.loadKDString("执行取数", "InvLimSheetPlugin_7", "fi-bcm-formplugin", new Object[0]);
        writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Empty override without a super call, so closing runs none of the inherited before-close
     * handling.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Asks the client for its spread JSON, with callback invokeAction and method name
     * showFormulaView, so the reply reaches showFormulaView.
     */
    private void beforeShowFormulaView() {
        Map<String, String> params = new HashMap<>();
        // 回调动作
        params.put("callback", "invokeAction");
        // 需要回调的方法名称
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * Opens bcm_sheetformula_view as a modal child of this page. It passes the server spread model
     * as JSON, the client JSON, the entity's base member id, the record id, the model, period,
     * year and report status. Closing it calls back with key bcm_sheetformula_view.
     */
    public void showFormulaView(String json) {
        FormShowParameter fShowParmeter = new FormShowParameter();
        fShowParmeter.setFormId("bcm_sheetformula_view");
        // 页面ID
        fShowParmeter.setParentPageId(this.getView().getPageId());
        // 弹出方式
        fShowParmeter.getOpenStyle().setShowType(ShowType.Modal);

        // 传递参数
        fShowParmeter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));

        fShowParmeter.setCustomParam("json", json);

        // The entity id is read from the report's common parameters under the entity dimension
        // number and converted to its base member id. A missing entry throws.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(
                this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber())
                        .toString()));
        fShowParmeter.setCustomParam("orgid", Long.toString(orgId));
        fShowParmeter.setCustomParam("draftid", String.valueOf(getCurrentReportTabInfo().getReportId()));
        fShowParmeter.setCustomParam("modelNumber", getModelNumber());
        fShowParmeter
                .setCustomParam("period", getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.PERIOD));
        fShowParmeter.setCustomParam("year", getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.YEAR));
        fShowParmeter.setCustomParam("reportStatus", getCurrentReportStatus());
        fShowParmeter.setCustomParam("KEY_MODEL_ID", getModelId());

        fShowParmeter
                .setCloseCallBack(new CloseCallBack(this, "bcm_sheetformula_view"));

        // 打开页面
        this.getView().showForm(fShowParmeter);
    }

    /**
     * Also stores the tab's model id in the page cache under KEY_MODEL_ID each time the tab model
     * is read.
     */
    @Override
    protected SheetTabModel getCurrentTabModel() {

        SheetTabModel sheetTabModel = super.getCurrentTabModel();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(sheetTabModel.getModelid()));
        return sheetTabModel;
    }

    private List<Column> getColumnList(SpreadManager spreadManager) {
        if (spreadManager.getBook().getSheet(0).getUserObject().containsKey(COLUMN_LIST)) {
            return (List<Column>) SerializationUtils
                    .deSerializeFromBase64((String) spreadManager.getBook().getSheet(0).getUserObject(COLUMN_LIST));
        }
        return new ArrayList<>();
    }

    /**
     * Returns the column list stored in the page cache, or a new empty list when nothing is
     * cached.
     */
    private List<Column> getColumnListFromCache() {
        String cache = getPageCache().get(COLUMN_LIST);
        if (StringUtils.isNotEmpty(cache)) {
            return (List<Column>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new ArrayList<>();
    }

    /**
     * Makes every row and column listed in the hiderow and hidecol page-cache entries visible
     * again; an absent entry is skipped.
     */
    private void restoreNoDataRowCol() {

        String row = getPageCache().get("hiderow");
        if (row != null) {
            List<Integer> hideRow = (List<Integer>) SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(getClientViewProxy(), "report",
                    hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }

        String col = getPageCache().get("hidecol");

        if (col != null) {
            List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report",
                    hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
        }

    }

    /**
     * Returns early on mock creation. Otherwise the reportpostman parameter is required, and an
     * empty one throws KDBizException. It is deserialized to set up the tab environment, and copy,
     * cut and clear contents are hidden from the client's context menu.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ThreadCache.put("needCheckPerm", true);
        if (isMockCreateNewData()) {
            return;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }

        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);
        // 隐藏缺省右键菜单中的复制、剪切、清除内容
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper
                .ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper
                .ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.clearContents,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
    }

    /**
     * 改变显示  btn_row_name  btn_row_number   btn_row_numname
     *
     */
    private void changeDisplay() {
        // The rebuild reads the mode through getShowtype, so the new mode must be cached first, as
        // itemClick does.
        SheetTabModel draft = getCurrentTabModel();
        buildRowData(draft, getSpreadModel());
    }

    /**
     * Writes the label to the server cell and queues a client update. btn_row_number shows the
     * number, btn_row_numname shows number, space, name, and any other mode shows the name. For
     * example, name "Alpha" and number "E01" give "E01 Alpha".
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        String showType = getShowtype();

        int rowNum = cell.getRow();
        int colNum = cell.getCol();

        String displayContent = name;
        if ("btn_row_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        }else if("btn_row_numname".equalsIgnoreCase(showType)){
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);

        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));


    }

    /**
     * Scans every cell of the first sheet and relabels those whose user object holds both name and
     * number keys. It sends all updates to the client in one batch, and nothing is sent when no
     * cell qualifies.
     */
    @Override
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {

        List<Map<String, Object>> cellValues = new ArrayList<>();


        Sheet sheet = spreadManager.getBook().getSheet(0);

        sheet.iteratorCells(cell -> {

            if (cell != null) {
                UserObject userObject = cell.getUserObject();
                if (userObject != null && userObject.size() != 0 && userObject.containsKey("name") && userObject
                        .containsKey("number")) {
                    String hdname = userObject.get("name").toString();
                    String hdnumber = userObject.get("number").toString();
                    buildSingleCellData(cellValues, cell, hdname, hdnumber);
                }
            }

        });

        if(!cellValues.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                    Lists.newArrayList(cellValues));
        }
    }

    /**
     * 获取页签上次显示的内容
     */
    private String getShowtype() {

        // The mode is stored per tab, keyed by the page-cache value tabkey_selected.
        String tabid = getPageCache().get("tabkey_selected");

        String showtype = getPageCache().get(CACHE_SHOWTYPE + tabid);

        // Fallback order: the cached mode, then the sheet's wb_showType user object, then
        // btn_row_numname. The result is cached, so later calls return it directly.
        if (showtype == null) {
            Object wbShowType = getEffectiveSheet().getUserObject("wb_showType");
            if (wbShowType != null) {
                showtype = wbShowType.toString();
            } else {
                showtype = "btn_row_numname";
            }
            cacheShowtype(tabid, showtype);
        }

        return showtype;
    }

    /**
     * 缓存显示类型
     */
    private void cacheShowtype(String showtype) {
        // Stores the mode under the tab currently selected in the page cache.
        String tabid = getPageCache().get("tabkey_selected");
        cacheShowtype(tabid, showtype);
    }

    /**
     * 缓存显示类型
     */
    private void cacheShowtype(String tabid, String showtype) {
        getPageCache().put(CACHE_SHOWTYPE + tabid, showtype);
    }

    /**
     * false opens the modifySytle gate and true closes it.
     */
    public void setCalculate(Boolean calculate) {
        isCalculate = calculate;
    }


}
