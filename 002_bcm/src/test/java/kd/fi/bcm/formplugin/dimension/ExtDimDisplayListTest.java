/*
 * Drives the ExtDimDisplayList form against saved extension-structure members and checks which
 * deletions it refuses and which it carries out. The test saves a model, its extension dimension
 * and a member tree, then opens the form for that model. It points the form's bill list at the
 * member entity and clicks the dimension node so the list loads. It then deletes three selections
 * through the toolbar item baritemdel, reading each outcome from drainShown. Finally it queries
 * the store for the members that must be gone and those that must stay.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ExtDimDisplayListTest {
    /**
     * Member entity of the extension structure; every member save and every existence check below
     * uses it.
     */
    private static final String EXT = "bcm_structofextend";

    /**
     * Builds root → group EDL_G → field EDL_F, root → preset EDL_P, and root → used EDL_U →
     * usedField EDL_UF plus share. Only root and EDL_P carry issysmember 1.
     */
    @Test
    void aBusinessGroupGoesWithItsFieldsAndTheirSharesUnlessPresetOrUsedByAReport() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "EDL_M" + System.nanoTime());
        DynamicObject ext = Fixtures.save("bcm_dimension_ext", "model", model, "number", "ExtendDim", "name", "Extensions", "dseq", 9);
        DynamicObject root = Fixtures.save(EXT, "model", model, "number", "ExtendDim", "name", "Extensions", "level", 1, "dseq", 0,
                "issysmember", 1, "storagetype", "2");
        DynamicObject group = Fixtures.save(EXT, "model", model, "number", "EDL_G", "name", "Contracts", "level", 2, "parent", root,
                "dseq", 1, "issysmember", 0, "storagetype", "2", "isleaf", false);
        DynamicObject field = Fixtures.save(EXT, "model", model, "number", "EDL_F", "name", "Due", "level", 3, "parent", group,
                "dseq", 1, "issysmember", 0, "storagetype", "2", "isleaf", true);
        DynamicObject preset = Fixtures.save(EXT, "model", model, "number", "EDL_P", "name", "Preset", "level", 2, "parent", root,
                "dseq", 2, "issysmember", 1, "storagetype", "2", "isleaf", true);
        DynamicObject used = Fixtures.save(EXT, "model", model, "number", "EDL_U", "name", "Leases", "level", 2, "parent", root,
                "dseq", 3, "issysmember", 0, "storagetype", "2", "isleaf", false);
        DynamicObject usedField = Fixtures.save(EXT, "model", model, "number", "EDL_UF", "name", "Term", "level", 3, "parent", used,
                "dseq", 1, "issysmember", 0, "storagetype", "2", "isleaf", true);
        // The share repeats field's number EDL_F and points back to it through copyfrom, with
        // storagetype 3 where the others use 2. It sits under used, not under group, yet must
        // disappear when group is deleted.
        DynamicObject share = Fixtures.save(EXT, "model", model, "number", "EDL_F", "name", "Due", "level", 3, "parent", used,
                "dseq", 2, "issysmember", 0, "storagetype", "3", "copyfrom", field.getLong("id"), "isleaf", true);
        // Lists usedField as a field of an extension model, and the next save makes the model
        // reference that extension model; deleting used is refused under this setup.
        DynamicObject em = Fixtures.save("bcm_extendsmodel", "model", model, "number", "EDL_EM");
        Fixtures.save("bcm_extmodelfield", "extmodelid", em.getLong("id"), "extfield", usedField);
        Fixtures.save("bcm_extmodelref", "model", model, "extmodel", em.getLong("id"));
        FormShowParameter p = Host.showParameter("ExtDimDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);
        BillList list = view.getControl("extdimbilllistap");
        // The member list's bill form, as the form's metadata gives it.
        list.setBillFormId(EXT);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, ext.getPkValue());

        // EDL_P has issysmember 1, so the delete stops at a tip and nothing is removed.
        list.selectRows(new Object[] {preset.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("tip: 不可删除预置成员。"));
        // EDL_U is not preset, but its field is listed in the referenced extension model; it gets
        // a different tip and stays.
        list.selectRows(new Object[] {used.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("tip: 已被模型引用或有数据的成员不可删除。"));

        // EDL_G is deletable, but its field has a share, so the form first shows an OK/Cancel box
        // tagged delete_close. The success message appears only after answering Yes.
        list.selectRows(new Object[] {group.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("confirm (OKCancel, delete_close): 所删除的成员有共享成员，确认是否删除？"));
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        // The group's field and the share under the other group go with the group; the member
        // number is the assertion message.
        for (DynamicObject gone : new DynamicObject[] {group, field, share}) {
            assertFalse(QueryServiceHelper.exists(EXT, gone.getPkValue()), gone.getString("number"));
        }
        // The two refused members and used's field all survive the group's deletion.
        for (DynamicObject kept : new DynamicObject[] {preset, used, usedField}) {
            assertTrue(QueryServiceHelper.exists(EXT, kept.getPkValue()), kept.getString("number"));
        }
    }
}
