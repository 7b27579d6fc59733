/*
 * Checks the multi-period year-end carry confirm form. The first test builds periods 1, 2, 3 and
 * 12, a scenario holding 2, 3 and 12, and a carry map that sends period 3 to an old scenario and
 * period 1. Opened on period 2, the form is expected to list one row per scenario period from 2
 * on, each with its mapped or default last scenario and last period, and confirming a selected row
 * with no last period throws. The second test opens two of three periods for one organisation and
 * expects confirming all rows to be refused for the one that is not open.
 */
package kd.fi.bcm.formplugin.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class NewBeginYearCarryConfirmPluginTest {
    /**
     * Form id shared by both tests.
     */
    static final String FORM = "bcm_carryconfirm_multi";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Returns the number of the base-data value in the given row and field, or null when it is
     * empty.
     */
    private static String number(BaseView view, String key, int row) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key, row);
        return v == null ? null : v.getString("number");
    }

    /**
     * Renders each grid row as "period:lastscenario/lastperiod", for example
     * "M_M03:MRptOld/M_M01", so the whole grid fits in one list comparison.
     */
    private static List<String> rows(BaseView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            rows.add(number(view, "period", i) + ":" + number(view, "lastscenario", i) + "/" + number(view, "lastperiod", i));
        }
        return rows;
    }

    private static void select(BaseView view, int row) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {row}, row);
    }

    @Test
    void rowsRunFromTheOpeningPeriodWithMappedOrDefaultLastPeriodsAndOkRefusesASelectedRowWithoutALastPeriod() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "NBC_M" + System.nanoTime());
        long m = model.getLong("id");
        Fixtures.save("bcm_dimension", "model", m, "number", "Period", "membermodel", "bcm_periodmembertree");
        Map<String, DynamicObject> p = new HashMap<>();
        // Periods are numbered M_M01 and so on with dseq equal to the month, giving a fixed order.
        for (int i : new int[] {1, 2, 3, 12}) {
            String n = String.format("M_M%02d", i);
            p.put(n, Fixtures.save("bcm_periodmembertree", "model", m, "number", n, "name", n, "dseq", i, "isleaf", true));
        }
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scene.set("model", model);
        scene.set("number", "MRpt");
        // M_M01 is left out of the scenario, so it can only appear as a mapped last period.
        for (String n : new String[] {"M_M02", "M_M03", "M_M12"}) {
            scene.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", p.get(n));
        }
        SaveServiceHelper.save(new DynamicObject[] {scene});
        DynamicObject oldScene = Fixtures.save("bcm_scenemembertree", "model", m, "number", "MRptOld");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", m, "number", "FY2025");
        DynamicObject lastYear = Fixtures.save("bcm_fymembertree", "model", m, "number", "FY2024");
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_carrymap");
        map.set("model", m);
        map.set("scenario", scene);
        map.set("year", year);
        // Only M_M03 is mapped; every other row must take its defaults.
        DynamicObject mapped = map.getDynamicObjectCollection("entryentity").addNew();
        mapped.set("curperiod", p.get("M_M03"));
        mapped.set("lastscenario", oldScene);
        mapped.set("lastperiod", p.get("M_M01"));
        SaveServiceHelper.save(new DynamicObject[] {map});

        FormShowParameter sp = Host.showParameter(FORM);
        sp.setCustomParam("KEY_MODEL_ID", m);
        sp.setCustomParam("bcm_scenemembertree", scene.getLong("id"));
        sp.setCustomParam("bcm_fymembertree", year.getLong("id"));
        sp.setCustomParam("bcm_periodmembertree", p.get("M_M02").getLong("id"));
        sp.setCustomParam("lastyearid", lastYear.getLong("id"));
        BaseView parent = Fixtures.openParent();
        BaseView view = Fixtures.child(sp, parent);
        // The rows start at the opening period M_M02; unmapped rows default to scenario MRpt with
        // last period M_M12, while M_M03 takes its mapping.
        assertEquals(Arrays.asList("M_M02:MRpt/M_M12", "M_M03:MRptOld/M_M01", "M_M12:MRpt/M_M12"), rows(view));

        Host.setValue(view, "lastperiod", null, 0);
        select(view, 0);
        // The error counts rows from 1, so grid row 0 is reported as row 1, and the dialog stays
        // open.
        assertEquals("第1行上年期间为空。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
        assertFalse(view.isClosed());
    }

    @Test
    void okRefusesToCarryIntoAPeriodTheOrganisationHasNotOpenedWhenItsOtherPeriodsAreOpen() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "NBC_C" + System.nanoTime());
        long m = model.getLong("id");
        // Config CM012 set to "1" is saved here, before the open-period check on confirm is
        // exercised.
        Fixtures.save("bcm_configsetting", "model", m, "number", "CM012", "config", "1");
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scene.set("model", model);
        scene.set("number", "MRpt");
        List<DynamicObject> periods = new ArrayList<>();
        for (int i : new int[] {1, 2, 12}) {
            String n = String.format("M_M%02d", i);
            periods.add(Fixtures.save("bcm_periodmembertree", "model", m, "number", n, "name", n, "dseq", i, "isleaf", true));
            scene.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", periods.get(periods.size() - 1));
        }
        SaveServiceHelper.save(new DynamicObject[] {scene});
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", m, "number", "FY2025");
        DynamicObject lastYear = Fixtures.save("bcm_fymembertree", "model", m, "number", "FY2024");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", m, "number", "NBC_ORG", "name", "Org");
        // Only M_M01 and M_M02 get an open status-A record; M_M12 is left without one.
        for (DynamicObject open : periods.subList(0, 2)) {
            Fixtures.save("bcm_periodmanageentity", "model", m, "orgnumber", "NBC_ORG", "scenario", scene, "year", year,
                    "period", open, "datastatus", "A");
        }

        FormShowParameter sp = Host.showParameter(FORM);
        sp.setCustomParam("KEY_MODEL_ID", m);
        sp.setCustomParam("bcm_scenemembertree", scene.getLong("id"));
        sp.setCustomParam("bcm_fymembertree", year.getLong("id"));
        sp.setCustomParam("bcm_periodmembertree", periods.get(0).getLong("id"));
        sp.setCustomParam("lastyearid", lastYear.getLong("id"));
        sp.setCustomParam("orgids", Arrays.asList(org.getString("id")));
        // Organisation id and number maps are passed serialized to Base64; the name "Org" is what
        // appears in the refusal.
        sp.setCustomParam("orgIdMap", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap(org.getString("id"), "Org"))));
        sp.setCustomParam("orgNumberMap", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap("NBC_ORG", "Org"))));
        BaseView view = Fixtures.child(sp, Fixtures.openParent());
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1, 2}, 0);
        view.drainShown();
        Host.click(view, "btn_ok");

        // Exactly one tip is expected, naming the organisation and M_M12, and the dialog stays
        // open.
        assertEquals(Arrays.asList("tip: OrgM_M12期间数据期间已关闭或未开启，无法进行操作。"), view.drainShown());
        assertFalse(view.isClosed());
    }
}
