/*
 * Maps the four results of a check item to integer indexes 1 to 4.
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Result of a check item. */
public enum ChkResultTypeEnum {
    PASS(1),
    UNPASS(2),
    FORCEPASS(3),
    UNPASSBUTNOTEFFECT(4);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
