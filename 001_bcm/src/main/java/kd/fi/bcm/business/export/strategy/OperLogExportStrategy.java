/*
 * Supplies the rows for the operation log export from data the caller already holds, so nothing is
 * queried here.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Exports operation log rows handed in as the "data" parameter.
 */
public class OperLogExportStrategy extends AbstractQueryExport {

    @Override
    @SuppressWarnings("unchecked")
    protected DynamicObject[] queryRows(String extendData, Map<String, Object> outputParams) {
        Object data = outputParams.get("data");
        // Anything but a Collection under data, null included, gives an empty array, so no rows
        // are exported.
        return data instanceof Collection ? ((Collection<DynamicObject>) data).toArray(new DynamicObject[0]) : new DynamicObject[0];
    }
}
