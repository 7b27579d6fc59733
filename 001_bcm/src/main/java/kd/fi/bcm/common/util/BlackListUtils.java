package kd.fi.bcm.common.util;

import java.util.Arrays;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/** Features switched off for consolidation, listed (comma separated) in the global setting CMBlackList. */
public class BlackListUtils {
    public static final String BLACK_LIST = "CMBlackList";

    public static boolean hasFeatureInCm(String feature) {
        String list = ConfigServiceHelper.getStringParamNoModel(BLACK_LIST);
        return list != null && Arrays.stream(list.split(",")).map(String::trim).anyMatch(feature::equalsIgnoreCase);
    }
}
