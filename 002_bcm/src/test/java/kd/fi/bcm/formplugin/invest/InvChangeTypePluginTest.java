/*
 * Tests saving an investment change type whose merge-change value is referenced by an entity
 * member's business change rows. Each save runs through an edit form opened under a parent that
 * carries the model id. A referenced type in the same model keeps its stored change value, with an
 * error message, while other edits such as the name stay. Saving the same change value, or the
 * same number in another model, shows no message.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvChangeTypePluginTest {
    static final String FORM = "InvChangeTypePlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Saves an entity member in the model with one bizchangerds row whose changetype is the type
     * number, which makes that number count as referenced.
     */
    private static void referencedBy(long modelId, String number) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        member.set("model", modelId);
        member.set("number", "ICT_ORG" + System.nanoTime());
        member.getDynamicObjectCollection("bizchangerds").addNew().set("changetype", number);
        SaveServiceHelper.save(new DynamicObject[] {member});
    }

    /**
     * Opens the form in edit mode under a parent whose params carry the model, sets number, name
     * and change, then saves through the toolbar.
     */
    private static BaseView edit(long modelId, String number, String change) {
        BaseView list = Fixtures.openParent();
        list.getFormShowParameter().setCustomParam("model", modelId);
        FormShowParameter p = Host.showParameter(FORM);
        p.setStatus(OperationStatus.EDIT);
        BaseView view = Fixtures.child(p, list);
        Host.setValue(view, "number", number, -1);
        Host.setValue(view, "name", "Renamed", -1);
        Host.setValue(view, "change", change, -1);
        Host.itemClick(view, "tbmain", "bar_save");
        return view;
    }

    @Test
    void changingTheMergeChangeOfAReferencedTypeIsRefusedAndTheStoredChangeComesBack() {
        long model = Fixtures.save("bcm_model", "number", "ICT_M" + System.nanoTime()).getLong("id");
        long other = Fixtures.save("bcm_model", "number", "ICT_O" + System.nanoTime()).getLong("id");
        String number = "ICT" + System.nanoTime();
        Fixtures.save("bcm_invchangetype", "model", model, "number", number, "name", "Stored", "change", "1");
        // Same number and change in a second model, which has no referencing member.
        Fixtures.save("bcm_invchangetype", "model", other, "number", number, "name", "Stored", "change", "1");
        referencedBy(model, number);

        BaseView refused = edit(model, number, "2");
        assertEquals(Collections.singletonList("error: 已被维度管理业务变动类型引用，不允许修改合并范围变动方式。"), refused.drainShown());
        // The change value reverts to the stored 1, while the name keeps the user's edit.
        assertEquals("1", refused.getModel().getValue("change"));
        assertEquals("Renamed", refused.getModel().getValue("name"));

        BaseView sameChange = edit(model, number, "1");
        // Keeping change at 1 raises no message even though the type is referenced.
        assertTrue(sameChange.drainShown().isEmpty());
        assertEquals("Renamed", sameChange.getModel().getValue("name"));

        BaseView otherModel = edit(other, number, "2");
        assertTrue(otherModel.drainShown().isEmpty());
        // The reference exists only in the first model, so the other model's type takes change 2.
        assertEquals("2", otherModel.getModel().getValue("change"));
    }
}
