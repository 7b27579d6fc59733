/*
 * Tests the scheme catalog edit form from adding a catalog through reopening it for edit. In add
 * mode the form takes the model and parent id from the opener's custom params, and these defaults
 * must not mark the data as changed. Saving closes the form, hands the new id back to the opener
 * and writes an app log entry naming the number. Reopening in edit mode shows the saved number
 * with that field disabled.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.AppLogs;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class SchemeCatalogEditPluginTest {
    @Test
    void aNewCatalogTakesModelAndParentFromTheOpenerAndSaveReturnsItsIdThenEditLocksTheNumber() {
        // Saves a bos_devportal_bizapp record numbered cm before the form is used.
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "SCE_M");
        // Registers the form inline: a base form with the plugin, the model, parent and number
        // fields, and a save operation.
        Host.register(new FormSpec("bcm_schemecatalog").setKind("base").addPlugin(SchemeCatalogEditPlugin.class.getName())
                .addField("model", "basedata:bcm_model").addField("parent", "long").addField("number", "text")
                .addOperation("save", "save"));
        BaseView parent = Fixtures.openParent();
        BaseShowParameter p = (BaseShowParameter) Host.showParameter("bcm_schemecatalog");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", model.getPkValue());
        p.setCustomParam("parent", 7L);
        BaseView view = Fixtures.child(p, parent);

        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
        assertEquals(7L, ((Number) view.getModel().getValue("parent")).longValue());
        // Defaults filled from the opener must leave the model unchanged, so the form counts as
        // clean before the user types anything.
        assertFalse(view.getModel().getDataChanged());

        Host.setValue(view, "number", "CAT01", -1);
        // Records the log count so the entry written by this save is the one at index logs.
        int logs = AppLogs.INSTANCE.getLogs().size();
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        Object id = view.getModel().getDataEntity().getPkValue();
        // The opener must receive exactly one returned value, the saved catalog's primary key.
        assertEquals(Collections.singletonList(id), Fixtures.parentOf(parent).returned);
        assertTrue(AppLogs.INSTANCE.getLogs().get(logs).getOpDescription().contains("CAT01"));

        BaseShowParameter edit = (BaseShowParameter) Host.showParameter("bcm_schemecatalog");
        edit.setStatus(OperationStatus.EDIT);
        edit.setPkId(id);
        BaseView reopened = Host.open(edit, parent);
        assertEquals("CAT01", reopened.getModel().getValue("number"));
        // In edit mode the number field is locked while its stored value still shows.
        assertFalse(reopened.getEnableStates().get("number"));
    }
}
