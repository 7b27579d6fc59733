/*
 * Opens the module repository editor in edit mode on a stored module, as a child of a parent view,
 * once read-only and once writable. The read-only form warns on opening and again on save, stays
 * open and leaves the stored name alone. The writable form saves the new name, closes, hands the
 * module id to the parent and keeps the module's catalog.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModuleRepositityPluginTest {
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    private static BaseView edit(BaseView parent, DynamicObject module, String readOnly) {
        BaseShowParameter p = (BaseShowParameter) Host.showParameter("ModuleRepositityPlugin");
        p.setCustomParam("moduleid", module.getLong("id"));
        // The read-only flag is passed as the string "true" or "false", and the record to edit is
        // set both as moduleid and as the primary key.
        p.setCustomParam("isModelOnlyRead", readOnly);
        p.setPkId(module.getLong("id"));
        p.setStatus(OperationStatus.EDIT);
        return Fixtures.child(p, parent);
    }

    @Test
    void aModuleIsSavedFromItsEditFormOnlyWhenTheUserMayWriteIt() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "MRP_DM", "modeltype", "4").getLong("id");
        DynamicObject catalog = Fixtures.save("fidm_modulecatalog", "model", dm, "number", "MRP_CAT", "catalogtype", "1");
        DynamicObject module = Fixtures.save("fidm_modulerepository", "model", dm, "scope", "1", "catalog", catalog,
                "number", "MRP_M", "name", "Cash table");
        BaseView parent = Fixtures.openParent();

        BaseView readOnly = edit(parent, module, "true");
        // The read-only form shows the permission tip as soon as it opens.
        assertEquals(Collections.singletonList("tip: 您没有该组件的读写权限,无法保存。"), readOnly.drainShown());
        Host.setValue(readOnly, "name", "Cash and equivalents", -1);
        Host.invokeOperation(readOnly, "save");
        // Saving shows the same tip again without closing the form, and the stored name is
        // unchanged.
        assertEquals(Collections.singletonList("tip: 您没有该组件的读写权限,无法保存。"), readOnly.drainShown());
        assertFalse(readOnly.isClosed());
        assertEquals("Cash table", BusinessDataServiceHelper.loadSingle(module.getPkValue(), "fidm_modulerepository").getString("name"));

        BaseView view = edit(parent, module, "false");
        // A writable form shows no messages on opening.
        assertTrue(view.drainShown().isEmpty());
        Host.setValue(view, "name", "Cash and equivalents", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        // The parent receives the bare module id, not a list as the catalog editor returns.
        assertEquals(module.getLong("id"), Fixtures.parentOf(parent).returned);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(module.getPkValue(), "fidm_modulerepository");
        assertEquals("Cash and equivalents", stored.getString("name"));
        // The catalog reference survives the save.
        assertEquals(catalog.getLong("id"), stored.getDynamicObject("catalog").getLong("id"));
    }
}
