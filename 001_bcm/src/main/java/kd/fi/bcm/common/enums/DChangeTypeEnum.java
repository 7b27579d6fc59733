/*
 * Maps the string codes "0" to "4" to the modes in which the change-type dimension reads a value.
 */
package kd.fi.bcm.common.enums;

/** How the change-type dimension reads a value. */
public enum DChangeTypeEnum {
    All("0"),
    CurrentPeriods("1"),
    YTD("2"),
    Periodic("3"),
    YTD_View("4");

    private final String index;

    DChangeTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Matches the index code, not the constant name; any unknown code or null gives All, e.g.
     * valueof("9") returns All.
     */
    public static DChangeTypeEnum valueof(String index) {
        for (DChangeTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return All;
    }
}
