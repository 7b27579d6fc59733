/*
 * Maps the common, inbound and outbound limits of a check member range to stored strings "0" to
 * "2".
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Limits of a check member range. */
public enum ChkMemberRangeLimitTypeEnum {
    COMMON("0"),
    INBOUND("1"),
    OUTBOUND("2");

    private final String limitType;

    ChkMemberRangeLimitTypeEnum(String limitType) {
        this.limitType = limitType;
    }

    public String getLimitType() {
        return limitType;
    }
}
