package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class MultipleMemberF7TemPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    /** The openers (CheckMainPagePlugin, CheckTmplEditPlugin, EADataPushBillPlugin) read the picked rows by position. */
    @Test
    void twoMembersPickedComeBackWithNumberNameIdAndScopeWhereTheOpenersReadThem() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "MF7_" + System.nanoTime(), "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1,
                "issysdimension", true, "membermodel", "bcm_entitymembertree");
        DynamicObject e1 = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "MF7_E1", "name", "Head");
        DynamicObject e2 = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "MF7_E2", "name", "Branch");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_mulmemberf7base_tem");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        p.setCustomParam("dimension", "1");
        p.setCustomParam("sign", "Entity");
        BaseView picker = Fixtures.child(p, parent);

        for (DynamicObject e : new DynamicObject[] {e1, e2}) {
            picker.<TreeView>getControl("membertreeap").fireTreeNodeClick(null, e.getString("id"));
            Host.click(picker, "addoneb");
        }
        Host.click(picker, "btnok");

        DynamicObjectCollection rows = (DynamicObjectCollection) Fixtures.parentOf(parent).returned;
        assertEquals(2, rows.size());
        DynamicObject second = rows.get(1);
        assertEquals("MF7_E2 Branch " + e2.getLong("id") + " 10", second.get(2) + " " + second.get(3) + " " + second.get(4) + " " + second.get(5));
    }
}
