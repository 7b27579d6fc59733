// Stand-in for the platform's DeleteServiceHelper: removes objects from the in-memory store; see HOST.md "Data".
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Query;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private static final Log LOG = LogFactory.getLog(DeleteServiceHelper.class);

    private DeleteServiceHelper() {
    }

    /** Deletes the objects the filters select and logs their ids; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.run(entity, "id", filters, null, -1)) {
            if (Store.delete(entity, row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            LOG.info("deleted " + entity + ": " + (ids.size() <= 20 ? ids.toString() : ids.subList(0, 20) + " ... (" + ids.size() + " in all)"));
        }
        return ids.size();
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
