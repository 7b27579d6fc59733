package kd.fi.bcm.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Years and periods of a model. Years are numbered "FY2023"; periods "M_M01".."M_M12" (months),
 * "Q_Q01".."Q_Q04" (quarters), "HF_HF01".."HF_HF02" (half years). Relative members are
 * "CurrentYear"/"LastYear" and "CurrentPeriod"/"LastPeriod".
 */
public class PeriodUtils {
    public static final String CURRENT_YEAR = "CurrentYear";
    public static final String LAST_YEAR = "LastYear";
    public static final String CURRENT_PERIOD = "CurrentPeriod";
    public static final String LAST_PERIOD = "LastPeriod";
    private static final Pattern PERIOD = Pattern.compile("^([A-Za-z]+_[A-Za-z]+)(\\d+)$");
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");

    /** The prefix and the number of a period: "M_M03" gives {"M_M", "03"}. */
    public static String[] splitPeriod(String period) {
        Matcher m = PERIOD.matcher(period == null ? "" : period);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{period, ""};
    }

    /** Kind of a period: "M", "Q", "HF" or "Y". */
    public static String getPeriodType(String period) {
        int i = period.indexOf('_');
        return i < 0 ? period : period.substring(0, i);
    }

    public static boolean isStandardPeriod(String period) {
        String[] parts = splitPeriod(period);
        if (parts[1].isEmpty()) {
            return false;
        }
        int n = Integer.parseInt(parts[1]);
        switch (parts[0]) {
            case "M_M":
                return n >= 1 && n <= 12;
            case "Q_Q":
                return n >= 1 && n <= 4;
            case "HF_HF":
                return n >= 1 && n <= 2;
            default:
                return false;
        }
    }

    public static boolean isStandardMonthPeriod(String period) {
        return isStandardPeriod(period) && "M_M".equals(splitPeriod(period)[0]);
    }

    /** The number of a period within its kind: "M_M03" gives 3. */
    public static int trans2IntPeriod(String period) {
        String n = splitPeriod(period)[1];
        return n.isEmpty() ? 0 : Integer.parseInt(n);
    }

    /** The position (from 1) of the period among the model's periods of its kind. */
    public static int trans2IntPeriod(String modelNumber, String period) {
        return periodsLike(modelNumber, period).indexOf(period) + 1;
    }

    public static boolean isFirstPeriod(String period) {
        return trans2IntPeriod(period) == 1;
    }

    public static boolean isFirstPeriod(String modelNumber, String period) {
        List<String> periods = periodsLike(modelNumber, period);
        return !periods.isEmpty() && periods.get(0).equals(period);
    }

