/*
 * Exposes the stored string, "0" to ignore or "1" to match, as a public field.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** How check templates match. */
public enum CheckTempMatchRuleEnum {
    IGNORE("0"),
    MATCH("1");

    public final String value;

    CheckTempMatchRuleEnum(String value) {
        this.value = value;
    }
}
