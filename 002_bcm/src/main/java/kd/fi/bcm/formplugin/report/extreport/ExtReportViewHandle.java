/*
 * Spread calls are sent to one control, the one named by the spread key. lockExtSourceCols scans
 * the first sheet's areas that have extend info and gathers one lock entry per marked column. It
 * then sends all entries in a single client call.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/** The client side of an extended-data report: its view, the spread control's key and the calls made on the spread. */
public class ExtReportViewHandle {

    private final IClientViewProxy viewProxy;
    private final String spreadKey;
    private final IFormView view;

    public ExtReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view) {
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * The cell values are forwarded unchanged to the control named by spreadKey.
     */
    public void invokeUpdataValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, cellValues);
    }

    /** Locks, in every extended-data area, the columns filled from the external data (their cells carry "ext"). */
    public void lockExtSourceCols(SpreadManager sm) {
        // Without a view proxy nothing can be sent, so the method returns before reading the
        // spread.
        if (viewProxy == null) {
            return;
        }
        // Only the first sheet is examined.
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() == null) {
                continue;
            }
            RangeModel range = new RangeModel(ps.getAreaRange());
            // Columns are the outer loop, so a column needs only its first cell marked "ext" to be
            // locked.
            for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                for (int row = range.getY_start(); row <= range.getY_end(); row++) {
                    if (sheet.getCell(row, col).getUserObject("ext") != null) {
                        Map<String, Object> cell = new HashMap<>(4);
                        // The locked block runs from the area's top row over the whole area
                        // height, one column wide. For an area covering rows 4 to 9 with a marked
                        // cell in column 2, the entry is R=4, C=2, RC=6 and CC=1.
                        cell.put(SpreadProperties.LockCellMethod.R.k(), range.getY_start());
                        cell.put(SpreadProperties.LockCellMethod.C.k(), col);
                        cell.put(SpreadProperties.LockCellMethod.RC.k(), range.getY_end() - range.getY_start() + 1);
                        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                        cells.add(cell);
                        // Stopping at the first marked cell keeps each column to at most one lock
                        // entry.
                        break;
                    }
                }
            }
        }
        // An empty list causes no client call.
        if (!cells.isEmpty()) {
            SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
        }
    }
}
