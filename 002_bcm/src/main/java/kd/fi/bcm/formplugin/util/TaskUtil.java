package kd.fi.bcm.formplugin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the task parameter page: the period after a period number, and a member of a model by
 * its number.
 */
public final class TaskUtil {
    private static final Pattern PERIOD = Pattern.compile("^((?:[A-Za-z]+_)?([A-Za-z]+))(\\d+)$");

    private TaskUtil() {
    }

    /**
     * The number of the next period of the same kind: "M_M03" gives "M_M04" ("M03" gives "M04"); the last one of
     * a year gives "year" and the first one ("M_M12" gives "yearM_M01"); a number of unknown kind gives "".
     */
    public static String getNextPeriod(String periodNumber) {
        if (periodNumber == null) {
            return "";
        }
        Matcher m = PERIOD.matcher(periodNumber);
        if (!m.matches()) {
            return "";
        }
        String prefix = m.group(1);
        String digits = m.group(3);
        int count;
        switch (m.group(2).toUpperCase()) {
            case "M":
                count = 12;
                break;
            case "Q":
                count = 4;
                break;
            case "H":
            case "HF":
                count = 2;
                break;
            default:
                return "";
        }
        int index = Integer.parseInt(digits);
        String format = "%0" + digits.length() + "d";
        if (index < count) {
            return prefix + String.format(format, index + 1);
        }
        return "year" + prefix + String.format(format, 1);
    }

    /** The member (id, number, name) of the model with that number in the member entity, or null. */
    public static DynamicObject getIdByNumAndModel(String number, long modelId, String entityName) {
        return QueryServiceHelper.queryOne(entityName, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
    }
}
