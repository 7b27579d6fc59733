/*
 * Keeps the sheets of a spread in the order they were added and writes them out as one JSON text.
 * Sheets are reached by index or by iterator. toJSon walks each sheet's cells and writes only
 * those that have a value or a formula, grouped by row and then by column.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;


/** The sheets of a spread. */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<Sheet> sheets = new ArrayList<>();

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public void addSheet(Sheet sheet) {
        sheets.add(sheet);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public int getNumberOfSheets() {
        return sheets.size();
    }

    public Iterator<Sheet> sheetIterator() {
        return sheets.iterator();
    }

    /** The book in the client's spread JSON: {"sheetCount", "sheets": {name: {"name", "rowCount", "columnCount", "data": {"dataTable": {row: {col: {"value", "formula"}}}}}}}. */
    public String toJSon() {
        // Passing true makes each JSON object keep its keys in insertion order, so sheets, rows
        // and cells come out in sheet order.
        JSONObject root = new JSONObject(true);
        root.put("sheetCount", sheets.size());
        JSONObject sheetsJson = new JSONObject(true);
        for (Sheet sheet : sheets) {
            JSONObject sheetJson = new JSONObject(true);
            sheetJson.put("name", sheet.getSheetName());
            // rowCount is the number of rows in the table, and columnCount is the length of the
            // longest row.
            sheetJson.put("rowCount", sheet.getMaxRowCount());
            sheetJson.put("columnCount", sheet.getMaxColumnCount());
            JSONObject dataTable = new JSONObject(true);
            sheet.iteratorCells(cell -> {
                if (cell.getValue() == null && !cell.hasFormula()) {
                    return;
                }
                JSONObject cellJson = new JSONObject(true);
                Object value = cell.getValue();
                // Booleans, numbers and strings keep their type, and any other value becomes its
                // text. A formula cell with no value gets the text "null".
                cellJson.put("value", value instanceof BigDecimal || value instanceof Number || value instanceof Boolean
                        || value instanceof String ? value : String.valueOf(value));
                if (cell.hasFormula()) {
                    cellJson.put("formula", cell.getFormula());
                }
                ((JSONObject) dataTable.computeIfAbsent(String.valueOf(cell.getRow()), k -> new JSONObject(true)))
                        .put(String.valueOf(cell.getCol()), cellJson);
            });
            JSONObject data = new JSONObject(true);
            data.put("dataTable", dataTable);
            sheetJson.put("data", data);
            // Sheets are keyed by name, so a later sheet with the same name overwrites an earlier
            // one, while sheetCount still counts both.
            sheetsJson.put(sheet.getSheetName(), sheetJson);
        }
        root.put("sheets", sheetsJson);
        return root.toJSONString();
    }
}
