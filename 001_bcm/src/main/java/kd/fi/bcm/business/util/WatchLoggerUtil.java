package kd.fi.bcm.business.util;

import kd.bos.logging.Log;

/**
 * Debug logging switched on by the system property bcm.debug.
 */
public class WatchLoggerUtil {

    public static boolean isDebug() {
        return Boolean.getBoolean("bcm.debug");
    }

    public static void debug(Log log, String msg) {
        if (isDebug()) {
            log.info(msg);
        }
    }
}
