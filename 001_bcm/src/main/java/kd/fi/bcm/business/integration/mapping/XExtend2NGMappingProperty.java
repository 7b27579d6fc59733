package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.XExtendIntegrationService;

/** Mapping of extended data tables into the model; their dimensions are mapped by hand. Rows are {model dimension, XExtendProduct dimension}. */
public class XExtend2NGMappingProperty extends MappingProperty {

    public XExtend2NGMappingProperty() {
        super(XExtendProduct.class, NGProduct.class);
        this.onemappings = new String[][]{};
        this.combinemappings = new String[][]{};
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        services.add(XExtendIntegrationService.class);
        return services;
    }
}
