/*
 * Maps a message's type to a consumer. Each call returns a new consumer instance, and a type
 * without a branch raises a RuntimeException.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * 异步消息处理工厂类
 */
public class MessageConsumerFactory {

    /**
     * The enum constants are compared in order, and the first match returns.
     */
    public static IConsumer getConsumer(MQMessage msg) {
        if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()) {
            return new TemplateDispenseCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()) {
            return new TemplateCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType()) {
            return new ClearLocalCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Audit_Summary_Log == msg.getMessageType()) {
            return new AuditSummaryLogConsumer();
        } else if (MQMessageTypeEnum.Type_Op_event_Log == msg.getMessageType()) {
            return new OpEventLogConsumer();
        } else if (MQMessageTypeEnum.Type_DataCollect == msg.getMessageType()) {
            return new DataCollectConsumer();
        } else if (MQMessageTypeEnum.Type_DataTrace_DataFrom == msg.getMessageType()) {
            return new DataTraceFromConsumer();
        }
        // Any type with no branch above ends here, with the type shown in the message.
        throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
    }
}
