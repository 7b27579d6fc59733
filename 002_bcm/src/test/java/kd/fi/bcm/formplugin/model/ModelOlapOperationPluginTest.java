package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class ModelOlapOperationPluginTest {
    @Test
    void copyRefusesAnEmptySchemeAndTheSchemeButtonOpensTheSchemePicker() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "MOO_M", "shownumber", "MOO_M", "name", "Group model");
        FormShowParameter p = Host.showParameter("ModelOlapOperationPlugin");
        p.setCustomParam("model", model.getPkValue());
        p.setCustomParam("isCopy", true);
        BaseView view = Host.open(p, null);

        assertEquals("方案不能为空。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_copy")).getMessage());
        Host.click(view, "btn_change");
        List<String> shown = view.drainShown();
        assertTrue(shown.stream().anyMatch(s -> s.contains("form shown: bcm_modelolap_temp")), shown.toString());
    }
}
