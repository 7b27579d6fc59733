package kd.fi.bcm.business.bizstatus.utils;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

/**
 * Colors of the business statuses: cells locked by period, report or archive status are grey,
 * every other lock takes the lock color of the report pages.
 */
public class BizStatusUtil {

    private static final String CLOSED_COLOR = "#808080";

    private BizStatusUtil() {
    }

    public static Map<Integer, String> getStatusAndColorInfo() {
        Map<Integer, String> colors = new HashMap<>(32);
        for (StatusCodeEnum code : StatusCodeEnum.values()) {
            colors.put(code.getCode(), StatusResult.DEFAULT_COLOR);
        }
        colors.put(StatusCodeEnum.PeriodManageControl.getCode(), CLOSED_COLOR);
        colors.put(StatusCodeEnum.ReportStatusControl.getCode(), CLOSED_COLOR);
        return colors;
    }

    public static String getColorByStatusCode(Map<Integer, String> statusAndColorInfo, int statusCode) {
        return statusAndColorInfo.get(statusCode);
    }
}
