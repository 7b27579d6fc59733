// Stand-in for the platform's DBServiceHelper: ids from the store's one sequence; see HOST.md "Data".
package kd.bos.servicehelper;

import kd.bos.host.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        return Store.nextIds(count);
    }
}
