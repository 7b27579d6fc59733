/*
 * Serves queries on extended data models. queryMultiData turns an ExtSQLBuilder into a filter
 * array and a reversed field-name map, then hands both to ExtDataQuryService. The lookup methods
 * use the platform query helpers to read an extended model's fields and dimensions, the data types
 * of a field group, and a model's user-defined dimensions. getColsTypeMapped maps column numbers
 * to data-type indexes, and getFieldsByType then splits those columns into calculable and
 * non-calculable sets. getSqlFilterDims parses a dimension-and-member string into a multimap. The
 * class has no fields, so each call stands alone.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class DataSetExtService {

    /**
     * Every query is limited to the model number and the extended model number before the
     * builder's own filters are added.
     */
    public List<Map<String, Object>> queryMultiData(ExtSQLBuilder sql) {

        String extendEntity = sql.getEntityname();
        String[] fieldList = sql.getSelectField();
        List<Pair<String, String[]>> filters = sql.getFilters();
        String[] orderby = sql.getOrderby();
        QFBuilder qf = new QFBuilder();
        qf.and("modelnumber", "=", sql.getModelnumber());
        qf.and("datamodel", "=", sql.getExtmodelnumber());
        for (Pair<String, String[]> dimFilter : filters) {
            // A filter with one value becomes "=" on that value, and one with several becomes "in"
            // over the whole array. Because p2[0] is read, each filter must carry at least one
            // value.
            String sqlOp = dimFilter.p2.length <= 1 ? "=" : "in";
            qf.and(dimFilter.p1, sqlOp, dimFilter.p2.length <= 1 ? dimFilter.p2[0] : dimFilter.p2);
        }
        Map<String, String> colMaps = sql.getFieldMappedForCols(); // {fi_v11:fi_v11_cn_1}
        Map<String, String> dimMaps = sql.getFieldMappedForDims(); //{dim:/id}
        // Only the dimension map may be null; the column map is used without a check, so it must
        // be present.
        int size = Objects.isNull(dimMaps) ? 0 : dimMaps.size();
        Map<String, String> mapsToCol = new HashMap<>(colMaps.size() + size);
        // Inverts the mapping so it is keyed by the mapped name, as in the trailing example. If
        // two keys share a mapped name, the last one put wins.
        colMaps.entrySet().stream().forEach(s -> {
            String s1 = mapsToCol.put(s.getValue(), s.getKey()); //fi_v11_cn_1 : fi_v11
        });

        // Dimension entries go in after column entries, so when mapped names clash, the
        // dimension's source name replaces the column's.
        if (Objects.nonNull(dimMaps)) {
            dimMaps.entrySet().stream().forEach(s -> {
                String s1 = mapsToCol.put(s.getValue(), s.getKey());
            });
        }
        ExtDataQuryService extservice = new ExtDataQuryService();
        // Group-by, measures and the top count pass through unchanged from the builder.
        return extservice.queryMultiData(extendEntity, fieldList, qf.toArray(), sql.getGroupby(), orderby, sql.getMeasures(), sql.getTop(), mapsToCol);
    }


    /**
     * 查询数据集变量，结果未做缓存。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDataSetVars(Collection<Long> datasetIds) {
        // A null result from the helper is replaced by a new empty map, so callers always get a
        // non-null map.
        Map<String, Object> vars = new DatasetServiceHelper().queryDatasetsVariable(datasetIds);
        if (vars == null) return new HashMap<>();
        return vars;
    }

    /**
     * Splits each comma-separated entry into a short dimension number and a member part. The short
     * number is looked up in shortNumber2Num. When the resulting number is a key of
     * userdefinedims, it is swapped for its mapped value.
     */
    public HashMultimap<String, String> getSqlFilterDims(Map<String, String> shortNumber2Num, String dimAndMembers, Map<String, String> userdefinedims) {
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        if (StringUtils.isEmpty(dimAndMembers)) return dim2MembMap;
        String[] arrays = null;
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        for (String s : dim2MemList) {//统计当前模板上，行/列等维度成员
            arrays = VDmExFormula.splitDimAndMemb(s);
            String left = shortNumber2Num.get(arrays[0]);
            if (userdefinedims.containsKey(left))
                left = userdefinedims.get(left);
            String right = arrays[1];
            // Braces are stripped only when both are present, then members are split on ";". For
            // example, a member part "{m1;m2}" adds m1 and m2 under the resolved dimension, while
            // "m1" adds just m1.
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            List<String> members = Arrays.asList(para.split(";"));
            addMembers(members, dim2MembMap, left);
        }
        return dim2MembMap;
    }

    /**
     * HashMultimap keeps each dimension-member pair once, so a member repeated in the input is
     * stored only once.
     */
    private void addMembers(List<String> members, HashMultimap<String, String> dim2MembMap, String left) {
        for (String member : members) {
            dim2MembMap.put(left, member);
        }
    }

    /**
     * Finds the extended model by cube number and extended model number, then returns the
     * dimension numbers linked to it, one per bcm_extmodeldim row.
     */
    public List<String> getExtMultiDimselects(String cube, String extnumber) {

        QFilter qFilter = new QFilter("model.number", "=", cube).and("number", "=", extnumber);
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number", qFilter.toArray());
        QFBuilder qb = new QFBuilder("extmodelid", "=", (extendsmodel.getLong("id")));
        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim", "id,dimension.number", qb.toArray());

        return extmodeldim.stream().map(s -> s.getString("dimension.number")).collect(Collectors.toList());
    }


    /**
     * Uses the same model lookup as getExtMultiDimselects, but returns the field numbers linked
     * through bcm_extmodelfield.
     */
    public List<String> getExtselects(String cube, String extnumber) {
        QFilter qFilter = new QFilter("model.number", "=", cube).and("number", "=", extnumber);
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number", qFilter.toArray());
        QFBuilder qb = new QFBuilder("extmodelid", "=", (extendsmodel.getLong("id")));
        DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.number", qb.toArray());
        return extmodelfield.stream().map(s -> s.getString("extfield.number")).collect(Collectors.toList());
    }

    public List<Map<String, String>> getExtselects(long extId) {

        // An id of 0, or a model with no field rows, gives the shared immutable empty list; any
        // other result is a new ArrayList. Callers may only add to a non-empty result.
        if (extId == 0) {
            return Collections.emptyList();
        }
        QFBuilder qb = new QFBuilder("extmodelid", "=", extId);
        DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.number,extfield.name", qb.toArray());
        if (extmodelfield == null || extmodelfield.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(16);
        for (DynamicObject dyn : extmodelfield) {
            // Each row becomes its own map with exactly the keys "number" and "name".
            Map<String, String> map = new HashMap<>(4);
            map.put("number", dyn.getString("extfield.number"));
            map.put("name", dyn.getString("extfield.name"));
            list.add(map);
        }
        return list;
    }

    /**
     * 根据字段返回字段类型
     */
    public Map<String, String> getColsTypeMapped(String[] cols, Long modelId, String extGroup) {
        // 根据模型和分组的字段number 获取成员的数据类型
        Map<String, String> fieldMapped = new LinkedHashMap<String, String>(8);
        // Returns column number to data-type index, in the order of cols. An empty array returns
        // before any query runs.
        Map<String, String> colsLoadMap = new HashMap<>(8);
        if (cols.length == 0) {
            return Maps.newLinkedHashMap();
        }
        // 获取数据的信息
        QFilter modelfilter = new QFilter("model", "=", modelId);
        // The field group row is found by model and group number, and its id limits the structure
        // rows to that group's children.
        DynamicObject parentObject = getParentObject(modelId, extGroup);
        QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));
        // Collectors.toMap throws when two rows share a number, so field numbers within one group
        // must be unique.
        colsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_structofextend", "number, fieldmapped,datatype",
                        new QFilter[]{modelfilter, mappedfilter}))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("datatype")));
        // A column with no row in the group still gets an entry, with a null type.
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * 根据类型返回字段
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForTypes, String type) {
        // Type "cal" keeps fields whose type index is DEFAULT, CURRENCY, UNCURRENCY or PROPORTION,
        // "uncal" keeps all others, and any other type gives an empty map. Each kept key takes its
        // value from fieldMappedForCols, which is null when that map lacks the key. Order follows
        // fieldMappedForTypes.
        Map<String, String> canCals = new LinkedHashMap<String, String>(8);
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());
        for (Map.Entry<String, String> s : fieldMappedForTypes.entrySet()) {
            // cal 只取可以参与计算的字段
            if ("cal".equals(type) && caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            // uncal 只取不能参与计算的字段
            } else if ("uncal".equals(type) && !caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            }
        }
        return canCals;
    }

    /**
     * Loads a model's field group row by group number; getColsTypeMapped uses its id as the parent
     * of the group's fields.
     */
    public DynamicObject getParentObject(Long modelId, String extGroup) {
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", extGroup);
        return BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
    }

    /**
     * 获取模型下的自定义维度Number
     */
    public Set<String> getUserDimNumbers ( Long modelId ){
        // Reads only the model's non-system dimensions. The query orders them by dseq, but that
        // order is lost once the numbers are collected into a Set.
        QFilter isSys = new QFilter( "issysdimension","=",false );
        QFilter qModel = new QFilter( "model","=",modelId );
        DynamicObjectCollection userDefines = QueryServiceHelper.query( "bcm_dimension","number,dseq,issysdimension",new QFilter[]{qModel,isSys},"dseq" );
        // A null collection gives a new empty set.
        if (Objects.isNull( userDefines )) return new HashSet<>( 0 );
        return userDefines.stream().map( s -> s.getString( "number" ) ).collect( Collectors.toSet() );
    }

}
