/*
 * Four header sources with string codes "1" to "4". getEnum maps a stored code back and treats any
 * unknown code or null as SOURCE, e.g. getEnum("5") returns SOURCE.
 */
package kd.fi.bcm.common.enums;

/** Source of an elimination header. */
public enum ElimHeaderSourceEnum {
    SOURCE("1"),
    SHARE("2"),
    SOURCE_LINKAGE("3"),
    SHARE_LINKAGE("4");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ElimHeaderSourceEnum getEnum(String value) {
        for (ElimHeaderSourceEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return SOURCE;
    }
}
