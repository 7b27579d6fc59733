/*
 * Checks that the document manager's up button swaps a folder's fseq with its nearest sibling
 * above, and refuses to move the first folder or the root. The test grants the current user model
 * permission through a bcm_modelperm row, creating a bos_user record for that id if none exists.
 * It then stores three top-level folders with fseq 1, 2 and 3. moveUp selects a node under root
 * "0" and clicks up, and fseq rereads a folder's stored order so each assertion checks the
 * database, not the fixture object.
 */
package kd.fi.bcm.formplugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DocumentManagePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Top-level folder with parentid 0 and level 1, ordered by the given fseq.
     */
    private static DynamicObject folder(long model, String name, int fseq) {
        return Fixtures.save("bcm_docmodel", "model", model, "name", name, "type", "1", "parentid", 0L, "level", 1, "fseq", fseq);
    }

    private static int fseq(DynamicObject folder) {
        return BusinessDataServiceHelper.loadSingle(folder.getPkValue(), "bcm_docmodel").getInt("fseq");
    }

    private static void moveUp(BaseView view, Object nodeId) {
        ((TreeView) view.getControl("doc_tree")).treeNodeClick("0", String.valueOf(nodeId));
        Host.click(view, "btn_up");
    }

    @Test
    void aFolderMovesUpPastItsNearestSiblingButNeitherTheFirstNorTheRootMoves() {
        DynamicObject m = Fixtures.save("bcm_model", "number", "DMP_M");
        long model = m.getLong("id");
        Long me = Long.valueOf(RequestContext.get().getUserId());
        // Creates the user record only when it is missing, so the permission row below can load
        // it.
        if (BusinessDataServiceHelper.loadSingle(me, "bos_user") == null) {
            Fixtures.save("bos_user", "id", me, "name", "DMP me");
        }
        DynamicObject admins = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admins.set("model", m);
        DynamicObject row = admins.getDynamicObjectCollection("modelpermentry").addNew();
        row.set("etype", "bos_user");
        row.set("eusers", BusinessDataServiceHelper.loadSingle(me, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[] {admins});
        DynamicObject a = folder(model, "DMP A", 1);
        DynamicObject b = folder(model, "DMP B", 2);
        DynamicObject c = folder(model, "DMP C", 3);
        FormShowParameter p = Host.showParameter("DocumentManagePlugin");
        p.setAppId("cm");
        BaseView view = Host.open(p, null);
        Host.setValue(view, "model", model, -1);
        view.drainShown();

        // Moving C (fseq 3) up swaps it with B: C becomes 2, B becomes 3, and A stays 1.
        moveUp(view, c.getPkValue());
        assertTrue(view.drainShown().contains("success: 移动成功"));
        assertEquals(1, fseq(a));
        assertEquals(3, fseq(b));
        assertEquals(2, fseq(c));

        moveUp(view, a.getPkValue());
        assertTrue(view.drainShown().contains("tip: 已经是最上面的节点，无法往上移动。"));
        // "0" is the root node's own id; the move is refused, and A still has fseq 1.
        moveUp(view, "0");
        assertTrue(view.drainShown().contains("tip: 不能移动根节点。"));
        assertEquals(1, fseq(a));
    }
}
