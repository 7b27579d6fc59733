/*
 * Maps the stored code of the joiner between rule conditions to its operator text ("&&" or "||"),
 * and back. Both lookups fall back to EMPTY instead of null, so an unknown or null input joins
 * with an empty string.
 */
package kd.fi.bcm.common.enums.rule;

/** How rule conditions are joined. */
public enum LinkSymbolEnum {
    EMPTY("0", ""),
    AND("1", "&&"),
    OR("2", "||");

    private final String value;
    private final String engDes;

    LinkSymbolEnum(String value, String engDes) {
        this.value = value;
        this.engDes = engDes;
    }

    public String getValue() {
        return value;
    }

    public String getEngDes() {
        return engDes;
    }

    public static LinkSymbolEnum getEnumByValue(String value) {
        for (LinkSymbolEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return EMPTY;
    }

    public static LinkSymbolEnum getEnumByEngDes(String engDes) {
        for (LinkSymbolEnum e : values()) {
            if (e.engDes.equals(engDes)) {
                return e;
            }
        }
        return EMPTY;
    }
}
