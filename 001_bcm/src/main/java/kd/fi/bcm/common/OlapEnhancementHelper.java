package kd.fi.bcm.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/** Whether a model's cube records the history of its cells (audit); it follows the model's audit log switch. */
public class OlapEnhancementHelper {
    private static final Map<String, Boolean> CUBE_AUDIT = new ConcurrentHashMap<>();

    public static void updateCubeEnableAudit(String modelNumber, Boolean enable) {
        CUBE_AUDIT.put(modelNumber, Boolean.TRUE.equals(enable));
    }

    /** As last set for the cube; before that, as the model's log setting says. */
    public static boolean isCubeEnableAudit(String modelNumber) {
        Boolean enable = CUBE_AUDIT.get(modelNumber);
        if (enable != null) {
            return enable;
        }
        DynamicObject setting = QueryServiceHelper.queryOne("bcm_logsetting", "isopenauditlog",
                new QFilter("model", "=", MemberReader.findModelIdByNum(modelNumber)).toArray());
        return setting != null && setting.getBoolean("isopenauditlog");
    }
}
