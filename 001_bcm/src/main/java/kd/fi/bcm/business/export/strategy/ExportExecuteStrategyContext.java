/*
 * Holds one IExport chosen by the caller and forwards export calls to it.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * Runs the export set on it.
 */
public class ExportExecuteStrategyContext {

    private IExport export;

    public void setExport(IExport export) {
        this.export = export;
    }

    /**
     * setExport must be called first; with no export set, this call throws a NullPointerException.
     */
    public String export(String routeAppId, long template, String formId, String extendData, Map<String, Object> outputParams)
            throws IOException {
        return export.export(routeAppId, template, formId, extendData, outputParams);
    }
}
