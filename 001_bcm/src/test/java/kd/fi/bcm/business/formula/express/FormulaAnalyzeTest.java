/*
 * Checks that fillAcctTypeParam fills the ACCT call nested inside ROUND with org O1, year 2025
 * taken from FY2025 and period 3 taken from M_M03, and leaves ROUND's second argument 2 unchanged.
 */
package kd.fi.bcm.business.formula.express;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormulaAnalyzeTest {
    @Test
    void onlyTheLedgerFunctionInsideARoundIsFilled() {
        String filled = FormulaAnalyze.fillAcctTypeParam("ROUND(ACCT(\"\",\"01\",\"1122\",\"Y\",0,0,\"CNY\"),2)", "O1", "FY2025", "M_M03");
        assertEquals("ROUND(ACCT(\"O1\",\"01\",\"1122\",\"Y\",2025,3,\"CNY\"),2)", filled);
    }
}
