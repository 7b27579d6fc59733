/*
 * Supplies the rows for the enumeration item export: queryRows loads the bcm_enumitem records
 * matching both the modelId and the dimensionId parameters, and the inherited export writes them.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Exports the enumeration items (bcm_enumitem) of a model's dimension.
 */
public class EnumExportStrategy extends AbstractQueryExport {

    @Override
    protected DynamicObject[] queryRows(String extendData, Map<String, Object> outputParams) {
        // Both filters are always added together, so a row must match the model and the dimension;
        // extendData is not read.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", outputParams.get("modelId")));
        filters.add(new QFilter("dimension", "=", outputParams.get("dimensionId")));
        return BusinessDataServiceHelper.load("bcm_enumitem", "id,number,name,model,dimension", filters.toArray(new QFilter[0]));
    }
}
