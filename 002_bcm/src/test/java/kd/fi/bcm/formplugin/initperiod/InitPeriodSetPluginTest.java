/*
 * Opens the initial-period set form for two orgs and checks its year choices, its refusal to save
 * without a year and period, and the saved result. Years are listed as 2023 then 2024, even though
 * FY2024 (dseq 2) is stored before FY2023 (dseq 1). org1 already has an initial period for
 * scenario 5 and org2 has none. After saving 2024 and 1, each org has exactly one bcm_initperiod
 * row with those values, so org1's row was updated rather than duplicated; the form closes and
 * returns "OK" to the stub parent.
 */
package kd.fi.bcm.formplugin.initperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InitPeriodSetPluginTest {
    @Test
    void savingTheInitialPeriodUpdatesTheOrgsThatHaveOneAndAddsItForTheOthers() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "IPS_M").getLong("id");
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "dseq", 2);
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2023", "dseq", 1);
        Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "name", "Jan");
        DynamicObject org1 = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPS1");
        DynamicObject org2 = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPS2");
        // The scenario 5L matches the scenarioId passed below as "5".
        Fixtures.save("bcm_initperiod", "model", model, "scenario", 5L, "org", org1, "inityear", "2020", "initperiod", "12");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("InitPeriodSetPlugin");
        p.setCustomParam("modelId", String.valueOf(model));
        p.setCustomParam("scenarioId", "5");
        // orgIds is a bracketed, comma-separated id list, such as [org1id,org2id].
        p.setCustomParam("orgIds", "[" + org1.getLong("id") + "," + org2.getLong("id") + "]");
        BaseView view = Fixtures.child(p, parent);
        // Year choices are read from the combo control's client state under comboItems.
        List<ComboItem> years = (List<ComboItem>) ((ComboEdit) view.getControl("inityear")).getClientState().get("comboItems");
        assertEquals("2023", years.get(0).getValue());
        assertEquals("2024", years.get(1).getValue());

        // Saving with no year or period chosen shows a tip and leaves the form open.
        Host.itemClick(view, "toolbarap", "btn_save");
        assertFalse(view.isClosed());
        assertTrue(view.drainShown().stream().anyMatch(s -> s.startsWith("tip: ")));

        Host.setValue(view, "inityear", "2024", -1);
        Host.setValue(view, "initperiod", "1", -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertTrue(view.isClosed());
        assertEquals("OK", Fixtures.parentOf(parent).returned);
        // Each org is queried by model and org only, without a scenario filter, so any extra row
        // for it would fail the count.
        for (DynamicObject org : new DynamicObject[] {org1, org2}) {
            List<DynamicObject> rows = QueryServiceHelper.query("bcm_initperiod", "inityear, initperiod",
                    new QFilter[] {new QFilter("model", "=", model), new QFilter("org", "=", org.getLong("id"))});
            assertEquals(1, rows.size());
            assertEquals("2024", rows.get(0).getString("inityear"));
            assertEquals("1", rows.get(0).getString("initperiod"));
        }
    }
}
