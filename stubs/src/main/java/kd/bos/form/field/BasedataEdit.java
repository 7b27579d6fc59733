// Stand-in for the platform's BasedataEdit: a base data field; its button opens a selection list (F7) of the base data.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = listeners();
    private final List<AfterF7SelectListener> afterF7SelectListeners = listeners();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = listeners();

    public BasedataEdit() {
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public void setDisplayProp(String displayProp) {
        putClientState("displayProp", displayProp);
    }

    public void setF7MultipleSelect(boolean multipleSelect) {
        putClientState("f7MultipleSelect", multipleSelect);
    }

    public void setF7BatchFill(boolean batchFill) {
        putClientState("f7BatchFill", batchFill);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** Opens the selection list, as a click on the field's button does. */
    public void click() {
        fireF7Click(currentRow());
    }

    /**
     * The user clicks the field's button (for the host; row -1 outside an entry): the before-F7 listeners may
     * cancel or add filters, then the view shows the list of the base data with this field's filters.
     */
    public void fireF7Click(int row) {
        IDataEntityProperty property = getProperty();
        Object value = row < 0 ? getModel().getValue(getFieldKey()) : getModel().getValue(getFieldKey(), row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, value);
        evt.setFormShowParameter(parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter listFilter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
            filters.addAll(qFilters);
            if (evt.getCustomQFilters() != null) {
                filters.addAll(evt.getCustomQFilters());
            }
            listFilter.setQFilters(filters);
        }
        getView().showForm(evt.getFormShowParameter());
    }

    /** Rows were picked in the list (for the host): the field takes them, then the after-F7 listeners hear of it. */
    public void fireF7Selected(int row, ListSelectedRowCollection rows) {
        Object value = isMultiSelect() ? rows.getPrimaryKeyValues()
                : rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        if (row < 0) {
            getModel().setValue(getFieldKey(), value);
        } else {
            getModel().setValue(getFieldKey(), value, row);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows, null);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }

    /** The user types into the field (for the host): the listeners may reduce the rows found; returns them. */
    public List<Object> fireFuzzySearch(String text, List<Object> found) {
        BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, text, found);
        for (BasedataFuzzySearchListener l : new ArrayList<>(fuzzySearchListeners)) {
            l.handleData(evt);
        }
        return evt.getQueryData();
    }

    protected boolean isMultiSelect() {
        return Boolean.TRUE.equals(getClientState().get("f7MultipleSelect"));
    }

    /** Outside an entry -1, else the entry's current row. */
    private int currentRow() {
        IDataEntityProperty property = getProperty();
        if (property != null && property.getParent() instanceof EntryType) {
            return getModel().getEntryCurrentRowIndex(property.getParent().getName());
        }
        return -1;
    }
}
