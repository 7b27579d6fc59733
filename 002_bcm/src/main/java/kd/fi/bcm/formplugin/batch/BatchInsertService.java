package kd.fi.bcm.formplugin.batch;

import java.util.Collection;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;

/** Inserts many rows into an entry of the view at once: one row per item, the values given by a wrapper. */
public class BatchInsertService<T> {
    private final String entryKey;
    private final String[] fields;

    public BatchInsertService(String entryKey, String[] fields) {
        this.entryKey = entryKey;
        this.fields = fields;
    }

    public int[] batchCreateNewEntryRow(IFormView view, Collection<T> items, IValuesWrapper<T> wrapper) {
        TableValueSetter setter = new TableValueSetter(fields);
        for (T item : items) {
            setter.addRow(wrapper.wrapped(item));
        }
        return view.getModel().batchCreateNewEntryRow(entryKey, setter);
    }
}
