/*
 * Reads a model's dimensions from bcm_dimension and the members of member entities whose entity
 * name the caller passes. Most queries filter by model through modelFilter, and dimension lists
 * are ordered by dseq. On top of the lookups by number, id or dseq, several methods fold the rows
 * into maps keyed by number or id. The few writes are updateHide, which saves a dimension's ishide
 * flag, and delectDimensionDefaultValue, which deletes a user's saved default members from
 * bcm_dimdefaultvalue. getDimMemberInfoMap runs one query per requested dimension, using
 * DimensionServiceHelper to pick the member entity for each dimension number.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Queries over the dimensions of a model (bcm_dimension) and their members.
 */
public class QueryDimensionServiceHelper {

    private static final String DIM = "bcm_dimension";
    /**
     * Shared field list for dimension lookups. getDimensionHideDefaultItem reads ishide and
     * defaultmember from it, and getMsgByNumberIgnoreCase reads number.
     */
    private static final String DIM_FIELDS = "id,number,name,shortnumber,dseq,membermodel,fieldmapped,issysdimension,ishide,defaultmember";
    private static final String DEFAULT_ENTITY = "bcm_dimdefaultvalue";

    private static QFilter modelFilter(Object modelId) {
        // Converts the model id, which callers pass as a long, a String or another Object, to a
        // long for the filter.
        return new QFilter("model", "=", LongUtil.toLong(modelId));
    }

