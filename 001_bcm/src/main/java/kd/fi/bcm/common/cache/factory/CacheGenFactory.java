/*
 * Hands out the common cache, delegating straight to GlobalCacheServiceHelper and keeping no state
 * of its own.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;

public class CacheGenFactory {

    public static ICache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
