package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustQueryEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    @Test
    void savingAPlanTakesItsNumberAndNameFromTheBasicInfoDialog() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "RAQ_M" + System.nanoTime(), "name", "Adjust query");
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "CS1", "name", "Scheme");
        FormShowParameter p = Host.showParameter("RptAdjustQueryEditPlugin");
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("cslscheme", scheme.getLong("id"));
        BaseView page = Host.open(p, null);
        Host.itemClick(page, "toolbarap", "btn_save");
        BaseView info = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_adjustquerybase", info.getFormShowParameter().getFormId());
        Host.setValue(info, "number", "Q1", -1);
        Host.setValue(info, "name", "Plan one", -1);
        Host.setValue(info, "applyscope", "1", -1);
        Host.click(info, "btn_ok");

        assertEquals("Q1", page.getModel().getValue("number"));
        assertEquals("1", page.getModel().getValue("applyscope"));
    }
}
