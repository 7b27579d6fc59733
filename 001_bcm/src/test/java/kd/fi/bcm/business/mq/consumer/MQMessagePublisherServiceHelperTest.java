/*
 * Checks that publishClearDimMemberCache drops values held by GlobalCacheServiceHelper. The same
 * clear message sent twice in one request clears only once.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

class MQMessagePublisherServiceHelperTest {
    private static Object cached(String value) {
        // Returns the cached node under a fixed key, loading the given value only when the key is
        // absent.
        return GlobalCacheServiceHelper.getOrLoadNode("MQP_key", () -> value);
    }

    @Test
    void clearingADimensionsMemberCacheDropsDerivedValuesOncePerRequestForTheSameMessage() {
        ThreadCache.clear();
        assertEquals("first", cached("first"));
        assertEquals("first", cached("second"));

        MQMessagePublisherServiceHelper.publishClearDimMemberCache("MQP_M", "Account");
        assertEquals("second", cached("second"));

        // The repeat in the same request is skipped, so "third" is not loaded and "second" stays.
        MQMessagePublisherServiceHelper.publishClearDimMemberCache("MQP_M", "Account");
        assertEquals("second", cached("third"));

        // Clearing ThreadCache starts a new request scope, so the same message clears again.
        ThreadCache.clear();
        MQMessagePublisherServiceHelper.publishClearDimMemberCache("MQP_M", "Account");
        assertEquals("fourth", cached("fourth"));
    }
}
