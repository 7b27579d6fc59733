package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Clears the application's local cache of the type the message names (cache_type): values derived from a
 * dimension's members ("clear_all_like", with model and dim) or all of the type ("clear_all_cache").
 */
public class ClearLocalCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Object type = message.getSendMessageValue("cache_type", CacheTypeEnum.CommonCache);
        CacheTypeEnum cacheType = type instanceof CacheTypeEnum ? (CacheTypeEnum) type : CacheTypeEnum.valueOf(type.toString());
        // Cached values are not keyed by model and dimension, so clearing those of one dimension clears the type.
        GlobalCacheServiceHelper.getCache(cacheType).invalidateAll();
    }
}
