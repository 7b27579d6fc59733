/*
 * Keeps the dimension scopes a script is limited to, in first-added order. Adding a dimension
 * already present replaces its members in place, so each dimension number appears once.
 * getScopeAndDimNum and genScopeInfo turn the list into a map by dimension number and into OLAP
 * dimension filters, both keeping that order, which subclasses use as their run scope.
 */
package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * The scope a script runs in: for each dimension number, the members it is limited to, in the order added.
 */
public class ScopeBuilder implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<DimScope> scopes = new ArrayList<>();

    /**
     * Example: adding Entity A, Year FY, then Entity B gives Entity -> [B], Year -> [FY]; the
     * members array is kept as passed, not copied.
     */
    public ScopeBuilder addDimensionScope(String dimNum, String... members) {
        for (DimScope scope : scopes) {
            if (scope.getDimNum().equals(dimNum)) {
                scope.setScope(members);
                return this;
            }
        }
        scopes.add(new DimScope(dimNum, members));
        return this;
    }

    public List<DimScope> getScopes() {
        return scopes;
    }

    public Map<String, String[]> getScopeAndDimNum() {
        Map<String, String[]> map = new LinkedHashMap<>();
        scopes.forEach(s -> map.put(s.getDimNum(), s.getScope()));
        return map;
    }

    public ScopeInfo genScopeInfo() {
        List<DimensionFilterItem> filters = new ArrayList<>(scopes.size());
        // Each scope becomes one filter over its members; an empty scope list gives a ScopeInfo
        // with no filters.
        scopes.forEach(s -> filters.add(new DimensionFilterItem(s.getDimNum(), Arrays.asList(s.getScope()))));
        return new ScopeInfo(filters);
    }

    /** The members one dimension is limited to. */
    public static class DimScope implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String dimNum;
        private String[] scope;

        public DimScope(String dimNum, String[] scope) {
            this.dimNum = dimNum;
            this.scope = scope;
        }

        public String getDimNum() {
            return dimNum;
        }

        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope;
        }
    }
}
