/*
 * Drives the spread control of the multi-dimensional analysis page from the server. Each public
 * method works out a cell range from the number of column dimensions (header rows on top) and row
 * dimensions (header columns on the left), which AnalyticsSolutionService reads from the view and
 * page cache. It then sends lock, width, freeze, style, value, visibility or insert calls to the
 * client through SearchHelper, SpreadClientInvoker or SpreadEasyInvoker. Methods that change
 * values or insert rows and columns also change the Sheet model, keeping model and client in step.
 * clearNoDataRowCol and restoreNoDataRowCol share the hidden indices through the page cache, so
 * restoring shows something only after a clear on the same page.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/** The spread operations of the multi-dimensional analysis page: header locks, widths, freezing, formats, clearing data. */
public class AnalyticsSheetService {

    /**
     * Width sent for every row header column by setColumnWidth; the columns right of them get
     * DATA_WIDTH.
     */
    private static final int ROW_HEAD_WIDTH = 200;
    private static final int DATA_WIDTH = 120;
    /**
     * Number format that setTwoPoint applies to the whole data area.
     */
    private static final String TWO_POINT_FORMAT = "#,##0.00";
    /**
     * Prefixes, a sign followed by two spaces, that a header cell of a parent member starts with;
     * changeDisplay puts the one found in front of the new text.
     */
    private static final String[] EXPAND_MARKS = {"+  ", "-  "};
    private static final String HEAD_COLOR = "#D9D9D9";
    /**
     * A unit button key is this prefix followed by the power of ten, so "btn_unit4" gives 4 in
     * changeDataUnit.
     */
    private static final String UNIT_KEY_PREFIX = "btn_unit";
    /**
     * Cell user-object keys where changeDataUnit records the unscaled value and the scaled value
     * it showed.
     */
    private static final String UNIT_PLAIN = "unitplainvalue";
    private static final String UNIT_SHOWN = "unitshownvalue";
    /**
     * Page cache keys of the JSON lists of row and column indices hidden by clearNoDataRowCol.
     */
    private static final String HIDDEN_ROWS = "nodatahiddenrows";
    private static final String HIDDEN_COLS = "nodatahiddencols";

    /**
     * volatile so that a thread passing the unlocked null check in getService sees a fully built
     * instance.
     */
    private static volatile AnalyticsSheetService service;

    private AnalyticsSheetService() {
    }

    /**
     * Creates the single instance on first use. The class keeps no instance state, so one instance
     * serves every page.
     */
    public static AnalyticsSheetService getService() {
        if (service == null) {
            synchronized (AnalyticsSheetService.class) {
                // Checked again under the lock, because two threads can both pass the first check
                // before either assigns the field.
                if (service == null) {
                    service = new AnalyticsSheetService();
                }
            }
        }
        return service;
    }

    /**
     * Number of row dimensions, which is also the number of header columns at the left of the
     * sheet.
     */
    private int rowDimSize(IFormView view, IPageCache pageCache) {
        return AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
    }

    /**
     * Number of column dimensions, which is also the number of header rows at the top of the
     * sheet.
     */
    private int colDimSize(IFormView view, IPageCache pageCache) {
        return AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
    }

    /**
     * Ranges here take start row r, start column c, then rc rows and cc columns, as lockSpreadData
     * computes them.
     */
    public void lockTableHead(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc) {
        SearchHelper.lockOrUnlockCell(proxy, spreadKey, true, r, c, rc, cc);
    }

    public void unLockTableHead(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc) {
        SearchHelper.lockOrUnlockCell(proxy, spreadKey, false, r, c, rc, cc);
    }

    public void lockOrUnlockDataCell(IClientViewProxy proxy, String spreadKey, boolean lock, int r, int c, int rc, int cc) {
        SearchHelper.lockOrUnlockCell(proxy, spreadKey, lock, r, c, rc, cc);
    }

