/*
 * Names the two operations by lower-case string values, "collect" and "integration", which
 * getValue() returns; no lookup from a string back to a constant exists.
 */
package kd.fi.bcm.common.enums.integration;

/** Operations an integration runs. */
public enum ExecuteOperationEnum {
    ACTION_COLLECT("collect"),
    ENTRY_INTEGRATION("integration");

    private final String value;

    ExecuteOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
