package kd.fi.bcm.formplugin.checkupchk.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

/** Shows amounts with thousands separators; text that is no number stays as it is. */
public class NumberQuantileValueUtil {

    /** With separators, keeping the scale: "1234567.50" gives "1,234,567.50". */
    public static String change2QuantileValue(String value) {
        BigDecimal number = toNumber(value);
        if (number == null) {
            return value;
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(Math.max(number.scale(), 0));
        format.setMaximumFractionDigits(Math.max(number.scale(), 0));
        return format.format(number);
    }

    /** With separators, without trailing zeros of the fraction: "1234567.50" gives "1,234,567.5". */
    public static String change2QuantileValueNoEndZero(String value) {
        BigDecimal number = toNumber(value);
        if (number == null) {
            return value;
        }
        return change2QuantileValue(number.stripTrailingZeros().toPlainString());
    }

    private static BigDecimal toNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
