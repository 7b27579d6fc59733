/*
 * Names the conversion factors only by their constant names, which the lookup below matches.
 */
package kd.fi.bcm.common.enums;

/** Factors a conversion formula works with. */
public enum CvtFactorEnum {
    Rate,
    PreRate,
    CurrInputCvtAmount,
    PeriodCurrPeriodAmount,
    PeriodCurrPeriodCvtAmount,
    PeriodYDTAmount,
    PeriodYDTCvtAmount,
    PreYDTAmount,
    PreYDTCvtAmount;

    /**
     * Exact, case-sensitive match on name(); an unknown name or null returns null instead of
     * throwing as valueOf would.
     */
    public static CvtFactorEnum getCvtFactorEnumByName(String name) {
        for (CvtFactorEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
