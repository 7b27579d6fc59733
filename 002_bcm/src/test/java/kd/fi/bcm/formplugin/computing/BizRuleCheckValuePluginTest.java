package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleCheckValuePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    private static BaseView open(BaseView parent, String condition, String entity, String value) {
        FormShowParameter p = Host.showParameter("bcm_checkvalue");
        p.setCustomParam("condition", condition);
        p.setCustomParam("entity", entity);
        p.setCustomParam("value", value);
        p.setCustomParam("dimId", 0L);
        return Fixtures.child(p, parent);
    }

    private static String numbers(BaseView view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("treeentryentity"); i++) {
            sb.append(view.getModel().getValue("number", i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void aScenarioStorageTypeIsPickedFromItsThreeTypesWithTheCurrentOnePreselected() {
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, "1", "bcm_scenemembertree", "UNSHARE");

        assertEquals("LABEL STORAGE UNSHARE", numbers(view));
        Host.click(view, "btn_ok");

        assertTrue(view.isClosed());
        Map<?, ?> picked = (Map<?, ?>) Fixtures.parentOf(parent).returned;
        assertEquals("UNSHARE", picked.get("number"));
        assertEquals("不共享", picked.get("name"));
    }

    @Test
    void otherDimensionsOfferAllFiveStorageTypesAndOperatorsOfferFiveSigns() {
        BaseView parent = Fixtures.openParent();
        assertEquals("LABEL STORAGE UNSHARE SHARE DYNAMIC", numbers(open(parent, "1", "bcm_accountmembertree", "SHARE")));
        BaseView view = open(parent, "2", "bcm_accountmembertree", "-");

        assertEquals("+ - * / ~", numbers(view));
        Host.click(view, "btn_ok");

        assertEquals("-", ((Map<?, ?>) Fixtures.parentOf(parent).returned).get("number"));
    }
}
