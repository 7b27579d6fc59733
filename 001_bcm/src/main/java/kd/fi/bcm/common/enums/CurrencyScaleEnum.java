package kd.fi.bcm.common.enums;

/** Decimal places of amounts. */
public enum CurrencyScaleEnum {
    ZEROSCALE("0"),
    ONESCALE("1"),
    TWOSCALE("2"),
    THREESCALE("3"),
    FOURSCALE("4"),
    FIVESCALE("5"),
    SIXSCALE("6");

    private final String value;

    CurrencyScaleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CurrencyScaleEnum value(String value) {
        for (CurrencyScaleEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return TWOSCALE;
    }
}
