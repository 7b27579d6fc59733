/*
 * Checks the cycle table form opened to add a record under parent 5 of a model: its starting
 * sequence, the refusal of a number the model already has, and what the form returns to its
 * parent. The form spec is registered inline, with its fields, two basedata controls and a save
 * operation. The form is then opened in ADDNEW status with model, parent and type custom params.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CycleTableEditPluginTest {
    @Test
    void aNewCycleTableFollowsItsSiblingsAndANumberTheModelHasIsRefusedBeforeTheSave() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "CYC_M" + System.nanoTime());
        // Two siblings sit under parent 5, with sequences 4 and 2, and one sits under parent 6
        // with 8; the 8 must not count toward the new sequence.
        Fixtures.save("bcm_cycletable", "model", model, "number", "CT1", "name", "Monthly", "parent", 5L, "sequence", 4);
        Fixtures.save("bcm_cycletable", "model", model, "number", "CT2", "name", "Quarterly", "parent", 5L, "sequence", 2);
        Fixtures.save("bcm_cycletable", "model", model, "number", "CT9", "name", "Other", "parent", 6L, "sequence", 8);
        Host.register(new FormSpec("bcm_cycletable").setKind("base").addPlugin(CycleTableEditPlugin.class.getName())
                .addControl("permclass", "kd.bos.form.field.BasedataEdit").addControl("scenario", "kd.bos.form.field.BasedataEdit")
                .addField("model", "basedata:bcm_model").addField("scenario", "basedata:bcm_scenemembertree").addField("parent", "long")
                .addField("sequence", "integer").addField("number", "text").addField("name", "text").addField("permclass", "long")
                .addOperation("save", "save"));
        // Opened as a child, so the parent view can record what the form returns on close.
        BaseView parent = Fixtures.openParent();
        BaseShowParameter p = (BaseShowParameter) Host.showParameter("bcm_cycletable");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("parent", 5L);
        p.setCustomParam("type", "add");
        BaseView view = Fixtures.child(p, parent);
        // Expected 5 = max(4, 2) + 1 within parent 5; counting parent 6's sequence would give 9.
        // Filling in this default must not mark the model as changed.
        assertEquals(5, ((Number) view.getModel().getValue("sequence")).intValue());
        assertFalse(view.getModel().getDataChanged());

        // CT2 already exists in this model, so save is refused: the view stays open and the
        // duplicate-number message is shown.
        Host.setValue(view, "number", "CT2", -1);
        Host.setValue(view, "name", "Yearly", -1);
        Host.invokeOperation(view, "save");
        assertFalse(view.isClosed());
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("编码已存在。")));

        // Only the number changes; the name Yearly set earlier is kept.
        Host.setValue(view, "number", "CT3", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        // The saved record is read back by model and number; it keeps sequence 5, and its id is
        // the only item in the list returned to the parent.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_cycletable", "id,sequence,parent,name",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "CT3")});
        assertEquals(5, saved.getInt("sequence"));
        assertEquals(Collections.singletonList(saved.get("id")), Fixtures.parentOf(parent).returned);
    }
}
