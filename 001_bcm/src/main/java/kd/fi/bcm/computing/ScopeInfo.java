package kd.fi.bcm.computing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;

/** The scope a rule runs in: for each dimension, the members it is limited to. */
public class ScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<DimensionFilterItem> filters;

    public ScopeInfo(List<DimensionFilterItem> filters) {
        this.filters = new ArrayList<>(filters);
    }

    public List<DimensionFilterItem> getFilters() {
        return filters;
    }
}
