/*
 * Three detail kinds with string codes "1" to "3" exposed by getValue; nothing maps a code back.
 */
package kd.fi.bcm.common.enums;

/** Kind of a distribution detail. */
public enum DetailTypeEnum {
    MEMBERPERM("1"),
    TEMPLATEDIS("2"),
    OTHERS("3");

    private final String value;

    DetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
