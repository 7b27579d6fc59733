/*
 * Opens the scheme copy page for a source scheme that has one dimension mapping and one single
 * mapping, and checks its number rules. A number containing a hyphen, and a number already used by
 * a scheme in the model, are each refused with a tip and keep the page open. A valid number closes
 * the page, returns the source scheme id to the parent, and stores a new scheme with the entered
 * name and model plus copies of both mappings.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeCopyPlugin2Test {
    @Test
    void aCopyNeedsAPlainNumberNotYetUsedInTheModelAndStoresTheSchemeWithItsMappings() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ISC_M").getLong("id");
        DynamicObject scheme = Fixtures.save("bcm_isscheme", "model", model, "number", "ISC_SRC", "name", "Source");
        Fixtures.save("bcm_isscheme", "model", model, "number", "ISC_TAKEN", "name", "Taken");
        Fixtures.save("bcm_isdimmap", "scheme", scheme.getLong("id"), "number", "ISC_DIM");
        Fixtures.save("bcm_issinglemap", "schemeid", scheme.getLong("id"), "number", "ISC_SGL");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("ISSchemeCopyPlugin2");
        p.setCustomParam("scheme", scheme.getLong("id"));
        p.setCustomParam("modelId", model);
        BaseView view = Fixtures.child(p, parent);

        // The hyphen falls outside letters, digits and underscore, so the first OK is refused.
        Host.setValue(view, "number", "ISC-COPY", -1);
        Host.setValue(view, "name", "Copy", -1);
        Host.itemClick(view, "toolbarap", "btn_ok");
        assertEquals(Collections.singletonList("tip: 编码不可包含数字，字母和下划线以外的字符，请修改后重试。"), view.drainShown());
        // ISC_TAKEN is already the number of another scheme in the same model.
        Host.setValue(view, "number", "ISC_TAKEN", -1);
        Host.itemClick(view, "toolbarap", "btn_ok");
        assertEquals(Collections.singletonList("tip: 存在相同编码的方案, 修改编码后重试。"), view.drainShown());
        assertFalse(view.isClosed());

        Host.setValue(view, "number", "ISC_COPY", -1);
        Host.itemClick(view, "toolbarap", "btn_ok");
        assertTrue(view.isClosed());
        // The parent receives the source scheme's id, not the copy's id, so the copy is looked up
        // by its number below.
        assertEquals(scheme.getLong("id"), Fixtures.parentOf(parent).returned);
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_isscheme", "id,name,model", new QFilter("number", "=", "ISC_COPY").toArray());
        assertEquals("Copy", copy.getString("name"));
        assertEquals(model, copy.getLong("model"));
        assertNotEquals(scheme.getLong("id"), copy.getLong("id"));
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter("scheme", "=", copy.getLong("id")).toArray());
        assertEquals(1, dims.size());
        assertTrue(QueryServiceHelper.exists("bcm_issinglemap", new QFilter("schemeid", "=", copy.getLong("id")).toArray()));
        // Two dimension mappings numbered ISC_DIM exist afterwards: the original and its copy,
        // which keeps the number.
        assertEquals(2, QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter("number", "=", "ISC_DIM").toArray()).size());
    }
}
