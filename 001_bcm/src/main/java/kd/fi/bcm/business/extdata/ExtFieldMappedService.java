/*
 * Resolves the stored column names (fieldmapped) for extension field numbers and dimension numbers
 * within one model. Each lookup loads its candidate rows once per instance, caches them in a map
 * keyed by number, and returns a LinkedHashMap in the order of the input array. Extension fields
 * are limited to the children of the bcm_structofextend row whose number is extGroup. Dimensions
 * fall back to a system dimension sign when no mapping is stored.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

public class ExtFieldMappedService {

    private Long modelId;

    private String extGroup;
    /**
     * Both caches are filled on first use and never refreshed, so an instance keeps the data as it
     * stood at its first call.
     */
    private Map<String, String> dimsLoadMap;
    private Map<String, String> colsLoadMap;

    public ExtFieldMappedService(Long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    /**
     * An empty array returns an empty map without querying. A requested number that is not among
     * the group's children maps to null. Collectors.toMap throws if two rows share a number. The
     * parent group is queried again on every call, even when the cache is already filled.
     */
    public Map<String, String> getColsFieldMapped(String cols[]) {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        if (cols.length == 0) {
            return fieldMapped;
        }
        QFilter modelfilter = new QFilter("model", "=", modelId);
        DynamicObject parentObject = getParentObject();
        QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));

        if (colsLoadMap == null) {
            colsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_structofextend", "number, fieldmapped", new QFilter[]{modelfilter, mappedfilter}))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        }
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * Loads the group row by model and extGroup number. Its id serves as the parent filter, and
     * grouptype and isparticipmerge are loaded for other callers.
     */
    public DynamicObject getParentObject() {
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", extGroup);
        return BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
    }

    /**
     * An empty array returns an empty map without querying. Any dimension whose stored mapping is
     * null or empty takes the sign of the SysDimensionEnum entry with the same number instead.
     */
    public Map<String, String> getDimsFieldMapped(String dims[]) {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        if (dims.length == 0) {
            return fieldMapped;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimsLoadMap == null) {
            dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[]{filter}))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        }
        for (int i = 0; i < dims.length; i++) {
            String dim = dims[i];
            String mapped = dimsLoadMap.get(dim);
            if (StringUtils.isEmpty(mapped)) {
                mapped = SysDimensionEnum.getEnumByNumber(dim).getSign();
            }
            fieldMapped.put(dim, mapped);
        }
        return fieldMapped;
    }
}
