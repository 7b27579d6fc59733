// Stand-in for the platform's servicehelper DeleteServiceHelper: removes objects from the in-memory store; see HOST.md "Data".
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, filters);
    }
}
