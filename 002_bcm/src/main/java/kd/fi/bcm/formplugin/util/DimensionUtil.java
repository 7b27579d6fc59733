package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/** Look-ups on a model's dimensions and their members. */
public class DimensionUtil {

    private static final String USER_DEFINED_TREE = "bcm_userdefinedmembertree";

    private DimensionUtil() {
    }

    /** The member entity of the dimension of that number; user-defined dimensions share one. */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
    }

    public static boolean isUserDefinedDim(String dimNumber) {
        return USER_DEFINED_TREE.equals(getDimMembEntityNumByDimNum(dimNumber));
    }

    /** The members of those ids, in the order of the dimension's tree. */
    public static List<DynamicObject> getOrderedMembers(Object modelId, String entityNumber, Set<Long> ids) {
        DynamicObjectCollection members = QueryServiceHelper.query(entityNumber, "*",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("id", "in", ids)}, "dseq");
        return new ArrayList<>(members);
    }

    /** The values of one field by those of another, over the rows of the model in that entity. */
    public static Map<Object, Object> getDimMap(String entityNumber, String keyField, String valueField, Object modelId) {
        Map<Object, Object> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, keyField + "," + valueField,
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))})) {
            map.put(row.get(keyField), row.get(valueField));
        }
        return map;
    }

    /** The model's dimension numbers by their lower case. */
    public static Map<String, String> getDimIgnoreCaseMapByModelId(Object modelId) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))})) {
            map.put(dim.getString("number").toLowerCase(java.util.Locale.ENGLISH), dim.getString("number"));
        }
        return map;
    }

    /** The id of the row of that number of the model in the entity, 0 when there is none. */
    public static long getIdByNum(String entityNumber, Object modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entityNumber, "id",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }

    /** The base currency member of each organisation in the year and period. */
    public static Map<Long, DynamicObject> getCurrencyDynasByModelId(Long modelId, Collection<Long> orgIds, Object yearId, Object periodId) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
            if (currency != null) {
                map.put(orgId, currency);
            }
        }
        return map;
    }

    /**
     * The currency the report of the organisation is in: the chosen currency member, or, for the
     * members that stand for it (EC, DC), the organisation's base currency in the year and period.
     */
    public static Object getOrgCurrency(DynamicObject currency, Long orgId, Long yearId, Long periodId) {
        String number = currency == null ? "" : currency.getString("number");
        if (currency == null || "EC".equals(number) || "DC".equals(number)) {
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
            return orgCurrency == null ? 0L : orgCurrency.getLong("id");
        }
        return currency.getLong("id");
    }
    /** Whether a model may take one more user-defined dimension: it has fewer than 6. */
    public static boolean isViable(String modelId) {
        return QueryServiceHelper.query("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                new QFilter("membermodel", "=", USER_DEFINED_TREE)}).size() < 6;
    }

    /** The first data column (dim1, dim2, ...) no dimension of the model is mapped to yet. */
    public static String getMappedSeq(String modelId) {
        Set<String> used = new HashSet<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "fieldmapped", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))})) {
            used.add(dim.getString("fieldmapped"));
        }
        int seq = 1;
        while (used.contains("dim" + seq)) {
            seq++;
        }
        return "dim" + seq;
    }

    /** Whether the member tree of that entity is large enough to load only its first two levels and the rest on expanding. */
    public static boolean isExpand2SecondLevel(String memberEntity) {
        return "bcm_entitymembertree".equals(memberEntity) || "bcm_accountmembertree".equals(memberEntity);
    }
}
