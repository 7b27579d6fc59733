// Stand-in for the platform's EntryGrid: shows the model's entry rows; keeps column properties, locked and coloured rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private final Map<Integer, Boolean> rowLocks = new LinkedHashMap<>();
    private final Map<Integer, String> rowBackcolors = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = listeners();
    private final List<PagerClickListener> pagerClickListeners = listeners();
    private final List<EntryGridBindDataListener> bindDataListeners = listeners();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = listeners();

    public EntryGrid() {
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** The rows shown: the model's rows of the entry with this grid's key. */
    public EntryData getEntryData() {
        List<DynamicObject> rows = getModel().getEntryEntity(getKey());
        return new EntryData(rows.toArray(new DynamicObject[0]));
    }

    /** The grid's column controls. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            }
        }
        return edits;
    }

    public Control getControl(String key) {
        for (Control item : getItems()) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>()).put(property, value);
        putClientState("columns", columnProperties);
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        setColumnProperty(fieldKey, "mustInput", mustInput);
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            rowLocks.put(row, lock);
        }
        putClientState("rowLock", rowLocks);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
        putClientState("rowBackcolor", rowBackcolors);
    }

    /** A row becomes the selection and the model's current row of the entry. */
    @Override
    public void selectRows(int[] rows, int focusRow) {
        super.selectRows(rows, focusRow);
        if (focusRow >= 0 && getView() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The user clicks a hyperlink cell (for the host). */
    public void fireHyperLinkClick(int row, String fieldKey) {
        selectRows(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldKey, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** The user turns to a page (for the host). */
    public void firePagerClick(int pageIndex, int pageRows) {
        setPageIndex(pageIndex);
        PagerClickEvent evt = new PagerClickEvent(this, pageIndex, pageRows);
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(evt);
        }
    }

    /** The grid has been filled with the model's rows (for the host, after the data is bound). */
    public void fireEntryGridBindData() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(evt);
        }
    }

    /** The rows as shown (field key -> shown value), each cell packed through the package data listeners. */
    public List<Map<String, Object>> packageData() {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : getEntryData().getDataEntitys()) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (FieldEdit edit : getFieldEdits()) {
                PackageDataEvent evt = new PackageDataEvent(edit, row, row.get(edit.getFieldKey()));
                for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
                    l.accept(evt);
                }
                cells.put(edit.getFieldKey(), evt.getFormatValue());
            }
            shown.add(cells);
        }
        return shown;
    }
}
