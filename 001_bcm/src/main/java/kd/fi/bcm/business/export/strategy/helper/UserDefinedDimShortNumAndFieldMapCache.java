package kd.fi.bcm.business.export.strategy.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The peer-member columns an account export template can hold: one per dimension short number known in
 * any model (column field "dm_" + short number, lower case); read once per export and cleared after it.
 */
public class UserDefinedDimShortNumAndFieldMapCache {

    private static volatile Map<String, String> cache;

    public static Map<String, String> get() {
        Map<String, String> map = cache;
        if (map == null) {
            map = new LinkedHashMap<>();
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "shortnumber", null, "shortnumber")) {
                String shortNumber = dim.getString("shortnumber");
                if (shortNumber != null && !shortNumber.isEmpty()) {
                    map.put(shortNumber, DimShortNumAndFieldMap.toField(shortNumber));
                }
            }
            cache = map;
        }
        return map;
    }

    public static void clear() {
        cache = null;
    }
}
