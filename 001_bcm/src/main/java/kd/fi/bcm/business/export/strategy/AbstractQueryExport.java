package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * An export of the records an export's parameters select, each column taken from the record by the
 * template's field key.
 */
public abstract class AbstractQueryExport implements IExport {

    /** The records to export. */
    protected abstract DynamicObject[] queryRows(String extendData, Map<String, Object> outputParams);

    @Override
    public String export(String routeAppId, long template, String formId, String extendData, Map<String, Object> outputParams)
            throws IOException {
        return ExportUtil.export(queryRows(extendData, outputParams), template, routeAppId, formId,
                ExportUtil.genFullFileName(template, extendData, null));
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName,
            Map<String, Object> outputParams) throws IOException {
        return export(routeAppId, importTemplateId, formId, entityName, outputParams);
    }
}
