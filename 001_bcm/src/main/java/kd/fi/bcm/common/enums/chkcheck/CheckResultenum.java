package kd.fi.bcm.common.enums.chkcheck;

/** Result of a check; a larger index is a worse result. */
public enum CheckResultenum {
    NOFORMULA(0),
    SUCCESS(1),
    REMIND(2),
    FAIL(3);

    private final int index;

    CheckResultenum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
