// Stand-in for the platform's BaseDataCustomControllerEvent: a list or base data field asking extensions for extra filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilters(QFilter[] filters) {
        qfilters.addAll(Arrays.asList(filters));
    }
}
