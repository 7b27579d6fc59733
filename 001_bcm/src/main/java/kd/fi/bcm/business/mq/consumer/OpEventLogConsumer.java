/*
 * Stores a received operation log: it reads the message's value map, sets each entry on a new
 * bos_log_operation object as a field and its value, and saves the object. Nothing is saved for a
 * null or empty map, and the acker, id and resend arguments are ignored.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Saves the operation log the message carries (its values by field) as a row of bos_log_operation.
 */
public class OpEventLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> values = message.getSendMessage();
        if (values == null || values.isEmpty()) {
            // An early return, so a message with no values writes no blank row.
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        // Every key must name a field of bos_log_operation, and values are set in iteration order.
        values.forEach(log::set);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
