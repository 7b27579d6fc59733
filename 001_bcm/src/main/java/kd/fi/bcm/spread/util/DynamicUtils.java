package kd.fi.bcm.spread.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** Questions about the float (dynamic) areas of a spread. */
public class DynamicUtils {

    /** True when some area of the spread floats. */
    public static boolean isDynamicReport(SpreadManager sm) {
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            if (p.isFloatPosition()) {
                return true;
            }
        }
        return false;
    }

    /** True when the spread's areas float along columns. */
    public static boolean isDirectHoriz(SpreadManager sm) {
        return sm.isHorizon() == 1;
    }
}
