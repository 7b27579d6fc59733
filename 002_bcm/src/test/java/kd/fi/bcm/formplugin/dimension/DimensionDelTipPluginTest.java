package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DimensionDelTipPluginTest {
    @Test
    void aMemberIsDeletedOnlyWhenItsDeleteTipIsConfirmed() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "DDT_M", "shownumber", "DDT_M", "name", "Tip model");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "Scenario", "issysdimension", true,
                "membermodel", "bcm_scenemembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "Scenario", "name", "Scenario",
                "longnumber", "Scenario", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        DynamicObject budget = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "DDT_B", "name", "Budget",
                "longnumber", "Scenario!DDT_B", "parent", root, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2");
        FormShowParameter p = Host.showParameter("DimensionDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());

        for (String button : new String[] {"btncancel", "btnok"}) {
            ((TreeEntryGrid) view.getControl("treeentryentity")).selectRows(new int[] {1});
            Host.itemClick(view, "toolbarap", "baritemdel");
            BaseView tip = Host.views().stream().filter(v -> "bcm_dimensiondeltip".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                    .findFirst().get();
            assertEquals("DDT_B", tip.getModel().getEntryEntity("entryentity").get(0).getString("number"));
            Host.click(tip, button);
            assertTrue(tip.isClosed());
            assertEquals("btncancel".equals(button), QueryServiceHelper.exists("bcm_scenemembertree", budget.getPkValue()));
        }
        assertFalse(QueryServiceHelper.exists("bcm_scenemembertree", budget.getPkValue()));
    }
}
