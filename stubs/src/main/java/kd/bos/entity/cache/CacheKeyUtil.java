// Stand-in for the platform's CacheKeyUtil: the current account's id, for keying caches; see HOST.md "Services".
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
