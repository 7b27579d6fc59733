/*
 * Checks that addCurencyRecordToHisEntity backfills the currency history of entity members. A
 * member with no currency rows but a name record gets one row at seq 1, effective from the name's
 * effective date and pointing at its current currency. A member that already has rows is left as
 * it is, and one without a name record gets nothing.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EntityCurrencyRecordServiceHelperTest {
    /**
     * Saves a fresh bd_currency numbered CNY for each call, then the member with an optional name
     * record and an optional currency row.
     */
    private static DynamicObject member(String number, Date nameEff, boolean hasCurrencyRow) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "CNY");
        SaveServiceHelper.save(new DynamicObject[] {currency});
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        o.set("number", number);
        o.set("currency", currency);
        if (nameEff != null) {
            DynamicObject name = o.getDynamicObjectCollection("namechangerds").addNew();
            name.set("seq", 1);
            name.set("nameeffdate", nameEff);
        }
        DynamicObjectCollection rows = o.getDynamicObjectCollection("currencychangerds");
        if (hasCurrencyRow) {
            // The existing row gets only a seq, so its effective date stays null; the test uses
            // this to show the row was not rewritten.
            rows.addNew().set("seq", 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static DynamicObjectCollection history(DynamicObject m) {
        return BusinessDataServiceHelper.loadSingle(m.getPkValue(), "bcm_entitymembertree").getDynamicObjectCollection("currencychangerds");
    }

    @Test
    void membersWithoutCurrencyHistoryGetAFirstRowFromTheirNameHistoryAndCurrentCurrency() throws Exception {
        Date eff = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01");
        DynamicObject bare = member("ECR_A", eff, false);
        DynamicObject kept = member("ECR_B", eff, true);
        // There is no name record, so there is no date to start a history from.
        DynamicObject unnamed = member("ECR_C", null, false);

        EntityCurrencyRecordServiceHelper.addCurencyRecordToHisEntity();

        DynamicObjectCollection added = history(bare);
        assertEquals(1, added.size());
        assertEquals(eff, added.get(0).getDate("currencyeffdate"));
        assertEquals(1, added.get(0).getInt("seq"));
        // The new row must reference the same currency the member holds, compared by primary key.
        assertEquals(bare.getDynamicObject("currency").getPkValue(), added.get(0).getDynamicObject("currencyrds").getPkValue());
        assertEquals(1, history(kept).size());
        assertEquals(null, history(kept).get(0).get("currencyeffdate"));
        // Nothing is added when the name history is empty.
        assertEquals(0, history(unnamed).size());
    }
}
