package kd.fi.bcm.business.util;

import kd.fi.bcm.common.SysMembConstant;

/**
 * Currency members: a real currency (CNY, USD, ...) as opposed to a currency variable (EC, PC, ...).
 */
public class CurrencyTool {

    public static boolean isTransCurrency(String number) {
        return number != null && !SysMembConstant.CurrencyVariable.contains(number);
    }
}
