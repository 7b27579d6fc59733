/*
 * Tests the extension data model page. openModel loads the registry and opens the page focused on
 * a stored extension model. stored reads that model's field rows back from the store, in sequence
 * order. The first test edits the grid and saves three times: once refused by the necessary-field
 * rule, once successfully with a log entry, and once refused after an integration scheme
 * references the model. The second test opens a model with field rows but no dimension rows.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.AppLogs;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ExtendsModelPluginTest {
    /**
     * Each row becomes the field number followed by " necessary" and/or " unique" for its set
     * flags; dimension rows are not read, since only bcm_extmodelfield is queried.
     */
    private static List<String> stored(DynamicObject em) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,isnecessary,uniquecheck",
                new QFilter("extmodelid", "=", em.getPkValue()).toArray(), "sequence")) {
            rows.add(f.getString("extfield.number") + (f.getBoolean("isnecessary") ? " necessary" : "") + (f.getBoolean("uniquecheck") ? " unique" : ""));
        }
        return rows;
    }

    /** The extension data model page of the model, focused on the stored extension model. */
    private static BaseView openModel(DynamicObject model, DynamicObject em) throws Exception {
        Fixtures.loadRegistry();
        FormShowParameter p = Host.showParameter("ExtendsModelPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        // focusId is passed as the long id, while the model is passed as a string.
        p.setCustomParam("focusId", em.getLong("id"));
        return Host.open(p, Fixtures.openParent());
    }

    @Test
    void editingAModelKeepsANecessaryFieldAndItsFieldsWhileAnIntegrationSchemeUsesIt() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "EMP_M" + System.nanoTime());
        DynamicObject group = Fixtures.save("bcm_structofextend", "model", model, "number", "EMP_G", "grouptype", "1");
        DynamicObject f1 = Fixtures.save("bcm_structofextend", "model", model, "number", "EMP_F1", "name", "Contract");
        DynamicObject f2 = Fixtures.save("bcm_structofextend", "model", model, "number", "EMP_F2", "name", "Due date");
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account");
        DynamicObject em = Fixtures.save("bcm_extendsmodel", "model", model, "number", "EMP_EM", "name", "Contracts",
                "extendsgroup", group, "enable", "1");
        // Sequences 0, 1 and 2 fix the grid order: the two fields first, then the Account
        // dimension row at index 2.
        Fixtures.save("bcm_extmodelfield", "extmodelid", em.getLong("id"), "extfield", f1, "sequence", 0, "isnecessary", true);
        Fixtures.save("bcm_extmodelfield", "extmodelid", em.getLong("id"), "extfield", f2, "sequence", 1, "isnecessary", false);
        Fixtures.save("bcm_extmodeldim", "extmodelid", em.getLong("id"), "dimension", account, "sequence", 2, "isnecessary", true);
        BaseView view = openModel(model, em);
        EntryGrid grid = view.getControl("entryentity");
        // The grid shows field rows and dimension rows together: 2 + 1 = 3.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Account", view.getModel().getValue("field", 2));

        grid.selectRows(0);
        // Unticking necessary on the only necessary extension field breaks the rule in the tip:
        // all multi-dimensional fields and at least one extension field must be necessary.
        Host.setValue(view, "isnecessary", false, 0);
        Host.itemClick(view, "tbmain", "bar_save");
        assertTrue(view.drainShown().contains("tip: 必录项设置要求包含所有多维字段及至少一个拓展字段。"));

        // Restoring the flag makes the rule hold again before the unique change on row 1 is saved.
        Host.setValue(view, "isnecessary", true, 0);
        grid.selectRows(1);
        Host.setValue(view, "uniquecheck", true, 1);
        // The log count is taken before the save, so the entry this save writes sits at that
        // index.
        int logs = AppLogs.INSTANCE.getLogs().size();
        Host.itemClick(view, "tbmain", "bar_save");
        assertTrue(view.drainShown().contains("success: 保存成功。"));
        // After the save F1 is still necessary and F2 is now unique but not necessary.
        assertEquals(java.util.Arrays.asList("EMP_F1 necessary", "EMP_F2 unique"), stored(em));
        assertTrue(AppLogs.INSTANCE.getLogs().get(logs).getOpDescription().contains("修改EMP_F2字段设置"));

        // The scheme that references the model is stored while the page is open, and the next save
        // sees it.
        Fixtures.save("bcm_isscheme", "model", model, "number", "EMP_IS", "extendsmodel", em);
        grid.selectRows(1);
        // Removes the selected row 1, EMP_F2, from the grid before saving.
        Host.itemClick(view, "tbfield", "deleterow");
        Host.itemClick(view, "tbmain", "bar_save");
        // The tip says the model is referenced by an integration scheme, so its fields may not be
        // changed and the model may not be deleted.
        assertTrue(view.drainShown().contains("tip: 已被集成方案引用，不允许修改拓展数据模型的字段或删除拓展数据模型。"));
        // Both field rows remain in the store, so the refused save did not delete EMP_F2.
        assertEquals(2, stored(em).size());
    }

    @Test
    void aStoredModelWithoutDimensionRowsOpensWithItsFields() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "EMD_M" + System.nanoTime());
        DynamicObject group = Fixtures.save("bcm_structofextend", "model", model, "number", "EMD_G", "grouptype", "1");
        DynamicObject f1 = Fixtures.save("bcm_structofextend", "model", model, "number", "EMD_F1", "name", "Contract");
        DynamicObject em = Fixtures.save("bcm_extendsmodel", "model", model, "number", "EMD_EM", "name", "Contracts",
                "extendsgroup", group, "enable", "1");
        Fixtures.save("bcm_extmodelfield", "extmodelid", em.getLong("id"), "extfield", f1, "sequence", 0, "isnecessary", true);
        BaseView view = openModel(model, em);
        // With no dimension rows stored, the grid holds just the one field row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Contract", view.getModel().getValue("field", 0));
    }
}
