/*
 * Checks the single-organisation year-end carry confirm form. A carry map for the current scenario
 * and year maps January to a last-year scenario and December as last period, and the form opened
 * on January must prefill those values and hide the account field. Changing the last scenario
 * clears the last period, so confirming fails until a last period is filled in again. With an
 * empty list of carry ids, confirming then fails because there are no report records to carry.
 */
package kd.fi.bcm.formplugin.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BeginYearCarryConfirmPluginTest {
    /**
     * Form id shared by the show parameter below.
     */
    static final String FORM = "bcm_carryconfirm";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * Reads the base-data value in row 0 of the given field and returns its primary key, or null
     * when the field is empty.
     */
    private static Object pk(BaseView view, String key) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key, 0);
        return v == null ? null : v.getPkValue();
    }

    @Test
    void lastScenarioAndPeriodComeFromTheCarryMapAndOkNeedsALastPeriodAndReports() {
        long model = Fixtures.save("bcm_model", "number", "BYC_M" + System.nanoTime()).getLong("id");
        DynamicObject scene = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt");
        DynamicObject lastScene = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRptOld");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025");
        DynamicObject lastYear = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject jan = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01");
        DynamicObject dec = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M12");
        DynamicObject dc = Fixtures.save("bcm_currencymembertree", "model", model, "number", "DC");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "BYC_ORG");
        // One mapping row: January of this year maps to last year, the old scenario and December.
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_carrymap");
        map.set("model", model);
        map.set("scenario", scene);
        map.set("year", year);
        DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
        row.set("curperiod", jan);
        row.set("lastyear", lastYear);
        row.set("lastscenario", lastScene);
        row.set("lastperiod", dec);
        SaveServiceHelper.save(new DynamicObject[] {map});

        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("bcm_scenemembertree", id(scene));
        p.setCustomParam("bcm_fymembertree", id(year));
        p.setCustomParam("bcm_periodmembertree", id(jan));
        p.setCustomParam("bcm_currencymembertree", id(dc));
        p.setCustomParam("orgid", String.valueOf(id(org)));
        p.setCustomParam("lastyearid", id(lastYear));
        // An empty carry list is what makes the last confirm report that nothing needs carrying.
        p.setCustomParam("carryids", Collections.emptyList());
        BaseView view = Fixtures.child(p, Fixtures.openParent());
        assertEquals(lastScene.getPkValue(), pk(view, "lastscenario"));
        assertEquals(dec.getPkValue(), pk(view, "lastperiod"));
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("account"));

        // Switching the last scenario away from the mapped one wipes the last period, and
        // confirming then throws the fill-in-last-period error.
        Host.setValue(view, "lastscenario", id(scene), 0);
        assertNull(pk(view, "lastperiod"));
        assertEquals("请先填写上年期间。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
        // Clearing the scenario is not kept; the field is expected to hold the current scenario
        // again afterwards.
        Host.setValue(view, "lastscenario", null, 0);
        assertEquals(scene.getPkValue(), pk(view, "lastscenario"));

        // Once a last period is set the first check passes, so the error moves on to the missing
        // report records.
        Host.setValue(view, "lastperiod", id(dec), 0);
        assertEquals("没有需要年结的报表记录。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
    }
}
