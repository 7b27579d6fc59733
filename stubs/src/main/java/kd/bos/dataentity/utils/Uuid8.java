// Stand-in for the platform's Uuid8: a short random id; see HOST.md "Data".
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {
    private Uuid8() {
    }

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
