/*
 * Tests the InvElimSelectPagePlugin picker, run headless through Host and Fixtures. Each test
 * saves a fresh model with a scenario, a currency, an organisation that carries that currency, and
 * bcm_invelimtemplate rows of differing status and scenario. It then opens the picker as a child
 * of a parent view through open. The first test checks which rows are listed, that the passed id
 * is preselected, and that the currency defaults from the organisation. It also checks that OK is
 * refused without a currency and, with one, closes the picker and returns tempIds, currency and
 * currencyNumb. The second test checks that a passed id with no matching row adds no selection.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class InvElimSelectPagePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // Runs once before any test in the class, ahead of the first form opened or record saved.
        Fixtures.loadRegistry();
    }

    /** The template picker of the model's scenario and org, with no year or period, passed these template ids, as the child of parent. */
    private static BaseView open(long model, DynamicObject scenario, DynamicObject org, List<Long> templateIds, BaseView parent) {
        FormShowParameter p = Host.showParameter("InvElimSelectPagePlugin");
        p.setCustomParam("model", model);
        p.setCustomParam("scenario", scenario.getLong("id"));
        p.setCustomParam("orgId", org.getLong("id"));
        // Year and period are both sent as 0L, so the tests depend only on the model, scenario,
        // org and template ids.
        p.setCustomParam("yearId", 0L);
        p.setCustomParam("periodId", 0L);
        p.setCustomParam("templateIds", templateIds);
        // Opening through Fixtures.child is what lets the first test read the picker's close
        // payload from Fixtures.parentOf(parent).returned.
        return Fixtures.child(p, parent);
    }

    @Test
    void completedTemplatesOfTheScenarioAreOfferedThePassedOnesPreselectedAndOkNeedsACurrency() {
        // The System.nanoTime suffix gives every run its own model number, so templates saved in
        // earlier runs stay under other models.
        long model = Fixtures.save("bcm_model", "number", "IES_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IES_S");
        DynamicObject other = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IES_S2");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IES_O", "currency", cny);
        // Four templates cover the filter. T1 and T2 are status C in the scenario, T3 is status A
        // in the scenario, and T4 is status C in the other scenario; only T1 and T2 are expected
        // as rows.
        DynamicObject t1 = Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "C", "billno", "T1", "name", "One");
        DynamicObject t2 = Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "C", "billno", "T2", "name", "Two");
        Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "A", "billno", "T3", "name", "Draft");
        Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", other, "billstatus", "C", "billno", "T4", "name", "Other");
        BaseView parent = Fixtures.openParent();
        // Only T2's id is passed, so exactly one row, index 1, is expected to come up selected.
        BaseView view = open(model, scenario, org, Collections.singletonList(t2.getLong("id")), parent);

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("T1", "T2"), Arrays.asList(view.getModel().getValue("billno", 0), view.getModel().getValue("billno", 1)));
        EntryGrid grid = view.getControl("entryentity");
        assertEquals(1, grid.getSelectRows().length);
        assertEquals(t2.getLong("id"), view.getModel().getValue("id", grid.getSelectRows()[0]));
        // The currency field starts on CNY, the currency saved on org, with no value set by the
        // test.
        assertEquals(cny.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());

        // With the currency cleared, OK must show a single tip asking for a currency and keep the
        // view open.
        Host.setValue(view, "currency", null, -1);
        Host.itemClick(view, "toolbarap", "btn_ok");
        assertEquals(Collections.singletonList("tip: 请选择币别"), view.drainShown());
        assertFalse(view.isClosed());

        Host.setValue(view, "currency", cny.getLong("id"), -1);
        // Both rows are selected before the second OK, so tempIds comes back in row order: T1's
        // id, then T2's.
        grid.selectRows(new int[] {0, 1}, 0);
        Host.itemClick(view, "toolbarap", "btn_ok");
        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) Fixtures.parentOf(parent).returned;
        assertEquals(Arrays.asList(t1.getLong("id"), t2.getLong("id")), returned.get("tempIds"));
        assertEquals(cny.getLong("id"), returned.get("currency"));
        // currencyNumb carries the currency's number "CNY", not its name "Yuan".
        assertEquals("CNY", returned.get("currencyNumb"));
    }

    @Test
    void aPassedIdWithoutARowPreselectsOnlyTheMatchingRows() {
        long model = Fixtures.save("bcm_model", "number", "IES_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IES_S");
        Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "C", "billno", "T1", "name", "One");
        DynamicObject t2 = Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "C", "billno", "T2", "name", "Two");
        // The status A draft's id is passed alongside T2's, but the draft has no row because only
        // status C templates are listed.
        DynamicObject draft = Fixtures.save("bcm_invelimtemplate", "model", model, "scenario", scenario, "billstatus", "A", "billno", "T3", "name", "Draft");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IES_O", "currency", cny);
        BaseView view = open(model, scenario, org, Arrays.asList(t2.getLong("id"), draft.getLong("id")), Fixtures.openParent());

        EntryGrid grid = view.getControl("entryentity");
        // Maps each selected row index to that row's id; only T2's id is expected, so the
        // unmatched draft id selects nothing.
        assertEquals(Collections.singletonList(t2.getLong("id")),
                Arrays.stream(grid.getSelectRows()).mapToObj(i -> view.getModel().getValue("id", i)).collect(Collectors.toList()));
    }
}
