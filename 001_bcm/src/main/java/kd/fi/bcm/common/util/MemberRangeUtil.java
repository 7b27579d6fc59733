package kd.fi.bcm.common.util;

import kd.fi.bcm.common.enums.RangeEnum;

/** Ranges of members written as a prefix before the member number, e.g. "idescendants[E01]". */
public class MemberRangeUtil {
    private static final Object[][] PREFIXES = {
        {RangeEnum.VALUE_10, ""}, {RangeEnum.VALUE_20, "children"}, {RangeEnum.VALUE_30, "ichildren"},
        {RangeEnum.VALUE_40, "descendants"}, {RangeEnum.VALUE_50, "idescendants"}, {RangeEnum.VALUE_60, "siblings"},
        {RangeEnum.VALUE_70, "isiblings"}, {RangeEnum.VALUE_80, "level1"}, {RangeEnum.VALUE_90, "base"},
        {RangeEnum.VALUE_100, "ibaselevel1"}, {RangeEnum.VALUE_110, "inotbasechildren"}};

    /** The prefix of a range; "" for the member itself or an unknown range. */
    public static String getMemberRangeNumber(int scope) {
        for (Object[] p : PREFIXES) {
            if (((RangeEnum) p[0]).getValue() == scope) {
                return (String) p[1];
            }
        }
        return "";
    }

    /** The range of a prefix; the member itself for an empty one. */
    public static int covertRangeNumber(String prefix) {
        String s = prefix == null ? "" : prefix.trim();
        for (Object[] p : PREFIXES) {
            if (((String) p[1]).equalsIgnoreCase(s)) {
                return ((RangeEnum) p[0]).getValue();
            }
        }
        throw new IllegalArgumentException("unknown member range: " + prefix);
    }

    /** What follows a member's name to show its range: nothing for the member itself. */
    public static String getMemberRangeStr(int scope) {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range == null || range == RangeEnum.VALUE_10 ? "" : "的" + range.getName();
    }
}
