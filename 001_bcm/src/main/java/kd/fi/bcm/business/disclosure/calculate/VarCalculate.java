/*
 * Serves a single value: getSingleValue puts the source data object, as it is, under the
 * "singleValue" key, with none of the filtering, grouping or data set handling the chart
 * calculators use.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.util.HashMap;
import java.util.Map;

public class VarCalculate extends AbstractCalculate {

    public VarCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    protected Map<String, Object> getSingleValue() {
        Map<String, Object> returnData = new HashMap<>();
        Object obj = this.sourceData;
        returnData.put("singleValue", obj);
        return returnData;
    }
}
