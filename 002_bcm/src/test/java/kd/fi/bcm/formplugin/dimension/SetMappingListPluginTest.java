/*
 * Tests the SetMappingListPlugin list on bcm_bdmapping records and the model lookup in
 * BcmFunPermissionHelper.getRoleModel. The first test runs an enable, disable and delete flow on a
 * thread of its own and rethrows anything it threw. The other two tests empty the superusers
 * setting, restoring it in finally, and grant the current user one model on one form. They then
 * check which lookups see that model: the first shows that two forms asked within one request
 * thread get different answers. The second shows that after ThreadCache.clear a grant made later
 * on the same thread is seen.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.host.AppLogs;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.host.Settings;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class SetMappingListPluginTest {
    /**
     * Reloads the mapping from the store, so an assertion sees the status the list's operation
     * saved, not the fixture object's value.
     */
    private static String status(DynamicObject mapping) {
        return BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_bdmapping").getString("status");
    }

    @Test
    void aModelKeepsOneEnabledMappingAndOnlyDisabledMappingsCanBeDeleted() throws Throwable {
        // A request thread of its own: the permitted models are kept in the thread's request cache (ThreadCache).
        Throwable[] failed = new Throwable[1];
        // An assertion failing inside the thread would not reach JUnit, so the catch keeps the
        // Throwable. join waits for the thread to end, and the Throwable is then rethrown on the
        // test thread.
        Thread request = new Thread(() -> {
            try {
                enableDisableAndDelete();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        request.start();
        request.join();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theModelsARolePermitsOnThisListAreNotThoseAnEarlierPageOfTheSameRequestAskedFor() throws Throwable {
        // The superusers setting is emptied for the test and restored in finally even when an
        // assertion fails.
        long me = RequestContext.get().getCurrUserId();
        String superUsers = Settings.getSuperUsers();
        Settings.set("superusers", "");
        try {
            Fixtures.save("bos_devportal_bizapp", "number", "cm");
            long model = Fixtures.save("bcm_model", "number", "SML_P", "reporttype", "1").getLong("id");
            // The grant names bcm_dimensionmanager only, so only a lookup for that form is
            // expected to include the model.
            Permissions.grant(me, "DIM_BCM_MODEL", model, AppMetadataCache.getAppInfo("cm").getId(), "bcm_dimensionmanager", "47150e89000000ac");
            Set<Long>[] seen = new Set[2];
            // Both lookups run on one fresh thread, in one request. The model must be missing for
            // bcm_report_list and present for bcm_dimensionmanager, so the answer for the first
            // form is not reused for the second.
            Thread request = new Thread(() -> {
                seen[0] = BcmFunPermissionHelper.getRoleModel(me, "bcm_model", ApplicationTypeEnum.CM, "bcm_report_list", "47150e89000000ac");
                seen[1] = BcmFunPermissionHelper.getRoleModel(me, "bcm_model", ApplicationTypeEnum.CM, "bcm_dimensionmanager", "47150e89000000ac");
            });
            request.start();
            request.join();
            assertFalse(seen[0].contains(model));
            assertTrue(seen[1].contains(model));
        } finally {
            Settings.set("superusers", superUsers);
        }
    }

    @Test
    void aGrantMadeAfterAnEarlierRequestIsSeenByTheNextRequestOnTheSameThread() {
        long me = RequestContext.get().getCurrUserId();
        String superUsers = Settings.getSuperUsers();
        Settings.set("superusers", "");
        try {
            Fixtures.save("bos_devportal_bizapp", "number", "cm");
            long model = Fixtures.save("bcm_model", "number", "SML_G", "reporttype", "1").getLong("id");
            // Before the grant the model is absent; this first call runs on the test thread
            // itself.
            assertFalse(BcmFunPermissionHelper.getRoleModel(me, "bcm_model", ApplicationTypeEnum.CM, "bcm_bdmapping", "47150e89000000ac").contains(model));
            // Clearing the thread cache makes the next lookup on this same thread start as a new
            // request would, so it sees the grant made after it.
            ThreadCache.clear();
            Permissions.grant(me, "DIM_BCM_MODEL", model, AppMetadataCache.getAppInfo("cm").getId(), "bcm_bdmapping", "47150e89000000ac");
            assertTrue(BcmFunPermissionHelper.getRoleModel(me, "bcm_model", ApplicationTypeEnum.CM, "bcm_bdmapping", "47150e89000000ac").contains(model));
        } finally {
            Settings.set("superusers", superUsers);
        }
    }

    /**
     * Saves two mappings of one model, SML_ON enabled ("1") and SML_OFF disabled ("0"), and
     * registers a list form for them.
     */
    private static void enableDisableAndDelete() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "SML_M", "reporttype", "1");
        DynamicObject on = Fixtures.save("bcm_bdmapping", "number", "SML_ON", "model", model, "reporttype", "1", "status", "1");
        DynamicObject off = Fixtures.save("bcm_bdmapping", "number", "SML_OFF", "model", model, "reporttype", "1", "status", "0");
        // The list logs under the user's last chosen model: make that this model, not one another test chose.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        // A list form on bcm_bdmapping with the plugin attached and a delete operation bound to
        // the toolbar key delete, which the clicks below use.
        Host.register(new FormSpec("test_setmappinglist").setKind("list").setEntityId("bcm_bdmapping")
                .addPlugin(SetMappingListPlugin.class.getName()).addOperation("delete", "delete"));
        ListView list = (ListView) Host.open("test_setmappinglist");

        // Enabling SML_OFF while SML_ON is enabled is refused: the status stays "0" and the tip
        // names SML_OFF.
        list.getBillList().selectRows(new Object[] {off.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("0", status(off));
        assertTrue(list.drainShown().contains("tip: 方案：SML_OFF体系存在已启用的映射关系。"));

        // A selection holding an enabled mapping is refused as a whole; SML_OFF stays even though
        // it is disabled.
        list.getBillList().selectRows(new Object[] {on.getPkValue(), off.getPkValue()});
        Host.itemClick(list, "toolbarap", "delete");
        assertTrue(list.drainShown().contains("tip: 请先设置为禁用状态，再执行删除操作。"));
        assertTrue(QueryServiceHelper.exists("bcm_bdmapping", off.getPkValue()));

        // Once SML_ON is disabled, enabling SML_OFF succeeds, leaving exactly one enabled mapping
        // in the model.
        list.getBillList().selectRows(new Object[] {on.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertEquals("0", status(on));
        list.getBillList().selectRows(new Object[] {off.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_enable");
        assertEquals("1", status(off));

        list.getBillList().selectRows(new Object[] {on.getPkValue()});
        // The log count is taken before the click, so get(before) is the first entry this delete
        // writes: the number SML_ON followed by the success text.
        int before = AppLogs.INSTANCE.getLogs().size();
        Host.itemClick(list, "toolbarap", "delete");
        assertFalse(QueryServiceHelper.exists("bcm_bdmapping", on.getPkValue()));
        assertEquals("SML_ON删除映射关系成功", AppLogs.INSTANCE.getLogs().get(before).getOpDescription());
    }
}
