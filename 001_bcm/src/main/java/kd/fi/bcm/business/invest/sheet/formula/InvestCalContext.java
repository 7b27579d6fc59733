package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/**
 * Calculation context of investment sheets. The organization of a sheet is the merge node itself,
 * which may share its number with other nodes of the entity tree, so the ids put in the properties
 * (orgId, modelId, yearId, periodId, scenarioId) take precedence over look-ups by number.
 */
public class InvestCalContext extends CalContext {

    public InvestCalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber, org, year, period, scenario, currency);
    }

    private Long idProperty(String key) {
        Object val = getProperty(key);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val instanceof String && !((String) val).trim().isEmpty()) {
            return Long.valueOf(((String) val).trim());
        }
        return null;
    }

    @Override
    public Long getOrgId() {
        Long id = idProperty("orgId");
        return id != null ? id : super.getOrgId();
    }

    @Override
    public Long getModelId() {
        Long id = idProperty("modelId");
        return id != null ? id : super.getModelId();
    }

    @Override
    public Long getYearId() {
        Long id = idProperty("yearId");
        return id != null ? id : super.getYearId();
    }

    @Override
    public Long getPeriodId() {
        Long id = idProperty("periodId");
        return id != null ? id : super.getPeriodId();
    }

    @Override
    public Long getScenarioId() {
        Long id = idProperty("scenarioId");
        return id != null ? id : super.getScenarioId();
    }
}
