package kd.fi.bcm.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

public class ThreadCacheUtil {
    public static final String CURRENT_APP_ID = "bcm_current_appid";

    /** Keeps the app of the view for the rest of the request. */
    public static void putCurrentAppId(IFormView view) {
        ThreadCache.put(CURRENT_APP_ID, view.getFormShowParameter().getAppId());
    }

    public static String getCurrentAppId() {
        return ThreadCache.get(CURRENT_APP_ID);
    }
}
