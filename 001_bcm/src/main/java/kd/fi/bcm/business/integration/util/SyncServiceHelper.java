package kd.fi.bcm.business.integration.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/** Data copies run by the integration platform (ISC). */
public class SyncServiceHelper {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SyncServiceHelper.class);

    private SyncServiceHelper() {
    }

    /**
     * Starts the ISC data copies of the schemes in syncParam ("schemes", "filter") without waiting.
     * Each result map carries "success", "execution_number" and "msg". The log record (the caller's
     * collect log) is named in the trace.
     */
    public static List<Map<String, Object>> copyToNewDsAsync(Map<String, Object> syncParam, DynamicObject logDyn) {
        Object result = MsServiceHelper.invokeService("isc", "iscb", "IscDataCopyService", "copyToNewDsAsync",
                new Object[]{syncParam});
        log.info("isc copyToNewDsAsync" + (logDyn == null ? "" : " log " + logDyn.getPkValue()) + ": " + syncParam + " -> " + result);
        List<Map<String, Object>> list = new ArrayList<>(1);
        if (result instanceof List) {
            for (Object o : (List<?>) result) {
                if (o instanceof Map) {
                    list.add((Map<String, Object>) o);
                }
            }
        } else if (result instanceof Map) {
            list.add((Map<String, Object>) result);
        }
        return list.isEmpty() ? Collections.emptyList() : list;
    }
}
