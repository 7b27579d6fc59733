/*
 * Checks that getLossCarrySchemes loads an open annual carry scheme. changeCarryYearAdjustElim
 * must then swap a carried row's account for the scheme's target account when that account lies in
 * the scheme's before range. The fixture builds parent LCS_PL over leaf LCS_6001, plus root leaves
 * LCS_1001 and LCS_4104. Its one scheme has range LCS_PL with scope 50 and target LCS_4104.
 */
package kd.fi.bcm.business.scheme;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

class LossCarrySchemeTest {
    /**
     * Saves an account member of the given dimension with its name equal to its number. Parent 0L
     * marks a root, dseq orders the members, and storagetype is fixed at "2".
     */
    private static DynamicObject account(DynamicObject model, DynamicObject dim, String number, Object parent, int dseq, boolean leaf) {
        return save("bcm_accountmembertree", "model", model, "dimension", dim, "number", number, "name", number, "parent", parent,
                "dseq", dseq, "isleaf", leaf, "storagetype", "2");
    }

    @Test
    void aRowCarriedIntoAnotherYearTakesTheTargetAccountOfTheSchemeWhoseRangeHoldsItsAccount() {
        DynamicObject model = save("bcm_model", "number", "LCS_M", "name", "LCS_M");
        DynamicObject dim = save("bcm_dimension", "model", model.getLong("id"), "number", "Account", "name", "Account",
                "shortnumber", "A", "membermodel", "bcm_accountmembertree", "dseq", 1, "issysdimension", true);
        DynamicObject pl = account(model, dim, "LCS_PL", 0L, 1, false);
        DynamicObject income = account(model, dim, "LCS_6001", pl.getLong("id"), 2, true);
        DynamicObject cash = account(model, dim, "LCS_1001", 0L, 3, true);
        DynamicObject retained = account(model, dim, "LCS_4104", 0L, 4, true);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        scheme.set("model", model.getLong("id"));
        scheme.set("dseq", 1);
        scheme.set("isopen", true);
        scheme.set("account", retained);
        DynamicObjectCollection before = scheme.getDynamicObjectCollection("annualaccountbefore");
        DynamicObject row = before.addNew();
        row.set("dimension", dim);
        // The range member is stored as an id, not as an object reference.
        row.set("dimensionmember", pl.getLong("id"));
        row.set("scope", 50);
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        // The single scheme saved above must be the only one returned for the model.
        List<LossCarryScheme> schemes = AdjustmentServiceHelper.getLossCarrySchemes(new SchemeContext(model.getLong("id")));
        assertEquals(1, schemes.size());

        DynamicObject carried = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        carried.set("account", income);
        // The map gives the row's member number per dimension. LCS_6001 is a child of LCS_PL, so
        // scope 50 on LCS_PL covers it and the account becomes LCS_4104.
        AdjustmentServiceHelper.changeCarryYearAdjustElim(Collections.singletonMap("account", "LCS_6001"), schemes, carried);
        assertEquals("LCS_4104", carried.getDynamicObject("account").getString("number"));

        DynamicObject kept = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        kept.set("account", cash);
        // LCS_1001 sits outside LCS_PL, so the row keeps its own account.
        AdjustmentServiceHelper.changeCarryYearAdjustElim(Collections.singletonMap("account", "LCS_1001"), schemes, kept);
        assertEquals("LCS_1001", kept.getDynamicObject("account").getString("number"));
    }
}
