/*
 * Checks the delete rules on the permission class list of one disclosure model. A class of that
 * model that is referenced by a bcm_auth_info row or by a bcm_permclass_entity row of the same
 * model is kept, with a tip. A class whose only reference belongs to another model is deleted. The
 * list shows only classes of the opened model.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class FIDMPermissionClassListTest {
    /**
     * Clears the thread cache around every test so cached data from one simulated request does not
     * carry over.
     */
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    /**
     * Selects one class, clicks delete, checks the confirmation prompt and answers Yes. The result
     * message is left in the view for the caller to drain and check.
     */
    private static void delete(BaseView view, DynamicObject permClass) {
        ((BillList) view.getControl("billlistap")).selectRows(new Object[] {permClass.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        assertTrue(view.drainShown().get(0).contains("您确认删除该权限类吗？"));
        Host.answer(view, MessageBoxResult.Yes);
    }

    @Test
    void aPermissionClassGivenToUsersOrToDataIsKeptAndAnUnusedOneIsDeleted() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "FPC_DM", "modeltype", "4").getLong("id");
        // A second model whose class and authorization row must affect neither the list count nor
        // the delete check.
        long otherDm = Fixtures.save("fidm_model", "number", "FPC_DM2", "modeltype", "4").getLong("id");
        DynamicObject granted = Fixtures.save("bcm_permissionclass", "fidmmodel", dm, "number", "FPC_GRANTED");
        DynamicObject assigned = Fixtures.save("bcm_permissionclass", "fidmmodel", dm, "number", "FPC_ASSIGNED");
        DynamicObject unused = Fixtures.save("bcm_permissionclass", "fidmmodel", dm, "number", "FPC_UNUSED");
        Fixtures.save("bcm_permissionclass", "fidmmodel", otherDm, "number", "FPC_ELSEWHERE");
        // Grants user 1 data_auth 3 on granted; this user reference is what must block the delete.
        Fixtures.save("bcm_auth_info", "fidmmodel", dm, "authclass", granted.getLong("id"), "users", 1L, "data_auth", "3");
        // Assigns the class assigned to a report entity with id 7; this data reference must block
        // the delete too.
        Fixtures.save("bcm_permclass_entity", "fidmmodel", dm, "permclass", assigned, "entityname", "fidm_report", "entityid", 7L);
        // unused is referenced only under otherDm, and the test expects it to stay deletable, so
        // references are checked per model.
        Fixtures.save("bcm_auth_info", "fidmmodel", otherDm, "authclass", unused.getLong("id"), "users", 1L, "data_auth", "3");
        FormShowParameter p = Host.showParameter("FIDMPermissionClassList");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView view = Host.open(p, null);
        // Three rows: the classes of dm, excluding FPC_ELSEWHERE.
        assertEquals(3, ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().size());

        delete(view, granted);
        assertEquals(Collections.singletonList("tip: 权限类已被引用不能删除。"), view.drainShown());
        delete(view, assigned);
        assertEquals(Collections.singletonList("tip: 权限类已被引用不能删除。"), view.drainShown());
        assertNotNull(BusinessDataServiceHelper.loadSingle(granted.getPkValue(), "bcm_permissionclass"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(assigned.getPkValue(), "bcm_permissionclass"));

        delete(view, unused);
        assertEquals(Collections.singletonList("success: 删除成功。"), view.drainShown());
        assertNull(BusinessDataServiceHelper.loadSingle(unused.getPkValue(), "bcm_permissionclass"));
        // The list refreshes after a successful delete.
        assertEquals(2, ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }
}
