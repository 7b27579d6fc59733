package kd.fi.bcm.formplugin.template.multiview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.util.GZIPUtils;

/** Formula helpers of the template pages: telling app formulas from plain Excel ones, and carrying cell formulas into the spread JSON. */
public class TempFormulaUtil {

    private static final String PREFIX = "base64";
    private static final String ORG_FORMULA_COLOR = "#aad4ff";
    private static final String ERROR_COLOR = "#ff9999";

    /** Whether the formula calls no function the Excel client cannot compute (an empty formula counts as plain Excel). */
    public static boolean checkIsOnlyExcel(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return true;
        }
        AtomicBoolean onlyExcel = new AtomicBoolean(true);
        ReportFormulaUtil.isOnlyExcel(FormulaRegister.getExcelNotSupportFormulas(), onlyExcel, ExcelFormulaPaserHelper.parse(formula));
        return onlyExcel.get();
    }

    /** Whether the cell formula holds an application (fetch) formula. */
    public static boolean checkFormulaExits(String formula) {
        return formula != null && !formula.trim().isEmpty() && !checkIsOnlyExcel(formula);
    }

    /** A member of a label or dynamic storage type keeps no data, so no formula may be set on it: the reason, or null. */
    public static String checkDimCombinationForFormula(String dimNumber, String memberNumber, long modelId) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNumber, memberNumber);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.getStorageType() == null) {
            return null;
        }
        if (node.getStorageType() == StorageTypeEnum.LABEL || node.getStorageType() == StorageTypeEnum.DYNAMIC) {
            return String.format(ResManager.loadKDString("成员“%1$s”的存储类型为%2$s，不可填写公式。", "TempFormulaUtil_0", "fi-bcm-formplugin"),
                    memberNumber, node.getStorageType().getName());
        }
        return null;
    }

    public static Map<String, Object> createCellFormula(int row, int col, String formula) {
        Map<String, Object> map = new HashMap<>(3);
        map.put(SpreadProperties.SetFormulaMethod.R.k(), row);
        map.put(SpreadProperties.SetFormulaMethod.C.k(), col);
        map.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        return map;
    }

    /** The Base64 text of a spread JSON marked "base64" (the mark taken off). */
    public static String dealBase64Str(String spreadStr) {
        return spreadStr != null && spreadStr.startsWith(PREFIX) ? spreadStr.substring(PREFIX.length()) : spreadStr;
    }

    private static JSONObject parse(String json) {
        return JSONObject.parseObject(JsonSerializerUtil.uncompress(json), Feature.OrderedField);
    }

    private static String pack(JSONObject root, boolean packed) {
        String text = root.toJSONString();
        return packed ? PREFIX + Base64.getEncoder().encodeToString(GZIPUtils.compress(text)) : text;
    }

    private static JSONObject dataTable(JSONObject root, String sheetName) {
        JSONObject sheets = root.getJSONObject("sheets");
        JSONObject sheet = sheets == null ? null : sheets.getJSONObject(sheetName);
        if (sheet == null) {
            return null;
        }
        JSONObject data = (JSONObject) sheet.computeIfAbsent("data", k -> new JSONObject(true));
        return (JSONObject) data.computeIfAbsent("dataTable", k -> new JSONObject(true));
    }

    private static void putFormula(JSONObject dataTable, int row, int col, String formula) {
        if (formula == null) {
            JSONObject r = dataTable.getJSONObject(String.valueOf(row));
            JSONObject c = r == null ? null : r.getJSONObject(String.valueOf(col));
            if (c != null) {
                c.remove("formula");
            }
            return;
        }
        JSONObject r = (JSONObject) dataTable.computeIfAbsent(String.valueOf(row), k -> new JSONObject(true));
        JSONObject c = (JSONObject) r.computeIfAbsent(String.valueOf(col), k -> new JSONObject(true));
        c.put("formula", formula);
    }

    /** Writes the formulas of the cells into the sheet of the spread JSON (kept in the form it came, plain or "base64"). */
    public static String dealSpreadJson(List<Cell> cells, String sheetName, String json) {
        if (json == null || cells == null || cells.isEmpty()) {
            return json;
        }
        JSONObject root = parse(json);
        JSONObject dataTable = dataTable(root, sheetName);
        if (dataTable == null) {
            return json;
        }
        for (Cell cell : cells) {
            putFormula(dataTable, cell.getRow(), cell.getCol(), cell.getFormula());
        }
        return pack(root, json.startsWith(PREFIX));
    }

    /** Writes the formulas of all formula cells of the model's sheet into the spread JSON. */
    public static String dealSpreadJson(SpreadManager sm, String json) {
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula()) {
                cells.add(cell);
            }
        });
        return dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
    }

    /** Takes the application formulas of the data cells out of the spread JSON (they are kept per cell in the model, not in the layout). */
    public static String removeAccFormula(SpreadManager sm, String json) {
        if (json == null) {
            return null;
        }
        JSONObject root = parse(json);
        return removeFormulas(sm, root) ? pack(root, json.startsWith(PREFIX)) : json;
    }

    /** As removeAccFormula(SpreadManager, String) on a parsed spread JSON (changed in place); the JSON packed ("base64"). */
    public static String removeAccFormula(SpreadManager sm, JSONObject root) {
        removeFormulas(sm, root);
        return pack(root, true);
    }

    private static boolean removeFormulas(SpreadManager sm, JSONObject root) {
        JSONObject dataTable = dataTable(root, sm.getBook().getSheet(0).getSheetName());
        if (dataTable == null) {
            return false;
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain() && checkFormulaExits(cell.getFormula())) {
                putFormula(dataTable, cell.getRow(), cell.getCol(), null);
            }
        });
        return true;
    }

    /** The org's own cell formulas (with those of its parents) put on the template's cells, as row -> col -> formula; null when there are none. */
    public static Table<Integer, Integer, Object> collectFormulas(TemplateModel template, SpreadManager sm, Long orgId) {
        List<Cell> cells = SpecialCalLogic.replaceFormulaFromCell(sm, template.getModelId(), template.getId(), orgId, true);
        if (cells.isEmpty()) {
            return null;
        }
        Table<Integer, Integer, Object> table = HashBasedTable.create();
        for (Cell cell : cells) {
            table.put(cell.getRow(), cell.getCol(), String.valueOf(cell.getFormula()));
        }
        return table;
    }

    /** Applies the formulas of the table to the model and to the spread JSON: "data" (the model serialized) and "spreadjson". */
    public static Map<String, String> dealSpreadManagerAndSpreadJson(Table<Integer, Integer, Object> table, SpreadManager sm, String json) {
        List<Cell> cells = new ArrayList<>(table.size());
        for (Table.Cell<Integer, Integer, Object> e : table.cellSet()) {
            Cell cell = sm.getBook().getSheet(0).getCell(e.getRowKey(), e.getColumnKey());
            String formula = e.getValue() == null || "null".equals(e.getValue().toString()) ? null : e.getValue().toString();
            cell.setFormula(formula);
            cells.add(cell);
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("data", JsonSerializerUtil.toJson(sm));
        result.put("spreadjson", dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json));
        return result;
    }

    private static DynamicObject newCellFormula(long modelId, long templateId, String orgNumber, int cid, Cell cell) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_cellformula");
        dy.set("cell", cid);
        dy.set("formula", cell.getFormula());
        dy.set("orgnumber", orgNumber);
        dy.set("model", modelId);
        dy.set("template", templateId);
        dy.set("coordinate", cell.getRow() + "|" + cell.getCol());
        dy.set("modifier", RequestContext.get().getCurrUserId());
        return dy;
    }

    private static Map<Integer, String> cellFormulas(long modelId, long templateId, String orgNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "=", templateId);
        filter.and("orgnumber", "=", orgNumber);
        Map<Integer, String> result = new HashMap<>(16);
        for (DynamicObject dy : QueryServiceHelper.query("bcm_cellformula", "cell, formula", filter.toArray())) {
            result.put(dy.getInt("cell"), dy.getString("formula"));
        }
        return result;
    }

    /**
     * The cell formulas of an org's copy of the template: "myCellFormulas" (the org's rows for cells whose formula
     * differs from the template's), "cellFormulas" (template rows for formula cells not numbered yet, numbered
     * on from the template's counter "mcid") and "template" (the template entity, its counter moved on).
     */
    public static Map<String, Object> getAllCellFormulas(SpreadManager sm, long templateId, String orgNumber, long modelId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        SpreadManager templateSm = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
        Sheet sheet = sm.getBook().getSheet(0);
        Object mcid = templateSm.getBook().getSheet(0).getUserObject("mcid");
        Object ownMcid = sheet.getUserObject("mcid");
        AtomicInteger counter = new AtomicInteger(Math.max(mcid == null ? 0 : Integer.parseInt(mcid.toString()),
                ownMcid == null ? 0 : Integer.parseInt(ownMcid.toString())));
        Map<Integer, String> baseFormulas = cellFormulas(modelId, templateId, " ");
        List<DynamicObject> myCellFormulas = new ArrayList<>();
        List<DynamicObject> newCellFormulas = new ArrayList<>();
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            Object cid = cell.getUserObject("cid");
            if (cid == null) {
                int id = counter.incrementAndGet();
                cell.setUserObject("cid", id);
                newCellFormulas.add(newCellFormula(modelId, templateId, " ", id, cell));
            } else if (!cell.getFormula().equals(baseFormulas.get(Integer.parseInt(cid.toString())))) {
                myCellFormulas.add(newCellFormula(modelId, templateId, orgNumber, Integer.parseInt(cid.toString()), cell));
            }
        });
        sheet.putUserObject("mcid", counter.get());
        templateSm.getBook().getSheet(0).putUserObject("mcid", counter.get());
        template.set("rptdata", JsonSerializerUtil.toJson(templateSm));
        Map<String, Object> result = new HashMap<>(3);
        result.put("template", template);
        result.put("myCellFormulas", myCellFormulas.toArray(new DynamicObject[0]));
        result.put("cellFormulas", newCellFormulas.toArray(new DynamicObject[0]));
        return result;
    }

    private static void markCells(SpreadManager sm, IClientViewProxy proxy, String spreadKey, Set<Integer> cids, String color) {
        List<Map<String, Object>> colors = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            Object cid = cell.getUserObject("cid");
            if (cid != null && cids.contains(Integer.parseInt(cid.toString()))) {
                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(cell.getRow(), cell.getCol(), 1, 1, color));
            }
        });
        if (!colors.isEmpty()) {
            SpreadClientInvoker.invokeSetCellStyleMethod(proxy, spreadKey, colors);
        }
    }

    /** Colours the cells whose formula the org set for itself. */
    public static void markColor(long modelId, SpreadManager sm, IClientViewProxy proxy, String spreadKey, long templateId, String orgNumber) {
        markCells(sm, proxy, spreadKey, cellFormulas(modelId, templateId, orgNumber).keySet(), ORG_FORMULA_COLOR);
    }

    /** Colours the cells whose formula failed in the data collection of the org, period, year and scenario. */
    public static void markErrorColor(long modelId, SpreadManager sm, IClientViewProxy proxy, String spreadKey, Long templateId, Long orgId,
                                      Long periodId, Long yearId, Long scenarioId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "=", templateId);
        filter.and("org", "=", orgId);
        filter.and("period", "=", periodId);
        filter.and("fy", "=", yearId);
        filter.and("scenario", "=", scenarioId);
        Set<Integer> cids = new HashSet<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_datacollectlog", "cellid", filter.toArray())) {
            cids.add(dy.getInt("cellid"));
        }
        markCells(sm, proxy, spreadKey, cids, ERROR_COLOR);
    }
}
