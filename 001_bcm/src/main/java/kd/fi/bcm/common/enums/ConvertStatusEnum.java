/*
 * Two conversion states with integer codes, 1 for FINISH and 2 for UPDATED, exposed by getIndex.
 */
package kd.fi.bcm.common.enums;

/** Status of a conversion. */
public enum ConvertStatusEnum {
    FINISH(1),
    UPDATED(2);

    private final int index;

    ConvertStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
