// Stand-in for the platform's AbstractGrid: a grid of rows with its selection and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Container {
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = listeners();
    private final List<CellClickListener> cellClickListeners = listeners();

    public AbstractGrid() {
        putClientState("state", entryState);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState.getState().clear();
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects the row; with focus it also becomes the focused row. */
    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus ? row : entryState.getFocusRow());
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.select(rows, focusRow);
    }

    public void setPageIndex(int pageIndex) {
        entryState.put("pageIndex", pageIndex);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The server-side row click the code asks for: tells the row click listeners. */
    public void entryRowClick(int row) {
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** The user clicks a row (for the host): it becomes the selection, then the listeners hear of it. */
    public void fireRowClick(int row) {
        selectRows(row);
        entryRowClick(row);
    }

    public void fireRowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(evt);
        }
    }

    public void fireCellClick(int row, String fieldKey) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    public void fireCellDoubleClick(int row, String fieldKey) {
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(evt);
        }
    }
}
