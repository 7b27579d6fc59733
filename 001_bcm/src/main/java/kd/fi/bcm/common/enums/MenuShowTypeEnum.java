/*
 * Maps the three menu display choices to the string codes "1", "2" and "3".
 */
package kd.fi.bcm.common.enums;

/** How a menu shows members. */
public enum MenuShowTypeEnum {
    NUMBER("1"),
    NAME("2"),
    NUMBERNDNAME("3");

    private final String value;

    MenuShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
