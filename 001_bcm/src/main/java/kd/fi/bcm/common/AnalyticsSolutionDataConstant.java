package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

public class AnalyticsSolutionDataConstant {

    /** Text of the cell that expands the rest of the members. */
    public static String getMoreMessage() {
        return ResManager.loadKDString("更多", "AnalyticsSolutionDataConstant_0", "fi-bcm-common");
    }
}
