/*
 * Opens the scheme edit page in ADDNEW status for app cm and a model, then walks a save through
 * its checks. Picking the MIDLIB source product fills the target with the NG product and locks it.
 * A number already used in the model, and a missing built-in scheme, each fail the save with a tip
 * and store nothing. Once the isscheme field is set the save succeeds, and the stored row keeps
 * the name, model, source and target.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeEditPluginTest {
    @Test
    void aNewMiddleLibrarySchemeGoesToTheCloudAndNeedsAFreeNumberAndABuiltInSchemeBeforeItIsStored() throws Exception {
        Fixtures.loadRegistry();
        // This app row with number cm matches the app id set on the show parameter below.
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        long model = Fixtures.save("bcm_model", "number", "ISE_M").getLong("id");
        DynamicObject midlib = Fixtures.save("bcm_isproduct", "number", "MIDLIB", "name", "Middle library");
        // Products are a catalogue with one row per number: another test may have stored the cloud already.
        DynamicObject cloud = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter("number", "=", "NG").toArray());
        // NG is only stored when the lookup found none, so the catalogue keeps a single NG row.
        if (cloud == null) {
            cloud = Fixtures.save("bcm_isproduct", "number", "NG", "name", "Cloud");
        }
        Fixtures.save("bcm_isscheme", "model", model, "number", "ISE_USED", "name", "Used");
        DynamicObject builtIn = Fixtures.save("bcm_isscheme", "model", model, "number", "ISE_BUILTIN", "name", "Built in");
        BillShowParameter p = (BillShowParameter) Host.showParameter("ISSchemeEditPlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model);
        // templatecatalog is passed as JSON text holding an id.
        p.setCustomParam("templatecatalog", "{\"id\":\"77\"}");
        BaseView view = Host.open(p, Fixtures.openParent());

        Host.setValue(view, "issrc", midlib.getLong("id"), -1);
        // Choosing MIDLIB as the source sets istarg to the NG product and disables it.
        assertEquals(cloud.getLong("id"), ((DynamicObject) view.getModel().getValue("istarg")).getLong("id"));
        assertFalse(view.getEnableStates().get("istarg"));
        Host.setValue(view, "number", "ISE_USED", -1);
        Host.setValue(view, "name", "Ledger import", -1);
        // Drops the messages from opening and from the value changes, so each save below is
        // checked against its own single tip.
        view.drainShown();
        assertFalse(Host.invokeOperation(view, "save").isSuccess());
        assertEquals(Collections.singletonList("tip: 存在相同编码的方案, 修改编码后重试。"), view.drainShown());
        Host.setValue(view, "number", "ISE_NEW", -1);
        assertFalse(Host.invokeOperation(view, "save").isSuccess());
        // With a free number, the save now stops at the missing built-in scheme.
        assertEquals(Collections.singletonList("tip: 请填写“集成云方案”。"), view.drainShown());
        // Neither refused save left an ISE_NEW row in storage.
        assertFalse(QueryServiceHelper.exists("bcm_isscheme", new QFilter("number", "=", "ISE_NEW").toArray()));

        Host.setValue(view, "isscheme", builtIn.getLong("id"), -1);
        assertTrue(Host.invokeOperation(view, "save").isSuccess());
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_isscheme", "name,model,issrc,istarg", new QFilter("number", "=", "ISE_NEW").toArray());
        assertEquals("Ledger import", stored.getString("name"));
        assertEquals(model, stored.getLong("model"));
        assertEquals(midlib.getLong("id"), stored.getLong("issrc"));
        assertEquals(cloud.getLong("id"), stored.getLong("istarg"));
    }
}
