/*
 * Saves a changed data right on the data-authorization page of a disclosure model. The model has
 * modeltype 1 and is linked to a consolidation model. The test checks that the new value reaches
 * the bcm_auth_info row and that exactly one modify-log row records the permission and the user
 * name.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DmDataAuthMainPagePluginTest {
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    @Test
    void savingAChangedRightOfAConsolidationSourcedModelStoresItWithAModifyLog() throws Exception {
        Fixtures.loadRegistry();
        // A nanoTime suffix keeps every number unique, so repeated runs against the same store do
        // not clash with rows saved earlier.
        String n = "DDA" + System.nanoTime();
        DynamicObject model = Fixtures.save("bcm_model", "number", n, "shownumber", n);
        long dm = Fixtures.save("fidm_model", "number", n + "_DM", "modeltype", "1", "model", model.getLong("id")).getLong("id");
        DynamicObject ann = Fixtures.save("bos_user", "number", n + "_ann", "name", "Ann");
        DynamicObject pc = Fixtures.save("bcm_permissionclass", "fidmmodel", dm, "number", n + "_PC");
        // A single authorization row for Ann with data_auth 3 on a class of this model; the page
        // should show it as the only entry row.
        DynamicObject auth = Fixtures.save("bcm_auth_info", "fidmmodel", dm, "authclass", pc, "users", ann,
                "username", "Ann", "usertype", "bos_user", "data_auth", "3");
        FormShowParameter p = Host.showParameter("DmDataAuthMainPagePlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView view = Host.open(p, null);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        // Changes row 0 to data_auth 2. Draining afterwards discards any messages raised by the
        // change, so only the messages from saving are checked.
        Host.setValue(view, "data_auth", "2", 0);
        view.drainShown();
        Host.itemClick(view, "toolbarap", "bar_save");

        List<String> shown = view.drainShown();
        assertTrue(shown.contains("success: 保存成功。"), shown.toString());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(auth.getPkValue(), "bcm_auth_info").getString("data_auth"));
        // Log rows are found by the permission class number. The expected single row joins to "2
        // Ann", meaning the new value and the user it applies to.
        List<DynamicObject> logs = QueryServiceHelper.query("bcm_datapermlog", "permission, username",
                new QFilter("permclassnumber", "=", n + "_PC").toArray());
        assertEquals(1, logs.size());
        // The two fields are concatenated so that one assertion checks both.
        assertEquals("2 Ann", logs.get(0).getString("permission") + " " + logs.get(0).getString("username"));
    }
}
