package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Members of a model read once per member entity (named by it or by its dimension number), looked up by
 * number (or by the custom key field), with the fields and filters set per entity.
 */
public class MemberMsgCache {

    private final Long modelId;
    private final Map<String, String> selectFields = new HashMap<>();
    private final Map<String, QFilter> customFilters = new HashMap<>();
    private final Map<String, Map<String, DynamicObject>> members = new HashMap<>();
    private String customKey = "number";

    public MemberMsgCache(Long modelId) {
        this.modelId = modelId;
    }

    public void setSelectfiled(String entity, String fields) {
        selectFields.put(entity, fields);
        members.remove(entity);
    }

    public void addCustomFilter(String entity, QFilter filter) {
        customFilters.put(entity, filter);
        members.remove(entity);
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
        members.clear();
    }

    /** The field of the member with the key, null when there is no such member. */
    public Object getMsg(String entity, String key, String field) {
        Map<String, DynamicObject> byKey = members.computeIfAbsent(entity, e -> {
            String fields = selectFields.getOrDefault(e, "id,number,name");
            if (!("," + fields.replace(" ", "") + ",").contains("," + customKey + ",")) {
                fields = fields + "," + customKey;
            }
            QFilter filter = new QFilter("model", "=", modelId);
            if (customFilters.containsKey(e)) {
                filter.and(customFilters.get(e));
            }
            Map<String, DynamicObject> map = new HashMap<>();
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(e);
            for (DynamicObject m : QueryServiceHelper.query(entityNum == null ? e : entityNum, fields, filter.toArray())) {
                map.put(m.getString(customKey), m);
            }
            return map;
        });
        DynamicObject member = byKey.get(key);
        return member == null ? null : member.get(field);
    }
}
