package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;

class ExcelSerivceTest {
    private static Map<String, Object> modelParam(long model) {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", model);
        return param;
    }

    @Test
    void theExcelClientListsTheEnabledTemplatesOfTheModelInNumberOrderWithTheirCatalog() {
        long model = Fixtures.save("bcm_model", "number", "EXT_M").getLong("id");
        long other = Fixtures.save("bcm_model", "number", "EXT_M2").getLong("id");
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "EXT_CAT", "name", "Monthly");
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T2", "name", "Balance", "status", true, "templatecatalog", catalog,
                "isonlyread", true);
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T1", "name", "Income", "status", true, "templatecatalog", catalog);
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T0", "name", "Old", "status", false, "templatecatalog", catalog);
        Fixtures.save("bcm_templateentity", "model", other, "number", "EXT_TX", "name", "Other", "status", true);

        List<ReportTemplate> templates = new ExcelSerivce().getTemplateList(modelParam(model));
        assertEquals("EXT_T1,EXT_T2", templates.stream().map(ReportTemplate::getNumber).collect(Collectors.joining(",")));
        assertEquals("Monthly", templates.get(1).getTemplateCatalogName());
        assertEquals(catalog.getLong("id"), templates.get(1).getTemplateCatalogId().longValue());
        assertEquals(true, templates.get(1).isReadonly());
        assertEquals(false, templates.get(0).isReadonly());
    }

    @Test
    void theExcelClientOffersOnlyTheEnabledIntegrationSchemesOfTheModel() {
        long model = Fixtures.save("bcm_model", "number", "EXI_M").getLong("id");
        long other = Fixtures.save("bcm_model", "number", "EXI_M2").getLong("id");
        DynamicObject on = Fixtures.save("bcm_isscheme", "model", model, "number", "EXI_ON", "name", "Ledger", "enable", true);
        Fixtures.save("bcm_isscheme", "model", model, "number", "EXI_OFF", "name", "Retired", "enable", false);
        Fixtures.save("bcm_isscheme", "model", other, "number", "EXI_ELSE", "name", "Elsewhere", "enable", true);

        List<ISSchemesData> schemes = new ExcelSerivce().getISSchemes(modelParam(model));
        assertEquals(1, schemes.size());
        assertEquals(on.getLong("id"), schemes.get(0).getId());
        assertEquals("EXI_ON", schemes.get(0).getNumber());
        assertEquals("Ledger", schemes.get(0).getName());
    }
}
