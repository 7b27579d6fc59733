package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The stop flags of running merge processes, shared through the common cache: set when a user
 * stops a process, checked by its workers.
 */
public class AbortThreadHelper {

    private static final String KEY_PREFIX = "AbortMergerProcess|";

    private AbortThreadHelper() {
    }

    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        for (Long progressId : progressIds) {
            GlobalCacheServiceHelper.getCommonCache().put(KEY_PREFIX + progressId, Boolean.TRUE);
        }
    }

    public static boolean isAbortMergerProcess(long progressId) {
        return Boolean.TRUE.equals(GlobalCacheServiceHelper.getCommonCache().getIfPresent(KEY_PREFIX + progressId));
    }
}
