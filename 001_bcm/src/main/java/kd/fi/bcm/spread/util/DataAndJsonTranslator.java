package kd.fi.bcm.spread.util;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/** Reads and writes the cells of the client's spread JSON. */
public class DataAndJsonTranslator {

    private static final String PREFIX = "base64";

    /** sheets.{sheetName}.data.dataTable of the spread JSON; an empty object when the sheet has no cells. */
    public static JSONObject getDataTable(JSONObject spreadJson, String sheetName) {
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        JSONObject sheet = sheets == null ? null : sheets.getJSONObject(sheetName);
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        return dataTable == null ? new JSONObject(true) : dataTable;
    }

    /**
     * Writes the values of the sheet's cells that pass the filter into the spread JSON (in the form it
     * came, plain or marked "base64"); a sheet the JSON lacks is told in error.
     */
    public static String updateToJson(Sheet sheet, String json, StringBuilder error, Predicate<Cell> filter) {
        boolean packed = json != null && json.startsWith(PREFIX);
        JSONObject root = JSONObject.parseObject(JsonSerializerUtil.uncompress(json), Feature.OrderedField);
        JSONObject sheets = root.getJSONObject("sheets");
        JSONObject sheetJson = sheets == null ? null : sheets.getJSONObject(sheet.getSheetName());
        if (sheetJson == null) {
            error.append("sheet ").append(sheet.getSheetName()).append(" is not in the spread json. ");
            return json;
        }
        JSONObject data = (JSONObject) sheetJson.computeIfAbsent("data", k -> new JSONObject(true));
        JSONObject dataTable = (JSONObject) data.computeIfAbsent("dataTable", k -> new JSONObject(true));
        sheet.iteratorCells(cell -> {
            if (!filter.test(cell)) {
                return;
            }
            JSONObject row = (JSONObject) dataTable.computeIfAbsent(String.valueOf(cell.getRow()), k -> new JSONObject(true));
            JSONObject cellJson = (JSONObject) row.computeIfAbsent(String.valueOf(cell.getCol()), k -> new JSONObject(true));
            Object value = cell.getValue();
            cellJson.put("value", value == null || value instanceof BigDecimal || value instanceof Number
                    || value instanceof Boolean || value instanceof String ? value : value.toString());
        });
        String text = root.toJSONString();
        return packed ? PREFIX + Base64.getEncoder().encodeToString(GZIPUtils.compress(text)) : text;
    }
}
