/*
 * Mirrors the conversion factors with a number, a multilingual label and a flag that marks the
 * amount factors. A factor is found again by its number, and getCurrentUsage filters on the flag
 * to give the seven amount factors without Rate and PreRate. Each number equals its constant's
 * name and the CvtFactorEnum names, so a CvtFactorEnum name can be looked up here too.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/** Factors the conversion formula editor offers. */
public enum CvtFactorEnum4Edit {
    Rate("Rate", new MultiLangEnumBridge("汇率", "CvtFactorEnum4Edit_0", "fi-bcm-common"), false),
    PreRate("PreRate", new MultiLangEnumBridge("上期汇率", "CvtFactorEnum4Edit_1", "fi-bcm-common"), false),
    CurrInputCvtAmount("CurrInputCvtAmount", new MultiLangEnumBridge("本期录入折算额", "CvtFactorEnum4Edit_2", "fi-bcm-common"), true),
    PeriodCurrPeriodAmount("PeriodCurrPeriodAmount", new MultiLangEnumBridge("本期发生额", "CvtFactorEnum4Edit_3", "fi-bcm-common"), true),
    PeriodCurrPeriodCvtAmount("PeriodCurrPeriodCvtAmount", new MultiLangEnumBridge("本期发生折算额", "CvtFactorEnum4Edit_4", "fi-bcm-common"), true),
    PeriodYDTAmount("PeriodYDTAmount", new MultiLangEnumBridge("本年累计额", "CvtFactorEnum4Edit_5", "fi-bcm-common"), true),
    PeriodYDTCvtAmount("PeriodYDTCvtAmount", new MultiLangEnumBridge("本年累计折算额", "CvtFactorEnum4Edit_6", "fi-bcm-common"), true),
    PreYDTAmount("PreYDTAmount", new MultiLangEnumBridge("上期累计额", "CvtFactorEnum4Edit_7", "fi-bcm-common"), true),
    PreYDTCvtAmount("PreYDTCvtAmount", new MultiLangEnumBridge("上期累计折算额", "CvtFactorEnum4Edit_8", "fi-bcm-common"), true);

    private final String number;
    private final MultiLangEnumBridge name;
    /**
     * True for the seven amount factors and false for the two rates; getCurrentUsage is the only
     * reader.
     */
    private final boolean currentUsage;

    CvtFactorEnum4Edit(String number, MultiLangEnumBridge name, boolean currentUsage) {
        this.number = number;
        this.name = name;
        this.currentUsage = currentUsage;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact, case-sensitive match on number; an unknown number returns null, and so does null,
     * since equals is called on the stored number.
     */
    public static CvtFactorEnum4Edit getCvtFactorEnum4EditByNumber(String number) {
        for (CvtFactorEnum4Edit e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The amount factors (not the rates). */
    public static List<CvtFactorEnum4Edit> getCurrentUsage() {
        // A new list on each call, in declaration order, so changing it does not affect later
        // calls.
        List<CvtFactorEnum4Edit> list = new ArrayList<>();
        for (CvtFactorEnum4Edit e : values()) {
            if (e.currentUsage) {
                list.add(e);
            }
        }
        return list;
    }
}