    /** Opens the data cells for input once the page dimensions are chosen. */
    public void setDataCellLockStatus(IClientViewProxy proxy, String spreadKey, long modelId, int r, int c, int rc, int cc) {
        SearchHelper.lockOrUnlockCell(proxy, spreadKey, false, r, c, rc, cc);
    }

    public void hideContextMenu(IClientViewProxy proxy, String spreadKey) {
        // The single flag asks the client to hide the context menu items of this spread.
        SpreadClientInvoker.invokeHideContextMenuItems(proxy, spreadKey, MapInitHelper.ofMap("isHide", true));
    }

    /** Freezes the column header rows and the row header columns. */
    public void setFrozen(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
        // Freezes colDimSize rows and rowDimSize columns, so the headers stay in view while
        // scrolling. For example, 2 column dimensions and 3 row dimensions freeze rows 0-1 and
        // columns 0-2.
        invoker.setFrozenSheet(colDimSize(view, pageCache), rowDimSize(view, pageCache), 0, 0, "gray", 0);
    }

    /**
     * Lists the consecutive indices from, from+1, …, from+count-1 and sends them with one width in
     * a single client call; from 3 and count 2 send [3, 4].
     */
    private void setWidth(IClientViewProxy proxy, String spreadKey, int from, int count, int width) {
        // A zero or negative count, such as no row dimensions or a sheet no wider than its
        // headers, sends nothing; a negative count would otherwise fail when sizing the array.
        if (count <= 0) {
            return;
        }
        int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            index[i] = from + i;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("index", index);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(proxy, spreadKey, map);
    }

    /** Widths of the row header columns and of the data columns. */
    public void setColumnWidth(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        int rowDimSize = rowDimSize(view, pageCache);
        setWidth(proxy, spreadKey, 0, rowDimSize, ROW_HEAD_WIDTH);
        // Data columns run from rowDimSize up to the last column. With 3 row dimensions and 10
        // columns, columns 0-2 get 200 and columns 3-9 get 120.
        setWidth(proxy, spreadKey, rowDimSize, sheet.getMaxColumnCount() - rowDimSize, DATA_WIDTH);
    }

    /** Gives the columns inserted after colNumber the data column width. */
    public void setNewColWidth(IClientViewProxy proxy, String spreadKey, int colNumber, int insertCount) {
        // The first new column is colNumber+1, the same place insertSpaceCol starts inserting.
        setWidth(proxy, spreadKey, colNumber + 1, insertCount, DATA_WIDTH);
    }

    /** The name of the data unit 10^unit ("" for yuan itself). */
    public String getUnitName(int unit) {
        // unit is the power of ten: 4 loads the name of 10^4. Any value outside 1-8, including 0,
        // gives an empty name.
        switch (unit) {
            case 1:
                return ResManager.loadKDString("十", "AnalyticsSheetService_1", "fi-bcm-formplugin");
            case 2:
                return ResManager.loadKDString("百", "AnalyticsSheetService_2", "fi-bcm-formplugin");
            case 3:
                return ResManager.loadKDString("千", "AnalyticsSheetService_3", "fi-bcm-formplugin");
            case 4:
                return ResManager.loadKDString("万", "AnalyticsSheetService_4", "fi-bcm-formplugin");
            case 5:
                return ResManager.loadKDString("十万", "AnalyticsSheetService_5", "fi-bcm-formplugin");
            case 6:
                return ResManager.loadKDString("百万", "AnalyticsSheetService_6", "fi-bcm-formplugin");
            case 7:
                return ResManager.loadKDString("千万", "AnalyticsSheetService_7", "fi-bcm-formplugin");
            case 8:
                return ResManager.loadKDString("亿", "AnalyticsSheetService_8", "fi-bcm-formplugin");
            default:
                return "";
        }
    }

