/*
 * Makes a new WatchLogger on each call; unless watch is true, its timings are logged at debug
 * level.
 */
package kd.fi.bcm.common.log;

public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(clazz);
    }

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(watch, clazz);
    }
}
