/*
 * Opens the module catalog editor in edit mode on a stored root catalog, as a child of a parent
 * view. It changes the name and instruction, saves, and checks what the parent receives and what
 * is stored.
 */
package kd.fi.bcm.formplugin.disclosure.module;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModuleCatalogEditPluginTest {
    @Test
    void editingTheRootCatalogLocksItsNameAndSavesOnlyItsInstructionAsChecked() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "MCE_DM", "modeltype", "4").getLong("id");
        DynamicObject root = Fixtures.save("fidm_modulecatalog", "model", dm, "number", "MCE_ROOT", "name", "Modules",
                "instruction", "old", "status", "A");
        BaseView parent = Fixtures.openParent();
        BillShowParameter p = (BillShowParameter) Host.showParameter("ModuleCatalogEditPlugin");
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(root.getPkValue());
        p.setCustomParam("model", dm);
        BaseView view = Fixtures.child(p, parent);
        // The name is disabled, and loading the record does not mark the model as changed.
        assertFalse(view.getEnableStates().get("name"));
        assertFalse(view.getModel().getDataChanged());

        // The name is set even though the field is disabled, yet the stored name stays Modules.
        Host.setValue(view, "name", "Renamed", -1);
        Host.setValue(view, "instruction", "Notes to the statements", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        // The parent receives a list holding the catalog's primary key.
        assertEquals(Collections.singletonList(root.getPkValue()), Fixtures.parentOf(parent).returned);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(root.getPkValue(), "fidm_modulecatalog");
        assertEquals("Notes to the statements", stored.getString("instruction"));
        // Saving moves the stored status from A to C.
        assertEquals("C", stored.getString("status"));
        assertEquals("Modules", stored.getString("name"));
    }
}
