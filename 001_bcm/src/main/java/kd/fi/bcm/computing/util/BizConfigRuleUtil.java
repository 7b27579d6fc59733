package kd.fi.bcm.computing.util;

import kd.fi.bcm.common.enums.RangeEnum;

/** Helpers for configured rules. */
public class BizConfigRuleUtil {

    /** The member function shown for a stored range: 20 children(), 50 hierarchy(), 90 base(), other ranges descendants(). */
    public static String getFunctionNameByScope(int scope) {
        if (scope == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        }
        if (scope == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        }
        if (scope == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        }
        return "descendants()";
    }
}
