/*
 * Saves single-value datasets through the editor that the dataset list opens. disclosureModel
 * seeds a consolidation model with one entity member and a disclosure model bound to it.
 * addDataset opens the list for that disclosure model, clicks new, fills in number, name, source
 * type, expression and default value, clicks OK and returns the editor's messages. The tests check
 * the save tip and the stored row, a copy saved through the preview's confirmation, and that
 * variables do not block a save.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DatasetSingleEditPluginTest {
    /** A disclosure model on a consolidation model with one entity member, numbered from the prefix; its id. */
    private static long disclosureModel(String prefix) throws Exception {
        Fixtures.loadRegistry();
        // The cache is cleared after the registry loads, so lookups cached by earlier tests do not
        // apply to the model seeded here.
        ThreadCache.clear();
        long model = Fixtures.save("bcm_model", "number", prefix + "_M", "name", prefix + " model").getLong("id");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "name", "Entity", "sequence", 1,
                "fieldmapped", "fentity", "membermodel", "bcm_entitymembertree");
        // The member number carries the prefix: DSE gives DSE_E01, which expressions then name as
        // E.DSE_E01.
        Fixtures.save("bcm_entitymembertree", "model", model, "number", prefix + "_E01", "name", "Head office");
        // The disclosure model is tied to the consolidation model through its model field. Its id
        // is what the dataset list takes as dmmodelid.
        return Fixtures.save("fidm_model", "number", prefix + "_DM", "modeltype", "4", "model", model).getLong("id");
    }

    /** Adds a single-value dataset from the dataset list with the given number and expression; what the editor showed. */
    private static List<String> addDataset(long dm, String number, String expression) {
        FormShowParameter p = Host.showParameter("DatasetListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        // Node "1" of treeview_group is clicked before btn_new, and the editor that opens is
        // checked by form id below.
        list.<TreeView>getControl("treeview_group").fireTreeNodeClick(null, "1");
        Host.itemClick(list, "toolbarap", "btn_new");
        List<BaseView> open = Host.views();
        // The editor is the newest view.
        BaseView editor = open.get(open.size() - 1);
        assertEquals("fidm_dataset_single_edit", editor.getFormShowParameter().getFormId());

        Host.setValue(editor, "number", number, -1);
        Host.setValue(editor, "name", "Tax payable", -1);
        Host.setValue(editor, "datasrctype", "1", -1);
        Host.setValue(editor, "expression", expression, -1);
        Host.setValue(editor, "defvalue", "0", -1);
        Host.click(editor, "btn_ok");
        // Returns every message the editor showed since it opened, so callers can look for the
        // success tip.
        return editor.drainShown();
    }

    @Test
    void aSingleValueDatasetDefinedFromTheListIsSavedWithItsDimensionExpression() throws Exception {
        long dm = disclosureModel("DSE");
        assertTrue(addDataset(dm, "DSE_TAX", "E.DSE_E01").contains("success: 保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("fidm_dataset", "discmodel,type", new QFilter("number", "=", "DSE_TAX").toArray());
        assertEquals(dm, saved.getLong("discmodel"));
        // The saved row points at the disclosure model and has type "1".
        assertEquals("1", saved.getString("type"));
    }

    /** A copy saved by the preview's confirm is previewed and then saved again as itself, not as the original or a second copy. */
    @Test
    void aCopySavedFromThePreviewIsPreviewedAndLaterSavedAsTheCopy() throws Exception {
        long dm = disclosureModel("DSC");
        assertTrue(addDataset(dm, "DSC_TAX", "E.DSC_E01").contains("success: 保存成功。"));
        long original = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter("number", "=", "DSC_TAX").toArray()).getLong("id");
        FormShowParameter p = Host.showParameter("DatasetListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        list.<TreeView>getControl("treeview_group").fireTreeNodeClick(null, "1");
        list.<BillList>getControl("billlistap").selectRows(new Object[] {original});
        // Copy opens the single-value editor on the selected dataset.
        Host.itemClick(list, "toolbarap", "btn_copy");
        List<BaseView> open = Host.views();
        BaseView copy = open.get(open.size() - 1);
        assertEquals("fidm_dataset_single_edit", copy.getFormShowParameter().getFormId());

        Host.setValue(copy, "name", "Tax payable copy", -1);
        // Previewing the unsaved copy asks for confirmation first. Answering Yes saves the copy
        // under the number DSC_TAX_copy before the preview opens.
        Host.click(copy, "preview");
        Host.answer(copy, MessageBoxResult.Yes);
        long copied = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter("number", "=", "DSC_TAX_copy").toArray()).getLong("id");
        open = Host.views();
        BaseView preview = open.get(open.size() - 1);
        assertEquals("fidm_previewds", preview.getFormShowParameter().getFormId());
        // The preview is given the copy's id as dataset_id, not the original's.
        assertEquals(copied, ((Number) preview.getFormShowParameter().getCustomParam("dataset_id")).longValue());
        Host.close(preview);

        // A second OK after the preview still leaves exactly one DSC_TAX_copy row. So the save
        // updated the copy rather than inserting another one.
        Host.click(copy, "btn_ok");
        assertTrue(copy.drainShown().contains("success: 保存成功。"));
        assertEquals(1, QueryServiceHelper.query("fidm_dataset", "id", new QFilter("number", "=", "DSC_TAX_copy").toArray()).size());
    }

    @Test
    void aVariableWithoutDefaultValueDoesNotBlockSavingADataset() throws Exception {
        long dm = disclosureModel("DSV");
        Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "DSV_ORG", "name", "Org", "valuetype", "1",
                "defaultvalue", "DSV_E01");
        // DSV_NODEF has no defaultvalue and is not named in the expression. The save must still
        // succeed.
        Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "DSV_NODEF", "name", "No default", "valuetype", "1");
        // The expression names the variable DSV_ORG between dollar signs, and DSV_ORG has a
        // default value.
        assertTrue(addDataset(dm, "DSV_TAX", "E.$DSV_ORG$").contains("success: 保存成功。"));
    }
}
