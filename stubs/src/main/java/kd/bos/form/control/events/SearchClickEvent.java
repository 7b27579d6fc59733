// Stand-in for the platform's SearchClickEvent: a filter panel's search with its filter values and filters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues;
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, Map<String, Object> filterValues, FilterParameter filterParameter,
            List<QFilter> fastQFilters) {
        super(source);
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
        this.fastQFilters = fastQFilters;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
