package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class EnumListTest {
    @Test
    void anEnumItemIsDeletedOnlyWhenItHasNoValuesAndIsNotPreset() {
        FormSpec spec = new FormSpec("bcm_enumedit").setKind("list").setEntityId("bcm_enumvalue").addPlugin(EnumList.class.getName())
                .addControl("billlistap", BillList.class.getName()).addControl("treeviewap", TreeView.class.getName());
        for (String b : new String[] {"btnedit", "btndel", "btnadd", "input", "output"}) {
            spec.addControl(b, Button.class.getName());
        }
        Host.register(spec);
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "ENL_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "ENL_D", "name", "Colour");
        DynamicObject used = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Used", "issysenumitem", 0);
        Fixtures.save("bcm_enumvalue", "enumitemid", used.getLong("id"), "dimension", dim, "name", "Red", "enumvalue", "1");
        DynamicObject preset = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Preset", "issysenumitem", 1);
        DynamicObject free = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Free", "issysenumitem", 0);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bcm_enumedit");
        p.setBillFormId("bcm_enumvalue");
        p.setCustomParam("dimensionName", "Colour");
        p.setCustomParam("dimensionID", dim.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        TreeView tree = view.getControl("treeviewap");

        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 枚举项中存在枚举值，删除失败。"));
        tree.fireTreeNodeClick("root", preset.getPkValue());
        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 拓展维预置枚举项不能删除。"));
        tree.fireTreeNodeClick("root", free.getPkValue());
        Host.click(view, "btndel");
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 枚举项删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_enumitem", free.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_enumitem", used.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_enumitem", preset.getPkValue()));
    }
}
