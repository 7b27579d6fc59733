/*
 * For the model number in the message, clears two caches: the application's template distribution
 * cache through AppCacheServiceHelper, and the common global cache entry whose key is
 * "template_dis_cache_" plus the number.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Drops the cached template distributions of the model the message names (modelNum).
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Object modelNum = message.getSendMessageValue("modelNum", null);
        // Without modelNum, nothing is cleared.
        if (modelNum != null) {
            AppCacheServiceHelper.removeTemplateDispenseCache(modelNum.toString());
            // The key is built by concatenation, so model number M01 gives
            // "template_dis_cache_M01".
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey("template_dis_cache_" + modelNum);
        }
    }
}
