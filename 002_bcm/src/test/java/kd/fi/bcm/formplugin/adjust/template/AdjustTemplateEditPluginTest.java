package kd.fi.bcm.formplugin.adjust.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustTemplateEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void savingAnEntryAsTemplateRefusesANumberTakenInTheModelAndReturnsTheNewTemplate() {
        long model = Fixtures.save("bcm_model", "number", "ATE_M" + System.nanoTime()).getLong("id");
        // A second model whose template number must not count as taken in the tested model.
        long other = Fixtures.save("bcm_model", "number", "ATE_O" + System.nanoTime()).getLong("id");
        Fixtures.save("bcm_adjusttemplate", "model", model, "number", "TPL1", "name", "Stored");
        Fixtures.save("bcm_adjusttemplate", "model", other, "number", "TPL2", "name", "Elsewhere");
        BaseView entry = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("AdjustTemplateEditPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("bussnesstype", "EADJ");
        BaseView view = Fixtures.child(p, entry);
        // The business type passed in as a custom parameter is expected to be copied into the
        // dialog's own field.
        assertEquals("EADJ", view.getModel().getValue("bussnesstype"));

        Host.setValue(view, "number", "TPL1", -1);
        Host.setValue(view, "name", "Copy", -1);
        Host.click(view, "btn_confirm");
        assertEquals(Collections.singletonList("tip: \"编码\"已经存在，请修改后重试。"), view.drainShown());
        assertFalse(view.isClosed());

        // TPL2 exists only in the other model, so the same model check lets it through and the
        // dialog closes.
        Host.setValue(view, "number", "TPL2", -1);
        Host.click(view, "btn_confirm");
        assertTrue(view.isClosed());
        // Unlike the paper-template dialog, this one returns the template as a DynamicObject
        // rather than a serialized map.
        DynamicObject returned = (DynamicObject) Fixtures.parentOf(entry).returned;
        assertEquals("TPL2", returned.getString("number"));
        assertEquals("Copy", returned.getString("name"));
        assertEquals("EADJ", returned.getString("bussnesstype"));
        assertEquals(model, returned.getLong("model.id"));
    }
}
