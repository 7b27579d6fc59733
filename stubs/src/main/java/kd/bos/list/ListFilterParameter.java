// Stand-in for the platform's ListFilterParameter: the filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        setQFilters(qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters));
        setOrderBy(orderBy);
    }

    private String qFilterText;

    public ListFilterParameter(QFilter filter, String orderBy) {
        super(filter, orderBy);
    }

    /** The filter as its text. */
    public String getQFilter() {
        return qFilterText;
    }

    public void setQFilter(String qFilterText) {
        this.qFilterText = qFilterText;
    }
}
