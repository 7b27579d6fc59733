package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * One kind of data export by an export template; returns the download url of the file written.
 */
public interface IExport {

    String export(String routeAppId, long template, String formId, String extendData, Map<String, Object> outputParams)
            throws IOException;

    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName,
            Map<String, Object> outputParams) throws IOException;
}
