/*
 * Maps how a linked adjustment arose, common, automatic or manual, to stored status strings "0" to
 * "2".
 */
package kd.fi.bcm.common.enums.adjust;

/** How a linked adjustment was created. */
public enum AdjustLinkCreateEnum {
    COMMONADJUST("0"),
    AUTOCREATEADJUST("1"),
    MANUALCREATEADJUST("2");

    private final String status;

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
