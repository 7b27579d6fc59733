/*
 * Holds a message type and its body, an insertion-ordered map of named values that publishers fill
 * and consumers read; setSendMessage replaces the whole map and accepts null.
 */
package kd.fi.bcm.common.mq;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message: its type and its body of named values. */
public class MQMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage = new LinkedHashMap<>();

    public MQMessage(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    /**
     * Falls back to the default when the body is null, when the key is missing, or when the key
     * maps to null.
     */
    public Object getSendMessageValue(String key, Object defaultValue) {
        Object value = sendMessage == null ? null : sendMessage.get(key);
        return value == null ? defaultValue : value;
    }

    /** The message as text: its type and its body. */
    public String genSendMQFormatMessage() {
        // For example, type Type_DataCollect with a body holding dataCollectOrg=1 gives
        // "Type_DataCollect:{dataCollectOrg=1}".
        return messageType + ":" + sendMessage;
    }

    @Override
    public String toString() {
        return genSendMQFormatMessage();
    }
}
