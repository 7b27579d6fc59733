/*
 * Tells whether a setting applies only to oneself or to everyone, by stored index.
 */
package kd.fi.bcm.common.enums;

/** Who a setting applies to. */
public enum ApplyScopeEnum {
    SELF("1"),
    ALL("2");

    private final String index;

    ApplyScopeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
