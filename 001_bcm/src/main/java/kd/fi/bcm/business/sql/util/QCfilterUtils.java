package kd.fi.bcm.business.sql.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Filters on year and period, moving across year ends by the order of the model's years and periods.
 */
public class QCfilterUtils {

    private static List<DynamicObject> members(String entity, String modelId) {
        return QueryServiceHelper.query(entity, "id,number", new QFilter("model", "=", LongUtil.toLong(modelId))
                .and("isleaf", "=", true).toArray(), "number");
    }

    private static int indexOf(List<DynamicObject> rows, String id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The year and period ids step periods away (+1 the next, -1 the previous); null when there is none. */
    private static String[] move(String modelId, String yearId, String periodId, int step) {
        List<DynamicObject> years = members("bcm_fymembertree", modelId);
        List<DynamicObject> periods = members("bcm_periodmembertree", modelId);
        int y = indexOf(years, yearId);
        int p = indexOf(periods, periodId) + step;
        if (y < 0 || p - step < 0) {
            return null;
        }
        y += Math.floorDiv(p, periods.size());
        p = Math.floorMod(p, periods.size());
        if (y < 0 || y >= years.size()) {
            return null;
        }
        return new String[]{years.get(y).getString("id"), periods.get(p).getString("id")};
    }

    public static String[] getNextPeriod(String modelId, String yearId, String periodId, String step) {
        return move(modelId, yearId, periodId, Integer.parseInt(step));
    }

    /** Filter on year ("fy", as the rate table names it) and period: the current ones, or the previous period for the PRE type. */
    public static QFBuilder getFyAndPeriodFilter(String modelId, String yearId, String periodId, String type) {
        String[] yp = {yearId, periodId};
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            yp = move(modelId, yearId, periodId, -1);
        }
        QFBuilder builder = new QFBuilder();
        if (yp == null) {
            builder.add("fy", "=", 0L);
            return builder;
        }
        builder.add("fy", "=", LongUtil.toLong(yp[0]));
        builder.add("period", "=", LongUtil.toLong(yp[1]));
        return builder;
    }
}
