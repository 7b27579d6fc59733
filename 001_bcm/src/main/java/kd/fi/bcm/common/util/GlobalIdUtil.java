/*
 * Wraps the database global id generator; the batch methods call it once per id, so a count of 0
 * gives an empty array, and string ids are the long ids as decimal text.
 */
package kd.fi.bcm.common.util;

import kd.bos.db.DB;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
