/*
 * Maps each rule-check condition's stored code ("1" to "5") to its expression operator, and back;
 * both lookups scan values() and return null when nothing matches.
 */
package kd.fi.bcm.common.enums.rule;

/** Conditions of a rule check. */
public enum CheckMethodEnum {
    EQUAL("1", "=="),
    INCLUDE("2", "in"),
    NOT_INCLUDE("3", "not in"),
    DETAIL("4", "isLeaf"),
    NOT_DETAIL("5", "notLeaf");

    private final String value;
    private final String express;

    CheckMethodEnum(String value, String express) {
        this.value = value;
        this.express = express;
    }

    public String getValue() {
        return value;
    }

    public String getExpress() {
        return express;
    }

    /**
     * The match is case-sensitive, and a null argument finds nothing and yields null, because
     * equals is called on the constant's field.
     */
    public static CheckMethodEnum getEnumByValue(String value) {
        for (CheckMethodEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public static CheckMethodEnum getEnumByExpress(String express) {
        for (CheckMethodEnum e : values()) {
            if (e.express.equals(express)) {
                return e;
            }
        }
        return null;
    }
}
