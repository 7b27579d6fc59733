package kd.fi.bcm.business.allinone.service.thread;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The heartbeat of running merge processes: the time each process last reported progress, kept
 * in the common cache while it runs.
 */
public class ProcessStatusHeartBeatChecker {

    private static final String KEY_PREFIX = "MergeProcessHeartBeat|";

    private ProcessStatusHeartBeatChecker() {
    }

    public static void updateHeartBeat(long progressId) {
        GlobalCacheServiceHelper.getCommonCache().put(KEY_PREFIX + progressId, System.currentTimeMillis());
    }

    public static void removeHeartBeat(long progressId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + progressId);
    }

}
