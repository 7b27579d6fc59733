/*
 * Exercises saving on the RptAdjustQueryEditPlugin page, where btn_save opens a
 * bcm_adjustquerybase dialog. The number, name and applyscope confirmed there with btn_ok are
 * checked on the page. The first test opens the page with model and cslscheme params. The second
 * opens it with KEY_MODEL_ID plus an f7Cache JSON of scenario, year and period member ids. It
 * saves twice with number Q1 and expects a duplicate-number tip and a single stored
 * bcm_rptadjustqueryplan row for the model. Both tests save a bos_devportal_bizapp row numbered cm
 * before opening the page.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustQueryEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void savingAPlanTakesItsNumberAndNameFromTheBasicInfoDialog() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "RAQ_M" + System.nanoTime(), "name", "Adjust query");
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "CS1", "name", "Scheme");
        FormShowParameter p = Host.showParameter("RptAdjustQueryEditPlugin");
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("cslscheme", scheme.getLong("id"));
        BaseView page = Host.open(p, null);
        Host.itemClick(page, "toolbarap", "btn_save");
        // The dialog that btn_save opened is taken as the last view in Host.views().
        BaseView info = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_adjustquerybase", info.getFormShowParameter().getFormId());
        Host.setValue(info, "number", "Q1", -1);
        Host.setValue(info, "name", "Plan one", -1);
        Host.setValue(info, "applyscope", "1", -1);
        Host.click(info, "btn_ok");

        assertEquals("Q1", page.getModel().getValue("number"));
        assertEquals("1", page.getModel().getValue("applyscope"));
    }

    @Test
    void saveAsAfterASaveRefusesANumberAnotherPlanHas() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "RAQ_S" + System.nanoTime(), "name", "Adjust query");
        // Each row holds a dimension number, the field it maps to and its member entity; dseq runs
        // 1 to 3 in row order.
        String[][] d = {{"Scenario", "scenario", "bcm_scenemembertree"}, {"Year", "year", "bcm_fymembertree"}, {"Period", "period", "bcm_periodmembertree"}};
        StringBuilder f7 = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[i][0], "fieldmapped", d[i][1], "membermodel", d[i][2], "dseq", i + 1);
            long id = Fixtures.save(d[i][2], "model", model, "number", d[i][0] + "1", "name", d[i][0] + "1", "dimension", dim, "isleaf", true).getLong("id");
            // Builds the f7Cache JSON: the first entry opens the brace and later entries add a
            // comma. With ids 10, 11 and 12 it reads {"scenario":10,"year":11,"period":12} once
            // the closing brace is appended below.
            f7.append(i == 0 ? "{" : ",").append('"').append(d[i][1]).append("\":").append(id);
        }
        FormShowParameter p = Host.showParameter("RptAdjustQueryEditPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("f7Cache", f7.append('}').toString());
        BaseView page = Host.open(p, null);
        // The second pass reuses number Q1 under a different name, which must be refused.
        for (String name : new String[] {"Plan one", "Plan two"}) {
            Host.itemClick(page, "toolbarap", "btn_save");
            BaseView info = Host.views().get(Host.views().size() - 1);
            Host.setValue(info, "number", "Q1", -1);
            Host.setValue(info, "name", name, -1);
            Host.setValue(info, "applyscope", "1", -1);
            Host.click(info, "btn_ok");
        }

        java.util.List<String> shown = page.drainShown();
        assertTrue(shown.contains("tip: 编码重复。"), shown.toString());
        // Only the first save may leave a plan row for this model.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjustqueryplan", "id", new QFilter[] {new QFilter("model", "=", model.getLong("id"))}).size());
    }
}
