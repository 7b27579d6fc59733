/*
 * Tells system members (1) from user members (2) by an integer index.
 */
package kd.fi.bcm.common.enums.dimension;

/** Kinds of members. */
public enum DimMemTypeEnum {
    SYSMEM(1),
    USERMEM(2);

    private final int index;

    DimMemTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
