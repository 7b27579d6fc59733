package kd.fi.bcm.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of the state an upgrade left a model in.
 */
public class UpgradeUtil {

    /** True when the model has period members below the Period root. */
    public static boolean existPeriodInfoForModel(long modelId) {
        return QueryServiceHelper.exists("bcm_periodmembertree",
                new QFilter("model", "=", modelId).and("number", "!=", "Period").toArray());
    }
}
