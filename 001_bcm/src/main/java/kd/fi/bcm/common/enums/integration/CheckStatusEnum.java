/*
 * Maps each check outcome to a one-character string code, read through getValue(); nothing here
 * turns a code back into a constant.
 */
package kd.fi.bcm.common.enums.integration;

/** Status of an integration check. */
public enum CheckStatusEnum {
    READY("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
