package kd.fi.bcm.business.integration;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;

/** Entry points of data integration schemes (bcm_isscheme) used by the integration services. */
public class IntegrationServiceHelper {
    private static final String SCHEME_FIELDS = "id,number,name,model,issrc,istarg,isscheme,enable,extendstable";

    private IntegrationServiceHelper() {
    }

    /** Loads a scheme with the fields a mapping context needs. */
    public static DynamicObject loadScheme(Object schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", SCHEME_FIELDS);
    }

    /** The enabled schemes of a model. */
    public static DynamicObject[] loadEnabledSchemes(long modelId) {
        return BusinessDataServiceHelper.load("bcm_isscheme", SCHEME_FIELDS,
                new QFilter("model", "=", modelId).and("enable", "=", Boolean.TRUE).toArray());
    }

    /** Mapping check of a scheme; an empty list means its dimension mappings are complete. */
    public static List<String> checkScheme(DynamicObject scheme) {
        return new MappingService(new MappingContext(scheme)).checkDim();
    }

    /** Creates the preset dimension mappings of a scheme and returns them. */
    public static DynamicObject[] initPresetMapping(DynamicObject scheme) {
        return new MappingService(scheme, true).insertDimPreData();
    }
}
