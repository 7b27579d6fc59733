/*
 * Checks BizRuleSaveCheckUtil.validate against three stored rules: a live rule R1 of the model, a
 * deleted rule R2 of the same model, and a live rule R3 of another model. Only R1 may cause a
 * clash, and each kind of clash has its own message.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleSaveCheckUtilTest {
    @Test
    void aRuleMayNotReuseTheNumberOrNameOfAnotherLiveRuleOfItsModel() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRS_M");
        DynamicObject other = Fixtures.save("bcm_model", "number", "BRS_O");
        long m = model.getLong("id");
        String r1 = String.valueOf(Fixtures.save("bcm_bizruleentity", "model", model, "number", "R1", "name", "Rule one",
                "deletestatus", false).getPkValue());
        Fixtures.save("bcm_bizruleentity", "model", model, "number", "R2", "name", "Rule two", "deletestatus", true);
        Fixtures.save("bcm_bizruleentity", "model", other, "number", "R3", "name", "Rule three", "deletestatus", false);

        assertEquals("编码重复。", BizRuleSaveCheckUtil.validate("New", "R1", "", "0", m));
        assertEquals("名称重复。", BizRuleSaveCheckUtil.validate("Rule one", "R9", "", "0", m));
        assertEquals("编码和名称重复。", BizRuleSaveCheckUtil.validate("Rule one", "R1", "", "0", m));
        // Passing R1's own id as the fourth argument leaves R1 out of the comparison, so resaving
        // it unchanged yields "".
        assertEquals("", BizRuleSaveCheckUtil.validate("Rule one", "R1", "", r1, m));
        // R2 has deletestatus true and R3 belongs to the other model, so reusing either one's
        // number and name is accepted.
        assertEquals("", BizRuleSaveCheckUtil.validate("Rule two", "R2", "", "0", m));
        assertEquals("", BizRuleSaveCheckUtil.validate("Rule three", "R3", "", "0", m));
        // The empty name is reported even though R1 also clashes, so the empty-name check takes
        // precedence.
        assertEquals("名称不能为空。", BizRuleSaveCheckUtil.validate("", "R1", "", "0", m));
    }
}
