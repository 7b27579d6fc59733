package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * What a running rule sees: the outline, the common scope (dimension -> member id and number), the
 * running year and period, the run scope and the scale results are rounded to.
 */
public class ComputingContext {

    private final IOutline outline;
    private final Map<String, Pair<Long, String>> scopeItems;
    private final String runtimeFy;
    private final String runtimePeriod;
    private final ScopeInfo runtimeScope;
    private final int scale;

    public ComputingContext(IOutline outline, Map<String, Pair<Long, String>> scopeItems, String runtimeFy,
            String runtimePeriod, ScopeInfo runtimeScope, int scale) {
        this.outline = outline;
        this.scopeItems = scopeItems;
        this.runtimeFy = runtimeFy;
        this.runtimePeriod = runtimePeriod;
        this.runtimeScope = runtimeScope;
        this.scale = scale;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    public String getRuntimeFy() {
        return runtimeFy;
    }

    public String getRuntimePeriod() {
        return runtimePeriod;
    }

    /** The run scope; with a dimension number, only that dimension's part of it. */
    public ScopeInfo getRuntimeScope(String dimNumber) {
        if (dimNumber == null) {
            return runtimeScope;
        }
        List<DimensionFilterItem> items = new ArrayList<>();
        for (DimensionFilterItem item : runtimeScope.getFilters()) {
            if (dimNumber.equals(item.getName())) {
                items.add(item);
            }
        }
        return new ScopeInfo(items);
    }

    /** The value rounded half up to the context's scale. */
    public Object executeRound(BigDecimal value) {
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }
}
