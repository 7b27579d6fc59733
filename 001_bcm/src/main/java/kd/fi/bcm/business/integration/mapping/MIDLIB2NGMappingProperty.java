/*
 * Pairs a middle-library scheme with the model. It maps four dimensions singly and joins account
 * with change type in one combination mapping. Only the balance service runs.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;

/** Mapping between the middle library and the model. Rows are {model dimension, MIDLIBProduct dimension}. */
public class MIDLIB2NGMappingProperty extends MappingProperty {

    public MIDLIB2NGMappingProperty() {
        super(MIDLIBProduct.class, NGProduct.class);
        this.onemappings = new String[][]{{"Entity", "Entity"}, {"Year", "Year"}, {"Period", "Period"}, {"Currency", "Currency"}};
        // Both rows feed one type 4 mapping; a row whose dimension is missing on one side still
        // contributes its other side.
        this.combinemappings = new String[][]{{"Account", "Account"}, {"ChangeType", "AccessType"}};
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // Same single service whatever the context holds.
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        services.add(GLBalanceIntegrateService.class);
        return services;
    }
}