    public static DynamicObject getMsgByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne(DIM, DIM_FIELDS, modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static DynamicObject getMsgByNumberIgnoreCase(long modelId, String number) {
        // Matches in Java against every dimension of the model, in dseq order, and returns the
        // first whose number is equal ignoring case. A null number never matches, so the result is
        // null.
        for (DynamicObject dim : getDimensionBaseInfos(modelId)) {
            if (dim.getString("number").equalsIgnoreCase(number)) {
                return dim;
            }
        }
        return null;
    }

    public static String getDimNumberEgnoreCase(String number, long modelId) {
        DynamicObject dim = getMsgByNumberIgnoreCase(modelId, number);
        // Falls back to the number as given when nothing matches. For example, "account" returns
        // "Account" only if a dimension numbered Account exists in the model.
        return dim == null ? number : dim.getString("number");
    }

    public static DynamicObject getMsgByDimId(Object dimId) {
        return QueryServiceHelper.queryOne(DIM, DIM_FIELDS, new QFilter("id", "=", LongUtil.toLong(dimId)).toArray());
    }

    public static String getDimNumberById(Object dimId) {
        DynamicObject dim = getMsgByDimId(dimId);
        // Returns an empty string rather than null when no dimension has that id.
        return dim == null ? "" : dim.getString("number");
    }

    public static String getDimIdByNumber(String number, String modelId) {
        DynamicObject dim = getMsgByNumber(LongUtil.toLong(modelId), number);
        // Returns the id as a string, or an empty string when the model has no dimension with that
        // number.
        return dim == null ? "" : dim.getString("id");
    }

    public static DynamicObject getDMDimByNumber(String number, long modelId, String entity) {
        // The caller names the entity, which must carry model, membermodel and dseq fields.
        return QueryServiceHelper.queryOne(entity, "id,number,name,membermodel,dseq", modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static DynamicObject getDimByDseq(Object dseq, Object modelId) {
        // The dseq is parsed from its string form, so a non-numeric value throws
        // NumberFormatException.
        return QueryServiceHelper.queryOne(DIM, DIM_FIELDS, modelFilter(modelId).and("dseq", "=", Integer.parseInt(dseq.toString())).toArray());
    }

    public static DynamicObjectCollection getDimensionBaseInfos(Object modelId) {
        return QueryServiceHelper.query(DIM, DIM_FIELDS, modelFilter(modelId).toArray(), "dseq");
    }

    public static DynamicObject[] getMoreMsgByNumber(long modelId, Collection<String> numbers) {
        // Loads the dimensions named in numbers as an array in dseq order. Numbers not found are
        // simply absent.
        return BusinessDataServiceHelper.load(DIM, DIM_FIELDS, modelFilter(modelId).and("number", "in", numbers).toArray(), "dseq");
    }

    public static List<DynamicObject> getUserDefineDim(long modelId) {
        // Keeps only dimensions whose issysdimension flag is false, copied into a mutable list.
        return new ArrayList<>(QueryServiceHelper.query(DIM, DIM_FIELDS,
                modelFilter(modelId).and("issysdimension", "=", false).toArray(), "dseq"));
    }

    public static Map<String, Long> getNumberAndDimIDMap(long modelId) {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject dim : getDimensionBaseInfos(modelId)) {
            // If two rows share a number, the one later in dseq order overwrites the earlier.
            map.put(dim.getString("number"), dim.getLong("id"));
        }
        return map;
    }

    public static List<String> getdimensionNums(String modelNumber) {
        List<String> list = new ArrayList<>();
        // Filters through the model reference's number rather than the model id.
        for (DynamicObject dim : QueryServiceHelper.query(DIM, "number", new QFilter("model.number", "=", modelNumber).toArray(), "dseq")) {
            list.add(dim.getString("number"));
        }
        return list;
    }

    public static String getModelNumber(Object modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", LongUtil.toLong(modelId)).toArray());
        return model == null ? "" : model.getString("number");
    }

    /** Dimension id -> (hides its default, default member id). */
    public static Map<Long, Pair<Boolean, String>> getDimensionHideDefaultItem(long modelId) {
        Map<Long, Pair<Boolean, String>> map = new HashMap<>();
        for (DynamicObject dim : getDimensionBaseInfos(modelId)) {
            // Only hidden dimensions get an entry, and the flag in each pair is always TRUE. A
            // dimension without a default member yields "0" as its member id.
            if (dim.getBoolean("ishide")) {
                map.put(dim.getLong("id"), Pair.onePair(Boolean.TRUE, String.valueOf(dim.getLong("defaultmember"))));
            }
        }
        return map;
    }

    public static void updateHide(long modelId, String number, boolean isHide) {
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(DIM, "ishide", modelFilter(modelId).and("number", "=", number).toArray());
        // Nothing is saved when the model has no dimension with that number.
        if (dim != null) {
            dim.set("ishide", isHide);
            SaveServiceHelper.save(new DynamicObject[]{dim});
        }
    }

    /** The default members a user saved for a form: rows with dimension (number) and defaultnumber. */
    public static DynamicObjectCollection getDefaultValue(long modelId, String formId, String permClassId, long userId) {
        QFilter filter = modelFilter(modelId).and("formid", "=", formId).and("user", "=", userId);
        // With no permission class, the saved defaults of every class for that form and user are
        // returned.
        if (permClassId != null) {
            filter.and("permclass", "=", permClassId);
        }
        return QueryServiceHelper.query(DEFAULT_ENTITY, "dimension,defaultnumber,defaultid", filter.toArray());
    }

    public static void delectDimensionDefaultValue(Collection<?> memberIds, String dimNumber, long modelId) {
        List<Object> ids = new ArrayList<>();
        for (Object m : memberIds) {
            // Takes either member rows, contributing their primary key, or raw ids as they are.
            ids.add(m instanceof DynamicObject ? ((DynamicObject) m).getPkValue() : m);
        }
        // Deletes only the defaults saved under this dimension number within the model.
        DeleteServiceHelper.delete(DEFAULT_ENTITY, modelFilter(modelId).and("dimension", "=", dimNumber).and("defaultid", "in", ids).toArray());
    }

    public static DynamicObject getMemMsgById(String id, String entity) {
        return QueryServiceHelper.queryOne(entity, "id,number,name,longnumber,parent,isleaf,level,dseq,storagetype",
                new QFilter("id", "=", LongUtil.toLong(id)).toArray());
    }

    public static DynamicObject getMemberMsgByNumber(long modelId, String number, String entity) {
        return QueryServiceHelper.queryOne(entity, "id,number,name,longnumber,parent,isleaf,level,dseq,storagetype",
                modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static boolean checkInfoInModel(String field, String selector, Object value, String entity, String modelId) {
        // True if any row of the entity in the model has the field equal to the value.
        return QueryServiceHelper.exists(entity, modelFilter(modelId).and(field, "=", value).toArray());
    }

    public static boolean checkIcEnt(long modelId) {
        // True when the intercompany member tree of the model holds any member whose number
        // differs from the INTERCOMPANY dimension number.
        return QueryServiceHelper.exists("bcm_icmembertree", modelFilter(modelId).and("number", "!=", DimTypesEnum.INTERCOMPANY.getNumber()).toArray());
    }

    public static int getMaxDSeq(Object parentId, String entity) {
        int max = 0;
        // Highest dseq among the parent's direct children, or 0 when it has none. For example,
        // children with dseq 1, 4 and 2 give 4.
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", new QFilter("parent", "=", LongUtil.toLong(parentId)).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    public static int getMaxDseq(String modelId) {
        int max = 0;
        // Same maximum over the model's dimensions, or 0 for a model without dimensions.
        for (DynamicObject row : QueryServiceHelper.query(DIM, "dseq", modelFilter(modelId).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /** Id of the root member of a dimension (its number is the dimension's number). */
    public static long getParentId(long modelId, String entity, String dimNumber, String className) {
        // Returns 0 when the entity has no member numbered like the dimension.
        DynamicObject root = QueryServiceHelper.queryOne(entity, "id", modelFilter(modelId).and("number", "=", dimNumber).toArray());
        return root == null ? 0L : root.getLong("id");
    }

    /** Dimension number -> member number -> field -> value, for the fields asked per dimension. */
    public static Map<String, Map<String, Map<String, Object>>> getDimMemberInfoMap(long modelId, Map<String, List<String>> dimFields, boolean byId) {
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : dimFields.entrySet()) {
            // Each dimension number selects its own member entity, so every entry costs one query.
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(entry.getKey());
            // id and number are always fetched because the map key is read from one of them.
            String fields = "id,number," + String.join(",", entry.getValue());
            // A LinkedHashMap keeps members in the order the query returned them.
            Map<String, Map<String, Object>> members = new LinkedHashMap<>();
            QFilter filter = modelFilter(modelId).and("dimension.number", "=", entry.getKey());
            for (DynamicObject m : QueryServiceHelper.query(entity, fields, filter.toArray())) {
                Map<String, Object> info = new HashMap<>();
                for (String f : entry.getValue()) {
                    info.put(f, m.get(f));
                }
                // The key follows byId. For example, a member with id 1001 and number E01 is keyed
                // "1001" or "E01".
                members.put(byId ? m.getString("id") : m.getString("number"), info);
            }
            result.put(entry.getKey(), members);
        }
        return result;
    }

    public static boolean isExitHasOlapData(String memberNumber, String dimNumber, String modelNumber, String entity) {
        // Delegates to OlapServiceHelper.hasData with the model, dimension and member numbers.
        return OlapServiceHelper.hasData(modelNumber, dimNumber, memberNumber);
    }

    /** Member number -> member (id, number, name) of the entity, for the numbers given. */
    public static Map<String, DynamicObject> getMemberMapByNumber(long modelId, List<String> numbers, String entity) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject m : QueryServiceHelper.query(entity, "id,number,name", modelFilter(modelId).and("number", "in", numbers).toArray())) {
            // Numbers with no member in the model get no entry.
            map.put(m.getString("number"), m);
        }
        return map;
    }

    /** The model's dimensions other than the ones given, in order. */
    public static List<DynamicObject> getOthersDim(List<String> numbers, long modelId) {
        // Excludes the given numbers and returns the rest in dseq order as a mutable list.
        return new ArrayList<>(QueryServiceHelper.query(DIM, DIM_FIELDS,
                modelFilter(modelId).and("number", "not in", numbers).toArray(), "dseq"));
    }
}
