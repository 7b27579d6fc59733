/*
 * Maps the three send channels to the string type codes "1" to "3".
 */
package kd.fi.bcm.common.enums;

/** Channels a notice is sent by, as stored in sendtype. */
public enum MessageTypeEnum {
    MSG_YZJ("1"),
    MSG_SHORT("2"),
    MSG_EMAIL("3");

    private final String type;

    MessageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * An unknown or null code falls back to MSG_YZJ, so a bad stored value still yields a channel;
     * "3" gives MSG_EMAIL.
     */
    public static MessageTypeEnum searchByType(String type) {
        for (MessageTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return MSG_YZJ;
    }
}
