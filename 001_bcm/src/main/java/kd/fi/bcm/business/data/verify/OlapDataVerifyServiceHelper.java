package kd.fi.bcm.business.data.verify;

import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;

/**
 * Checks made before data is written to a model's cube.
 */
public class OlapDataVerifyServiceHelper {

    /** Whether the period is open for data of the organisation (always so without period control, CM012). */
    public static boolean checkPeriodOpenStatus(long modelId, String modelNumber, String orgNumber, long scenarioId,
            long yearId, long periodId) {
        return PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId,
                PeriodSettingHelper.COL_DATASTATUS);
    }
}
