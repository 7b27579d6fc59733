package kd.fi.bcm.business.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 数据采集异步任务消息队列消费者
 */
public class DataCollectConsumer implements IConsumer {

    /**
     * Casts happen outside the try, so a stored value of another type throws to the caller instead
     * of being logged. A missing context is passed as null and a missing org as 0.
     */
    private static final Log LOG = LogFactory.getLog(OpEventLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String ctx = (String) message.getSendMessageValue("dataCollectCtx", null);
        long org = (long) message.getSendMessageValue("dataCollectOrg", 0L);
        try {
            //通过反射按类名调用 spread 模块的数据采集服务
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.spread.datacollect.DataCollectService", "excuteFromMQ", new Object[]{org, ctx});
        } catch (Exception e) {
            // The exception is logged as an error and not rethrown: the orgs' messages are handed
            // on one after another, so one org's failure must not stop the others.
            LOG.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }
}
