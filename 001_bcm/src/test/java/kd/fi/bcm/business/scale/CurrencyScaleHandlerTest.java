/*
 * Checks the order in which getNewCurrencyScale resolves a scale and how handleByScaleEnum rounds
 * amounts to it. An account's bcm_accountscale row wins first, then the scenario's scale entry for
 * the currency, then the default of 2.
 */
package kd.fi.bcm.business.scale;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CurrencyScaleHandlerTest {
    @Test
    void anAccountsOwnScaleWinsOverItsScenarioCurrencyScaleWhichWinsOverTwoDecimalsAndAmountsRoundToIt() {
        // Clears per-thread caches so that earlier lookups cannot supply a scale.
        ThreadCache.clear();
        DynamicObject model = save("bcm_model", "number", "CSH_M", "name", "CSH_M");
        DynamicObject usd = save("bcm_currencymembertree", "model", model, "number", "USD");
        DynamicObject actual = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        actual.set("model", model);
        actual.set("number", "CSH_Actual");
        DynamicObject row = actual.getDynamicObjectCollection("scaleentry").addNew();
        row.set("currency", usd);
        // A negative scale rounds to the left of the decimal point, here to thousands.
        row.set("scale", -3);
        SaveServiceHelper.save(new DynamicObject[] {actual});
        save("bcm_accountscale", "model", model.getLong("id"), "accountnumber", "CSH_RATE", "scale", 4);
        long modelId = model.getLong("id");

        int byAccount = CurrencyScaleHandler.getNewCurrencyScale(modelId, "CSH_Actual", "USD", "CSH_RATE");
        int byScenario = CurrencyScaleHandler.getNewCurrencyScale(modelId, "CSH_Actual", "USD", "CSH_CASH");
        // EUR has no scenario entry and CSH_CASH has no account scale, so the default of 2
        // applies.
        int byDefault = CurrencyScaleHandler.getNewCurrencyScale(modelId, "CSH_Actual", "EUR", "CSH_CASH");
        assertEquals(4, byAccount);
        assertEquals(-3, byScenario);
        assertEquals(2, byDefault);

        // assertEquals on BigDecimal compares scale as well as value, so each result must match
        // the expected text exactly. 1.23456 at 4 places gives 1.2346, 12500.4 at -3 gives 13000,
        // and 2.005 at 2 gives 2.01.
        assertEquals(new BigDecimal("1.2346"), CurrencyScaleHandler.handleByScaleEnum(new BigDecimal("1.23456"), byAccount));
        assertEquals(new BigDecimal("13000"), CurrencyScaleHandler.handleByScaleEnum(new BigDecimal("12500.4"), byScenario));
        assertEquals(new BigDecimal("2.01"), CurrencyScaleHandler.handleByScaleEnum(new BigDecimal("2.005"), byDefault));
    }
}
