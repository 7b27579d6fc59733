package kd.fi.bcm.common.enums;

/** How an elimination or report adjustment came to be, as stored in its source. */
public enum ElimRptAdjSourceTypeEnum {
    MANUAL(1),
    AUTO(2),
    LINK(3),
    SHARE(4),
    CONTINUE(5),
    IMPORT(6),
    COPY(7),
    CHARGE(8),
    SHEETINV(9),
    COMMON_PAPER(10);

    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
