package kd.fi.bcm.common.enums;

/** Kind of a journal, as stored in journaltype. */
public enum JournalTypeEnum {
    NORMAL("1"),
    PERIOD("2"),
    YEAR("3"),
    CHARGE_AGAINST("4");

    private final String key;

    JournalTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
