package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.OlapCubes;
import kd.bos.host.Start;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModelOlapOperationPluginTest {
    @Test
    void copyRefusesAnEmptySchemeAndCopiesTheSchemePickedInTheSchemePicker() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "MOO_M", "shownumber", "MOO_M", "name", "Group model");
        DynamicObject period = Fixtures.save("bcm_dimension", "model", model, "number", "Period", "name", "Period", "shortnumber", "P", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "shortnumber", "A", "dseq", 2);
        DynamicObject jan = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "MOO_P1", "isleaf", true);
        DynamicObject feb = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "MOO_P2", "isleaf", true);
        DynamicObject scheme = Fixtures.save("bcm_modelolap_record", "model", model, "number", "MOO_COPY", "storagetype", "1");
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        for (Object[] side : new Object[][] {{"0", jan}, {"1", feb}}) {
            DynamicObject row = rows.addNew();
            row.set("type", side[0]);
            row.set("dimension", period);
            row.set("dimensionmember", ((DynamicObject) side[1]).getPkValue());
            row.set("scope", 10);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        Map<String, String> cell = new HashMap<>();
        cell.put("Period", "MOO_P1");
        cell.put("Account", "MOO_A1");
        OlapCubes.write("MOO_M", cell, "fmoney", new BigDecimal("100"), false);
        FormShowParameter p = Host.showParameter("ModelOlapOperationPlugin");
        p.setCustomParam("model", model.getPkValue());
        p.setCustomParam("isCopy", true);
        BaseView view = Host.open(p, null);

        assertEquals("方案不能为空。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_copy")).getMessage());
        Host.click(view, "btn_change");
        List<String> shown = view.drainShown();
        assertTrue(shown.stream().anyMatch(s -> s.contains("form shown: bcm_modelolap_temp")), shown.toString());
        BaseView picker = Host.views().stream().filter(v -> "bcm_modelolap_temp".equals(v.getFormId())).reduce((x, y) -> y).get();
        ((BillList) picker.getControl("billlistap")).fireRowClick(new int[] {0});
        Host.click(picker, "btnok");
        Host.click(view, "btn_copy");
        Host.settle();
        assertEquals(new BigDecimal("100"), OlapCubes.read("MOO_M", Collections.singletonMap("Period", Arrays.asList("MOO_P2"))).get(0).getValue().get("fmoney"));
    }
}
