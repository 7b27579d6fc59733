/*
 * Checks the merge-structure copy dialog, opened as a child of a search form with model, scenario,
 * year and period passed in as the source. Choosing the same year and period as the source is
 * refused and the dialog stays open. Choosing another year and pressing OK closes the dialog and
 * hands the parent a map. The map holds the target year and period ids and names plus the copyway
 * and mergestruct choices. Fixtures.parentOf(search).returned is where that map is read back.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class MergeStructCopyPluginTest {
    static final String FORM = "MergeStructCopyPlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void copyFromTheSameYearAndPeriodIsRefusedAndAnotherPeriodReturnsTheChoices() {
        long model = Fixtures.save("bcm_model", "number", "MSC_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MSC_S");
        DynamicObject y2024 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024");
        DynamicObject y2025 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025", "name", "2025");
        DynamicObject m01 = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "name", "Jan");
        DynamicObject m02 = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M02", "name", "Feb");
        BaseView search = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("model", model);
        p.setCustomParam("scenario", scenario.getLong("id"));
        p.setCustomParam("year", y2025.getLong("id"));
        p.setCustomParam("period", m02.getLong("id"));
        // The dialog is opened under search, so values it returns on OK arrive at search's parent
        // record.
        BaseView view = Fixtures.child(p, search);
        // The scenario field is filled from the scenario custom parameter when the dialog opens.
        assertEquals(scenario.getPkValue(), ((DynamicObject) view.getModel().getValue("scenario")).getPkValue());

        // Picking FY2025 and M_M02, the same pair passed in as the source, must be refused with a
        // tip.
        Host.setValue(view, "year", y2025.getLong("id"), -1);
        Host.setValue(view, "period", m02.getLong("id"), -1);
        Host.click(view, "btn_ok");
        assertEquals(Collections.singletonList("tip: 目标财年期间不能与源财年期间一致。"), view.drainShown());
        assertFalse(view.isClosed());

        // Only the year changes; period stays M_M02, so the returned periodId and periodName are
        // m02's.
        Host.setValue(view, "year", y2024.getLong("id"), -1);
        Host.setValue(view, "copyway", "1", -1);
        Host.setValue(view, "mergestruct", true, -1);
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        // The returned value is a map keyed by field; the assertions fix its keys yearId,
        // yearName, periodId, periodName, copyway and mergestruct.
        Map<?, ?> returned = (Map<?, ?>) Fixtures.parentOf(search).returned;
        assertEquals(y2024.getLong("id"), returned.get("yearId"));
        assertEquals("2024", returned.get("yearName"));
        assertEquals(m02.getLong("id"), returned.get("periodId"));
        assertEquals("Feb", returned.get("periodName"));
        assertEquals("1", returned.get("copyway"));
        assertEquals(true, returned.get("mergestruct"));
    }
}