    /** The model's leaf periods of the same kind as the given one, in order. */
    private static List<String> periodsLike(String modelNumber, String period) {
        String prefix = splitPeriod(period)[0];
        List<String> periods = new ArrayList<>();
        for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), modelNumber)) {
            if (n.isLeaf() && prefix.equals(splitPeriod(n.getNumber())[0]) && !splitPeriod(n.getNumber())[1].isEmpty()) {
                periods.add(n.getNumber());
            }
        }
        periods.sort((a, b) -> Integer.compare(trans2IntPeriod(a), trans2IntPeriod(b)));
        return periods;
    }

    /** The model's years, oldest first. */
    private static List<String> years(String modelNumber) {
        List<String> years = new ArrayList<>();
        for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(DimTypesEnum.YEAR.getNumber(), modelNumber)) {
            if (YEAR.matcher(n.getNumber()).find()) {
                years.add(n.getNumber());
            }
        }
        years.sort(String::compareTo);
        return years;
    }

    /** The period before; before the first one, with cycle the last one of the year. */
    public static Optional<String> getLastPeriod(String modelNumber, String period, boolean cycle) {
        List<String> periods = periodsLike(modelNumber, period);
        int i = periods.indexOf(period);
        if (i > 0) {
            return Optional.of(periods.get(i - 1));
        }
        return cycle && i == 0 ? Optional.of(periods.get(periods.size() - 1)) : Optional.empty();
    }

    /** The periods of the year after the given one (of its kind), in order. */
    public static List<String> getAfterPeriod(String modelNumber, String period) {
        List<String> periods = periodsLike(modelNumber, period);
        int i = periods.indexOf(period);
        return i < 0 ? new ArrayList<>() : new ArrayList<>(periods.subList(i + 1, periods.size()));
    }

    public static Optional<String> getLastPeriod(String modelNumber, String year, String period, boolean cycle) {
        return getLastPeriod(modelNumber, period, cycle);
    }

    public static String getLastPeriodElseThrowException(String modelNumber, String period, boolean cycle) {
        return getLastPeriod(modelNumber, period, cycle).orElseThrow(() -> new KDBizException(String.format(
                ResManager.loadKDString("找不到期间%s的上一期间。", "PeriodUtils_0", "fi-bcm-common"), period)));
    }

    /** {year, period} of the period before; before the first period, the last one of the year before (null when missing). */
    public static String[] getLastPeriodIncludeYear(String modelNumber, String year, String period, boolean cycle) {
        if (isFirstPeriod(modelNumber, period)) {
            return new String[]{getLastYear(modelNumber, year).orElse(null), getLastPeriod(modelNumber, period, true).orElse(null)};
        }
        return new String[]{year, getLastPeriod(modelNumber, period, cycle).orElse(null)};
    }

    public static Optional<String> getLastYear(String modelNumber, String year) {
        List<String> years = years(modelNumber);
        int i = years.indexOf(year);
        return i > 0 ? Optional.of(years.get(i - 1)) : Optional.empty();
    }

    public static String getLastYearElseThrowException(String modelNumber, String year) {
        return getLastYear(modelNumber, year).orElseThrow(() -> new KDBizException(String.format(
                ResManager.loadKDString("找不到财年%s的上一财年。", "PeriodUtils_1", "fi-bcm-common"), year)));
    }

    /** The year a (relative) year member stands for in the current year. */
    public static Optional<String> trans2SpecificFy(String modelNumber, String currentYear, String year) {
        if (CURRENT_YEAR.equals(year)) {
            return Optional.ofNullable(currentYear);
        }
        if (LAST_YEAR.equals(year)) {
            return getLastYear(modelNumber, currentYear);
        }
        return years(modelNumber).contains(year) ? Optional.of(year) : Optional.empty();
    }

    /** The period a (relative) period member stands for in the current period. */
    public static Optional<String> trans2SpecificPeriod(String modelNumber, String currentPeriod, String period, boolean cycle) {
        if (CURRENT_PERIOD.equals(period)) {
            return Optional.ofNullable(currentPeriod);
        }
        if (LAST_PERIOD.equals(period)) {
            return getLastPeriod(modelNumber, currentPeriod, cycle);
        }
        return getNodeByNumber(modelNumber, period).map(IDNumberTreeNode::getNumber);
    }

    public static Optional<String> trans2SpecificPeriod(String modelNumber, String year, String currentPeriod, String period, boolean cycle) {
        return trans2SpecificPeriod(modelNumber, currentPeriod, period, cycle);
    }

    /**
     * {year, period} a period member stands for; "LastPeriod" in the first period is the last
     * period of the year before. A scenario of quarterly reports counts in quarters.
     */
    public static String[] trans2SpecificPeriodByCarry(String modelNumber, String scenario, String currentPeriod,
                                                       String currentYear, String period) {
        String current = currentPeriod;
        if (scenario != null && scenario.contains("QRpt") && isStandardMonthPeriod(currentPeriod)) {
            current = String.format("Q_Q%02d", (trans2IntPeriod(currentPeriod) + 2) / 3);
        }
        if (LAST_PERIOD.equals(period) && isFirstPeriod(modelNumber, current)) {
            return new String[]{getLastYear(modelNumber, currentYear).orElse(null), getLastPeriod(modelNumber, current, true).orElse(null)};
        }
        return new String[]{currentYear, trans2SpecificPeriod(modelNumber, current, period, false).orElse(null)};
    }

    public static Optional<IDNumberTreeNode> getNodeByNumber(String modelNumber, String period) {
        IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNumber, period);
        return node == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty() : Optional.of(node);
    }

    /** The calendar year of a year member: "FY2023" gives "2023". */
    public static String getYear(long yearId) {
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", yearId).toArray());
        return fy == null ? "" : yearOf(fy.getString("number"));
    }

    private static String yearOf(String yearNumber) {
        Matcher m = YEAR.matcher(yearNumber == null ? "" : yearNumber);
        return m.find() ? m.group(1) : "";
    }

    private static String number(String entity, long id) {
        DynamicObject d = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray());
        return d == null ? "" : d.getString("number");
    }

    /** First and last day of the period in the year, or null when the period has no dates. */
    public static Date[] calcStartAndEndDate(Object modelId, String year, String period) {
        String y = yearOf(year);
        if (y.isEmpty() || !isStandardPeriod(period)) {
            return null;
        }
        int n = trans2IntPeriod(period);
        int months;
        switch (getPeriodType(period)) {
            case "Q":
                months = 3;
                break;
            case "HF":
                months = 6;
                break;
            default:
                months = 1;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(y), (n - 1) * months, 1);
        Date start = c.getTime();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start, c.getTime()};
    }

    public static Date[] calcStartAndEndDate(long modelId, long yearId, long periodId) {
        return calcStartAndEndDate(modelId, number("bcm_fymembertree", yearId), number("bcm_periodmembertree", periodId));
    }

    /** The last day of the period, or null when the period has no dates. */
    public static Date getPeriodLastDate(String yearNumber, Long periodId) {
        Date[] dates = calcStartAndEndDate(0L, yearNumber, number("bcm_periodmembertree", periodId));
        return dates == null ? null : dates[1];
    }

    public static Date getPeriodLastDate(long yearId, long periodId) {
        return getPeriodLastDate(number("bcm_fymembertree", yearId), periodId);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * {year id, period id} offset from the given year and period (an id of 0 means the current
     * one by today's date). Quarterly scenarios count in quarters, others in months. An id of 0
     * in the result means that member does not exist in the model.
     */
    public static Tuple<Long, Long> getPeriodByOffset(Long modelId, ScenarioMemberEnum scenario, Long yearId, Long periodId,
                                                      int yearOffset, int periodOffset) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        boolean quarterly = scenario == ScenarioMemberEnum.QRPT;
        int perYear = quarterly ? 4 : 12;
        Calendar today = Calendar.getInstance();
        int year = yearId == null || yearId == 0L ? today.get(Calendar.YEAR) : Integer.parseInt(getYear(yearId));
        int period;
        if (periodId == null || periodId == 0L) {
            int month = today.get(Calendar.MONTH) + 1;
            period = quarterly ? (month + 2) / 3 : month;
        } else {
            String periodNumber = number("bcm_periodmembertree", periodId);
            period = trans2IntPeriod(periodNumber);
            if (quarterly && isStandardMonthPeriod(periodNumber)) {
                period = (period + 2) / 3;
            }
        }
        int index = year * perYear + (period - 1) + periodOffset;
        int newYear = Math.floorDiv(index, perYear) + yearOffset;
        int newPeriod = Math.floorMod(index, perYear) + 1;
        IDNumberTreeNode y = MemberReader.findFyMemberByNum(modelNumber, "FY" + newYear);
        IDNumberTreeNode p = MemberReader.findPeriodMemberByNum(modelNumber, String.format(quarterly ? "Q_Q%02d" : "M_M%02d", newPeriod));
        return new Tuple<>(y == IDNumberTreeNode.NotFoundTreeNode ? 0L : y.getId(), p == IDNumberTreeNode.NotFoundTreeNode ? 0L : p.getId());
    }
}
