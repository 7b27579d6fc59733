/*
 * Two extended-dimension groups, COMMON with code "1" and TRANSACTION with "2", read through
 * getIndex.
 */
package kd.fi.bcm.common.enums;

/** Group of an extended dimension. */
public enum ExtendDimGroupType {
    COMMON("1"),
    TRANSACTION("2");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
