package kd.fi.bcm.common.enums.adjust;

/** Kinds of generated adjustment entry rows, as stored in entryrowtype. */
public enum AdjustEntryRowTypeEnum {
    ENTRYROWTYPE_RATE_DIFF(1),
    ENTRYROWTYPE_CURR_DIFF(2);

    private final Integer value;

    AdjustEntryRowTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
