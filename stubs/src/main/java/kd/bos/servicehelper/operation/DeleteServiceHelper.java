// Stand-in for the platform's DeleteServiceHelper: removes objects from the in-memory store; see HOST.md "Data".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the objects the filters select; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Query.run(entity, "id", filters, null, -1)) {
            if (Store.delete(entity, row.get("id"))) {
                n++;
            }
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (Store.delete(type.getName(), pk)) {
                n++;
            }
        }
        return n;
    }

    public static int delete(String entity, Object[] pks) {
        return delete(Store.type(entity), pks);
    }
}
