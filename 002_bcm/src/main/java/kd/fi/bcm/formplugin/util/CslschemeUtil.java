/*
 * Loads, through the cached loader, the bcm_entitymembertree rows of one model with the given
 * number and returns the key set of the resulting id-keyed map.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CslschemeUtil {
    /**
     * 按编码获取模型下组织成员的id集合
     *
     * @return 组织成员id集合
     */
    public static Set<Object> getEntityIds(Long modelId, String entityNum) {
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
                new QFilter[]{new QFilter("number", "=", entityNum), new QFilter("model", "=", modelId)});
        return orgs.keySet();
    }
}
