/*
 * Checks the upgrade flow from start to finish with the loaded form registry. A model is chosen in
 * UpgradeManagerPlugin and the bar_upgrade item is clicked, which must open a bcm_upgradelog form;
 * that form is read back as the newest open view and must hold the chosen model, the content of
 * the upgrade note whose id it was given, and a log text reporting both upgrade steps as
 * successful.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class UpgradeLogPluginTest {
    @Test
    void upgradingAModelOpensTheLogPageThatRunsTheUpgradesAndShowsTheirOutcome() throws Exception {
        Fixtures.loadRegistry();
        // At least one upgrade note must exist before the manager can pass an id on; the test does
        // not assume which note it gets and reads the id from the log form's parameters instead.
        Fixtures.save("bcm_upgradecontent", "content", "ULP note", "delevertime", Date.valueOf("1999-01-01"));
        DynamicObject model = Fixtures.save("bcm_model", "number", "ULP_M", "name", "Upgrade log model");
        BaseView view = Host.open("UpgradeManagerPlugin");
        Host.setValue(view, "model", model.getPkValue(), -1);
        Host.itemClick(view, "toolbarap", "bar_upgrade");

        List<BaseView> open = Host.views();
        // The form opened by the click is taken as the last entry of the open views.
        BaseView log = open.get(open.size() - 1);
        assertEquals("bcm_upgradelog", log.getFormShowParameter().getFormId());
        assertEquals(model.getLong("id"), ((DynamicObject) log.getModel().getValue("model")).getLong("id"));
        Object note = log.getFormShowParameter().getCustomParam("upgradeid");
        assertEquals(BusinessDataServiceHelper.loadSingle(note, "bcm_upgradecontent").getString("content"), log.getModel().getValue("content"));
        // The expected log holds one line per upgrade step, each with its outcome and a trailing
        // newline, in the order shown.
        assertEquals("合并控制数据升级: 成功\n体系权限升级: 成功\n", log.getModel().getValue("log"));
    }
}
