package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;

/**
 * Mapping from another Cosmic model (1 consolidation, 2 financial report, 3 budget) into the model:
 * the common dimensions map one to one, rows {model dimension, source model dimension}.
 */
public class Model2NGMappingProperty extends MappingProperty {
    private final int modelType;

    public Model2NGMappingProperty(int modelType, Class<? extends IProduct> fromClass) {
        super(fromClass, NGProduct.class);
        this.modelType = modelType;
        List<String[]> rows = new ArrayList<>(6);
        rows.add(new String[]{"Entity", "Entity"});
        rows.add(new String[]{"Account", "Account"});
        rows.add(new String[]{"Year", "Year"});
        rows.add(new String[]{"Period", "Period"});
        rows.add(new String[]{"Currency", "Currency"});
        if (modelType != 2) {
            rows.add(new String[]{"Scenario", "Scenario"});
        }
        this.onemappings = rows.toArray(new String[0][]);
    }

    /** 1 consolidation, 2 financial report, 3 budget model. */
    public int getModelType() {
        return modelType;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(1);
        services.add(GLBalanceIntegrateService.class);
        return services;
    }
}
