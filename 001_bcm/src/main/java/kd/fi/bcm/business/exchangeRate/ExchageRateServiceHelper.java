package kd.fi.bcm.business.exchangeRate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Exchange rates of a model: the rate plans (entity members flagged isexchangerate) and the rates kept in
 * the model's cube. A rate cell has the fixed members, the rate account of its kind (e.g. ClosingRate), the
 * source currency on Process and the target currency on Currency (a rate row's source is a
 * bcm_processmembertree member and its target a bcm_currencymembertree member).
 */
public class ExchageRateServiceHelper {

    private static final Map<String, String> RATE_ACCOUNTS = new HashMap<>();

    static {
        RATE_ACCOUNTS.put("beginyear", "BOYRate");
        RATE_ACCOUNTS.put("boyaveragerate", "BOYAverageRate");
        RATE_ACCOUNTS.put("boyuserdefinedrate", "BOYUserdefinedRate");
        RATE_ACCOUNTS.put("periodend", "ClosingRate");
        RATE_ACCOUNTS.put("average", "AverageRate");
        RATE_ACCOUNTS.put("userdefine", "UserdefinedRate");
        for (int i = 1; i <= 10; i++) {
            RATE_ACCOUNTS.put("boyuserdefinedrate" + i, "BOYUserdefinedRate" + i);
            RATE_ACCOUNTS.put("userdefinedrate" + i, "UserdefinedRate" + i);
        }
    }

    /** Leaves deleted rate plans out of a query of entity members. */
    public static void delExchangeRatePlanFilter(QFilter filter, String entity) {
        if ("bcm_entitymembertree".equals(entity)) {
            filter.and(new QFilter("isexchangerate", "=", false).or(new QFilter("isdelete", "=", "0")));
        }
    }

    /**
     * Writes the rate of one kind (the row property, e.g. periodend) of each row (source, target) to the
     * cube with the fixed members; with isDelete the cells are cleared.
     */
    public static void saveExchangeRate4Rows(List<Pair<String, String>> fixed, List<DynamicObject> rows, String property,
            String modelNumber, boolean isDelete) {
        String account = RATE_ACCOUNTS.getOrDefault(property, property);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] dims = {PresetConstant.ACCOUNT_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM};
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{measure});
        for (Pair<String, String> pair : fixed) {
            if (pair.p2 != null) {
                info.addfixedDimension(new String[]{pair.p1, pair.p2});
            }
        }
        CellSet cells = new CellSet(dims, new String[]{measure});
        for (DynamicObject row : rows) {
            String source = numberOf(row, "source");
            String target = numberOf(row, "target");
            Object value = isDelete || !row.containsProperty(property) ? null : row.get(property);
            cells.set(new String[]{account, source, target}, measure, value);
        }
        OlapServiceHelper.saveData(info, cells, modelNumber);
    }

    private static String numberOf(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : row.getString(field + ".number");
    }
}
