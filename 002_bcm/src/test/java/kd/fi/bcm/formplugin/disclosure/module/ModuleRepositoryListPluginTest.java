/*
 * Exercises the module repository list of one disclosure model through a simulated host: deleting
 * modules and enabling or disabling them. The field dm is shared state, and seed must run before
 * open because open passes dm as the dmmodelid parameter. seed also opens the list once, and the
 * root module catalog it then reads is not saved by the test itself. Each test picks modules
 * through the list control, clicks toolbar items, answers the confirmation box, and then checks
 * the shown messages and the stored rows.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class ModuleRepositoryListPluginTest {
    /**
     * Id of the disclosure model saved by seed; open reads it, so calling open before seed would
     * pass 0.
     */
    private long dm;

    /**
     * Clears the thread cache before and after each test so data cached during one simulated
     * request cannot leak into the next test.
     */
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    /**
     * Opens a fresh list view under the fidm app with no parent; every call builds a new view
     * rather than reusing an earlier one.
     */
    private BaseView open() {
        FormShowParameter p = Host.showParameter("ModuleRepositoryListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        p.setAppId("fidm");
        return Host.open(p, null);
    }

    /**
     * Saves a disclosure model with modeltype 4 under the given number and opens the list once. It
     * then expects a root catalog (number root, catalogtype 0) for that model and returns its id
     * for modules to be filed under.
     */
    private long seed(String number) throws Exception {
        Fixtures.loadRegistry();
        dm = Fixtures.save("fidm_model", "number", number, "modeltype", "4").getLong("id");
        open();
        DynamicObject root = QueryServiceHelper.queryOne("fidm_modulecatalog", "id,catalogtype,name",
                new QFilter("model", "=", dm).and("number", "=", "root").toArray());
        assertEquals("0", root.getString("catalogtype"));
        return root.getLong("id");
    }

    /**
     * Deleting a module that a template copy points at shows only a tip, with no prompt. An
     * unreferenced module asks for confirmation, and after Yes both the module and its
     * permission-class link are removed.
     */
    @Test
    void aModuleCopiedIntoATemplateIsKeptWhileAnUnusedOneIsDeletedWithItsPermissionAfterConfirmation() throws Exception {
        long root = seed("MRL_DM1");
        DynamicObject used = Fixtures.save("fidm_modulerepository", "model", dm, "scope", "1", "catalog", root, "number", "MRL_A", "name", "Cash");
        DynamicObject free = Fixtures.save("fidm_modulerepository", "model", dm, "scope", "1", "catalog", root, "number", "MRL_B", "name", "Debt");
        // This third row has no model, so it is not among the two list rows counted below; its
        // copyfrom pointing at used is the reference that should block deleting used.
        Fixtures.save("fidm_modulerepository", "number", "MRL_A", "copyfrom", used.getLong("id"));
        // Links free to a permission class and grants the current user data_auth 3 on that class.
        // The link row perm is expected to disappear together with free.
        DynamicObject permClass = Fixtures.save("bcm_permissionclass", "number", "MRL_PC");
        DynamicObject perm = Fixtures.save("bcm_permclass_entity", "entityid", free.getLong("id"), "fidmmodel", dm,
                "entityname", "fidm_modulerepository", "permclass", permClass);
        Fixtures.save("bcm_auth_info", "fidmmodel", dm, "authclass", permClass.getLong("id"), "users", RequestContext.get().getCurrUserId(),
                "usertype", UserTypeEnum.USER.getName(), "data_auth", "3");
        BaseView view = open();
        // Reopening the list must not create a second catalog for the model.
        assertEquals(1, QueryServiceHelper.query("fidm_modulecatalog", "id", new QFilter("model", "=", dm).toArray()).size());
        BillList list = view.getControl("billlistap");
        assertEquals(2, list.getCurrentListAllRowCollection().size());

        list.selectRows(new Object[] {used.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_delete");
        assertEquals(Collections.singletonList("tip: 当前组件，已被报告模板引用，暂无法删除。"), view.drainShown());

        list.selectRows(new Object[] {free.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_delete");
        assertTrue(view.drainShown().get(0).contains("请确认是否删除？"));
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "fidm_modulerepository"));
        assertNull(BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_permclass_entity"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), "fidm_modulerepository"));
        // The list refreshes after the delete, leaving only used.
        assertEquals(1, list.getCurrentListAllRowCollection().size());
    }

    @Test
    void enablingAnEnabledModuleIsRefusedAndDisablingAsksFirst() throws Exception {
        long root = seed("MRL_DM2");
        DynamicObject module = Fixtures.save("fidm_modulerepository", "model", dm, "scope", "1", "catalog", root, "number", "MRL_C",
                "name", "Assets", "status", "1");
        BaseView view = open();
        BillList list = view.getControl("billlistap");

        list.selectRows(new Object[] {module.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_enable");
        assertEquals(Collections.singletonList("tip: 该组件已经是启用状态。"), view.drainShown());
        Host.itemClick(view, "toolbarap", "bar_disable");
        assertTrue(view.drainShown().get(0).contains("您正在禁用名称为“Assets”的组件，禁用后将不能被引用，是否继续？"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(module.getPkValue(), "fidm_modulerepository").getString("status"));
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 禁用成功。"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(module.getPkValue(), "fidm_modulerepository").getString("status"));
    }
}
