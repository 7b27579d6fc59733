/*
 * Reads templateIds from the message and invalidates the cached template model for each id, after
 * turning the id into a string.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Collection;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Drops the cached models of the templates the message lists (templateIds).
 */
public class TemplateCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // The default is null, so a message without the key is skipped.
        Object ids = message.getSendMessageValue("templateIds", null);
        // Anything that is not a Collection, such as null, an array or a single id, is ignored
        // without error.
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                // String.valueOf turns a Long 12 into "12" and a null element into "null".
                GlobalCacheServiceHelper.invalidateTemplateModel(String.valueOf(id));
            }
        }
    }
}
