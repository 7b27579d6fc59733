package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Numbers of preset members. */
public class SysMembConstant {
    /** The rates of the current period. */
    public static final List<String> rateNumbers = Collections.unmodifiableList(Arrays.asList("Rate", "AvgRate", "EndRate"));
    /** The rates of the previous period. */
    public static final List<String> preRateNumbers = Collections.unmodifiableList(Arrays.asList("PreRate", "PreAvgRate", "PreEndRate"));
    /** Currency members that stand for a currency of the org. */
    public static final List<String> CurrencyVariable = Collections.unmodifiableList(Arrays.asList("DC", "EC", "PC"));

    public static boolean isEquals(String number, String other) {
        return number != null && number.equalsIgnoreCase(other);
    }
}
