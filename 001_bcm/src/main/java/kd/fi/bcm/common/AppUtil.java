package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** Which application a page runs in. */
public class AppUtil {

    /** Whether the app is one of the planning (EPM) applications. */
    public static boolean isEpmAppId(String appId) {
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId)
                || ApplicationTypeEnum.BGC.appnum.equalsIgnoreCase(appId) || ApplicationTypeEnum.WF.appnum.equalsIgnoreCase(appId);
    }

    public static boolean isEb(String appId) {
        return ApplicationTypeEnum.EB.appnum.equalsIgnoreCase(appId);
    }
}
