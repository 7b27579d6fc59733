/*
 * Checks the dialog that runs selected business rules for one organisation. open passes the model
 * id as a string and the selected rule ids as a one-item list. The first test shows that the
 * entity tree root is refused, and that a rule whose debug text reads the current year fails with
 * an exception when no year is chosen. The second shows that a finished run returns OK, writes an
 * execution record, and offers the same organisation when the dialog opens again.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleExecutePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static BaseView open(BaseView parent, long model, long rule) {
        FormShowParameter p = Host.showParameter("BizRuleExecutePlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        p.setCustomParam("select_ids", Collections.singletonList(rule));
        return Fixtures.child(p, parent);
    }

    @Test
    void theEntityRootIsRefusedAndARuleOnTheCurrentYearNeedsAYear() {
        long model = Fixtures.save("bcm_model", "number", "BRE_M1").getLong("id");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "BRE_O1", "name", "Org 1", "parent", root);
        long rule = Fixtures.save("bcm_bizruleentity", "model", model, "number", "BRE_R1",
                "debug", "v(\"Year.CurrentYear\") = 1").getLong("id");
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model, rule);

        Host.setValue(view, "entity", root.getPkValue(), -1);
        Host.click(view, "bar_ok");
        // Picking the root shows a tip and clears the field, so an organisation must be chosen
        // again.
        assertTrue(view.drainShown().contains("tip: 请选择其他组织"));
        assertNull(view.getModel().getValue("entity"));
        assertFalse(view.isClosed());

        Host.setValue(view, "entity", org.getPkValue(), -1);
        // With a valid organisation but no year, OK throws rather than showing a tip, and the
        // dialog stays open.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.click(view, "bar_ok"));
        assertEquals("业务规则中包含本年或上年，请选择财年的成员。", refused.getMessage());
        assertFalse(view.isClosed());
    }

    @Test
    void aRunReturnsOkAndTheChosenEntityIsOfferedAgainNextTime() {
        DynamicObject m = Fixtures.save("bcm_model", "number", "BRE_M2");
        long model = m.getLong("id");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "BRE_O2", "name", "Org 2", "parent", root);
        // This rule has empty debug text, so no year is needed to run it.
        long rule = Fixtures.save("bcm_bizruleentity", "model", m, "number", "BRE_R2", "debug", "").getLong("id");
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model, rule);
        // No earlier run exists for this rule, so the entity starts empty.
        assertNull(view.getModel().getValue("entity"));

        Host.setValue(view, "entity", org.getPkValue(), -1);
        Host.click(view, "bar_ok");
        assertTrue(view.isClosed());
        assertEquals("OK", Fixtures.parentOf(parent).returned);
        DynamicObject record = QueryServiceHelper.queryOne("bcm_brexecuteinfoentity", "execstatus, entity",
                new QFilter("bizrule", "=", rule).toArray());
        // The record for the rule holds execstatus "2" and the chosen organisation's id.
        assertEquals("2", record.getString("execstatus"));
        assertEquals(org.getLong("id"), record.getLong("entity"));

        // Reopening for the same rule fills the entity from that last run.
        BaseView again = open(parent, model, rule);
        assertEquals("BRE_O2", ((DynamicObject) again.getModel().getValue("entity")).getString("number"));
    }
}