    /**
     * Builds the payload of one style call: a list holding one range (start row, start column, row
     * count, column count) and a style map with the single key and value given.
     */
    private Map<String, Object> packedStyle(int r, int c, int rc, int cc, String styleKey, Object value) {
        Map<String, Object> range = new HashMap<>(4);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        List<Map<String, Object>> ranges = new ArrayList<>(1);
        ranges.add(range);
        Map<String, Object> style = new HashMap<>(1);
        style.put(styleKey, value);
        Map<String, Object> features = new HashMap<>(2);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), ranges);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        return features;
    }

    private void setStyle(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc, String styleKey, Object value) {
        // An empty or negative range sends nothing, for instance when setTwoPoint runs on a sheet
        // with no data rows.
        if (rc <= 0 || cc <= 0) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(packedStyle(r, c, rc, cc, styleKey, value));
        SpreadClientInvoker.invokeSetCellStyleMethod(proxy, spreadKey, list);
    }

    /** The style setting giving the cell the text indent ti. */
    public Map<String, Object> packedCellIndentInfo(int r, int c, int ti) {
        // Only builds the payload for one cell and does not send it; sending is left to the
        // caller.
        return packedStyle(r, c, 1, 1, SpreadProperties.SetCellStyleMethod.TI.k(), ti);
    }

    /** Locks the rows inserted with integration source data, over all columns. */
    public void lockInsertIntegrateData(IClientViewProxy proxy, String spreadKey, List<Integer> rows, int srcColCount, int maxCol) {
        // Each inserted row becomes one lock range: that row, from column 0 across maxCol columns.
        List<Map<String, Object>> cells = new ArrayList<>(rows.size());
        for (Integer r : rows) {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.LockCellMethod.R.k(), r);
            cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
            cell.put(SpreadProperties.LockCellMethod.CC.k(), maxCol);
            cells.add(cell);
        }
        // An empty row list sends no lock call.
        if (!cells.isEmpty()) {
            SpreadClientInvoker.invokeLockCellMethod(proxy, spreadKey, cells);
        }
    }

    /** Shows the numbers of the data area with two decimals. */
    public void setTwoPoint(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, int maxRow, int maxCol) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        // The data area starts at row colDimSize and column rowDimSize. With maxRow 20, maxCol 10,
        // 2 column dimensions and 3 row dimensions, that is rows 2-19 by columns 3-9, an 18 by 7
        // range.
        setStyle(proxy, spreadKey, colDimSize, rowDimSize, maxRow - colDimSize, maxCol - rowDimSize,
                SpreadProperties.SetCellStyleMethod.FORMAT.k(), TWO_POINT_FORMAT);
    }

    /** Wraps the text of the column header rows and of the row header columns. */
    public void setTableHeadAutoWordWrap(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        // The first range covers the header rows over every column, the top-left corner included.
        // The second covers the row header columns only below them, so the corner is not styled
        // twice.
        setStyle(proxy, spreadKey, 0, 0, colDimSize, sheet.getMaxColumnCount(), SpreadProperties.SetCellStyleMethod.WW.k(), true);
        setStyle(proxy, spreadKey, colDimSize, 0, sheet.getMaxRowCount() - colDimSize, rowDimSize, SpreadProperties.SetCellStyleMethod.WW.k(), true);
    }

    /** Empties the data area (below the column headers, right of the row headers) in the model and on the client. */
    public void clearDataAreaData(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        List<Map<String, Object>> values = new ArrayList<>();
        for (int r = colDimSize; r < sheet.getMaxRowCount(); r++) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount(); c++) {
                Cell cell = sheet.getCell(r, c);
                // Only cells that hold a value are cleared and reported, so the client gets one
                // batch containing just the changed cells.
                if (cell != null && cell.getValue() != null) {
                    cell.setValue(null);
                    Map<String, Object> value = new HashMap<>(3);
                    value.put(SpreadProperties.UpdataValueMethod.R.k(), r);
                    value.put(SpreadProperties.UpdataValueMethod.C.k(), c);
                    value.put(SpreadProperties.UpdataValueMethod.V.k(), null);
                    values.add(value);
                }
            }
        }
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
        }
    }

    /**
     * A missing cell, a null value, or a value whose text is empty all count as empty.
     */
    private static boolean isEmpty(Cell cell) {
        return cell == null || cell.getValue() == null || "".equals(cell.getValue().toString());
    }

    /** Hides the data rows and columns that hold no value; they are kept in the page cache for restoreNoDataRowCol. */
    public void clearNoDataRowCol(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        List<Integer> rows = new ArrayList<>();
        for (int r = colDimSize; r < sheet.getMaxRowCount(); r++) {
            boolean empty = true;
            // The scan of a row stops at its first non-empty data cell, so a row is hidden only
            // when every data cell in it is empty.
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() && empty; c++) {
                empty = isEmpty(sheet.getCell(r, c));
            }
            if (empty) {
                rows.add(r);
            }
        }
        List<Integer> cols = new ArrayList<>();
        // Columns are scanned on their own over the data rows, so a column can be hidden while
        // rows crossing it stay visible.
        for (int c = rowDimSize; c < sheet.getMaxColumnCount(); c++) {
            boolean empty = true;
            for (int r = colDimSize; r < sheet.getMaxRowCount() && empty; r++) {
                empty = isEmpty(sheet.getCell(r, c));
            }
            if (empty) {
                cols.add(c);
            }
        }
        if (!rows.isEmpty()) {
            SpreadEasyInvoker.setRowsVisble(proxy, spreadKey, toArray(rows), false);
        }
        if (!cols.isEmpty()) {
            SpreadEasyInvoker.setColumnVisble(proxy, spreadKey, toArray(cols), false);
        }
        // Both lists are written even when empty, replacing whatever an earlier clear left, so
        // restore shows exactly what this call hid.
        pageCache.put(HIDDEN_ROWS, SerializationUtils.toJsonString(rows));
        pageCache.put(HIDDEN_COLS, SerializationUtils.toJsonString(cols));
    }

    /** Shows again the rows and columns clearNoDataRowCol hid. */
    @SuppressWarnings("unchecked")
    public void restoreNoDataRowCol(IClientViewProxy proxy, String spreadKey, IPageCache pageCache) {
        // With no cached list (no clear yet, or already restored), that side is skipped.
        String rows = pageCache.get(HIDDEN_ROWS);
        if (rows != null) {
            List<Integer> list = (List<Integer>) SerializationUtils.fromJsonString(rows, List.class);
            if (!list.isEmpty()) {
                SpreadEasyInvoker.setRowsVisble(proxy, spreadKey, toArray(list), true);
            }
            // Removing the key makes a second restore do nothing until the next clear.
            pageCache.remove(HIDDEN_ROWS);
        }
        String cols = pageCache.get(HIDDEN_COLS);
        if (cols != null) {
            List<Integer> list = (List<Integer>) SerializationUtils.fromJsonString(cols, List.class);
            if (!list.isEmpty()) {
                SpreadEasyInvoker.setColumnVisble(proxy, spreadKey, toArray(list), true);
            }
            pageCache.remove(HIDDEN_COLS);
        }
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Elements are read through Number because a list parsed from JSON with List.class
            // does not fix the element type; a Long element would fail a direct Integer unboxing.
            result[i] = ((Number) list.get(i)).intValue();
        }
        return result;
    }

    /**
     * Shows the data cells in the unit of the button (btn_unitN: 10^N yuan) and records N on the sheet ("dataunit").
     * Each scaled cell keeps its plain value and the value shown, so a value still shown is scaled from its plain
     * value again and a value loaded since is taken as plain; the conversion can be repeated after a reload or a
     * display change as after a click.
     */
    public void changeDataUnit(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, String unitKey,
                               Sheet sheet, SpreadManager sm, TemplateModel template, boolean fromClick) {
        // The suffix after the prefix is the power of ten; a suffix that is not an integer throws
        // NumberFormatException.
        int unit = Integer.parseInt(unitKey.substring(UNIT_KEY_PREFIX.length()));
        List<Map<String, Object>> values = new ArrayList<>();
        for (int r = 0; r < sheet.getMaxRowCount(); r++) {
            for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
                Cell cell = sheet.getCell(r, c);
                // Only cells of the data domain that hold a value are converted; header and empty
                // cells are left as they are.
                if (cell == null || !cell.isMdDataDomain() || isEmpty(cell)) {
                    continue;
                }
                BigDecimal value;
                try {
                    value = new BigDecimal(cell.getValue().toString());
                } catch (NumberFormatException e) {
                    continue;
                }
                Object shown = cell.getUserObject(UNIT_SHOWN);
                Object plain = cell.getUserObject(UNIT_PLAIN);
                // The recorded plain value is used only while the cell still shows what this
                // method last set; any other value counts as freshly loaded and plain. Example:
                // plain 123456 at unit 4 shows 12.3456; switching to unit 3, the value still
                // equals the shown one, so the base is 123456 and the cell shows 123.456. If the
                // cell was reloaded with 500, 500 becomes the base.
                BigDecimal base = shown != null && plain != null && new BigDecimal(shown.toString()).compareTo(value) == 0
                        ? new BigDecimal(plain.toString()) : value;
                // movePointLeft divides by 10^unit exactly, without rounding; unit 0 keeps the
                // plain value.
                BigDecimal scaled = base.movePointLeft(unit);
                cell.setUserObject(UNIT_PLAIN, base.toPlainString());
                cell.setUserObject(UNIT_SHOWN, scaled.toPlainString());
                // Only cells whose shown number changes are set and sent to the client.
                if (scaled.compareTo(value) != 0) {
                    cell.setValue(scaled);
                    Map<String, Object> map = new HashMap<>(3);
                    map.put(SpreadProperties.UpdataValueMethod.R.k(), r);
                    map.put(SpreadProperties.UpdataValueMethod.C.k(), c);
                    map.put(SpreadProperties.UpdataValueMethod.V.k(), scaled);
                    values.add(map);
                }
            }
        }
        // The unit is recorded on the sheet even when no cell needed a change.
        sheet.putUserObject("dataunit", unit);
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
        }
    }

    /**
     * Shows the members of the i-th row/column dimension (row dimensions first) in the display of the button:
     * btn_number, btn_numname or (else) the name; the expand mark of a parent member is kept.
     */
    public void changeDisplay(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, String showKey, int index, Sheet sheet) {
        int rowDimSize = rowDimSize(view, pageCache);
        int colDimSize = colDimSize(view, pageCache);
        List<Map<String, Object>> values = new ArrayList<>();
        // An index below rowDimSize is a row dimension: its header column is walked down the data
        // rows. Any other index is a column dimension whose header row is index - rowDimSize,
        // walked across the data columns. With 3 row dimensions, index 4 means header row 1.
        if (index < rowDimSize) {
            for (int r = colDimSize; r < sheet.getMaxRowCount(); r++) {
                changeDisplay(sheet.getCell(r, index), showKey, values);
            }
        } else {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount(); c++) {
                changeDisplay(sheet.getCell(index - rowDimSize, c), showKey, values);
            }
        }
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
        }
    }

    private void changeDisplay(Cell cell, String showKey, List<Map<String, Object>> values) {
        // Cells with no "number" user object are not member cells and are skipped.
        if (cell == null || cell.getUserObject("number") == null || cell.getValue() == null) {
            return;
        }
        String number = cell.getUserObject("number").toString();
        Object memName = cell.getUserObject("memName");
        String name = memName == null ? "" : memName.toString();
        // For member number "A01" and name "Cash": btn_number shows "A01", btn_numname shows "A01
        // Cash", and any other key shows "Cash". A missing name gives an empty name.
        String display = "btn_number".equalsIgnoreCase(showKey) ? number : "btn_numname".equalsIgnoreCase(showKey) ? number + " " + name : name;
        String old = cell.getValue().toString();
        // The first expand mark found on the old text is kept in front of the new text, so a
        // parent member keeps its expand sign.
        for (String mark : EXPAND_MARKS) {
            if (old.startsWith(mark)) {
                display = mark + display;
                break;
            }
        }
        cell.setValue(display);
        Map<String, Object> map = new HashMap<>(3);
        map.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        map.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        map.put(SpreadProperties.UpdataValueMethod.V.k(), display);
        values.add(map);
    }

    /** Inserts count empty columns after colNumber, in the model and on the client; the number inserted. */
    public int insertSpaceCol(IClientViewProxy proxy, String spreadKey, int colNumber, int count, Sheet sheet, int mergeCount, boolean currentCell) {
        List<Integer> cols = new ArrayList<>(count);
        // Inserting at colNumber+1, colNumber+2, … places each new column right after the one
        // before; colNumber 5 and count 2 insert at 6 and then 7. The client gets the same
        // indices, with the neighbouring style copied.
        for (int i = 1; i <= count; i++) {
            sheet.insertColumn(colNumber + i);
            cols.add(colNumber + i);
        }
        if (!cols.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("copyStyle", Boolean.TRUE);
            map.put("data", cols);
            SpreadClientInvoker.invokeInsertCol(proxy, spreadKey, map);
        }
        return count;
    }

    /** Inserts an empty row below rowNumber for each combination of the members (one list per row dimension); the number inserted. */
    public int insertSpaceRow(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, int rowNumber,
                              List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, int maxCol, boolean currentCell) {
        // The row count is the product of the member counts. Two dimensions with 3 and 4 members
        // give 12 rows; no dimensions, or any dimension with no members, give 0 rows.
        int count = dimAndMember.length == 0 ? 0 : 1;
        for (List<IDNumberTreeNode> members : dimAndMember) {
            count *= members.size();
        }
        List<Integer> rows = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            sheet.insertRow(rowNumber + i);
            rows.add(rowNumber + i);
        }
        if (!rows.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("copyStyle", Boolean.TRUE);
            map.put("data", rows);
            SpreadClientInvoker.invokeInsertRow(proxy, spreadKey, map);
        }
        return count;
    }

    /** Colours the column header rows and the row header columns (the column headers centred when center). */
    public void setTableHeadDisplay(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet, boolean center) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        // Colouring is skipped when there are no header rows or the sheet has no columns.
        if (colDimSize > 0 && sheet.getMaxColumnCount() > 0) {
            SearchHelper.setCellBackColor(proxy, spreadKey, 0, 0, colDimSize, sheet.getMaxColumnCount(), HEAD_COLOR, center);
        }
        // The row header columns are coloured only below the column headers, and only when data
        // rows exist there.
        if (rowDimSize > 0 && sheet.getMaxRowCount() > colDimSize) {
            SearchHelper.setCellBackColor(proxy, spreadKey, colDimSize, 0, sheet.getMaxRowCount() - colDimSize, rowDimSize, HEAD_COLOR, false);
        }
    }

    /** Locks the data area; loading the data opens it again when the page dimensions are chosen. */
    public void lockSpreadData(IClientViewProxy proxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet, long modelId) {
        int colDimSize = colDimSize(view, pageCache);
        int rowDimSize = rowDimSize(view, pageCache);
        // Size of the data area. When the sheet holds only headers, rc or cc is not positive and
        // nothing is locked.
        int rc = sheet.getMaxRowCount() - colDimSize;
        int cc = sheet.getMaxColumnCount() - rowDimSize;
        if (rc > 0 && cc > 0) {
            SearchHelper.lockOrUnlockCell(proxy, spreadKey, true, colDimSize, rowDimSize, rc, cc);
        }
    }
}
