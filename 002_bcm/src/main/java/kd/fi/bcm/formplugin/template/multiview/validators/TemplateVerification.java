/*
 * Checks and repairs a report or working-paper template by comparing the compressed spreadsheet
 * JSON held by the client with the server-side SpreadManager model of the first sheet. Diff
 * detection walks the JSON data table and reports cells whose formula or value differ from the
 * model. Repair methods copy JSON formulas into the model, clear model formulas the JSON lacks
 * (report formulas excepted), strip values typed into data areas, and resync area entries and cell
 * member data. The plugin constructor supports the methods that push updates to the client and
 * cache state; the SpreadManager constructor leaves plugin null and enables the shared repair log.
 * isRepair and stringBuffer record what the formula sync changed.
 */
package kd.fi.bcm.formplugin.template.multiview.validators;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 报表模板校验和修复功能
 */
public class TemplateVerification {

    /**
     * Stays null when built from a SpreadManager, so only methods that do not touch the plugin (or
     * guard it, as sycFormulas does) can run then.
     */
    private AbstractTemplateBasePlugin plugin;
    private String spreadKey;
    private SpreadManager sm;

    /**
     * Changes are logged into stringBuffer only when this is true and the buffer exists, which
     * only the SpreadManager constructor sets up by default.
     */
    private boolean isGenerateReport = false;
    /**
     * Set to true by sycFormulas whenever it changes or clears a model formula; reset by
     * setSpreadManager.
     */
    private boolean isRepair = false;
    /** 记录校验日志 */
    private StringBuffer stringBuffer;

    /**
     * Report-generation path: starts the log with a "data :" label; plugin and spreadKey remain
     * null.
     */
    public TemplateVerification(SpreadManager spreadManager, boolean isGenerateReport) {
        this.sm = spreadManager;
        this.isGenerateReport = isGenerateReport;
        this.stringBuffer = new StringBuffer("data :");
    }

    /**
     * Interactive path: takes the model from the plugin; the log buffer is left null, so
     * sycFormulas records nothing here unless setStringBuffer is called.
     */
    public TemplateVerification(AbstractTemplateBasePlugin plugin, String spreadKey) {

        this.plugin = plugin;
        this.spreadKey = spreadKey;
        this.sm = plugin.getSpreadModel();
    }

    public SpreadManager getSpreadManager() {

        return sm;
    }

    /**
     * Switches checking to another model and resets isRepair so later reads reflect only repairs
     * on the new model; appending the separator needs a non-null stringBuffer.
     */
    public void setSpreadManager(SpreadManager sm) {
        this.isRepair = false;
        this.sm = sm;
        //将log日志转移到{rptdata}
        this.stringBuffer = this.stringBuffer.append("。 rptdata :");
    }

    public boolean isRepair() {

        return this.isRepair;
    }

    public StringBuffer getStringBuffer() {

        return this.stringBuffer;
    }

    public void setStringBuffer(StringBuffer stringBuffer) {
        this.stringBuffer = stringBuffer;
    }

