/*
 * A test helper that builds a row of the entity, sets its fields from alternating name and value
 * arguments, then saves the row and returns it.
 */
package kd.fi.bcm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Shared test data: stored rows. */
public final class Fixtures {
    private Fixtures() {
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues must hold pairs with the names at even indexes; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
