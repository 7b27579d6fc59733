package kd.fi.bcm.common.enums.adjust;

/** Kinds of generated adjustment entry rows. */
public enum AdjustEntryRowTypeEnum {
    ENTRYROWTYPE_RATE_DIFF("1"),
    ENTRYROWTYPE_CURR_DIFF("2");

    private final String value;

    AdjustEntryRowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
