package kd.fi.bcm.formplugin.disclosure.util;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** Which application a page runs in. */
public class AppUtils {

    /** Whether the application id is the financial disclosure one. */
    public static boolean isFidmReport(String appId) {
        return ApplicationTypeEnum.FIDM.getAppnum().equalsIgnoreCase(appId);
    }
}
