package kd.fi.bcm.business.formula.rptformula;

import java.util.Calendar;

/**
 * Dates of report periods.
 */
public class RptDateFormula {

    /** The last day of a period ending in the month (0-based): its end day, bounded by the month's length. */
    public static Integer getLastDay(int year, int month, int endDay) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        return endDay > 0 ? Math.min(endDay, max) : max;
    }

    public static int getPeriodLastDay(int year, int month, int endDay) {
        return getLastDay(year, month, endDay);
    }
}
