package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The initial period set for an organisation and scenario (bcm_initperiod: inityear, initperiod).
 */
public class InitPeriodServiceHelper {

    public static boolean isInitPeriod(long modelId, long orgId, long scenarioId, String yearNum, long periodId) {
        QFilter filter = new QFilter("model", "=", modelId).and("org", "=", orgId).and("scenario", "=", scenarioId);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_initperiod", "inityear,initperiod", filter.toArray());
        if (row == null) {
            return false;
        }
        Object year = row.get("inityear");
        String initYear = year instanceof DynamicObject ? ((DynamicObject) year).getString("number") : String.valueOf(year);
        return yearNum != null && yearNum.equals(initYear) && row.getLong("initperiod") == periodId;
    }
}
