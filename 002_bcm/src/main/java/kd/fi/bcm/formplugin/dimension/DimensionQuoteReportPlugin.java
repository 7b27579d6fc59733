/*
 * Fills a spreadsheet control with one sheet per kind of report reference passed in the form's
 * custom parameters. buildSpreadData runs after new data is created. It deletes sheet 0 and keeps
 * each ReportQuote.REPORT_ITEMS entry whose key is present as a custom parameter. In that order it
 * then adds sheets named by the entry values, writes a styled title row from
 * ReportQuote.REPORT_MAP, and fills the data rows. The title and data steps walk the same
 * LinkedHashMap from sheet index 0, so the nth kept entry goes to index n-1 in both. Each data row
 * is built by one of four set*Cells methods, chosen by the parameter key.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.vo.ReportQuote;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class DimensionQuoteReportPlugin extends AbstractBaseFormPlugin {

    /**
     * Control key of the spread; each SpreadClientInvoker call here targets it.
     */
    private final static String SPREAD_KEY = "spreadap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildSpreadData();
    }

    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    protected void buildSpreadData() {
        // Runs before addSheets, so sheet 0 is removed before the new sheets are added.
        deleteFirstSheet();
        Map<String, String> currentMap = new LinkedHashMap<>(16);
        Map<String, Map<String, List<Map<String, String>>>> reportMap = new LinkedHashMap<>(16);
        // The iteration order of REPORT_ITEMS sets the sheet order, and keys with no custom
        // parameter get no sheet; each kept parameter is cast to a map from section key to its
        // list of rows.
        ReportQuote.REPORT_ITEMS.forEach((k, v) -> {
            if (getView().getFormShowParameter().getCustomParam(k) != null) {
                currentMap.put(k, v);
                Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>) getView().getFormShowParameter().getCustomParam(k);
                reportMap.put(k, map);
            }
        });
        addSheets(currentMap);
        updateSheetsTitleAndStyle(currentMap);
        fillReport(currentMap, reportMap);
    }

    /**
     * cur counts rows across all sections of one type, so rows start at 1 below the title and
     * continue from one section into the next: two view rows and one page row become rows 1 and 2
     * with choose 3, and row 3 with choose 4.
     */
    private void fillReport(Map<String, String> currentMap, Map<String, Map<String, List<Map<String, String>>>> reportMap) {
        int index = 0;
        for (Map.Entry<String, String> entry : currentMap.entrySet()) {
            int cur = 0;
            List<Map<String, Object>> cells = new ArrayList<>();
            for (String key : reportMap.get(entry.getKey()).keySet()) {
                int col = 0;
                // The section key picks the column that gets the dimension value in template rows;
                // col and row share column 6, and any other key leaves 0, which makes
                // setTemplateCells put the dimension in column 0 instead of the row number.
                switch (key) {
                    case "view" :
                        col = 3;
                        break;
                    case "page" :
                        col = 4;
                        break;
                    case "filter" :
                        col = 5;
                        break;
                    case "col" :
                    case "row" :
                        col = 6;
                        break;
                    default:
                        break;
                }

                for (int j = 0; j < reportMap.get(entry.getKey()).get(key).size(); j++) {
                    Map<String, String> report = reportMap.get(entry.getKey()).get(key).get(j);
                    cells.addAll(setCellCol(report, entry.getKey(), cur + 1, col));
                    cur++;
                }
            }
            // When more than 199 cell entries are collected, cells.size() - 199 rows are appended
            // before the values are written; for example, 250 entries append 51 rows.
            if (cells.size() > 199) {
                SpreadClientInvoker.appendRows(getClientViewProxy(), SPREAD_KEY, index, cells.size() - 199);
            }
            // The sheet index follows the same order that updateSheetsTitleAndStyle used for the
            // titles.
            SpreadClientInvoker.updateSheetValue(getClientViewProxy(), SPREAD_KEY, index, cells);
            index++;
        }
    }

    /**
     * Dispatches on the parameter key; an unknown key returns an empty list, and only the template
     * builder uses choose.
     */
    private List<Map<String, Object>> setCellCol(Map<String, String> report, String type, int row, int choose) {
        List<Map<String, Object>> cells = new ArrayList<>();
        if ("reportTemplate".equals(type)) {
            setTemplateCells(report, type, row, choose, cells);
        } else if ("bizRule".equals(type)) {
            setBizRuleCells(report, type, row, cells);
        } else if ("convertDiff".equals(type)) {
            setConvertDiffCells(report, type, row, cells);
        } else if ("convertSetting".equals(type)) {
            setConvertSettingCells(report, type, row, cells);
        }
        return cells;
    }

    private void setConvertSettingCells(Map<String, String> report, String type, int row, List<Map<String, Object>> cells) {
        // One cell per title column of the type: column 0 holds the row number, columns 1 and 2
        // the special and formula names, and any further column gets a cell with no value.
        IntStream.range(0, ReportQuote.REPORT_MAP.get(type).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.UpdataValueMethod.R.k(), row);
            cell.put(SpreadProperties.UpdataValueMethod.C.k(), index);
            switch (index){
                case 0 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), row);
                    break;
                case 1 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("specialName"));
                    break;
                case 2 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("formulaName"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setConvertDiffCells(Map<String, String> report, String type, int row, List<Map<String, Object>> cells) {
        // Columns 0 to 4 hold the row number, number, name, dimension name and formula; a key
        // missing from report gives a null value, and the cell is still sent.
        IntStream.range(0, ReportQuote.REPORT_MAP.get(type).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.UpdataValueMethod.R.k(), row);
            cell.put(SpreadProperties.UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), row);
                    break;
                case 1 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("number"));
                    break;
                case 2 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("name"));
                    break;
                case 3 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("dimensionName"));
                    break;
                case 4 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("formular"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setBizRuleCells(Map<String, String> report, String type, int row, List<Map<String, Object>> cells) {
        // Column 0 is the row number, followed by the member name, rule number, rule name, run
        // status and status; columns past 5 get a cell without a value.
        IntStream.range(0, ReportQuote.REPORT_MAP.get(type).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.UpdataValueMethod.R.k(), row);
            cell.put(SpreadProperties.UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), row);
                    break;
                case 1 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("memberName"));
                    break;
                case 2 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("ruleNumber"));
                    break;
                case 3 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("ruleName"));
                    break;
                case 4 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("ruleRunStatus"));
                    break;
                case 5 :
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("ruleStatus"));
                    break;
                default:
                    break;
            }
            cells.add(cell);
        });
    }

    private void setTemplateCells(Map<String, String> report, String type, int row, int choose, List<Map<String, Object>> cells) {
        // Unlike the other builders, this one drops cells whose value stays null, so only the row
        // number, number, name and the dimension in column choose are written; a choose of 0 to 2
        // overwrites that column.
        IntStream.range(0, ReportQuote.REPORT_MAP.get(type).size()).forEach(index -> {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.UpdataValueMethod.R.k(), row);
            cell.put(SpreadProperties.UpdataValueMethod.C.k(), index);
            switch (index) {
                case 0:
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), row);
                    break;
                case 1:
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("number"));
                    break;
                case 2:
                    cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("name"));
                    break;
                default:
                    break;
            }
            if (index == choose) {
                cell.put(SpreadProperties.UpdataValueMethod.V.k(), report.get("dimension"));
            }
            if (cell.get(SpreadProperties.UpdataValueMethod.V.k()) != null) {
                cells.add(cell);
            }
        });
    }

    /**
     * Writes each type's REPORT_MAP titles into row 0 and then styles that row across as many
     * columns as there are titles.
     */
    private void updateSheetsTitleAndStyle(Map<String, String> currentMap) {
        int index = 0;
        for (Map.Entry<String, String> entry : currentMap.entrySet()) {
            List<Map<String, Object>> cells = new ArrayList<>(16);
            List<String> titles = ReportQuote.REPORT_MAP.get(entry.getKey());
            for (int j = 0; j < titles.size(); j++) {
                Map<String, Object> cell = new HashMap<>(4);
                cell.put(SpreadProperties.UpdataValueMethod.R.k(), 0);
                cell.put(SpreadProperties.UpdataValueMethod.C.k(), j);
                cell.put(SpreadProperties.UpdataValueMethod.V.k(), titles.get(j));
                cells.add(cell);
            }
            SpreadClientInvoker.updateSheetValue(getClientViewProxy(), SPREAD_KEY,
                    index, cells);

            Map<String, Object> backColor = new HashMap<>(2);
            Map<String, Object> styleMap = new HashMap<>(2);
            List<Map<String, Object>> rangeList = new ArrayList<>();
            // The range starts at row 0, column 0, with rc set to 1 and cc to the title count, so
            // five titles style cells 0 to 4 of row 0.
            Map<String, Object> rangeMap = new HashMap<>(4);
            rangeMap.put("r", 0);
            rangeMap.put("c", 0);
            rangeMap.put("rc", 1);
            rangeMap.put("cc", titles.size());
            rangeList.add(rangeMap);
            // Style values as sent: #AAAAAA under bkc, the font string under f, and single-item
            // black and thin lists under bl.
            styleMap.put("bkc", "#AAAAAA");
            styleMap.put("f", " 12pt Arial");
            Map<String, Object> blStyle = new HashMap<>(2);
            blStyle.put("blc", Lists.newArrayList("black"));
            blStyle.put("bls", Lists.newArrayList("thin"));
            styleMap.put("bl", blStyle);
            backColor.put("style", styleMap);
            backColor.put("range", rangeList);
            Map<String, Object> parameters = new HashMap<>(2);
            parameters.put("data", Lists.newArrayList(backColor));
            // si carries the sheet index, the same index used for this sheet's title values.
            parameters.put("si", index);
            SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), SPREAD_KEY, parameters);
            index++;
        }
    }

    private void addSheets(Map<String, String> currentMap) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Sheets are listed in currentMap order, named by the REPORT_ITEMS value, and sent in a
        // single call.
        currentMap.forEach((key, value) -> addSheet(result, value));
        SpreadClientInvoker.invokeAddSheets(getClientViewProxy(), SPREAD_KEY, result);
    }

    private List<Map<String, Object>> addSheet(List<Map<String, Object>> result, String sheetName) {
        // The index is 1-based: the first sheet added gets 1, the second 2.
        int index = result.size() + 1;
        Map<String, Object> map = new HashMap<>(2);
        map.put("index", index);
        map.put("name", sheetName);
        result.add(map);
        return result;
    }

    private void deleteFirstSheet() {
        List<Integer> index = new ArrayList<>();
        // Only the sheet at index 0 is deleted.
        index.add(0);
        SpreadClientInvoker.invokeDeleteSheets(getClientViewProxy(), SPREAD_KEY, index);
    }
}
