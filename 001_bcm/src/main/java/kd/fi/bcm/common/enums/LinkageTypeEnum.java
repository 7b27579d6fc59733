/*
 * Maps the two sides of a linkage to the string indexes "1" and "2".
 */
package kd.fi.bcm.common.enums;

/** Side of a linkage. */
public enum LinkageTypeEnum {
    SOURCE("1"),
    TARGET("2");

    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
