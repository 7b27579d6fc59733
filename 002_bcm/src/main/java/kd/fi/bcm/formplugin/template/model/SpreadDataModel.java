/*
 * Applies the spread actions the client posts to the page's spread model and tells the plug-in
 * before and after each one. Each action builds a NotifyEvent and asks the before-listeners, which
 * may veto it. It then changes the first sheet of the model the plug-in supplies, caches the model
 * back and fires the after-event. Row and column actions go through adjustSheet, which edits the
 * sheet and then moves the positioned areas by the same offset.
 */
package kd.fi.bcm.formplugin.template.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * The service a view with a spread holds for the spread's actions: it applies what the client
 * posts (values, formulas, selection, rows and columns) to the page's spread model and tells the
 * plug-in's listeners before and after.
 */
public class SpreadDataModel implements ISpreadAction {
    private final AbstractFormPlugin plugin;

    public SpreadDataModel(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null when the plug-in supplies no spread model. Value and formula updates then do nothing,
     * and row or column actions fire their events without changing any model.
     */
    private ISpreadModelSupplier supplier() {
        return plugin instanceof ISpreadModelSupplier ? (ISpreadModelSupplier) plugin : null;
    }

    /**
     * A plug-in that is not a SpreadBasePlugin cannot veto, so the check passes and the action
     * goes ahead.
     */
    private boolean before(NotifyEvent e) {
        return !(plugin instanceof SpreadBasePlugin) || ((SpreadBasePlugin) plugin).fireBeforeEvent(e);
    }

    private void after(NotifyEvent e) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).fireAfterEvent(e);
        }
    }

    /**
     * Client numbers arrive either as numbers or as text. 3.0 gives 3 through intValue and "3"
     * gives 3 through parsing, while null becomes "null", which parseInt rejects with
     * NumberFormatException.
     */
    private static int toInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
    }

    /**
     * The client calls back the page's method that the page named in its request (callback "invokeAction",
     * invokemethod): a public method of the plug-in taking as many arguments as the client hands back.
     */
    public void invokeAction(String methodName, Object[] args) {
        // Runs the first matching public method, inherited ones included, by name and parameter
        // count only. Parameter types are not compared, so a type mismatch surfaces when invoke
        // throws IllegalArgumentException.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the invoked method's own exception. Runtime exceptions are rethrown
                    // as they are, and checked ones are wrapped in IllegalStateException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(methodName, e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no call back " + methodName + " on " + plugin.getClass().getName());
    }

    public void updateValue(SpreadPostDataInfo data) {
        updateCells(data, false);
    }

    public void updateFormula(SpreadPostDataInfo data) {
        updateCells(data, true);
    }

    /**
     * Shared by value and formula updates. Each posted entry names a cell by "r" and "c" and
     * carries its value under "v" or its formula under "f".
     */
    private void updateCells(SpreadPostDataInfo data, boolean formula) {
        ISpreadModelSupplier supplier = supplier();
        if (supplier == null) {
            return;
        }
        SpreadManager sm = supplier.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        List<LinkedHashMap<String, Object>> values = data.getValues();
        ActionName single = formula ? ActionName.UPDATE_FORMULA : ActionName.UPDATE_VALUE;
        ActionName multi = formula ? ActionName.UPDATE_MULFORMULA : ActionName.UPDATE_MULVALUE;
        List<Cell> changed = new ArrayList<>();
        for (Map<String, Object> v : values) {
            Cell cell = sheet.getCell(toInt(v.get("r")), toInt(v.get("c")));
            Object value = formula ? v.get("f") : v.get("v");
            NotifyEvent e = new NotifyEvent(single.name(), cell, value);
            // A vetoed cell is skipped and left out of the changed list, while the remaining cells
            // still go through.
            if (!before(e)) {
                continue;
            }
            // A before-listener can replace the posted value by setting the event's check
            // parameter; otherwise the posted value is used.
            Object newValue = e.getCheckParam() != null ? e.getCheckParam() : value;
            if (formula) {
                cell.setFormula(newValue == null ? null : newValue.toString());
            } else {
                cell.setValue(newValue);
            }
            changed.add(cell);
            // A one-cell post fires its after-event here, and only when the cell was applied. A
            // post of several cells fires one multi-cell event after the loop instead, and an
            // empty post fires none.
            if (values.size() == 1) {
                after(e);
            }
        }
        // Cached even when every cell was vetoed or the post was empty.
        supplier.cacheSpreadModel(sm);
        if (values.size() > 1) {
            after(new NotifyEvent(multi.name(), changed, data));
        }
    }

    /** The client selected cells: the selection is kept for the plug-in, then its listeners hear of it. */
    public void cellSelect(SpreadPostDataInfo data) {
        List<Integer> rows = data.getSelRows();
        List<Integer> cols = data.getSelCols();
        NotifyEvent e = new NotifyEvent(ActionName.CELL_SELECT.name(), data, null);
        if (!before(e)) {
            return;
        }
        // The selector spans from the first listed row and column to the last ones. For example,
        // rows [2,3,4] and columns [1,2] give (2,1) to (4,2). With an empty list the old selector
        // stays, but the after-event still fires.
        if (plugin instanceof SpreadBasePlugin && !rows.isEmpty() && !cols.isEmpty()) {
            ((SpreadBasePlugin) plugin).setSelector(new SpreadSelector(rows.get(0), cols.get(0),
                    rows.get(rows.size() - 1), cols.get(cols.size() - 1)));
        }
        after(e);
    }

    /**
     * This forwarder and the ones below hand the client's call to a SpreadBasePlugin and do
     * nothing for any other plug-in.
     */
    public void doubleClickLockedCell(int row, int col) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).doubleClickLockedCell(row, col);
        }
    }

    public void showFormulaPanel(int row, int col) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).showFormulaPanel(row, col);
        }
    }

    public void zoomChange(java.math.BigDecimal zoom) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).zoomChange(zoom);
        }
    }

    public void spreadF7Click(int row, int col) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).spreadF7Click(row, col);
        }
    }

    public void spreadF7LookUpData(kd.bos.form.spread.LookUpDataArgs args) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).spreadF7LookUpData(args);
        }
    }

    public void setSpreadF7Item(kd.bos.form.spread.F7ItemFillBackArgs arg) {
        if (plugin instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) plugin).setSpreadF7Item(arg);
        }
    }

    public void addRow(SpreadPostDataInfo data) {
        rowCol(data, ActionName.ADD_ROW, 0, RowColExcuteEnum.INSERTROW);
    }

    public void removeRow(SpreadPostDataInfo data) {
        rowCol(data, ActionName.REMOVE_ROW, 0, RowColExcuteEnum.DELETEROW);
    }

    public void addCol(SpreadPostDataInfo data) {
        rowCol(data, ActionName.ADD_COL, 1, RowColExcuteEnum.INSERTCOL);
    }

    public void removeCol(SpreadPostDataInfo data) {
        rowCol(data, ActionName.REMOVE_COL, 1, RowColExcuteEnum.DELETECOL);
    }

    private void rowCol(SpreadPostDataInfo data, ActionName action, int operation, RowColExcuteEnum method) {
        List<Integer> indexes = new ArrayList<>(operation == 0 ? data.getSelRows() : data.getSelCols());
        AskExcuteInfo info = new AskExcuteInfo(operation, method, indexes);
        info.setActionname(action);
        NotifyEvent e = new NotifyEvent(action.name(), info, data);
        // A veto leaves the model untouched and fires no after-event.
        if (!before(e)) {
            return;
        }
        ISpreadModelSupplier supplier = supplier();
        if (supplier != null) {
            adjustSheet(info, supplier.getSpreadModel());
            supplier.cacheSpreadModel(supplier.getSpreadModel());
        }
        after(e);
    }

    /**
     * Inserts or deletes the rows or columns of the operation in the first sheet, and moves the
     * areas of the spread by as many lines.
     */
    public static void adjustSheet(AskExcuteInfo excuteinfo, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        boolean delete = excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW || excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL;
        boolean col = excuteinfo.getOperation() == 1;
        List<Integer> indexes = new ArrayList<>(excuteinfo.getOperationdata());
        if (delete) {
            // Deletions run from the highest index down, so an earlier deletion does not move
            // lines still waiting to be deleted. Deleting rows [2,5] removes 5 and then 2;
            // removing 2 first would shift old row 5 to 4.
            indexes.sort(Comparator.reverseOrder());
        }
        for (Integer index : indexes) {
            // Each single index changes one line and moves the areas by one at that index: -1 for
            // a delete, +1 for an insert.
            apply(sheet, col, delete, index, 1);
            shift(sm, excuteinfo, index, delete ? -1 : 1);
        }
        // Blocks run after the single indexes, in their listed order and unsorted. Deleting a
        // block of rows at 4 with size 3 calls delRow(4) three times and shifts the areas by -3.
        for (AskExcuteInfo.BatchOperationInfo batch : excuteinfo.getBatchOperationData()) {
            apply(sheet, col, delete, batch.getOprtPosition(), batch.getSize());
            shift(sm, excuteinfo, batch.getOprtPosition(), batch.getSize() * (delete ? -1 : 1));
        }
    }

    /**
     * Edits the same index count times, so a block is handled one line at a time; a count of zero
     * or less changes nothing.
     */
    private static void apply(Sheet sheet, boolean col, boolean delete, int index, int count) {
        for (int i = 0; i < count; i++) {
            if (col) {
                if (delete) {
                    sheet.delColumn(index);
                } else {
                    sheet.insertColumn(index);
                }
            } else if (delete) {
                sheet.delRow(index);
            } else {
                sheet.insertRow(index);
            }
        }
    }

    private static void shift(SpreadManager sm, AskExcuteInfo excuteinfo, int position, int offset) {
        // The event carries the position, the operation's direction, the signed offset and the
        // operation's check and undo flags. Each positioned area of the spread then adjusts its
        // own range by it.
        AdjustRangeEvent adjust = new AdjustRangeEvent(position, excuteinfo.getOperation(), offset);
        adjust.setCheck(excuteinfo.isCheck());
        adjust.setUndo(excuteinfo.isUndo());
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            pos.adjustRange(adjust);
        }
    }
}
