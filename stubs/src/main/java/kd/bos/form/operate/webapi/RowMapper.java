// Stand-in for the platform's RowMapper: maps one source row (field key -> value) onto a new object of an entity.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RowMapper {
    private final String entityNumber;
    private final Map<String, Object> sourceObj;

    public RowMapper(String entityNumber, Map<String, Object> sourceObj) {
        this.entityNumber = entityNumber;
        this.sourceObj = sourceObj;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }

    /**
     * The new object: plain values as given; a base data field (typed basedata:X in the form registry) given as a map
     * holds the stored object found by its "id" or else its "number".
     */
    public DynamicObject map() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        FormSpec spec = Host.spec(entityNumber);
        for (Map.Entry<String, Object> e : sourceObj.entrySet()) {
            Object value = e.getValue();
            String type = spec.typeOf(e.getKey());
            if (value instanceof Map && type != null && type.startsWith("basedata:")) {
                Map<?, ?> ref = (Map<?, ?>) value;
                String baseEntity = type.substring("basedata:".length());
                if (ref.get("id") != null) {
                    value = BusinessDataServiceHelper.loadSingle(ref.get("id"), baseEntity);
                } else if (ref.get("number") != null) {
                    value = BusinessDataServiceHelper.loadSingle(baseEntity, "id",
                            new QFilter[] {new QFilter("number", "=", ref.get("number"))});
                }
            }
            obj.set(e.getKey(), value);
        }
        return obj;
    }
}
