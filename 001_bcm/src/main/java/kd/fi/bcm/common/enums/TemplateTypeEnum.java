package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/** Type of a report template, as stored in templatetype. */
public enum TemplateTypeEnum {
    FIX(0),
    DYNA(1),
    MSN(2),
    OTHERWP(3),
    DYNAMICREPORT(4);

    private final Integer type;

    TemplateTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /** Template types of ordinary reports (not working papers). */
    public static List<String> getCommonTemplateType() {
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type), String.valueOf(DYNAMICREPORT.type));
    }

    /** Template types of working papers. */
    public static List<String> getWPTypes() {
        return Arrays.asList(String.valueOf(MSN.type), String.valueOf(OTHERWP.type));
    }
}
