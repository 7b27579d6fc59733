/*
 * Maps the five kinds of task node to string codes "0" to "4", with ROOT as "0".
 */
package kd.fi.bcm.common.enums;

/** Kinds of task nodes. */
public enum TaskTypeEnum {
    ROOT("0"),
    LABEL("1"),
    REPORT("2"),
    PARAM("3"),
    ORG_DISPLAY("4");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
