/*
 * Builds, for one spread control of a client view, the parameter map or list that each client
 * command takes, mostly from r, c, rc and cc, with keys taken from SpreadProperties or given as
 * literals. Every instance method goes through invoke, which either sends at once or, when batch
 * is on, queues the method name and parameter in commands. startToInvoke then sends the queue in
 * order and empties it. The static methods take their own proxy and key and always send at once,
 * outside any batch.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Short forms of the commands to the client spread of a view. An instance sends each command at
 * once, or, in batch mode, gathers them and sends them together on {@link #startToInvoke()}.
 */
public class SpreadEasyInvoker {
    private final IClientViewProxy proxy;
    private final String spreadKey;
    /**
     * batch starts as false, so every command is sent at once until setBatch(true) is called.
     */
    private boolean batch;
    /**
     * Each entry is a pair of method name and parameter. Entries are added only while batch is on
     * and removed by startToInvoke.
     */
    private final List<Object[]> commands = new ArrayList<>();

    public SpreadEasyInvoker(IClientViewProxy proxy, String spreadKey) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
    }

    /**
     * Turning batch off neither sends nor drops commands already queued; they stay until
     * startToInvoke runs.
     */
    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    /** Sends the gathered commands in the order they were given. */
    public void startToInvoke() {
        // Every entry was built by invoke, so command[0] is always the method String and
        // command[1] the single parameter.
        for (Object[] command : commands) {
            proxy.invokeControlMethod(spreadKey, (String) command[0], command[1]);
        }
        // Clearing happens only after the loop ends. If a send throws, the queue is kept, and a
        // later startToInvoke sends the earlier commands again.
        commands.clear();
    }

    /**
     * The parameter is queued by reference. A caller's map or list changed after this call but
     * before startToInvoke is sent in its changed state.
     */
    private void invoke(String method, Object param) {
        if (batch) {
            commands.add(new Object[]{method, param});
        } else {
            proxy.invokeControlMethod(spreadKey, method, param);
        }
    }

    /**
     * The four-key range map that lockCell, unlockCell, packedStyleCellMap, setSpan and
     * setF7TypeCell start from. For example, range(2, 3, 1, 4) gives {r=2, c=3, rc=1, cc=4}.
     */
    private static Map<String, Object> range(int r, int c, int rc, int cc) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("r", r);
        map.put("c", c);
        map.put("rc", rc);
        map.put("cc", cc);
        return map;
    }

    /**
     * Keys come from SpreadProperties.UpdataValueMethod, not the literal "r", "c" and "v" used by
     * syncSpreadJsData2SpreadModel. The single cell is sent as a one-element list.
     */
    public void updataValue(int r, int c, Object value) {
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        cell.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        cell.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        invoke("updataValue", Collections.singletonList(cell));
    }

    public void setFormula(int r, int c, String formula) {
        invoke("setFormula", Collections.singletonList(packedFormulaCellMap(r, c, formula)));
    }

    /**
     * The command name comes from SpreadProperties.LockCellMethod.LOACKCELL, while unlockCell uses
     * the literal "unLockCell".
     */
    public void lockCell(int r, int c, int rc, int cc) {
        invoke(SpreadProperties.LockCellMethod.LOACKCELL.k(), Collections.singletonList(range(r, c, rc, cc)));
    }

    /**
     * The list is sent as given, without a copy or check, so each map must already carry the keys
     * the client reads.
     */
    public void lockCell(List<Map<String, Object>> cells) {
        invoke(SpreadProperties.LockCellMethod.LOACKCELL.k(), cells);
    }

    public void unlockCell(int r, int c, int rc, int cc) {
        invoke("unLockCell", Collections.singletonList(range(r, c, rc, cc)));
    }

    public void unlockCell(List<Map<String, Object>> cells) {
        invoke("unLockCell", cells);
    }

    /** A range of cells with a style, as setCellStyle takes it. */
    public Map<String, Object> packedStyleCellMap(int r, int c, int rc, int cc, Map<String, Object> style) {
        // The style map is stored by reference, not copied, so later changes to it show in the
        // result.
        Map<String, Object> map = range(r, c, rc, cc);
        map.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        return map;
    }

    public void setStyle(int r, int c, int rc, int cc, Map<String, Object> style) {
        invoke(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), Collections.singletonList(packedStyleCellMap(r, c, rc, cc, style)));
    }

    /**
     * Each range map is copied before the style key is added, so the caller's maps stay unchanged
     * while all cells share one style map. An empty ranges list sends an empty list.
     */
    public void setStyle(List<Map<String, Object>> ranges, Map<String, Object> style) {
        List<Map<String, Object>> cells = new ArrayList<>(ranges.size());
        for (Map<String, Object> range : ranges) {
            Map<String, Object> cell = new HashMap<>(range);
            cell.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
            cells.add(cell);
        }
        invoke(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), cells);
    }

    public void setSpan(int r, int c, int rc, int cc) {
        invoke(SpreadProperties.SetSpanMethod.SETSPAN.k(), Collections.singletonList(range(r, c, rc, cc)));
    }

    /**
     * selectType and displayStyle are added to the same range map, under the SetF7TypeCellMethod
     * keys.
     */
    public void setF7TypeCell(int r, int c, int rc, int cc, int selectType, int displayStyle) {
        Map<String, Object> cell = range(r, c, rc, cc);
        cell.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        cell.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), displayStyle);
        invoke(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), Collections.singletonList(cell));
    }

    public void setWorksheetOptions(String option, Object value) {
        // Sends a one-entry map, so each call sets exactly one option.
        invoke("setWorksheetOptions", Collections.singletonMap(option, value));
    }

    public void addContextMenuItem(String name, String text, String... hosts) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("name", name);
        item.put("text", text);
        // hosts is stored as an array. With no hosts given, an empty array is sent.
        item.put("hosts", hosts);
        invoke("addContextMenuItem", item);
    }

    /**
     * Every listed item gets the same lock flag, and the enum constant's name() serves as the item
     * name. With no items, an empty list still goes out.
     */
    public void lockAllToolbarItems(boolean lock, SpreadProperties.ToolbarItemNamesEnum... items) {
        List<Map<String, Object>> list = new ArrayList<>(items.length);
        for (SpreadProperties.ToolbarItemNamesEnum item : items) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("name", item.name());
            map.put("isLock", lock);
            list.add(map);
        }
        invoke("lockToolbarItems", list);
    }

    /** Deletes the rows from that row on, as many as given. */
    public void batchDelRow(int row, int count) {
        // A single map is sent rather than a list. For example, batchDelRow(5, 3) sends {index=5,
        // count=3}.
        Map<String, Object> param = new HashMap<>(2);
        param.put("index", row);
        param.put("count", count);
        invoke("delRow", param);
    }

    /** Deletes the columns from that column on, as many as given. */
    public void batchDelCol(int col, int count) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("index", col);
        param.put("count", count);
        invoke("delCol", param);
    }

    public void setFrozenSheet(int row, int col, int trailingRow, int trailingCol, String lineColor, int sheetIndex) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("row", row);
        param.put("col", col);
        param.put("trailingRow", trailingRow);
        param.put("trailingCol", trailingCol);
        param.put("lineColor", lineColor);
        // The sheet index goes under the key "sheet".
        param.put("sheet", sheetIndex);
        invoke("setFrozenSheet", param);
    }

    /**
     * One column per call, sent as a one-element list.
     */
    public void setColumnsWidth(int col, int width) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("c", col);
        param.put("width", width);
        invoke("setColumnsWidth", Collections.singletonList(param));
    }

    /** Makes the cells links that call back the page's method of that name. */
    public void setHyperLinkCellSimple(List<Map<String, Object>> ranges, String callBackMethod) {
        // Each range map is copied and given the callback name under "method", so the caller's
        // maps stay unchanged.
        List<Map<String, Object>> cells = new ArrayList<>(ranges.size());
        for (Map<String, Object> range : ranges) {
            Map<String, Object> cell = new HashMap<>(range);
            cell.put("method", callBackMethod);
            cells.add(cell);
        }
        invoke("setHyperLinkCell", cells);
    }

    /** Sends the values of the data cells of the model to the client, so its sheet shows the model. */
    public void syncSpreadJsData2SpreadModel(SpreadManager sm) {
        // Only sheet 0 of the model's book is read. Each cell that iteratorCells visits becomes an
        // r, c, v map, and all of them travel in one updataValue command. A sheet with no cells
        // sends an empty list.
        List<Map<String, Object>> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            Map<String, Object> v = new HashMap<>(4);
            v.put("r", cell.getRow());
            v.put("c", cell.getCol());
            v.put("v", cell.getValue());
            cells.add(v);
        });
        invoke("updataValue", cells);
    }

    /**
     * Static, so it ignores any instance's batch mode and sends at once through the proxy it is
     * given.
     */
    public static void setColumnVisble(IClientViewProxy proxy, String spreadKey, int[] cols, boolean visible) {
        Map<String, Object> param = new HashMap<>(4);
        param.put(SpreadProperties.SetColumnsVisible.COLS.k(), cols);
        param.put(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
        proxy.invokeControlMethod(spreadKey, SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), param);
    }

    /**
     * The flag uses the VALUE key of SetColumnsVisible, while the row key "rows" and the command
     * "setRowsVisible" are literals.
     */
    public static void setRowsVisble(IClientViewProxy proxy, String spreadKey, int[] rows, boolean visible) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("rows", rows);
        param.put(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
        proxy.invokeControlMethod(spreadKey, "setRowsVisible", param);
    }

    /** A formula cell as the client's setFormula takes it. */
    public static Map<String, Object> packedFormulaCellMap(int r, int c, Object formula) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        map.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        map.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        return map;
    }
}
