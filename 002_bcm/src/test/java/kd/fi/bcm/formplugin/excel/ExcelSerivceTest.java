/*
 * Checks three read paths of ExcelSerivce used by the Excel client, each driven by a parameter map
 * keyed by modelId. getTemplateList must return only the model's enabled templates, ordered by
 * number and carrying their catalog and read-only flag. getISSchemes must return only the model's
 * enabled integration schemes. getReportFormula gets the full set of dimension member ids and
 * numbers for a report on a leaf org whose currency is the requested one, and must return a result
 * without calculateErrors.
 */
package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class ExcelSerivceTest {
    /**
     * Starts the parameter map every test uses; callers add further keys to the returned map.
     */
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
        // EXT_T2 is saved before EXT_T1, so the expected order EXT_T1,EXT_T2 shows sorting by
        // number rather than by save order.
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T2", "name", "Balance", "status", true, "templatecatalog", catalog,
                "isonlyread", true);
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T1", "name", "Income", "status", true, "templatecatalog", catalog);
        // Disabled, and EXT_TX below belongs to the other model; neither may be listed.
        Fixtures.save("bcm_templateentity", "model", model, "number", "EXT_T0", "name", "Old", "status", false, "templatecatalog", catalog);
        Fixtures.save("bcm_templateentity", "model", other, "number", "EXT_TX", "name", "Other", "status", true);

        List<ReportTemplate> templates = new ExcelSerivce().getTemplateList(modelParam(model));
        assertEquals("EXT_T1,EXT_T2", templates.stream().map(ReportTemplate::getNumber).collect(Collectors.joining(",")));
        assertEquals("Monthly", templates.get(1).getTemplateCatalogName());
        assertEquals(catalog.getLong("id"), templates.get(1).getTemplateCatalogId().longValue());
        // Index 1 is EXT_T2, the only template saved with isonlyread true.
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

        // EXI_OFF is disabled and EXI_ELSE is in the other model, so only EXI_ON must come back.
        List<ISSchemesData> schemes = new ExcelSerivce().getISSchemes(modelParam(model));
        assertEquals(1, schemes.size());
        assertEquals(on.getLong("id"), schemes.get(0).getId());
        assertEquals("EXI_ON", schemes.get(0).getNumber());
        assertEquals("Ledger", schemes.get(0).getName());
    }

    @Test
    void anOrdinaryUserMayCollectFormulasOnTheOrgsDefaultCurrencyReportWhoseFlowIsNotSubmitted() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "EFC_M");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY");
        // EFC_E is a leaf at level 3 under EFC_G at level 2, and both use CNY, the currency
        // requested below.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "EFC_G", "level", 2, "currency", cny);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "EFC_E", "parent", group, "isleaf", true,
                "level", 3, "currency", cny);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "effmonth", 1, "effday", 1,
                "expmonth", 1, "expday", 31);
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "Actual");
        Fixtures.save("bcm_basecvtformula", "model", model, "scenario", 0L, "isautoconvert", false);
        // rptdata holds the JSON of a SpreadManager created with EFC and null, so the template has
        // spread content to read formulas from.
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "EFC_T", "status", "1", "versionnumber", 1,
                "issavebydim", true, "rptdata", JsonSerializerUtil.toJson(new SpreadManager("EFC", null)));
        // group can only point at the template's own id after the first save has assigned that id,
        // hence the second save.
        template.set("group", template.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {template});
        // Each dimension is passed as an id and number pair, with the ids taken from the rows
        // saved above.
        Map<String, Object> param = modelParam(model.getLong("id"));
        param.put("templateId", template.getLong("id"));
        param.put("entityId", org.getLong("id"));
        param.put("entityNumber", "EFC_E");
        param.put("yearId", year.getLong("id"));
        param.put("yearNumber", "FY2024");
        param.put("periodId", period.getLong("id"));
        param.put("periodNumber", "M_M01");
        param.put("scenarioId", scenario.getLong("id"));
        param.put("scenarioNmber", "Actual");
        param.put("currencyId", cny.getLong("id"));
        param.put("currencyNumber", "CNY");

        Map<String, Object> result = new ExcelSerivce().getReportFormula(param);
        // A null calculateErrors entry is the passing case: the service reported no calculation
        // errors for this report.
        assertEquals(null, result.get("calculateErrors"));
    }
}
