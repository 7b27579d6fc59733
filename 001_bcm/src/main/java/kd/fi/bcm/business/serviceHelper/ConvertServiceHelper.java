package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ConvertStatusEnum;

/**
 * Currency conversion of an org's data along a conversion path (the currencies from the org's own to
 * the target, as (currency id, number) pairs), and the conversion status records
 * (bcm_convertstatus) that say which converted data is up to date.
 */
public class ConvertServiceHelper {

    private static final String STATUS_ENTITY = "bcm_convertstatus";

    private ConvertServiceHelper() {
    }

    /**
     * The conversion path as it applies to the org in the year and period: it starts from the
     * currency the org has then (its currency may change between periods), followed by the rest of
     * the path.
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, Long orgId, Long yearId, Long periodId) {
        if (cvtPaths == null || cvtPaths.isEmpty() || orgId == null) {
            return cvtPaths;
        }
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        if (currency == null) {
            return cvtPaths;
        }
        List<Pair<Long, String>> path = new ArrayList<>(cvtPaths.size());
        path.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
        path.addAll(cvtPaths.subList(1, cvtPaths.size()));
        return path;
    }

    /** Records that the org's data of the process in the currency is converted to cvtCurrency (all by number). */
    public static void updateConvertStatus(String model, String scenario, String year, String period, String entity,
            String currency, String process, String cvtCurrency) {
        Map<String, String> row = new HashMap<>(8);
        row.put(PresetConstant.SCENE_DIM, scenario);
        row.put(PresetConstant.FY_DIM, year);
        row.put(PresetConstant.PERIOD_DIM, period);
        row.put(PresetConstant.ENTITY_DIM, entity);
        row.put(PresetConstant.CURRENCY_DIM, currency);
        row.put(PresetConstant.PROCESS_DIM, process);
        ConvertUtil.updateConvertStatusBatch(model, Collections.singleton(row), cvtCurrency);
    }

    /**
     * Marks the conversions of the data rows (dimension number -> member number: scenario, year,
     * period, entity, currency, process) as out of date, their source data having changed.
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        ConvertUtil.updateConvertStatusBatch(cube, rows, null);
    }

    /** Marks every finished conversion of the scenario, year and period as out of date (the rates changed). */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and("scene", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("status", "=", ConvertStatusEnum.FINISH.getIndex());
        DynamicObject[] records = BusinessDataServiceHelper.load(STATUS_ENTITY, "status,modifier,modifytime", filter.toArray());
        for (DynamicObject record : records) {
            record.set("status", ConvertStatusEnum.UPDATED.getIndex());
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifytime", TimeServiceHelper.now());
        }
        if (records.length > 0) {
            SaveServiceHelper.update(records);
        }
    }
}
