package kd.fi.bcm.common.mq;

import kd.fi.bcm.business.mq.consumer.MessageConsumerFactory;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;

/** Publishes messages; they are handed to their consumer in this process. */
public class MQCommonPublisher {

    private static void publish(MQMessage msg) {
        MessageConsumerFactory.getConsumer(msg).onMessage(msg, GlobalIdUtil.genStringId(), false, null);
    }

    /** Asks for the data collection of an org, with the serialized collection context. */
    public static void publishDataCollect(long org, String dataCollectCtx) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataCollect);
        msg.setSendMessage(MapInitHelper.ofMap("dataCollectOrg", org, "dataCollectCtx", dataCollectCtx));
        publish(msg);
    }

    /** Hands on data trace records (as JSON) of a model. */
    public static void publishDataTraceInfo(String dataFromList, Long modelId) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataTrace_DataFrom);
        msg.setSendMessage(MapInitHelper.ofMap("modelId", modelId, "dataFromList", dataFromList));
        publish(msg);
    }
}
