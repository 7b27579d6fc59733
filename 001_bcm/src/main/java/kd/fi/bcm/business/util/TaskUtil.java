package kd.fi.bcm.business.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dates and periods for tasks.
 */
public class TaskUtil {

    /** Compares the days of two dates (time ignored): negative, 0 or positive. */
    public static int compareDate(Date a, Date b) {
        return Long.compare(day(a), day(b));
    }

    private static long day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }

    /** The month period after "M_Mnn" ("M_M01" -> "M_M02"); "" after the twelfth month or for another kind of period. */
    public static String getNextPeriod(String periodNumber) {
        if (periodNumber == null || !periodNumber.matches("M_M\\d{2}")) {
            return "";
        }
        int month = Integer.parseInt(periodNumber.substring(3)) + 1;
        return month > 12 ? "" : String.format("M_M%02d", month);
    }

    public static DynamicObject getIdByNumAndModel(String number, Object modelId, String entity) {
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }
}
