/*
 * Checks that getTheDateCurrency finds an org's currency at a date from its currency change
 * records. It falls back to the org's own currency when no record covers the date. Both the
 * single-id form and the collection form, which returns a list, are exercised.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgCurrencyServiceHelperTest {
    /**
     * Saves a bare record of the given entity with only its number set.
     */
    private static DynamicObject save(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void theCurrencyAtADateIsTheOneOfTheChangeRecordInForceThenElseTheOrgsCurrency() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject usd = save("bcm_currencymembertree", "OCS_USD");
        DynamicObject cny = save("bcm_currencymembertree", "OCS_CNY");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("number", "OCS_ORG");
        org.set("currency", cny);
        DynamicObject old = org.getDynamicObjectCollection("currencychangerds").addNew();
        old.set("currencyeffdate", day.parse("2020-01-01"));
        old.set("currencyexpdate", day.parse("2022-12-31"));
        old.set("currencyrds", usd);
        // The current record has no expiry date, so it stays in force for any later date.
        DynamicObject now = org.getDynamicObjectCollection("currencychangerds").addNew();
        now.set("currencyeffdate", day.parse("2023-01-01"));
        now.set("currencyrds", cny);
        SaveServiceHelper.save(new DynamicObject[] {org});
        long id = org.getLong("id");

        // Mid 2021 falls inside the 2020 to 2022 record, so the result is USD.
        assertEquals("OCS_USD", OrgCurrencyServiceHelper.getTheDateCurrency(id, day.parse("2021-06-30")).getString("currency.number"));
        assertEquals("OCS_CNY", OrgCurrencyServiceHelper.getTheDateCurrency(id, day.parse("2024-06-30")).getString("currency.number"));
        // 2019 comes before every record, so the org's own CNY is returned.
        assertEquals("OCS_CNY", OrgCurrencyServiceHelper.getTheDateCurrency(id, day.parse("2019-06-30")).getString("currency.number"));
        // The expiry date itself still counts as in force, so 2022-12-31 gives USD.
        assertEquals("OCS_USD", OrgCurrencyServiceHelper.getTheDateCurrency(Collections.singleton(id), day.parse("2022-12-31"))
                .get(0).getString("currency.number"));
    }
}
