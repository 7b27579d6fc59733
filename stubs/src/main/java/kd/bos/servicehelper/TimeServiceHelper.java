// Stand-in for the platform's TimeServiceHelper: the clock of this process; see HOST.md "Services".
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
