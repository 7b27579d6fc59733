/*
 * Holds one copy or clear of cube data as three ordered maps of dimension scopes, keyed by type
 * "0", "1" and "2", together with its run status, remark, storage type and resolved member
 * numbers. The record constructor reads the header fields, parses resolveparams from JSON into
 * sets of strings, then groups the entryentity rows by type and dimension into DimensionScope
 * objects. toDy goes the other way: it writes the header, the resolved members as JSON and each
 * scope's rows, stamping every row with its type. initSchemeDetails relies on the model
 * constructor having created the three per-type maps first.
 */
package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * A copy or clear of a model's cube data (bcm_modelolap_record): the member scopes per dimension under
 * "0" (copy source), "1" (copy target) and "2" (clear), the resolved member numbers it runs with, and its
 * run status and remark. Detail rows (entryentity) hold type, dimension, dimensionmember and scope.
 */
public class ModelOlapScheme extends AbstractScheme {

    private static final long serialVersionUID = 1L;
    /**
     * The order of this array fixes the order in which types are both read and written back.
     */
    private static final String[] TYPES = {"0", "1", "2"};
    private String status;
    private String remark;
    private String storagetype;
    /**
     * Maps a dimension key, as parsed from JSON, to the member numbers the run uses; it stays
     * empty unless read from a record or set.
     */
    private Map<String, Set<String>> resolveParams = new HashMap<>();

    public ModelOlapScheme(long model) {
        super(model, null, null, false, null);
        // LinkedHashMap keeps the type order and the dimension insertion order, so toDy writes
        // rows in the same order they were grouped.
        Map<String, Map<Dimension, DimensionScope>> details = new LinkedHashMap<>();
        for (String type : TYPES) {
            details.put(type, new LinkedHashMap<>());
        }
        this.schemeDetails = details;
    }

    public ModelOlapScheme(long model, DynamicObject record) {
        // this(model) must run first: it creates the three empty type maps that initSchemeDetails
        // puts into, otherwise get(type) would return null.
        this(model);
        setNumber(record.getString("number"));
        this.status = record.getString("status");
        this.remark = record.getString("remark");
        this.storagetype = record.getString("storagetype");
        String params = record.getString("resolveparams");
        // A null or empty resolveparams leaves the map empty. Each JSON value is re-serialized and
        // parsed as a string array, so {"Entity":["A","B","A"]} becomes Entity -> {A, B}, with
        // duplicates collapsed.
        if (params != null && !params.isEmpty()) {
            JSON.parseObject(params).forEach((k, v) -> resolveParams.put(k, new java.util.HashSet<>(JSON.parseArray(JSON.toJSONString(v), String.class))));
        }
        initSchemeDetails(record.getDynamicObjectCollection("entryentity"));
    }

    @Override
    public Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return schemeDetails;
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        SchemeContext context = new SchemeContext(getModel());
        for (String type : TYPES) {
            Map<Long, List<DynamicObject>> byDimension = new LinkedHashMap<>();
            for (DynamicObject row : schemedetailDys) {
                // Rows whose type is not one of the three are never grouped and so are dropped;
                // rows of one dimension within a type share a list in row order.
                if (type.equals(row.getString("type"))) {
                    byDimension.computeIfAbsent(transformDimid(row, "dimension"), k -> new ArrayList<>()).add(row);
                }
            }
            byDimension.forEach((dimId, rows) -> {
                Dimension dim = context.getDimensionById(dimId);
                // A dimension id the context doesn't know, such as 0 from an empty reference, is
                // skipped together with all its rows.
                if (dim != null) {
                    getSchemeDetails().get(type).put(dim, new DimensionScope(String.valueOf(getModel()), dim, rows));
                }
            });
        }
    }

    public DynamicObject toDy() {
        return toDy(null);
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_modelolap_record");
        dy.set("model", getModel());
        dy.set("number", getNumber());
        dy.set("status", status);
        dy.set("remark", remark);
        dy.set("storagetype", storagetype);
        // The modification date is the time of each conversion, not a value kept from the loaded
        // record.
        dy.set("modifydate", TimeServiceHelper.now());
        dy.set("resolveparams", JSON.toJSONString(resolveParams));
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        getSchemeDetails().forEach((type, scopes) -> scopes.forEach((dim, ds) -> {
            if (ds != null) {
                // All scopes append to the same row collection, so the size before getDys marks
                // where this scope's rows start; with 3 rows present and 2 added, only rows 3 and
                // 4 get this type.
                int from = rows.size();
                ds.getDys(rows);
                for (int i = from; i < rows.size(); i++) {
                    rows.get(i).set("type", type);
                }
            }
        }));
        return dy;
    }

    public void setResolveParams(Map<String, Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    /** The members it runs on, one dimension a line: "dimension: members". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Line order follows the HashMap iteration of resolveParams; an empty map gives an empty
        // string.
        resolveParams.forEach((dim, members) -> sb.append(dim).append(": ").append(String.join(",", members)).append('\n'));
        return sb.toString();
    }
}
