/*
 * Drives the folder form in addnew mode under a stored parent folder and checks its validation and
 * what it saves. Confirm is refused with a tip, and the form stays open, while the name is empty
 * or matches an existing folder name in the model. A new name saves a folder, and the form returns
 * its id to the stub parent. The saved record takes parentid from catalogid, a level one deeper
 * than the parent and type 1. Its fseq is one past the existing child's: UDP Q1 has fseq 4, so the
 * new folder gets 5.
 */
package kd.fi.bcm.formplugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class UploadDocumentPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Stores a folder with the given parent id, level and order; each gets type "1".
     */
    private static DynamicObject folder(long model, String name, long parent, int level, int fseq) {
        return Fixtures.save("bcm_docmodel", "model", model, "name", name, "type", "1", "parentid", parent, "level", level, "fseq", fseq);
    }

    @Test
    void aNewFolderNeedsANameUnusedInTheModelAndGoesLastInItsParent() {
        long model = Fixtures.save("bcm_model", "number", "UDP_M").getLong("id");
        DynamicObject reports = folder(model, "UDP Reports", 0L, 1, 1);
        folder(model, "UDP Q1", reports.getLong("id"), 2, 4);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_docmodel");
        // catalogid carries the parent's id as a string, and actionname addnew selects creation.
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("catalogid", reports.getString("id"));
        p.setCustomParam("actionname", "addnew");
        BaseView view = Fixtures.child(p, parent);

        Host.click(view, "confirm");
        assertTrue(view.drainShown().contains("tip: 文件夹名称不能为空"));
        Host.setValue(view, "name", "UDP Q1", -1);
        Host.click(view, "confirm");
        assertTrue(view.drainShown().contains("tip: 文件夹名称已存在，不能重复"));
        assertFalse(view.isClosed());

        Host.setValue(view, "name", "UDP Q2", -1);
        Host.setValue(view, "description", "second quarter", -1);
        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        // returned is the new folder's primary key, which is loaded back to check each stored
        // field.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(Fixtures.parentOf(parent).returned, "bcm_docmodel");
        assertEquals("UDP Q2", saved.getString("name"));
        assertEquals("second quarter", saved.getString("description"));
        assertEquals(reports.getLong("id"), saved.getLong("parentid"));
        assertEquals(2, saved.getInt("level"));
        assertEquals(5, saved.getInt("fseq"));
        assertEquals(1, saved.getInt("type"));
    }
}
