/*
 * Checks rule number validation, where an empty string means valid and any other text is an error
 * message. Also checks checkGlobalEnable, which decides by the global switch of the rule's model.
 */
package kd.fi.bcm.business.util;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BizRuleUtilTest {
    @Test
    void ruleNumberAllowsLettersDigitsDotDashUnderscoreWithoutLeadingSignOrDoubleDot() {
        assertEquals("", BizRuleUtil.vailadBizRuleNumber("R_01-a.b"));
        // Covers a leading underscore, dot or dash, a double dot, a space and the empty number.
        for (String bad : new String[] {"_R1", ".R1", "-R1", "R..1", "R 1", ""}) {
            // The number itself is passed as the failure message, so a failing case names its
            // input.
            assertNotEquals("", BizRuleUtil.vailadBizRuleNumber(bad), bad);
        }
    }

    @Test
    void aRuleRunsOnlyWhereItsModelsGlobalSwitchIsOn() {
        DynamicObject on = save("bcm_model", "number", "BRU_ON");
        DynamicObject off = save("bcm_model", "number", "BRU_OFF");
        DynamicObject none = save("bcm_model", "number", "BRU_NONE");
        save("bcm_bizruleglobalenable", "model", on, "globalenable", true);
        save("bcm_bizruleglobalenable", "model", off, "globalenable", false);
        assertTrue(BizRuleUtil.checkGlobalEnable(save("bcm_bizruleentity", "model", on).getPkValue()));
        assertFalse(BizRuleUtil.checkGlobalEnable(save("bcm_bizruleentity", "model", off).getPkValue()));
        // A model with no switch row counts as off.
        assertFalse(BizRuleUtil.checkGlobalEnable(save("bcm_bizruleentity", "model", none).getPkValue()));
    }
}
