package kd.fi.bcm.common.enums;

/** Precision of amounts: a negative value rounds to a whole 10^-value (-3: thousands), a positive one to that many decimals. */
public enum CurrencyScaleEnum {
    TENTHOUSAND("-4"),
    THOUSAND("-3"),
    HUNDRED("-2"),
    TEN("-1"),
    ONE("0"),
    ONESCALE("1"),
    TWOSCALE("2"),
    THIRDSCALE("3"),
    FOURSCALE("4"),
    FIVESCALE("5"),
    SIXSCALE("6"),
    SEVENSCALE("7"),
    EIGHTSCALE("8"),
    NINESCALE("9"),
    TENSCALE("10"),
    ELEVENSCALE("11"),
    TWELVESCALE("12"),
    THIRTYSCALE("13"),
    FOURTYSCALE("14"),
    FIFTYSCALE("15");

    public final String value;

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
