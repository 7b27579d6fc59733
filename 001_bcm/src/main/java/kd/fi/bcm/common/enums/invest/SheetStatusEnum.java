/*
 * Codes how an investment sheet was filled and maps a stored code back to its constant.
 */
package kd.fi.bcm.common.enums.invest;

/** How an investment sheet was filled. */
public enum SheetStatusEnum {
    HAND("1"),
    AUTO("2"),
    STORAGE("3");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }

    /**
     * An unknown or null code yields HAND, the first constant.
     */
    public static SheetStatusEnum getStatusEnumBy(String status) {
        for (SheetStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return HAND;
    }
}
