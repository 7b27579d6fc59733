/*
 * Opens the report parameter setting for a model whose CM018 bcm_configsetting row holds config
 * "1", and checks that checkreport shows true. Unchecking it and saving closes the form and shows
 * a success tip on the parent. The save stores "0" in that model's row only, and another model's
 * CM018 row keeps "1".
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RptParamConfigPluginTest {
    @Test
    void theLedgerCheckSettingShowsTheStoredSwitchAndSaveStoresTheNewOneForTheModel() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "RPC_M" + System.nanoTime()).getLong("id");
        long other = Fixtures.save("bcm_model", "number", "RPC_O" + System.nanoTime()).getLong("id");
        DynamicObject setting = Fixtures.save("bcm_configsetting", "model", model, "number", "CM018", "config", "1");
        // A second model with the same setting number checks that saving changes only the row of
        // the model it was opened for.
        Fixtures.save("bcm_configsetting", "model", other, "number", "CM018", "config", "1");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("RptParamConfigPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        BaseView view = Host.open(p, parent);
        // Config "1" shows as checkreport true, and the row's number is shown as well.
        assertEquals(Boolean.TRUE, view.getModel().getValue("checkreport"));
        assertEquals("CM018", view.getModel().getValue("number"));

        Host.setValue(view, "checkreport", false, -1);
        Host.click(view, "btnsave");
        assertTrue(view.isClosed());
        // The form closes on save, so the success tip is read from the parent view.
        assertTrue(parent.drainShown().contains("success: 保存成功"));
        assertEquals("0", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("id", "=", setting.getLong("id")).toArray()).getString("config"));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", new QFilter("model", "=", other).toArray()).getString("config"));
    }
}
