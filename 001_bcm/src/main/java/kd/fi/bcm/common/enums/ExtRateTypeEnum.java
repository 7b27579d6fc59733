package kd.fi.bcm.common.enums;

/** Type of an extended rate. */
public enum ExtRateTypeEnum {
    DEFAULT("0"),
    CUR("1"),
    NUM("2");

    public final String index;

    ExtRateTypeEnum(String index) {
        this.index = index;
    }
}
