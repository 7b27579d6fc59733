/*
 * Reads the values of a set of enum items in one query, sorted by their enumvalue field.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The values of enum items (bcm_enumvalue: enumitem, enumvalue).
 */
public class EnumItemServiceHelper {

    /**
     * The values of all the given items come back in one collection, and each row's enumitem field
     * tells which item it belongs to.
     */
    public static DynamicObjectCollection queryEnumValue(Set<Long> enumItemIds) {
        return QueryServiceHelper.query("bcm_enumvalue", "id,enumitem,enumvalue,number,name",
                new QFilter("enumitem", "in", enumItemIds).toArray(), "enumvalue");
    }
}
