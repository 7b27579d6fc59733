/*
 * Tests which parameters the parameter list shows on its two tabs. Parameters are seeded for the
 * current model, for another model and as a global one with model 0. A user-selection record makes
 * the new model the one the page opens on. The model tab must list only that model's parameters
 * and leave out the hidden and disabled numbers. Selecting the global tab must list only
 * parameters whose model is 0.
 */
package kd.fi.bcm.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class ConfigListPluginTest {
    /** The listed parameters, each as its model id (0 for a global one) and number. */
    private static List<String> listed(ListView list) {
        return list.getBillList().getCurrentListAllRowCollection().stream()
                .map(row -> BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bcm_configsetting"))
                .map(c -> c.getLong("model_id") + " " + c.getString("number")).collect(Collectors.toList());
    }

    @Test
    void theModelTabListsTheModelsEnabledParametersButTheHiddenOnesAndTheGlobalTabTheGlobalOnes() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The nanoTime-based number makes both models and the global parameter unique, so
        // leftovers of earlier runs cannot match.
        String n = "CFL" + System.nanoTime();
        long model = Fixtures.save("bcm_model", "number", n, "shownumber", n, "reporttype", "1").getLong("id");
        long other = Fixtures.save("bcm_model", "number", n + "X", "shownumber", n + "X", "reporttype", "1").getLong("id");
        // Each triple is model id, number and isenable. P001 is enabled yet expected hidden, CM990
        // is disabled, CM991 is expected listed, CM992 belongs to the other model and the last
        // triple is the global parameter.
        for (Object[] c : new Object[][] {{model, "P001", true}, {model, "CM990", false}, {model, "CM991", true}, {other, "CM992", true},
                {0L, n, true}}) {
            Fixtures.save("bcm_configsetting", "model", c[0], "number", c[1], "name", c[1], "isenable", c[2]);
        }
        // A modifydate one millisecond ahead makes this record the current user's newest selection
        // for the CM application, with formid a single space.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        try {
            ListView list = (ListView) Host.open("ConfigListPlugin");
            List<String> mine = listed(list);
            // CM006 is expected on the model tab even though the test does not seed it; CM991 is
            // the seeded enabled parameter.
            assertTrue(mine.containsAll(Arrays.asList(model + " CM006", model + " CM991")), mine.toString());
            assertTrue(mine.stream().allMatch(s -> s.startsWith(model + " ")), mine.toString());
            // CM001 is not seeded here either but must not appear; P001 must not appear although
            // it is enabled.
            for (String hidden : new String[] {"CM001", "P001", "CM990"}) {
                assertFalse(mine.contains(model + " " + hidden), hidden);
            }

            ((Tab) list.getControl("tabap")).fireTabSelect("globalparameter");
            List<String> global = listed(list);
            assertTrue(global.contains("0 " + n), global.toString());
            assertTrue(global.stream().allMatch(s -> s.startsWith("0 ")), global.toString());
        } finally {
            // The user's choices of this model (the page keeps one too) would carry over to other tests.
            DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model).toArray());
        }
    }
}
