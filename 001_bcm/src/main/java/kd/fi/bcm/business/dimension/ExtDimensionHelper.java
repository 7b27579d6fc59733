package kd.fi.bcm.business.dimension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Extended dimension groups and their fields: a group is a bcm_structofextend row of the model read by its number,
 * its fields are the group's child rows.
 */
public class ExtDimensionHelper {

    /** The group's bcm_structofextend row (as ExtFieldMappedService.getParentObject reads it), null when the model has none of that number. */
    public static DynamicObject getExtGroupByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,grouptype,isparticipmerge",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** Number -> conversion rate type ("exchange") of the group's fields of a number data type (default, currency, non-currency, percentage). */
    public static Map<String, String> getExtMemberForNumberType(long modelId, String group) {
        Map<String, String> map = new HashMap<>();
        DynamicObject groupObj = getExtGroupByNumber(modelId, group);
        if (groupObj == null) {
            return map;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("parent", "=", groupObj.getLong("id")).and("datatype", "in",
                new String[] {DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex()});
        for (DynamicObject m : QueryServiceHelper.query("bcm_structofextend", "number,exchange", filter.toArray())) {
            map.put(m.getString("number"), m.getString("exchange"));
        }
        return map;
    }

    /** As {@link #getExtMemberForNumberType(long, String)}, limited to the fields among the columns (by number). */
    public static Map<String, String> getExtMemberForNumberType(long modelId, String group, List<String> cols) {
        Map<String, String> map = getExtMemberForNumberType(modelId, group);
        if (cols != null) {
            map.entrySet().removeIf(e -> !cols.contains(e.getKey()));
        }
        return map;
    }
}
