/*
 * Maps an account type code to its default exchange-rate kind: codes 1 and 2 take the terminal
 * rate, 3, 7 and 10 the average rate, and any other code none.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.enums.ExchangeEnum;

public class WholeAccountPreSet {

    public static String getExchangeByAccountType(String accountType){
        String exchange=null;
        // A switch on a String throws NullPointerException when accountType is null.
        switch(accountType){
            case "1":
            case "2":
                exchange = ExchangeEnum.TERMINAL.index;
                break;
            case "3":
            case "7":
            case "10":
                exchange = ExchangeEnum.AVERAGE.index;
                break;
            default:
                exchange = ExchangeEnum.NONE.index;
                break;
        }
        return exchange;
    }

}
