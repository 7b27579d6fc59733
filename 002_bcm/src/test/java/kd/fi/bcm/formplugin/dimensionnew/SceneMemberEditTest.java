package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class SceneMemberEditTest {
    @Test
    void aNewScenarioIsRefusedWithoutANameAndThenSavedAsAChildOfTheChosenMember() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "SME_M", "shownumber", "SME_M", "name", "Scene model");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "Scenario", "issysdimension", true,
                "membermodel", "bcm_scenemembertree", "dseq", 2);
        DynamicObject root = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "Scenario", "name", "Scenario",
                "longnumber", "Scenario", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        FormShowParameter p = Host.showParameter("SceneMemberEdit");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("id", root.getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        BaseView view = Host.open(p, Fixtures.openParent());
        Host.setValue(view, "number", "SME_Budget", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.drainShown().contains("tip: 请输入名称"));

        Host.setValue(view, "name", "Budget plan", -1);
        Host.invokeOperation(view, "save");

        DynamicObject saved = QueryServiceHelper.queryOne("bcm_scenemembertree", "name,parent,level,longnumber",
                new QFilter("model", "=", model.getPkValue()).and("number", "=", "SME_Budget").toArray());
        assertEquals("Budget plan 2 Scenario!SME_Budget", saved.getString("name") + " " + saved.getInt("level") + " " + saved.getString("longnumber"));
        assertEquals(root.getLong("id"), saved.getLong("parent"));
    }
}
