package kd.fi.bcm.common.enums.chkcheck;

/** Result of a check. */
public enum CheckResultenum {
    SUCCESS(1),
    FAIL(2),
    REMIND(3),
    NOFORMULA(4);

    private final int index;

    CheckResultenum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
