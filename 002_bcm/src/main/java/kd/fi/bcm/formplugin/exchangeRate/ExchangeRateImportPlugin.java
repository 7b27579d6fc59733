/*
 * Configures the batch import of exchange rates: batching is always forced, the default import
 * type is "overridenew", rows are keyed on the "number" field, and the pre-save step defers wholly
 * to the base plugin.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 汇率导入插件
 */
public class ExchangeRateImportPlugin extends BatchImportPlugin {

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public String getDefaultImportType() {
        return "overridenew";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }
}
