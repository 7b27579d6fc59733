package kd.fi.bcm.formplugin.adjust.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustPaperTemplatePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Opens the dialog under parent with the given model id and catalog id; the catalog is an
     * Object so a missing id such as -1L can be passed.
     */
    private static BaseView open(BaseView parent, long model, Object catalog) {
        FormShowParameter p = Host.showParameter("AdjustPaperTemplatePlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("templatecatalog", catalog);
        return Fixtures.child(p, parent);
    }

    @Test
    void theBaseInformationNeedsALiveCatalogAFreeAndWellFormedNumberAndReturnsTheTemplate() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "APT_M" + System.nanoTime());
        long m = model.getLong("id");
        Fixtures.save("bcm_processmembertree", "model", m, "number", "EJE", "isleaf", true);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_adjustbiztypeconfig");
        config.set("model", model);
        config.set("number", "CM005");
        // Two visible business types are configured; the dialog is later expected to start on
        // EADJ, the first of them.
        for (String type : new String[] {"EADJ", "RADJ"}) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            row.set("businesstypevalue", type);
            row.set("showname", type + " adjustment");
            row.set("isshow", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {config});
        long catalog = Fixtures.save("bcm_papertemplatecatalog", "model", m, "number", "APT_C").getLong("id");
        Fixtures.save("bcm_papertemplate", "model", m, "number", "APT1", "templatetype", "1");
        BaseView parent = Fixtures.openParent();

        // Catalog -1 matches no saved catalog, so confirming is refused with the deleted-catalog
        // tip before the number is looked at.
        BaseView gone = open(parent, m, -1L);
        Host.setValue(gone, "number", "APT2", -1);
        Host.click(gone, "btn_ok");
        assertEquals(Collections.singletonList("tip: 模板分类数据不存在或已被删除，请刷新列表。"), gone.drainShown());

        BaseView view = open(parent, m, catalog);
        assertEquals("EADJ", view.getModel().getValue("bussnesstype"));
        assertEquals("0", view.getModel().getValue("multiplecurrency"));
        // Messages raised while the dialog opened are discarded so the next assertion sees only
        // what confirming produced.
        view.drainShown();
        Host.setValue(view, "name", "Accruals", -1);
        // APT1 was saved in the same model above, so this number is refused as already existing.
        Host.setValue(view, "number", "APT1", -1);
        Host.click(view, "btn_ok");
        assertEquals(Collections.singletonList("tip: 编码“APT1”已存在。"), view.drainShown());
        Host.setValue(view, "number", "_APT2", -1);
        Host.click(view, "btn_ok");
        List<String> shown = view.drainShown();
        assertEquals(1, shown.size());
        // Only the start of the message is checked; a leading underscore is rejected and the
        // dialog stays open.
        assertTrue(shown.get(0).startsWith("message: 模板编码不可包含"));
        assertFalse(view.isClosed());

        Host.setValue(view, "number", "APT2", -1);
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        // The parent receives a serialized string, which is turned back into a map holding number,
        // name, business type, catalog and model id.
        Map<?, ?> returned = (Map<?, ?>) ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(parent).returned);
        assertEquals("APT2", returned.get("number"));
        assertEquals("Accruals", String.valueOf(returned.get("name")));
        assertEquals("EADJ", returned.get("bussnesstype"));
        assertEquals(catalog, returned.get("templatecatalog"));
        assertEquals(m, returned.get("KEY_MODEL_ID"));
    }
}
