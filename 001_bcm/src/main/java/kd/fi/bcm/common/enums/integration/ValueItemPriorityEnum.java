package kd.fi.bcm.common.enums.integration;

/** Priority of value items when several match. */
public enum ValueItemPriorityEnum {
    HIGH(1),
    IN(2),
    BETWEEN(3),
    LIKE(4),
    LOW(5);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
