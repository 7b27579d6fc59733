/*
 * Sends a notice by saving one bcm_sentmessage record per call. Each public method joins its
 * receivers into one comma-separated string and passes it to send, along with a channel code. send
 * stamps the record with the current user and the server time. No record is saved when no receiver
 * is left once nulls are dropped. Only the system channel fills the link, and the YZJ and short
 * message channels pass null for the title.
 */
package kd.fi.bcm.business.yzjservicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sends notices to users by a channel (system message, YZJ, short message, e-mail). Each message sent is
 * kept as a record of bcm_sentmessage: channel, receivers, title, content, link, sender and time.
 */
public class MessageBcmServiceHelper {

    public static void sendSystemMessage(String title, String content, List<Long> receiverIds, String link) {
        send("system", join(receiverIds), title, content, link);
    }

    public static void sendYZJMessage(List<Long> receiverIds, String content) {
        send("yzj", join(receiverIds), null, content, null);
    }

    public static void sendShortMessage(List<String> phones, String content) {
        send("sms", join(phones), null, content, null);
    }

    public static void sendEmailMessage(List<String> emails, String title, String content) {
        send("email", join(emails), title, content, null);
    }

    /**
     * Null entries are skipped and the rest are joined with commas, so [1001, null, 1002] gives
     * "1001,1002". An empty or all-null list gives the empty string, which send treats as no
     * receivers.
     */
    private static String join(List<?> receivers) {
        return receivers.stream().filter(r -> r != null).map(String::valueOf).collect(Collectors.joining(","));
    }

    private static void send(String channel, String receivers, String title, String content, String link) {
        if (receivers.isEmpty()) {
            return;
        }
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("bcm_sentmessage");
        msg.set("channel", channel);
        msg.set("receivers", receivers);
        msg.set("title", title);
        msg.set("content", content);
        msg.set("link", link);
        // The sender is taken from the current request context rather than from a parameter.
        msg.set("sender", RequestContext.get().getCurrUserId());
        msg.set("sendtime", TimeServiceHelper.now());
        // Each message is saved on its own, as a one-element array.
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }
}
