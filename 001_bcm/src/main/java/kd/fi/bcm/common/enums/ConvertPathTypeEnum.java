/*
 * Two path kinds with string codes, "0" for NONE and "1" for DIRECT, read through getIndex.
 */
package kd.fi.bcm.common.enums;

/** Kind of a conversion path. */
public enum ConvertPathTypeEnum {
    NONE("0"),
    DIRECT("1");

    private final String index;

    ConvertPathTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
