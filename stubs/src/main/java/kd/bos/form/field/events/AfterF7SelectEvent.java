// Stand-in for the platform's AfterF7SelectEvent: the rows picked in a base data field's selection list (or the text typed in it).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, Object inputValue) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValue = inputValue;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null
                : listSelectedRowCollection.get(0);
    }

    public Object getInputValue() {
        return inputValue;
    }
}
