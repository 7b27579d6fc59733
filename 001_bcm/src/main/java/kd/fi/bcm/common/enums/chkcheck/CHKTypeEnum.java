/*
 * Maps the six check comparison operators to integer indexes 1 to 6 and their symbols.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Comparison operators of a check. */
public enum CHKTypeEnum {
    EQUAL(1, "="),
    LARGE_THAN(2, ">"),
    LARGE_EQUALS(3, ">="),
    LESS_THAN(4, "<"),
    LESS_EQUALS(5, "<="),
    NOT_EQUALS(6, "<>");

    private final int index;
    private final String name;

    CHKTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * getName gives the symbol, for example index 6 gives "<>"; any index outside 1 to 6 returns
     * null.
     */
    public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {
        for (CHKTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
