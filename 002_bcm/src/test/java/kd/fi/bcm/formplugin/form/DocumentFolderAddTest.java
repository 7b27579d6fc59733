/*
 * Walks the document manager from a selected folder, through its add button, to the folder form,
 * and checks that confirming stores a new folder under the selected one. The selected folder is
 * stored with parentid 0 and level 1, and the test stores no model permission for the user. The
 * new folder is read back by name to compare its parentid with the selected folder's id and to
 * check that its type is "1".
 */
package kd.fi.bcm.formplugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DocumentFolderAddTest {
    @Test
    void aUserWhoIsNoModelAdminAddsAFolderUnderAFolderStoredWithPlainParentIds() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "DFA_M").getLong("id");
        DynamicObject contracts = Fixtures.save("bcm_docmodel", "model", model, "name", "DFA Contracts", "type", "1", "parentid", 0L,
                "level", 1, "fseq", 1);
        FormShowParameter p = Host.showParameter("DocumentManagePlugin");
        p.setAppId("cm");
        BaseView view = Host.open(p, null);
        Host.setValue(view, "model", model, -1);
        ((TreeView) view.getControl("doc_tree")).treeNodeClick("0", String.valueOf(contracts.getPkValue()));
        // Tree clicks pass "0" as the parent node id; draining here drops messages from loading
        // the tree and clicking the node.
        view.drainShown();

        Host.click(view, "btn_add");
        // The folder form is taken as the last view Host has open, then checked by its form id.
        List<BaseView> open = Host.views();
        BaseView folder = open.get(open.size() - 1);
        assertEquals("bcm_docmodel", folder.getFormShowParameter().getFormId());
        Host.setValue(folder, "name", "DFA Invoices", -1);
        Host.click(folder, "confirm");

        // The success message appears on the manager view, not on the folder form.
        assertTrue(view.drainShown().contains("success: 保存成功"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_docmodel", "parentid,type",
                new QFilter("name", "=", "DFA Invoices").toArray());
        assertEquals(contracts.getLong("id"), saved.getLong("parentid"));
        assertEquals("1", saved.getString("type"));
    }
}
