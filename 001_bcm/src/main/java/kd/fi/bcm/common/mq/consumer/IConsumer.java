package kd.fi.bcm.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;

/** Handles a message of the kind it is registered for. */
public interface IConsumer {

    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
