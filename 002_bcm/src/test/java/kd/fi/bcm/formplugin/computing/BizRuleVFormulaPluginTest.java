/*
 * Tests the V-formula picker. A model is seeded with an Account dimension first and a ChangeType
 * dimension second, and the picker opens as a child with the model id and radio value 1. One
 * change-type member is chosen and OK is pressed. The map handed back to the parent must carry a
 * jsFormula made of the radio value followed by v(...), quoting only the chosen member as
 * shortnumber@number.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleVFormulaPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** Opened as the rule editor opens it (BizRuleConfigPlugin.showVPanel): model id and the radio-group value. */
    @Test
    void okWithTheFirstMemberEmptyQuotesTheJsFormulasArguments() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The nanoTime suffix keeps the model number unique across runs that share the same store.
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRVF_" + System.nanoTime());
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "shortnumber", "A", "dseq", 1,
                "issysdimension", true, "membermodel", "bcm_accountmembertree");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "ChangeType", "shortnumber", "CT", "dseq", 2,
                "issysdimension", true, "membermodel", "bcm_changetypemembertree");
        DynamicObject ct = Fixtures.save("bcm_changetypemembertree", "model", model, "dimension", dim, "number", "CT01", "name", "Opening");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_rulevnewformula");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("radiogroupfield", "1");
        BaseView page = Fixtures.child(p, parent);
        // Only the ChangeType member is set; the Account member, first by dseq, stays empty and is
        // left out of the formula.
        Host.setValue(page, "bcm_changetypemembertree", ct.getLong("id"), -1);
        Host.click(page, "btnok");

        // "1" comes from the radio value, "CT" from the dimension's shortnumber and "CT01" from
        // the member number.
        assertEquals("1v('CT@CT01')", ((Map<?, ?>) Fixtures.parentOf(parent).returned).get("jsFormula").toString());
    }
}
