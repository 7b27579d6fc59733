/*
 * Runs CheckUpChkOperator for a scheduled check on a model with six dimensions and one member row
 * each, where GRP has ORG_A as its only child. No formulas are saved. The test builds the step
 * without storing it, calls initParams with the plan, and requires doOperation to return true.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CheckUpChkOperatorTest {
    /**
     * Saves a member with the default name, isleaf and level, then applies the extra name/value
     * pairs and saves again. Later pairs override the defaults; for example, GRP's isleaf becomes
     * false. An odd number of extras throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject member(String entity, DynamicObject model, DynamicObject dim, String number, Object... more) {
        DynamicObject m = Fixtures.save(entity, "model", model, "dimension", dim, "number", number, "name", number, "isleaf", true, "level", 1);
        for (int i = 0; i < more.length; i += 2) {
            m.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {m});
        return m;
    }

    @Test
    void aScheduledCheckOfAGroupWithoutFormulasSucceeds() {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The modulo keeps only six digits of nanoTime, so the number is CUO followed by at most
        // six digits.
        String u = "CUO" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", u, "reporttype", "1");
        // Each row holds the dimension number, its shortnumber and its member entity. Index 0 is
        // Entity, 4 is Currency and 5 is Process, and the member calls below rely on these
        // positions.
        String[][] dims = {{"Entity", "E", "bcm_entitymembertree"}, {"Scenario", "S", "bcm_scenemembertree"}, {"Year", "Y", "bcm_fymembertree"},
            {"Period", "P", "bcm_periodmembertree"}, {"Currency", "C", "bcm_currencymembertree"}, {"Process", "BP", "bcm_processmembertree"}};
        DynamicObject[] dim = new DynamicObject[dims.length];
        for (int i = 0; i < dims.length; i++) {
            dim[i] = Fixtures.save("bcm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "shortnumber", dims[i][1],
                    "membermodel", dims[i][2]);
        }
        DynamicObject cny = member("bcm_currencymembertree", model, dim[4], "CNY");
        DynamicObject grp = member("bcm_entitymembertree", model, dim[0], "GRP", "longnumber", "GRP", "isleaf", false, "storagetype", "2",
                "currency", cny);
        // ORG_A has level 2 and longnumber GRP!ORG_A, placing it under GRP with the same CNY
        // currency.
        member("bcm_entitymembertree", model, dim[0], "ORG_A", "parent", grp, "longnumber", "GRP!ORG_A", "level", 2, "storagetype", "2",
                "currency", cny);
        DynamicObject scenario = member("bcm_scenemembertree", model, dim[1], "Actual");
        DynamicObject year = member("bcm_fymembertree", model, dim[2], "FY2024");
        DynamicObject period = member("bcm_periodmembertree", model, dim[3], "M_M05");
        member("bcm_processmembertree", model, dim[5], "IRpt");
        // The entity field is a JSON array naming GRP's id with scope 50.
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "year", year, "period", period,
                "entity", "[{\"id\":" + grp.getPkValue() + ",\"scope\":50}]", "resulttype", "", "sendtype", "");
        // The year and period offsets are 0.
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0,
                "periodoffset", 0);
        // The step is created in memory only and never saved. The operator receives its parameter
        // id directly.
        DynamicObject step = BusinessDataServiceHelper.newDynamicObject("bcm_intelscheduleentry");
        step.set("operationname", "Check");
        step.set("execparamid", param.getLong("id"));
        Operator op = new CheckUpChkOperator();
        // initParams must run on the plan before doOperation.
        op.initParams(plan);

        // doOperation gets an empty map as its second argument and must report success.
        assertTrue(op.doOperation(step, new HashMap<>()));
    }
}
