/*
 * Pairs a Jingdouyun scheme with the model through organizations alone, and runs only the balance
 * service for it.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;

/** Mapping between Jingdouyun and the model: only organizations are mapped. Rows are {model dimension, JQProduct dimension}. */
public class JQ2NGMappingProperty extends MappingProperty {

    public JQ2NGMappingProperty() {
        super(JQProduct.class, NGProduct.class);
        this.onemappings = new String[][]{{"Entity", "Entity"}};
        // An empty array makes MappingBuilder skip the combination mapping entirely.
        this.combinemappings = new String[][]{};
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // A fresh list per call; the context is unused.
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        services.add(GLBalanceIntegrateService.class);
        return services;
    }
}
