/*
 * Four step kinds whose stored value equals the constant name, e.g. COMMIT has "COMMIT"; no
 * reverse lookup exists.
 */
package kd.fi.bcm.common.enums;

/** Kind of a flow step. */
public enum FlowStepTypeEnum {
    START("START"),
    NOMAL("NOMAL"),
    COMMIT("COMMIT"),
    REJECT("REJECT");

    private final String value;

    FlowStepTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
