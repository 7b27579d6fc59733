/*
 * Pairs a Cosmic general ledger scheme with the model. Four dimensions map singly and account with
 * change type map through one combination mapping. The balance and formula services both run for
 * such a scheme.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLFormulaIntegrateService;

/** Mapping between the Cosmic general ledger and the model: balances by account and access type. Rows are {model dimension, NGACCProduct dimension}. */
public class NGACC2NGMappingProperty extends MappingProperty {

    public NGACC2NGMappingProperty() {
        super(NGACCProduct.class, NGProduct.class);
        this.onemappings = new String[][]{{"Entity", "Entity"}, {"Year", "Year"}, {"Period", "Period"}, {"Currency", "Currency"}};
        // Folded into one type 4 mapping; this matches NGACCProduct's combine sequence of account
        // then change type.
        this.combinemappings = new String[][]{{"Account", "Account"}, {"ChangeType", "AccessType"}};
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        // A fresh two-element list per call; the context is not read.
        List<Class<? extends AbstractIntegrateService>> services = new ArrayList<>(2);
        services.add(GLBalanceIntegrateService.class);
        services.add(GLFormulaIntegrateService.class);
        return services;
    }
}
