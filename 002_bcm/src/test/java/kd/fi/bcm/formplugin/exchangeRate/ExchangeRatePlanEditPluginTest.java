/*
 * Opens the rate-plan edit form as a child of a stub parent, first in edit status on a stored
 * entity member and then with ids 0, and checks what it loads, locks and returns. In edit status
 * the form fills model, the Entity dimension, number and name from the member given in ids. It
 * also disables number, and on save it closes and passes its status back to the parent. With ids 0
 * it starts an unsaved record, and number has no enable state.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class ExchangeRatePlanEditPluginTest {
    /**
     * Form key passed to Host.showParameter for both opens.
     */
    static final String FORM = "ExchangeRatePlanEditPlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void editingAnEntityPlanLoadsTheMemberLocksItsNumberAndSaveReturnsTheStatus() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "ERP_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Entity");
        // An Account dimension exists alongside Entity; the dimension assertion expects the Entity
        // one's id.
        Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Account");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model.getLong("id"), "number", "ORG01", "name", "Org one");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        // ids carries the member id as a number, while the model id goes in as a string.
        p.setCustomParam("ids", org.getLong("id"));
        BaseView view = Fixtures.child(p, parent);

        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
        assertEquals(String.valueOf(dim.getLong("id")), String.valueOf(view.getModel().getValue("dimension")));
        assertEquals("ORG01", view.getModel().getValue("number"));
        assertEquals("Org one", String.valueOf(view.getModel().getValue("name")));
        assertEquals(org.getLong("id"), view.getModel().getDataEntity().getLong("id"));
        // number is locked while editing an existing member.
        assertFalse(view.getEnableStates().get("number"));

        assertTrue(Host.invokeOperation(view, "save").isSuccess());
        assertTrue(view.isClosed());
        // parentOf(parent).returned holds what the child passed back on close, here the EDIT
        // status.
        assertEquals(OperationStatus.EDIT, Fixtures.parentOf(parent).returned);

        FormShowParameter add = Host.showParameter(FORM);
        add.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        add.setCustomParam("ids", 0);
        // Opened under the same parent with ids 0, so there is no record to load: the entity id
        // stays 0 and number gets no enable-state entry.
        BaseView fresh = Host.open(add, parent);
        assertEquals(0L, fresh.getModel().getDataEntity().getLong("id"));
        assertEquals(null, fresh.getEnableStates().get("number"));
    }
}
