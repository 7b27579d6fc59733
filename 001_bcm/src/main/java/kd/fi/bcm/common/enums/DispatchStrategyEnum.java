/*
 * Two strategies stored as "1" for SUCCESS and "2" for FAIL. getDispatchStrategyEnum returns the
 * matching constant, or null for any other value, so callers must handle null.
 */
package kd.fi.bcm.common.enums;

/** Which dispatched results are taken. */
public enum DispatchStrategyEnum {
    SUCCESS("1"),
    FAIL("2");

    private final String value;

    DispatchStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DispatchStrategyEnum getDispatchStrategyEnum(String value) {
        for (DispatchStrategyEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
