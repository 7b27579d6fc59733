/*
 * Opens the merge-check view for one business process as a child of a merge list, then checks the
 * formulas and results it shows and what clicking a result link hands back. The test builds a
 * model with scenario, year, period, two currencies, a parent entity with one child organisation,
 * process members under CCTotal, and check reports for two formulas. It passes these members to
 * the view, serialized in mergedim, together with bpType erpt. It then reads the entry grid and
 * the form parameter the view returns to its parent after a click.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class MergeCheckShowByBpPluginTest {
    static final String FORM = "MergeCheckShowByBpPlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Packs a member's id and number into the pair form that each mergedim entry takes.
     */
    private static Pair<Long, String> dim(DynamicObject o) {
        return Pair.onePair(o.getLong("id"), o.getString("number"));
    }

    @Test
    void eachCheckFormulaShowsTheWorstResultPerProcessAndFormulasOutsideTheProcessGroupAreLeftOut() {
        // The nanoTime suffix keeps the model number unique across runs against the same store.
        DynamicObject model = Fixtures.save("bcm_model", "number", "MCB_M" + System.nanoTime());
        long m = model.getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", m, "number", "MRpt");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", m, "number", "FY2025");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", m, "number", "M_M01");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", m, "number", "CNY");
        DynamicObject usd = Fixtures.save("bcm_currencymembertree", "model", m, "number", "USD");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", m, "number", "Entity");
        // MCB_G has USD and its child MCB_O has CNY; every report names MCB_O as org and MCB_G's
        // id as orgparent.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", m, "number", "MCB_G", "parent", root, "currency", usd);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", m, "number", "MCB_O", "parent", group, "currency", cny);
        DynamicObject cc = Fixtures.save("bcm_processmembertree", "model", m, "number", "CCTotal");
        DynamicObject eirpt = Fixtures.save("bcm_processmembertree", "model", m, "number", "EIRpt", "parent", cc);
        DynamicObject erpt = Fixtures.save("bcm_processmembertree", "model", m, "number", "ERpt", "parent", cc);
        DynamicObject rpt = Fixtures.save("bcm_processmembertree", "model", m, "number", "Rpt", "parent", cc);
        DynamicObject f1 = Fixtures.save("bcm_chkformulasetting", "model", m, "number", "F1", "name", "Balance", "status", "1");
        DynamicObject f2 = Fixtures.save("bcm_chkformulasetting", "model", m, "number", "F2", "name", "Profit", "status", "1");
        // Each row is formula, process, result type and currency. F1 has one EIRpt result of 1 and
        // two ERpt results, 1 and 2, so its expected erpt cell is 2. F2 has only an Rpt report and
        // a USD ERpt report, and the test expects it to produce no grid row.
        Object[][] reports = {{f1, eirpt, "1", cny}, {f1, erpt, "1", cny}, {f1, erpt, "2", cny}, {f2, rpt, "2", cny},
            {f2, erpt, "2", usd}};
        for (Object[] r : reports) {
            Fixtures.save("bcm_chkreport", "model", m, "scenario", scenario, "year", year, "period", period, "org", org,
                    "orgparent", group.getLong("id"), "chkformula", r[0], "process", r[1], "chkresulttype", r[2], "currency", r[3]);
        }
        Map<String, Pair<Long, String>> mergedim = new HashMap<>();
        mergedim.put("model", dim(model));
        mergedim.put("scenario", dim(scenario));
        mergedim.put("year", dim(year));
        mergedim.put("period", dim(period));
        mergedim.put("org", dim(org));
        BaseView mergeList = Fixtures.openParent();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParam("mergedim", ObjectSerialUtil.toByteSerialized(mergedim));
        p.setCustomParam("bpType", "erpt");
        p.setCustomParam("title", new StringBuilder("MCB_O"));
        // Opening the view as a child of mergeList lets the test read what the view returns to its
        // parent when it closes.
        BaseView view = Fixtures.child(p, mergeList);

        // With bpType erpt, the erpt column is visible and rpt is hidden, and the grid holds the
        // single row F1 with 1 under eirpt and 2 under erpt.
        assertTrue(view.getVisibleStates().get("erpt"));
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("rpt"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("F1", row.getString("chknumber"));
        assertEquals("1", row.getString("eirpt"));
        assertEquals("2", row.getString("erpt"));

        ((EntryGrid) view.getControl("entryentity")).fireHyperLinkClick(0, "erpt");
        assertTrue(view.isClosed());
        FormShowParameter detail = ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(mergeList).returned);
        assertEquals(erpt.getLong("id"), ((Number) detail.getCustomParam("processId")).longValue());
        assertEquals(f1.getLong("id"), ((Number) detail.getCustomParam("chksettingid")).longValue());
        assertEquals(cny.getString("id"), detail.getCustomParam("currencyId"));
    }
}
