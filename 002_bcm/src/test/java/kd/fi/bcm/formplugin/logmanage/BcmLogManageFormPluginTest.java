/*
 * Checks the log-settings form: the all switch must follow the six transaction-log type switches,
 * and a save must store them as the form shows them. A stored setting for the model enables only
 * merge and has the audit log off. Setting the model loads that setting, and the test then flips
 * all and single types, checking the whole form with assertSwitches after each step. Finally it
 * saves and reads the setting back from the store.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BcmLogManageFormPluginTest {
    /**
     * The six type fields; after the save the stored setting is expected to hold one enabled entry
     * per type.
     */
    private static final String[] TYPES = {"dimensioncreate", "merge", "reportedit", "adjustentry", "collect", "executerule"};

    /**
     * Asserts that each type is on exactly when it is named in on and that all equals the given
     * flag; a type not named must read false, since a null would fail assertEquals against false.
     */
    private static void assertSwitches(BaseView view, boolean all, String... on) {
        for (String t : TYPES) {
            assertEquals(Arrays.asList(on).contains(t), view.getModel().getValue(t), t);
        }
        assertEquals(all, view.getModel().getValue("all"));
    }

    @Test
    void theAllSwitchFollowsTheTypesAndASaveStoresEverySwitchAsTheFormHoldsIt() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "BLM_M", "shownumber", "BLM_M", "reporttype", "1");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_logsetting");
        setting.set("model", model.getLong("id"));
        setting.set("isopenauditlog", false);
        DynamicObject merge = setting.getDynamicObjectCollection("transactionlogsetting").addNew();
        merge.set("number", "merge");
        merge.set("isenable", true);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        FormShowParameter p = Host.showParameter("BcmLogManageFormPlugin");
        p.setAppId("cm");
        BaseView view = Host.open(p, null);

        view.getModel().setValue("model", model.getPkValue());
        assertSwitches(view, false, "merge");
        // Turning all on sets every type; turning one type off clears all, and turning it back on
        // sets all again because all six are then on.
        view.getModel().setValue("all", true);
        assertSwitches(view, true, TYPES);
        view.getModel().setValue("collect", false);
        assertSwitches(view, false, "dimensioncreate", "merge", "reportedit", "adjustentry", "executerule");
        view.getModel().setValue("collect", true);
        assertEquals(true, view.getModel().getValue("all"));

        view.drainShown();
        // The log service answers (the local log search server), so the save keeps the switches as the form holds them.
        Host.itemClick(view, "toolbarap", "save");
        // Besides the success message (the save succeeded), the form still has every switch on,
        // and the store holds six enabled entries with isopenauditlog left false as it was loaded.
        List<String> shown = view.drainShown();
        assertTrue(shown.stream().anyMatch(s -> s.contains("保存成功")), shown.toString());
        assertSwitches(view, true, TYPES);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_logsetting", "isopenauditlog, transactionlogsetting",
                new QFilter[] {new QFilter("model", "=", model.getLong("id"))});
        assertEquals(6, saved.getDynamicObjectCollection("transactionlogsetting").size());
        assertTrue(saved.getDynamicObjectCollection("transactionlogsetting").stream().allMatch(r -> r.getBoolean("isenable")));
        assertEquals(false, saved.getBoolean("isopenauditlog"));
    }
}
