// Stand-in for the platform's BeforeF7SelectEvent: the field, row and list parameter of a selection list about to open; filters may be added, the opening cancelled.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final Object originalValue;
    private FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, Object originalValue) {
        super(source);
        this.row = row;
        this.originalValue = originalValue;
    }

    /** The property of the field (the source) being selected for. */
    public IDataEntityProperty getProperty() {
        return ((FieldEdit) getSource()).getProperty();
    }

    public int getRow() {
        return row;
    }

    /** The field's value before the selection. */
    public Object getOriginalValue() {
        return originalValue;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        if (customQFilters == null) {
            customQFilters = new ArrayList<>();
        }
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
