package kd.fi.bcm.formplugin.innertrade.report.multi;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Keeps the tab manager of the inner trade report page in the page cache. */
public class IntrReportCacheService {
    private static final String KEY_TAB_MANAGER = "KEY_INTR_TAB_MANAGER";
    private final IPageCache cache;

    public IntrReportCacheService(IPageCache cache) {
        this.cache = cache;
    }

    public void cacheReportTabInfoManager(IntrReportTabManager manager) {
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /** The cached manager, null when none is cached. */
    public IntrReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        return StringUtils.isNotEmpty(serial) ? (IntrReportTabManager) ObjectSerialUtil.deSerializedBytes(serial) : null;
    }

    public void release(String... cacheKeys) {
        for (String k : cacheKeys) {
            cache.remove(k);
        }
    }
}
