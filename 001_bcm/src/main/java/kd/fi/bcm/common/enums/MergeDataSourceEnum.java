/*
 * Pairs each merge data source with a string index and a value equal to its constant name.
 */
package kd.fi.bcm.common.enums;

/** Where merged data comes from. */
public enum MergeDataSourceEnum {
    SIRpt("1", "SIRpt"),
    CSTE("2", "CSTE"),
    CSTESIRpt("3", "CSTESIRpt");

    private final String index;
    private final String value;

    MergeDataSourceEnum(String index, String value) {
        this.index = index;
        this.value = value;
    }

    public String getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches by index; an unknown or null index returns null, so callers must check the result.
     * For example, "3" gives CSTESIRpt.
     */
    public static MergeDataSourceEnum getValueByIndex(String index) {
        for (MergeDataSourceEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
