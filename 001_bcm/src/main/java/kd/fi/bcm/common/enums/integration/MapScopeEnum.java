/*
 * Keeps each match scope as both a string index and an int index carrying the same digit, and maps
 * an int back to a scope.
 */
package kd.fi.bcm.common.enums.integration;

/** How a mapping item matches source values. */
public enum MapScopeEnum {
    EQUALS("1", 1),
    INCLUDE("2", 2),
    LIKE("3", 3),
    RANGE("4", 4);

    private final String index;
    private final int indexNum;

    MapScopeEnum(String index, int indexNum) {
        this.index = index;
        this.indexNum = indexNum;
    }

    public String getIndex() {
        return index;
    }

    public int getIndexNum() {
        return indexNum;
    }

    /**
     * Matches on the int index only; any number outside 1 to 4, such as 0, falls back to EQUALS.
     */
    public static MapScopeEnum getEnumByindex(int index) {
        for (MapScopeEnum e : values()) {
            if (e.indexNum == index) {
                return e;
            }
        }
        return EQUALS;
    }
}
