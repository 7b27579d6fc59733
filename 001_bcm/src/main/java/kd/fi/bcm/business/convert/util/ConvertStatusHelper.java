/*
 * Resets finished conversion status records to updated so the data is converted again. The one
 * static method filters bcm_convertstatus on model, org, scenario, year, period and status,
 * changes each matching row in memory and saves them all in one update.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ConvertStatusEnum;

/** Maintains the conversion status records (bcm_convertstatus). */
public class ConvertStatusHelper {
    /**
     * Private constructor, because the class holds only a static method.
     */
    private ConvertStatusHelper() {
    }

    /**
     * Marks the finished conversions of the org's data in the process as updated, so the data is
     * converted again. Returns the number of records changed.
     */
    public static int resetConvertStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, String processNumber) {
        // Only records now in FINISH match, so records in any other status are left as they are.
        QFilter qf = new QFilter("model", "=", modelId)
                .and("entity", "=", orgId)
                .and("scene", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("status", "=", ConvertStatusEnum.FINISH.getIndex());
        // A null process number widens the reset to every process of that org, scenario, year and
        // period.
        if (processNumber != null) {
            qf.and("process.number", "=", processNumber);
        }
        // Only status, modifier and modifytime are loaded, which are exactly the fields changed
        // below.
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_convertstatus", "status,modifier,modifytime", qf.toArray());
        for (DynamicObject record : records) {
            record.set("status", ConvertStatusEnum.UPDATED.getIndex());
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifytime", TimeServiceHelper.now());
        }
        // The save call is skipped when nothing matched, and the method then returns 0.
        if (records.length > 0) {
            SaveServiceHelper.update(records);
        }
        return records.length;
    }
}
