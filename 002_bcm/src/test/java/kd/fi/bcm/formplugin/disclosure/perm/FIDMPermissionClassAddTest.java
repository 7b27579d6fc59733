/*
 * Adds a permission class from the disclosure class list and checks the add dialog. A number that
 * already exists in the model is rejected with an error and the dialog stays open. A new number
 * closes the dialog, and the list then shows both the old class and the new one.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class FIDMPermissionClassAddTest {
    @Test
    void aClassAddedFromTheDisclosureClassListIsCheckedForItsNumberAndFiledUnderTheDisclosureModel() throws Exception {
        Fixtures.loadRegistry();
        // There are no before or after hooks here, so the cache is cleared by hand.
        ThreadCache.clear();
        long dm = Fixtures.save("fidm_model", "number", "FPA_DM", "modeltype", "4").getLong("id");
        long existing = Fixtures.save("bcm_permissionclass", "number", "FPA_PC1", "name", "Existing", "fidmmodel", dm).getLong("id");
        FormShowParameter p = Host.showParameter("FIDMPermissionClassList");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        Host.itemClick(list, "toolbarap", "btn_add");
        List<BaseView> open = Host.views();
        // The add dialog is taken to be the most recently opened view.
        BaseView add = open.get(open.size() - 1);
        assertEquals("bcm_permissionclass", add.getFormShowParameter().getFormId());

        // Row index -1 addresses header fields rather than entry rows.
        Host.setValue(add, "number", "FPA_PC1", -1);
        Host.setValue(add, "name", "Dup", -1);
        Host.click(add, "confirm");
        assertTrue(add.drainShown().contains("error: 权限类编码重复。"));
        Host.setValue(add, "number", "FPA_PC2", -1);
        Host.click(add, "confirm");

        assertTrue(add.isClosed());
        // List keys go through String.valueOf before Long.valueOf, so they compare equal to the
        // saved long id whatever boxed type the list returns.
        Set<Long> rows = new HashSet<>();
        ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()
                .forEach(row -> rows.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))));
        assertEquals(2, rows.size());
        assertTrue(rows.contains(existing));
    }
}