    /*
     * 获取json与模型中公式或值不一致的单元格
     */
    public List<Map<String, Object>> showManagerAndSpreadJsonDiff(String spreadJson) {

        List<Map<String, Object>> valueMapList = new ArrayList<>(10);

        // The JSON arrives compressed; parsing keeps key order, and the data table is keyed by row
        // index strings, then column index strings.
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadJson));
        Sheet sheet = getEffectiveSheet();
        // Reads the JSON sheet with the same name as the model's first sheet.
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(object, sheet.getSheetName());
        for (Map.Entry<String, Object> row : dataTable.entrySet()) {
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> cell : ((JSONObject)row.getValue()).entrySet()) {
                if (cell == null) {
                    continue;
                }
                boolean flag = false;
                if (cell.getValue() instanceof JSONObject) {

                    // Row and column keys are parsed as ints and used to fetch the model cell at
                    // the same position; a non-numeric key throws NumberFormatException.
                    Cell sheetCell = sheet.getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey()));
                    // A missing or null formula or value on the JSON side becomes "", matching how
                    // the model side is normalised below, so absent and null compare equal.
                    Object formulaObj = "";
                    Object valueObj = "";
                    if (((JSONObject) cell.getValue()).containsKey("formula")) {
                        formulaObj = ((JSONObject) cell.getValue()).get("formula");
                        if (formulaObj == null) {
                            formulaObj = "";
                        }
                    }
                    if (((JSONObject) cell.getValue()).containsKey("value")) {
                        valueObj = ((JSONObject) cell.getValue()).get("value");
                        if (valueObj == null) {
                            valueObj = "";
                        }
                    }
                    String formula = sheetCell.getFormula();
                    Object value = sheetCell.getValue();
                    // Model formulas rejected by checkIsOnlyExcel count as "", so such a formula
                    // alongside a JSON cell with no formula is not reported.
                    if (formula == null || !TempFormulaUtil.checkIsOnlyExcel(formula)) {
                        formula = "";
                    }
                    if (value == null) {
                        value = "";
                    }
                    // checkValueEqual returns true when the values differ, so a cell is listed
                    // when either its formula text or its value differs.
                    flag = !formula.equals(formulaObj.toString()) || checkValueEqual(value, valueObj);

                    if (flag) {
                        valueMapList.add(getOneData(sheetCell, formulaObj, formula, valueObj, value));
                    }
                }
            }
        }
        return valueMapList;
    }

    /**
     * 检查值是否不相等
     *
     * @param value1  值1
     * @param value2  值2
     * @return 不相等时返回true
     */
    private boolean checkValueEqual(Object value1, Object value2) {

        // compareTo ignores scale: 1.0 against 1.00 gives 0, so the values count as equal and
        // false is returned.
        if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal) value1;
            BigDecimal bigDecimal2 = (BigDecimal) value2;
            return bigDecimal.compareTo(bigDecimal2) != 0;
        } else {
            // Any other mix is compared by text, so BigDecimal 5 against the string "5" counts as
            // equal; both arguments must be non-null, which callers ensure by substituting "".
            return !value1.toString().equals(value2.toString());
        }
    }

    public Map<String, Object> getOneData(Cell cell, Object frontFormula, Object backFormula, Object frontValue,
                                          Object backValue) {

        // Front entries hold the JSON (client) side and back entries hold the model side; location
        // is the cell reference text ExcelUtils.xy2Pos builds from the column and row.
        Map<String, Object> map = new HashMap<>(10);
        map.put("location", ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));
        map.put("frontformula", frontFormula);
        map.put("backformula", backFormula);
        map.put("frontvalue", frontValue);
        map.put("backvalue", backValue);
        return map;
    }

    /**
     * 对模板和底稿中数据区域内包含数值的单元格进行值清理。
     *
     * @param spreadJson 传入电子表格json
     * @return 返回清理值的电子表格json
     */
    public String clearValueOfDataArea(String spreadJson) {

        // Only templates saved by dimension are cleaned; otherwise the JSON is returned unchanged
        // and nothing is updated or cached.
        if (plugin.getTemplateModel().isSaveByDim()) {

            List<Map<String, Object>> cellList = new ArrayList(16);
            List<Map<String, Object>> removeFormulaList = new ArrayList(16);
            // When no JSON is passed, the template's stored JSON is read and isSave stays false,
            // so that original string is returned and the edited JSON object is discarded; model
            // cells and the client are still updated.
            boolean isSave = true;
            if (spreadJson == null) {
                spreadJson = plugin.getTemplateModel().getSpreadJson();
                isSave = false;
            }
            JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadJson));

            String sheetname = getEffectiveSheet().getSheetName();
            // Working-paper JSON may carry a different sheet key, which would make the data table
            // lookup by the current tab name fail.
            if (this.plugin instanceof WorkPaperTemplatePlugin) {
                //底稿工作簿json中的sheet名替换为当前页签名
                JSONObject sheets = (JSONObject) object.get("sheets");
                // 把sheets中的所有key全部删除，然后放入一个新的key为sheetname的
                for (Map.Entry<String, Object> entry : new ArrayList<>(sheets.entrySet())) {
                    // Entries are copied first so keys can be added and removed during the loop;
                    // with one sheet keyed "Sheet1" and tab name "A", its content is cloned under
                    // "A" and "Sheet1" is removed.
                    String k = entry.getKey();
                    if (!sheetname.equals(k)) {
                        sheets.put(sheetname, ObjectUtils.clone(entry.getValue()));
                        sheets.remove(k);
                    }
                    // 页签sheet中的name与页签名保持一致
                    JSONObject sheetObj = (JSONObject) sheets.get(sheetname);
                    sheetObj.put("name", sheetname);
                }
            }
            JSONObject dataTable = DataAndJsonTranslator.getDataTable(object, sheetname);
            // With no data table under that sheet name, the input is returned before any model,
            // client or cache update.
            if (dataTable == null) {
                return spreadJson;
            }

            // Each area range is "start:end"; in the returned points x is the column and y is the
            // row, both bounds inclusive.
            for (PositionInfo area : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                boolean isExtDataArea = area.getExtendInfo() != null;
                Point startPoint = ExcelUtils.pos2Point(area.getAreaRange().split(":")[0]);
                Point endPoint = ExcelUtils.pos2Point(area.getAreaRange().split(":")[1]);

                for (int i = startPoint.y; i <= endPoint.y; i++) {
                    // Rows absent from the JSON have nothing to clear, so the model rows there are
                    // left untouched.
                    if (dataTable.get(i + "") == null) {
                        continue;
                    }
                    JSONObject row = (JSONObject) dataTable.get(i + "");
                    for (int j = startPoint.x; j <= endPoint.x; j++) {
                        // The model cell is fetched for every position, even when the JSON has no
                        // entry for it.
                        Cell cell = getEffectiveSheet().getCell(i, j);

                        if (row.get(j + "") != null) {
                            JSONObject colObject = (JSONObject) row.get(j + "");

                            // A plain value is cleared in the JSON, the model and the client
                            // queue; in a report template a cell with a formula keeps its computed
                            // value.
                            if (colObject.containsKey("value") && colObject.get("value") != null) {
                                if (!cell.hasFormula()) {
                                    colObject.remove("value");
                                    cellList.add(plugin.packedUpdateCellMap(i, j, null));
                                    cell.setValue(null);
                                } else if (this.plugin instanceof WorkPaperTemplatePlugin) {
                                    //底稿场景同时清理值和公式
                                    colObject.remove("value");
                                    colObject.remove("formula");
                                    cellList.add(plugin.packedUpdateCellMap(i, j, null));
                                    removeFormulaList.add(getFormulaMap(cell));
                                    cell.setValue(null);
                                    cell.setFormula(null);
                                }
                            }
                            //扩展区域清理值和公式
                            if (isExtDataArea && ((colObject.containsKey("value") && colObject.get("value") != null) ||
                                    (colObject.containsKey("formula") && colObject.get("formula") != null))) {
                                // Clearing runs on JSON, model and client lists together so the
                                // three stay in step.
                                colObject.remove("value");
                                colObject.remove("formula");
                                cellList.add(plugin.packedUpdateCellMap(i, j, null));
                                removeFormulaList.add(getFormulaMap(cell));
                                cell.setValue(null);
                                cell.setFormula(null);
                            }
                        }
                    }
                }
                //保存区域初始范围
                area.setOriginalAreaRange(area.getAreaRange());
                area.setOriginalStartPosition(area.getStartPosition());
                //保存动态区域初始引用基点区域
                if (area.getBasePoints() != null && !area.getBasePoints().isEmpty()) {
                    // Each base point's current dynamic range is copied the same way.
                    area.getBasePoints().forEach(basePointInfo -> basePointInfo.setOriginalDynaRange(basePointInfo.getDynaRange()));
                }
            }

            // Re-encoding and the warning happen only when some cell was cleared.
            if (!cellList.isEmpty()) {

                if (isSave) {
                    // Saved form is the literal prefix "base64" followed by Base64 of the
                    // GZIP-compressed JSON text.
                    spreadJson = "base64" + new String(Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString())));
                }
                String typeName = (this.plugin instanceof WorkPaperTemplatePlugin) ? ResManager
                        .loadKDString("工作底稿", "TemplateVerification_1", "fi-bcm-formplugin")
                        :
                        ResManager.loadKDString("报表", "TemplateVerification_2", "fi-bcm-formplugin");

                //将清理值和公式统一到最后一步再执行
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellList);

                plugin.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s模板中数据区域不可填写数值！", "TemplateVerification_0", "fi-bcm-formplugin"), typeName));

            }
            if (!removeFormulaList.isEmpty()) {
                // Each entry carries a null formula (see getFormulaMap) so the client removes it.
                SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, removeFormulaList);
            }

            // Caches the model so the cleared cells and original ranges survive the request.
            plugin.cacheSpreadModel();

        }
        return spreadJson;
    }

    /**
     * Builds a client setFormula entry for the cell's row and column with a null formula, which
     * clears it.
     */
    private static Map<String, Object> getFormulaMap(Cell cell) {
        Map<String, Object> formula = new HashMap<>(3);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
        return formula;
    }

    /**
     * 同步区域
     */
    public void syncAreaRangeByModel() {

        // 数据区域处理逻辑,去除面板数据区域中，多与数据从后台删除的区域
        TemplateModel templateModel = plugin.getTemplateModel();
        // First pass: drops template entries that have no area in the spread model matching both
        // their start position and range.
        Iterator<AreaRangeEntry> iterator = templateModel.getAreaRangeEntries().iterator();
        while (iterator.hasNext()) {
            AreaRangeEntry e = iterator.next();
            PositionInfo spreadPositionInfo = plugin.getSpreadModel().getAreaManager()
                    .findPositionInfo(e.getStartPosition(), e.getAreaRange());
            if (spreadPositionInfo == null) {
                iterator.remove();
            }
        }

        // 补充模板中缺少的数据区域
        plugin.getSpreadModel().getAreaManager().getPostionInfoSet();
        // Second pass: adds a template entry for each spread area that no template entry matches
        // on both range and start position.
        Iterator<PositionInfo> infoIterator = plugin.getSpreadModel().getAreaManager().getPostionInfoSet().iterator();
        while (infoIterator.hasNext()) {
            PositionInfo positionInfo = infoIterator.next();
            String areaRange = positionInfo.getAreaRange();
            String start = positionInfo.getStartPosition();

            iterator = templateModel.getAreaRangeEntries().iterator();
            // Stays true until an entry with the same range and start is found.
            boolean flag = Boolean.TRUE;
            while (iterator.hasNext()) {
                AreaRangeEntry e = iterator.next();
                if (areaRange.equals(e.getAreaRange()) && start.equals(e.getStartPosition())) {
                    flag = Boolean.FALSE;
                    break;
                }
            }
            if (!flag) {
                continue;
            }
            // The new entry is built from the template model and carries only the range and start
            // position.
            AreaRangeEntry areaEntry = getAreaRangeEntryFloat(plugin.getTemplateModel(), getQFilterByModelID(), areaRange, start);
            templateModel.getAreaRangeEntries().add(areaEntry);
        }
        // Both models are cached so later requests see the synchronised areas.
        plugin.cacheSpreadModel();
        plugin.getView().showSuccessNotification("According to the model, the template is synchronized successfully.");
        cacheTemplateModel();
    }

    private AreaRangeEntry getAreaRangeEntryFloat(TemplateModel template, QFilter filterModel, String areaRange, String startPosition) {

        AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
        areaRangeEntry.setAreaRange(areaRange);
        areaRangeEntry.setStartPosition(startPosition);
        return areaRangeEntry;
    }

    protected QFilter getQFilterByModelID() {
        return new QFilter("model", "=", plugin.getTemplateModel().getModelId());
    }

    /**
     * Clears report data before serialising, so only the template structure is stored in the page
     * cache under "template_model".
     */
    protected void cacheTemplateModel() {
        plugin.getTemplateModel().setRptData(null);
        plugin.getPageCache().put("template_model",
                ObjectSerialUtil.toByteSerialized(plugin.getTemplateModel()));
    }

    /**
     * Decompresses the sample JSON and passes its sheets map to sycFormulas.
     */
    public void syncFormulasBySample(String json) {
        String ssjson = JsonSerializerUtil.uncompress(json);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
        sycFormulas((JSONObject) obj.get("sheets"));
    }

    public void sycFormulas(JSONObject sheets) {

        // Maps row key to column key to formula text across all JSON sheets; keys carry no sheet
        // name, so a later sheet's formula at the same position replaces an earlier one, and all
        // land in the first model sheet.
        Table<String, String, Object> resultCells = HashBasedTable.create();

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
            for (Map.Entry<String, Object> row : ((JSONObject)datatable).entrySet()) {
                if (row == null) {
                    continue;
                }
                for (Map.Entry<String, Object> cell : ((JSONObject)row.getValue()).entrySet()) {
                    if (cell == null) {
                        continue;
                    }

                    if (cell.getValue() instanceof JSONObject) {

                        if (((JSONObject) cell.getValue()).containsKey("formula")) {
                            Object formulaObj = ((JSONObject) cell.getValue()).get("formula");
                            // A null formula is not collected, so that position counts as having
                            // no JSON formula in the second pass.
                            if (formulaObj != null) {
                                resultCells.put(row.getKey(), cell.getKey(), formulaObj.toString());
                            }
                        }
                    }
                }
            }
        }
        Map<String, Map<String, Object>> resultRowMap = resultCells.rowMap();
        for (Map.Entry<String, Map<String, Object>> resultRow : resultRowMap.entrySet()) {

            Map<String, Object> resultCVs = resultRowMap.get(resultRow.getKey());
            for (Map.Entry<String, Object> resultCol : resultCVs.entrySet()) {
                Cell cell = getEffectiveSheet().getCell(Integer.parseInt(resultRow.getKey()),
                        Integer.parseInt(resultCol.getKey()));
                String formula = resultCol.getValue().toString();

                // Compares trimmed text: " =A1" and "=A1" match and nothing changes; on a mismatch
                // the untrimmed JSON formula is stored and the old one is logged.
                if (!cell.hasFormula() || !cell.getFormula().trim().equals(formula.trim())) {
                    this.isRepair = true;
                    if (this.stringBuffer != null && isGenerateReport) {
                        String message = String.format(
                                ResManager.loadKDString("单元格%1$s后端公式由%2$s改为%3$s", "MultiViewTemplateProcess_77",
                                        "fi-bcm-formplugin"),
                                ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                                cell.getFormula() == null ? "null" : cell.getFormula(),
                                StringUtils.isNotEmpty(formula) ? formula : "null");
                        this.stringBuffer.append(message).append(";");
                    }
                    cell.setFormula(formula);
                }

            }
        }

        // 模型中与json公式不一致的公式需清除（报表公式除外）
        Table<String, String, String> spreadModeCells = HashBasedTable.create();
        // Second pass walks the model grid from index 0, matching the JSON's numeric keys; since
        // the first pass already copied every JSON formula, the candidates are mostly model
        // formulas with no JSON formula at their position.
        List<List<Cell>> table = getEffectiveSheet().getTable();
        for (int i = 0; i < table.size(); i++) {
            String keyI = Integer.toString(i);
            List<Cell> cellList = table.get(i);
            for (int j = 0; j < cellList.size(); j++) {
                String keyJ = Integer.toString(j);
                Cell cell = cellList.get(j);
                // Any model formula that, after trimming, differs from the JSON formula at the
                // same position becomes a candidate for removal.
                if (cell != null && cell.hasFormula() && (!resultRowMap.containsKey(keyI)
                        || !resultRowMap.get(keyI).containsKey(keyJ)
                        || !resultRowMap.get(keyI).get(keyJ).toString().trim().equals(cell.getFormula().trim()))) {
                    spreadModeCells.put(Integer.toString(i), Integer.toString(j), cell.getFormula());
                }
            }
        }
        Map<String, Map<String, String>> spreadModeMap = spreadModeCells.rowMap();
        for (Map.Entry<String, Map<String, String>> entry : spreadModeMap.entrySet()) {

            String row = entry.getKey();
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> cell : value.entrySet()) {
                // A formula whose lower-cased text contains any entry of
                // RptFormulaUtil.rptformulas is kept; all other candidates are cleared and logged
                // as changed to "null".
                if (cell.getValue() != null && !RptFormulaUtil.rptformulas.stream()
                        .anyMatch(item -> cell.getValue().toLowerCase(Locale.ENGLISH).contains(item))) {
                    this.isRepair = true;
                    Cell cell1 = getEffectiveSheet().getCell(Integer.parseInt(row), Integer.parseInt(cell.getKey()));
                    if (this.stringBuffer != null && isGenerateReport) {
                        String message = String.format(
                                ResManager.loadKDString("单元格%1$s后端公式由%2$s改为%3$s", "MultiViewTemplateProcess_77",
                                        "fi-bcm-formplugin"),
                                ExcelUtils.xy2Pos(cell1.getCol(), cell1.getRow()),
                                cell1.getFormula(), "null");
                        this.stringBuffer.append(message).append(";");
                    }
                    cell1.setFormula(null);
                }
            }
        }
        // Skipped on the SpreadManager path, where there is no plugin cache.
        if (plugin != null) {
            plugin.cacheSpreadModel();
        }
    }

    /**
     * Every check and repair works on sheet 0 of the model's book.
     */
    protected Sheet getEffectiveSheet() {

        return this.sm.getBook().getSheet(0);
    }

    public boolean isOnDataAreaRange(int r, int c) {

        // Turns the position into a one-cell range and asks the plugin for an area overlapping it.
        String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
        PositionInfo p = plugin.getOverlapPosition(area);
        if (p != null) {
            int startXY[] = ExcelUtils.pos2XY(p.getStartPosition());
            // The area's end comes from the second half of its range; bounds are inclusive and
            // pos2XY returns column then row.
            int endXY[] = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);

            // Rechecks containment explicitly, so an overlapping area that does not hold the cell
            // still gives false.
            if (startXY[0] <= c && endXY[0] >= c && startXY[1] <= r && endXY[1] >= r) {
                return true;
            }
        }
        return false;
    }

    public boolean isExtDataAreaRanage(int r, int c) {

        // Same test as isOnDataAreaRange, limited to extended areas, meaning those with extend
        // info.
        String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
        PositionInfo p = plugin.getOverlapPosition(area);
        if (p != null && p.getExtendInfo() != null) {
            int startXY[] = ExcelUtils.pos2XY(p.getStartPosition());
            int endXY[] = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);

            if (startXY[0] <= c && endXY[0] >= c && startXY[1] <= r && endXY[1] >= r) {
                return true;
            }
        }
        return false;
    }

    public void doSyncValueAndMember(String json) {
        String uncompress = JsonSerializerUtil.uncompress(json);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(uncompress);
        JSONObject sheets = (JSONObject) obj.get("sheets");
        // Takes the first sheet in JSON order, which parseObjectOrder keeps; an empty sheets map
        // makes next() throw NoSuchElementException.
        Object firstSheet = sheets.entrySet().iterator().next().getValue();
        // Stays null when the sheet has no data or data table, and then every processed cell gets
        // a null value.
        JSONObject dataJson = null;
        if (firstSheet != null) {
            Object data = ((JSONObject) firstSheet).get("data");
            if (data != null) {
                Object datatable = ((JSONObject) data).get("dataTable");
                if (datatable != null) {
                    dataJson = (JSONObject) datatable;
                }
            }
        }

        List<String> areas = new ArrayList<>(8);
        // Data areas are collected only for dimension-saved templates; with none, every cell in
        // the sheet is processed.
        if (plugin.getTemplateModel().isSaveByDim()) {
            Set<PositionInfo> positionInfoSet = plugin.getSpreadModel().getAreaManager().getPostionInfoSet();
            if (!positionInfoSet.isEmpty()) {
                positionInfoSet.forEach(positionInfo -> areas.add(positionInfo.getAreaRange()));
            }

        }
        JSONObject finalDataJson = dataJson;
        getEffectiveSheet().iteratorCells(cell -> {
            // Cells inside a data area keep their members and values; all others lose their member
            // data and cross_nums entry and take their value from the JSON.
            if (areas.isEmpty() || !SpreadAreaUtil.isInArea(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), areas)) {
                cell.clearMembersOfUserObject();
                if (cell.getUserObject().containsKey("cross_nums")) {
                    cell.removeUserObject("cross_nums");
                }
                cell.setValue(getSpreadJsonCellValue(finalDataJson, cell));
                // Cells outside data areas are marked as not being in the multidimensional data
                // domain.
                cell.setMdDataDomain(false);
            }
        });
        plugin.getView().showSuccessNotification(ResManager.loadKDString("值和维度成员组合同步成功。",
                "MultiViewTemplateProcess_73", "fi-bcm-formplugin"));
        // Caches the model so the reset members and values persist.
        plugin.cacheSpreadModel();

    }

    private Object getSpreadJsonCellValue(JSONObject jsonObject, Cell cell) {
        // A missing data table, row or column yields null, so such a cell's value is cleared.
        Object rowObj = jsonObject == null ? null : jsonObject.get(cell.getRow());
        if (rowObj != null) {
            Object colObj = ((JSONObject) rowObj).get(cell.getCol());
            if (colObj != null) {
                return ((JSONObject) colObj).get("value");
            }
        }
        return null;
    }

}
