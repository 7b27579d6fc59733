/*
 * Registers bcm_upgrademanager as a list over bcm_upgradecontent, with UpgradeManagerPlugin and
 * the controls that plugin reads, then saves two notes and a model. Opening the form must show the
 * newest note as current content and a numbered history with the newest note first. Choosing the
 * model and clicking bar_upgrade must then open bcm_upgradelog, carrying the newest note's id and
 * the model's id as custom parameters.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class UpgradeManagerPluginTest {
    @Test
    void theNewestUpgradeNoteIsShownAndUpgradingOpensItsLogForTheChosenModel() {
        // The model field is a basedata field over bcm_model, so setting it takes the model's
        // primary key.
        Host.register(new FormSpec("bcm_upgrademanager").setKind("list").setEntityId("bcm_upgradecontent")
                .addPlugin(UpgradeManagerPlugin.class.getName()).addControl("model", BasedataEdit.class.getName())
                .addControl("currentcontent2", RichTextEditor.class.getName()).addControl("historycontent2", RichTextEditor.class.getName())
                .addField("model", "basedata:bcm_model"));
        // Delivery dates far in the future put these two notes ahead of any other note in the
        // store, so the newest note and the first two history entries are known in advance.
        Fixtures.save("bcm_upgradecontent", "content", "UMP older", "delevertime",
                Date.valueOf("2998-01-01"));
        DynamicObject newest = Fixtures.save("bcm_upgradecontent", "content", "UMP newest", "delevertime",
                Date.valueOf("2999-01-01"));
        DynamicObject model = Fixtures.save("bcm_model", "number", "UMP_M");
        BaseView view = Host.open("bcm_upgrademanager");
        assertEquals("UMP newest", ((RichTextEditor) view.getControl("currentcontent2")).getText());
        // Only a prefix is checked, since older notes saved by other tests follow in the history.
        assertTrue(((RichTextEditor) view.getControl("historycontent2")).getText()
                .startsWith("Version 1.\nUMP newest\nVersion 2.\nUMP older\n"));

        Host.setValue(view, "model", model.getPkValue(), -1);
        Host.itemClick(view, "toolbarap", "bar_upgrade");
        List<BaseView> open = Host.views();
        BaseView log = open.get(open.size() - 1);
        assertEquals("bcm_upgradelog", log.getFormShowParameter().getFormId());
        // Casting to Number accepts the id whether it was passed as an Integer or a Long.
        assertEquals(newest.getLong("id"), ((Number) log.getFormShowParameter().getCustomParam("upgradeid")).longValue());
        assertEquals(model.getLong("id"), ((Number) log.getFormShowParameter().getCustomParam("KEY_MODEL_ID")).longValue());
    }
}
