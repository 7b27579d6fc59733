/*
 * Pairs an EAS report scheme with the model: four dimensions map singly and report items go
 * through a combination mapping. Only the balance service runs for it.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;

/** Mapping between EAS reports and the model: report items map to accounts. Rows are {model dimension, EASREPProduct dimension}. */
public class EASREP2NGMappingProperty extends MappingProperty {

    public EASREP2NGMappingProperty() {
        super(EASREPProduct.class, NGProduct.class);
        this.onemappings = new String[][]{{"Entity", "Entity"}, {"Year", "Year"}, {"Period", "Period"}, {"Currency", "Currency"}};
        // A single combination row still yields a type 4 mapping in MappingBuilder, with one
        // dimension on each side.
        this.combinemappings = new String[][]{{"Account", "Account"}};
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // Returns a new list each call and ignores the context.
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        services.add(GLBalanceIntegrateService.class);
        return services;
    }
}
