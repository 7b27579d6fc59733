/*
 * Checks how the ICEntityDisplayList form deletes intercompany members. icDimension saves a model
 * with an account dimension and an intercompany dimension holding the preset chain root → total →
 * outer. member adds non-preset children, deriving long number and level from the parent. openList
 * opens the form on the model and selects the intercompany dimension. Each test calls icDimension
 * first and openList only after its members exist, because member and openList read the model and
 * dim fields that icDimension sets. Deletions go through baritemdel, and where the list opens a
 * dialog, confirm answers it with Yes.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ICEntityDisplayListTest {
    /**
     * Member entity of the intercompany dimension; saves, the bill form id and existence checks
     * all use it.
     */
    private static final String IC = "bcm_icmembertree";

    /** The user confirms the deletion dialog the list opened. */
    private static void confirm(BaseView view) {
        // Takes the first open view whose parent page id is the list's page id; get throws if the
        // list opened no dialog, which fails the test. The Yes result reaches the list before the
        // dialog is closed.
        BaseView tip = Host.views().stream().filter(v -> view.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
        tip.returnDataToParent(MessageBoxResult.Yes);
        Host.close(tip);
    }

    /**
     * Set by icDimension and read by openList, member and the tests; each test reassigns all five,
     * so nothing carries over between tests.
     */
    private DynamicObject model;
    private DynamicObject dim;
    private DynamicObject root;
    private DynamicObject total;
    private DynamicObject outer;

    /** A model whose intercompany dimension holds the preset root, total and external members. */
    private void icDimension(String modelNumber) throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix keeps each model number distinct, so members saved by an earlier
        // test or run don't share this model.
        model = Fixtures.save("bcm_model", "number", modelNumber + System.nanoTime());
        // The account dimension comes first, so its member grid is what the form shows on opening.
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account",
                "issysdimension", true, "membermodel", "bcm_accountmembertree", "dseq", 0);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", account, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", true, "dseq", 0, "storagetype", "2");
        dim = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "name", "Intercompany",
                "issysdimension", true, "membermodel", IC, "dseq", 1);
        // root, total and outer all carry issysmember 1, forming the preset chain
        // InternalCompany!ICTotal!ICOEntity with levels 1 to 3.
        root = Fixtures.save(IC, "model", model, "dimension", dim, "number", "InternalCompany", "name", "IC",
                "longnumber", "InternalCompany", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2", "issysmember", 1);
        total = Fixtures.save(IC, "model", model, "dimension", dim, "number", "ICTotal", "name", "Total", "parent", root,
                "longnumber", "InternalCompany!ICTotal", "level", 2, "isleaf", false, "dseq", 1, "storagetype", "2", "issysmember", 1);
        outer = Fixtures.save(IC, "model", model, "dimension", dim, "number", "ICOEntity", "name", "External", "parent", total,
                "longnumber", "InternalCompany!ICTotal!ICOEntity", "level", 3, "isleaf", false, "dseq", 2, "storagetype", "2", "issysmember", 1);
    }

    /** The member list of the model, showing the intercompany dimension. */
    private BaseView openList() {
        FormShowParameter p = Host.showParameter("ICEntityDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);
        // The member list's bill form, as the form's metadata gives it.
        view.<BillList>getControl("billlistap").setBillFormId(IC);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        return view;
    }

    /** A member that isn't preset, under that parent, with the parent's long number and the next level. */
    private DynamicObject member(String number, String name, DynamicObject parent, boolean isleaf, int dseq) {
        // No issysmember is given, so the member is not preset. For example, member("ICD_X", …,
        // outer, true, 1) gets long number InternalCompany!ICTotal!ICOEntity!ICD_X and level 3 + 1
        // = 4.
        return Fixtures.save(IC, "model", model, "dimension", dim, "number", number, "name", name, "parent", parent,
                "longnumber", parent.getString("longnumber") + "!" + number, "level", parent.getInt("level") + 1, "isleaf", isleaf,
                "dseq", dseq, "storagetype", "2");
    }

    @Test
    void onlyAnExternalCompanyThatIsNotPresetIsDeleted() throws Exception {
        icDimension("ICD_M");
        // inner is a second preset child of total, beside outer, with its own long number and
        // level 3.
        DynamicObject inner = Fixtures.save(IC, "model", model, "dimension", dim, "number", "ICEntity", "name", "Internal", "parent", total,
                "longnumber", "InternalCompany!ICTotal!ICEntity", "level", 3, "isleaf", false, "dseq", 1, "storagetype", "2", "issysmember", 1);
        DynamicObject a = member("ICD_A", "Company A", inner, true, 1);
        DynamicObject x = member("ICD_X", "Customer X", outer, true, 1);
        BaseView view = openList();
        BillList list = view.getControl("billlistap");
        TreeView left = view.getControl("treeleft");

        // Each click passes the node's parent and then the node itself, matching the tree saved
        // above.
        left.fireTreeNodeClick(total.getPkValue(), inner.getPkValue());
        // A is not preset, but it sits under inner, so the whole delete is refused with a tip and
        // no dialog opens.
        list.selectRows(new Object[] {a.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("tip: 所选成员或下级成员含内部组织，删除失败。"));

        left.fireTreeNodeClick(root.getPkValue(), total.getPkValue());
        // outer itself is preset and is refused with a different tip; the existence check shows
        // nothing was removed.
        list.selectRows(new Object[] {outer.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("tip: 不可删除预置成员。"));
        assertTrue(QueryServiceHelper.exists(IC, outer.getPkValue()));

        left.fireTreeNodeClick(total.getPkValue(), outer.getPkValue());
        // X is a non-preset leaf under outer, so the list asks for confirmation; confirm answers
        // before the success message is read.
        list.selectRows(new Object[] {x.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        confirm(view);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists(IC, x.getPkValue()));
        // The earlier refusal left A in place; only X was removed.
        assertTrue(QueryServiceHelper.exists(IC, a.getPkValue()));
        // the list shows the external node with its subordinates (the node click set includesubordinates): X is gone
        assertEquals(Collections.singletonList(outer.getPkValue()), list.getCurrentListAllRowCollection().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
    }

    @Test
    void deletingTwoExternalGroupsDeletesTheMembersUnderBoth() throws Exception {
        icDimension("ICG_M");
        DynamicObject g1 = member("ICG_G1", "Group 1", outer, false, 1);
        DynamicObject x1 = member("ICG_X1", "Customer 1", g1, true, 1);
        DynamicObject g2 = member("ICG_G2", "Group 2", outer, false, 2);
        DynamicObject x2 = member("ICG_X2", "Customer 2", g2, true, 1);
        BaseView view = openList();
        BillList list = view.getControl("billlistap");

        ((TreeView) view.getControl("treeleft")).fireTreeNodeClick(total.getPkValue(), outer.getPkValue());
        list.selectRows(new Object[] {g1.getPkValue(), g2.getPkValue()});
        Host.itemClick(view, "toolbarap", "baritemdel");
        confirm(view);

        assertTrue(view.drainShown().contains("success: 删除成功。"));
        // The two leaves go with their groups even though only the groups were selected.
        for (DynamicObject gone : new DynamicObject[] {g1, x1, g2, x2}) {
            assertFalse(QueryServiceHelper.exists(IC, gone.getPkValue()), gone.getString("number"));
        }
    }
}
