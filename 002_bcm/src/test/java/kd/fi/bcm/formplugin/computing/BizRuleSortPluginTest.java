/*
 * Tests the dialog that orders the rules linked to one process. It seeds link records with
 * execution sort values across two processes, one of them pointing at a deleted rule, opens the
 * dialog as a child of a parent view and confirms. The rows are expected in execsort order, and
 * confirming writes back consecutive numbers from one. The deleted rule's link and the other
 * process's link are expected to stay untouched.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleSortPluginTest {
    /**
     * Creates a rule and its link to the given process with the given execsort; the rule itself is
     * saved without a model, and only the link carries it.
     */
    private static DynamicObject allot(long model, long process, String number, boolean deleted, int sort) {
        DynamicObject rule = Fixtures.save("bcm_bizrule", "number", number, "name", number + " name", "deletestatus", deleted);
        return Fixtures.save("bcm_bizrulealloprocess", "model", model, "member", process, "bizrule", rule, "execsort", sort);
    }

    @Test
    void theRulesOfAProcessAreListedInExecutionOrderAndConfirmRenumbersThemFromOne() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "BRS_M").getLong("id");
        DynamicObject c = allot(model, 77L, "R_C", false, 9);
        DynamicObject a = allot(model, 77L, "R_A", false, 2);
        DynamicObject gone = allot(model, 77L, "R_X", true, 3);
        DynamicObject b = allot(model, 77L, "R_B", false, 5);
        DynamicObject elsewhere = allot(model, 78L, "R_O", false, 1);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("BizRuleSortPlugin");
        p.setCustomParam("processid", "77");
        p.setCustomParam("model", model);
        BaseView view = Fixtures.child(p, parent);

        // R_X is deleted and R_O belongs to process 78, so both are left out; the rest are shown
        // by execsort 2, 5, 9 as R_A, R_B, R_C.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("R_A", view.getModel().getValue("number", 0));
        assertEquals("R_B", view.getModel().getValue("number", 1));
        assertEquals("R_C", view.getModel().getValue("number", 2));

        Host.click(view, "bar_ok");
        assertTrue(view.isClosed());
        assertEquals("OK", Fixtures.parentOf(parent).returned);
        // After confirm, a, b and c are renumbered 1, 2, 3 from their old 2, 5, 9; the deleted
        // link keeps its 3 and the other process's link keeps its 1.
        int[] expected = {1, 2, 3, 3, 1};
        DynamicObject[] rows = {a, b, c, gone, elsewhere};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], BusinessDataServiceHelper.loadSingle(rows[i].getPkValue(), "bcm_bizrulealloprocess").getInt("execsort"));
        }
    }
}
