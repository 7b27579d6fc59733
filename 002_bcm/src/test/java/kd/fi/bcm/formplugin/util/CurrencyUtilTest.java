/*
 * Builds the entity chain root, then G with CNY, then S with USD. It checks that
 * getECCurrencyByOrgId returns an organisation's own currency and that getPCCurrencyByOrgId
 * returns its parent's currency.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.Fixtures;

class CurrencyUtilTest {
    @Test
    void entityCurrencyIsItsOwnAndParentCurrencyIsItsParentsBelowTheRoot() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CUR_M");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "number", "CNY", "model", model);
        DynamicObject usd = Fixtures.save("bcm_currencymembertree", "number", "USD", "model", model);
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", "Entity", "model", model);
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "number", "G", "model", model, "parent", root, "currency", cny);
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", "S", "model", model, "parent", group, "currency", usd);
        long m = model.getLong("id");

        assertEquals("USD", CurrencyUtil.getECCurrencyByOrgId(sub.getLong("id"), m).getString("number"));
        assertEquals("CNY", CurrencyUtil.getPCCurrencyByOrgId(sub.getLong("id"), m).getString("number"));
        // G's parent is the currencyless root, yet G's PC currency is CNY. Directly below the
        // root, the organisation's own currency is returned.
        assertEquals("CNY", CurrencyUtil.getPCCurrencyByOrgId(group.getLong("id"), m).getString("number"));
        // The same organisation id looked up under a fresh model's id gives null, so the model id
        // scopes the lookup.
        assertNull(CurrencyUtil.getECCurrencyByOrgId(sub.getLong("id"), Fixtures.save("bcm_model", "number", "CUR_X").getLong("id")));
    }
}
