/*
 * Opens the RptAdjustFYPEtcSelectPlugin form as a child of a parent view from Fixtures.openParent.
 * The test seeds a model with a scenario, a year and two periods. It checks that the form's year,
 * period and scenario fields take the passed ids. Confirming with no period must show an error and
 * leave the view open. Confirming with year and period set must close the view and return a map of
 * their two ids.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustFYPEtcSelectPluginTest {
    static final String FORM = "RptAdjustFYPEtcSelectPlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Returns the primary key of the base-data value in the field, or null when the field is
     * empty, so it can be compared with saved records' pk values.
     */
    private static Object pk(BaseView view, String key) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key);
        return v == null ? null : v.getPkValue();
    }

    @Test
    void theNextPeriodIsPresetAndConfirmNeedsYearAndPeriodBeforeReturningTheirIds() {
        long model = Fixtures.save("bcm_model", "number", "RAF_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025");
        DynamicObject feb = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M02");
        DynamicObject mar = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M03");
        BaseView adjustList = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        // Year and period are passed as id strings and the model as a string, while the scenario
        // goes as a long under the key bcm_scenemember.
        p.setCustomParam("year", year.getString("id"));
        p.setCustomParam("period", feb.getString("id"));
        p.setCustomParam("model", String.valueOf(model));
        p.setCustomParam("bcm_scenemember", scenario.getLong("id"));
        BaseView view = Fixtures.child(p, adjustList);
        assertEquals(year.getPkValue(), pk(view, "year"));
        assertEquals(feb.getPkValue(), pk(view, "period"));
        assertEquals(scenario.getPkValue(), pk(view, "scenario"));

        // Clearing only the period is enough to trigger the guard; its error names scenario and
        // period.
        Host.setValue(view, "period", null, -1);
        Host.itemClick(view, "toolbarap", "btn_confirm");
        assertEquals(Collections.singletonList("error: 请选择情景、期间"), view.drainShown());
        assertFalse(view.isClosed());

        Host.setValue(view, "period", mar.getLong("id"), -1);
        Host.itemClick(view, "toolbarap", "btn_confirm");
        assertTrue(view.isClosed());
        // The returned payload must equal exactly this map of year and period Long ids; the
        // scenario is not part of it.
        Map<String, Long> expected = new HashMap<>();
        expected.put("year", year.getLong("id"));
        expected.put("period", mar.getLong("id"));
        assertEquals(expected, Fixtures.parentOf(adjustList).returned);
    }
}
