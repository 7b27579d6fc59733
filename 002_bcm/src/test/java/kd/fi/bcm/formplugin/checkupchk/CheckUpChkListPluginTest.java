package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CheckUpChkListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    private static String status(DynamicObject formula) {
        return BusinessDataServiceHelper.loadSingle(formula.getPkValue(), "bcm_chkformulasetting").getString("status");
    }

    @Test
    void anOrgEnablesAndDisablesOnlyTheFormulasItCreated() {
        String u = "CUL" + System.nanoTime() % 1000000;
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1);
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", u + "_S", "name", "Sub", "model", model, "parent", root,
                "longnumber", u + "_G!" + u + "_S", "dseq", 2);
        DynamicObject own = Fixtures.save("bcm_chkformulasetting", "number", "F1", "name", "Own", "model", model, "org", sub, "status", "1");
        DynamicObject foreign = Fixtures.save("bcm_chkformulasetting", "number", "F2", "name", "Group's", "model", model, "org", root,
                "status", "1");
        FormShowParameter p = Host.showParameter("CheckUpChkListPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        ListView list = (ListView) Host.open(p, Fixtures.openParent());
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick(root.getString("id"), sub.getString("id"));
        list.drainShown();

        list.getBillList().selectRows(new Object[] {own.getPkValue(), foreign.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertTrue(list.drainShown().contains("tip: 部分操作成功，不是该组织创建的勾稽公式操作失败。"));
        assertEquals("0", status(own));
        assertEquals("1", status(foreign));

        list.getBillList().selectRows(new Object[] {foreign.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertTrue(list.drainShown().contains("tip: 操作失败，所选勾稽公式不是该组织创建。"));
        assertEquals("1", status(foreign));

        list.getBillList().selectRows(new Object[] {own.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_enable");
        assertTrue(list.drainShown().contains("success: 启用成功。"));
        assertEquals("1", status(own));
    }
}
