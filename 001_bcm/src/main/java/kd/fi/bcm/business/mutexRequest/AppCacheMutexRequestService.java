package kd.fi.bcm.business.mutexRequest;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * Mutual exclusion of report editing kept in the application cache: under the page's cache key, each
 * mutex key is held by one user's page ("userId|pageId") at a time.
 */
public class AppCacheMutexRequestService {

    private final IFormView view;
    private final String cacheKey;

    public AppCacheMutexRequestService(IFormView view, String cacheKey) {
        this.view = view;
        this.cacheKey = cacheKey;
    }

    private String lockKey(String mutexKey) {
        return cacheKey + ":" + mutexKey;
    }

    private String holder() {
        return RequestContext.get().getUserId() + "|" + view.getPageId();
    }

    /** Takes the mutex for this page; true when it was free or already this page's. */
    public boolean requestMutex(String mutexKey) {
        if (mutexKey == null) {
            return false;
        }
        synchronized (AppCacheMutexRequestService.class) {
            String current = AppCacheServiceHelper.get(lockKey(mutexKey));
            if (current != null && !current.equals(holder())) {
                return false;
            }
            AppCacheServiceHelper.put(lockKey(mutexKey), holder());
            return true;
        }
    }

    /**
     * Releases the mutex: only when this page holds it (onlyOwn), or whoever holds it (a forced release);
     * true when it is free afterwards.
     */
    public boolean releaseMutexLock(String mutexKey, boolean onlyOwn) {
        if (mutexKey == null) {
            return false;
        }
        synchronized (AppCacheMutexRequestService.class) {
            String current = AppCacheServiceHelper.get(lockKey(mutexKey));
            if (current == null) {
                return true;
            }
            if (onlyOwn && !current.equals(holder())) {
                return false;
            }
            AppCacheServiceHelper.remove(lockKey(mutexKey));
            return true;
        }
    }
}
