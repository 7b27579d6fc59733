/*
 * Holds the operator text each filter relation stands for, "=", "in", "like" or "between", read
 * through getNumber().
 */
package kd.fi.bcm.common.enums.integration;

/** Relations of a filter condition. */
public enum RelationEnum {
    Equal("="),
    In("in"),
    Like("like"),
    Between("between");

    private final String number;

    RelationEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
