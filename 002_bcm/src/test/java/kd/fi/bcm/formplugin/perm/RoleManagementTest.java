/*
 * Checks the role list and the role edit form under app cm. An existing role must appear in the
 * list. A new role must save and then enable, and its id must be stored as text.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RoleManagementTest {
    @Test
    void theRoleListShowsTheRolesAndANewRoleIsSavedUnderATextIdAndThenEnabled() throws Exception {
        Fixtures.loadRegistry();
        // The cm app record is created only if it does not exist yet.
        if (QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", "cm").toArray()) == null) {
            Fixtures.save("bos_devportal_bizapp", "number", "cm");
        }
        Fixtures.save("perm_role", "id", "RMT_R01", "number", "RMT_R01", "name", "Admin");
        FormShowParameter lp = Host.showParameter("RoleManagementListPlugin");
        lp.setAppId("cm");
        ListView list = (ListView) Host.open(lp, null);
        assertTrue(list.getBillList().getCurrentListAllRowCollection().stream()
                .anyMatch(row -> "RMT_R01".equals(String.valueOf(row.getPrimaryKeyValue()))));

        FormShowParameter p = Host.showParameter("RoleEditPlugin");
        p.setAppId("cm");
        BaseView role = Host.open(p, null);
        Host.setValue(role, "number", "RMT_R03", -1);
        Host.setValue(role, "name", "Auditor", -1);
        assertTrue(Host.invokeOperation(role, "save").isSuccess());
        // Enable runs on the role that save has just stored.
        assertTrue(Host.invokeOperation(role, "enable").isSuccess());
        DynamicObject saved = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", "RMT_R03").toArray());
        // The id comes back as a String, so the new role was stored under a text id rather than a
        // number.
        assertEquals(String.class, saved.get("id").getClass());
    }
}
