/*
 * Opens the dimension mapping form and checks its two tabs. The first tab shows mappings with
 * isfloat false, and floattab shows those with isfloat true. Save rewrites the stored mappings of
 * the tab on show, and grid rows missing a dimension are neither stored nor kept. The other tab's
 * mappings are left as stored. An edit made after saving still makes close ask for confirmation.
 * open passes the model id to the form as a string.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DimensionMappingPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static BaseView open(long model) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("DimensionMappingPlugin");
        p.setCustomParam("modelId", String.valueOf(model));
        return Host.open(p, null);
    }

    @Test
    void saveReplacesTheMappingsOfTheShownTabOnlyAndSkipsRowsMissingADimension() throws Exception {
        long model = Fixtures.save("bcm_model", "number", "DMP_M").getLong("id");
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity");
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account");
        DynamicObject custom = Fixtures.save("bcm_dimension", "model", model, "number", "C1");
        // One non-float mapping (Entity to Account) and one float mapping (C1 to Entity) are
        // stored up front.
        Fixtures.save("bcm_dimensionmapnew", "model", model, "dimension", entity.getLong("id"), "dimensionmap", account.getLong("id"), "isfloat", false);
        Fixtures.save("bcm_dimensionmapnew", "model", model, "dimension", custom.getLong("id"), "dimensionmap", entity.getLong("id"), "isfloat", true);
        BaseView view = open(model);
        // The first tab shows only the non-float row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(entity.getPkValue(), ((DynamicObject) view.getModel().getValue("owndim", 0)).getPkValue());

        ((Tab) view.getControl("tabap")).fireTabSelect("floattab");
        assertEquals(custom.getPkValue(), ((DynamicObject) view.getModel().getValue("owndim", 0)).getPkValue());
        Host.setValue(view, "otherdim", account.getLong("id"), 0);
        // This row gets owndim but no otherdim, so Save must skip it.
        int half = view.getModel().createNewEntryRow("entryentity");
        Host.setValue(view, "owndim", entity.getLong("id"), half);
        Host.click(view, "btn_save");
        assertTrue(view.drainShown().contains("success: 保存成功。"));

        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_dimensionmapnew", "dimension,dimensionmap,isfloat",
                new QFilter("model", "=", model).toArray(), "isfloat");
        // Two rows in all: the first tab's mapping survives the float tab's save, and the
        // half-filled row was not stored.
        assertEquals(2, stored.size());
        assertEquals(entity.getLong("id"), stored.get(0).getLong("dimension"));
        assertEquals(account.getLong("id"), stored.get(0).getLong("dimensionmap"));
        assertEquals(custom.getLong("id"), stored.get(1).getLong("dimension"));
        assertEquals(account.getLong("id"), stored.get(1).getLong("dimensionmap"));
        assertTrue(stored.get(1).getBoolean("isfloat"));
        // After the save the grid holds one row again, so the skipped row was dropped from the
        // grid as well.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void anEditAfterSavingStillAsksBeforeClosing() throws Exception {
        long model = Fixtures.save("bcm_model", "number", "DMP_S").getLong("id");
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity");
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account");
        BaseView view = open(model);
        int row = view.getModel().createNewEntryRow("entryentity");
        Host.setValue(view, "owndim", entity.getLong("id"), row);
        Host.setValue(view, "otherdim", account.getLong("id"), row);
        Host.click(view, "btn_save");
        // Changing row 0 after the save marks the form as edited again.
        Host.setValue(view, "otherdim", entity.getLong("id"), 0);
        view.drainShown();

        // close returns false, because the form stops to show a YesNo confirm whose callback is
        // "close".
        assertFalse(Host.close(view));
        assertTrue(view.drainShown().stream().anyMatch(s -> s.startsWith("confirm (YesNo, close): ")));
    }
}
