package kd.fi.bcm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CreateCopyNameUtil {

    /** "name_copy", or "name_copy1", "name_copy2", ... : the first one no record of the entity within the filter has. */
    public static String createCopyName(String name, String suffix, String entity, QFBuilder filter) {
        String base = name + "_" + suffix;
        String candidate = base;
        for (int i = 1; exists(entity, filter, candidate); i++) {
            candidate = base + i;
        }
        return candidate;
    }

    private static boolean exists(String entity, QFBuilder filter, String name) {
        QFilter[] filters = new QFBuilder().add(filter.toList()).add("name", "=", name).toArray();
        return QueryServiceHelper.exists(entity, filters);
    }
}
