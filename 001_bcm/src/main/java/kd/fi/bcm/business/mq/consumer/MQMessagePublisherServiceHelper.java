/*
 * Publishes cache-invalidation messages locally instead of through a real queue. Each public
 * method builds an MQMessage of a cache-clear type with its payload map. The private publisher
 * then runs the consumer chosen by MessageConsumerFactory on the calling thread. A ThreadCache
 * entry keyed by the message's formatted text records handled messages, so an identical message on
 * the same thread is skipped.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;

public final class MQMessagePublisherServiceHelper {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(
			MQMessagePublisherServiceHelper.class);
    /**
     * 在本地直接将消息交给对应的消费者处理，同一线程内相同消息只处理一次
     */
    private static void publishMessageAtLoacal(MQMessage msg, boolean isTranscation) {
        // The dedup key is the whole formatted message, so two calls with the same model and
        // dimension in one thread clear the cache once.
        if (ThreadCache.get(msg.genSendMQFormatMessage()) != null) {
            return;
        }
        log.info(String.format("publish-bcm-mq-message{%s}", msg.genSendMQFormatMessage()));
        // The consumer gets no message id, no resend flag and no acker.
        MessageConsumerFactory.getConsumer(msg).onMessage(msg, null, false, null);
        // The mark is set only after the consumer returns, so if it throws, a later identical call
        // runs again.
        ThreadCache.put(msg.genSendMQFormatMessage(), true);
    }

    public static void publishClearDimMemberCache(String modelNum, String dimNum) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        // The arguments are key/value pairs in turn; clear_all_like limits the clear to the given
        // model and dimension.
        msg.setSendMessage(MapInitHelper.ofMap("cache_type", CacheTypeEnum.DimMemberCache, "clear_type",
                "clear_all_like", "model", modelNum, "dim", dimNum));
        publishMessageAtLoacal(msg, false);
    }

    public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("clear_type", "clear_all_cache", "cache_type", cacheType));
        publishMessageAtLoacal(msg, false);

    }

    public static void publishInvalidateTemplateModel(List<String> ids) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("templateIds", ids));
        publishMessageAtLoacal(msg, false);
    }

    public static void publishInvalidateTemplateDispense(String modelNum) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("modelNum", modelNum));
        publishMessageAtLoacal(msg, false);
    }


}
