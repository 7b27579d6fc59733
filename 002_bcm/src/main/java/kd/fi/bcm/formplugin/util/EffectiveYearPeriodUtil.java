/*
 * Moves effective years and periods between the form's entry, the keyed map and the setting's
 * stored rows. saveEffectiveInfo(IDataModel) reads the entry into the map, and
 * saveEffectiveInfo(DynamicObject, Map) writes the map out as stored rows. The pkId overload of
 * loadEntitymember reads stored rows back into a map and hands it to the map overload, which
 * rebuilds the entry. The map overload also caches each new row's period id under periodIds. keyOf
 * numbers the groups in the order they first appear, and an empty period set or a stored period 0
 * stands for every period.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The effective years and periods of a setting, edited in an entry (entryentity: yearcol,
 * yearscopecol, periodcol; one row per period). They travel as a map "seq@yearId@applytype@yearscope"
 * -> period ids (yearId "null": no year; no periods: every period), the key ConvertSettingPlugin
 * builds and splits, and are stored as the setting's "effective" rows (applytype, yearscope,
 * effectiveyear, effectiveperiod).
 */
public final class EffectiveYearPeriodUtil {
    private static final String ENTRY = "entryentity";
    private static final String YEAR = "yearcol";
    private static final String PERIOD = "periodcol";
    private static final String YEARSCOPE = "yearscopecol";
    /**
     * Page cache key of the serialized map from entry row index to that row's period ids.
     */
    private static final String PERIODIDS = "periodIds";

    private EffectiveYearPeriodUtil() {
    }

    /** The entry's rows as the effective map. */
    public static Map<String, Set<Long>> saveEffectiveInfo(IDataModel model) {
        // Insertion order keeps groups in the order keyOf numbers them.
        Map<String, Set<Long>> effective = new LinkedHashMap<>();
        // Group to full key for this call only, so numbering restarts at 1 on each call.
        Map<String, String> keys = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            DynamicObject year = row.getDynamicObject(YEAR);
            String scope = row.getString(YEARSCOPE);
            // A blank scope defaults to ALLYEAR when no year is chosen and to THISYEAR when one
            // is.
            if (scope == null || scope.isEmpty()) {
                scope = year == null ? YearScopeEnum.ALLYEAR.getValue() : YearScopeEnum.THISYEAR.getValue();
            }
            // Entry rows always get applytype 1; e.g. year id 100 gives "100@1@" followed by the
            // scope.
            String group = (year == null ? "null" : String.valueOf(year.getLong("id"))) + "@1@" + scope;
            // Rows of the same year and scope share one set: two rows of year 100 with periods 7
            // and 8 give "1@100@1@<scope>" -> {7, 8}.
            Set<Long> periods = effective.computeIfAbsent(keyOf(keys, group), k -> new LinkedHashSet<>());
            DynamicObject period = row.getDynamicObject(PERIOD);
            // A row without a period adds nothing, so a group holding only such rows keeps an
            // empty set.
            if (period != null) {
                periods.add(period.getLong("id"));
            }
        }
        return effective;
    }

    /** Writes the effective map as the setting's "effective" rows (all applying). */
    public static void saveEffectiveInfo(DynamicObject setting, Map<String, Set<Long>> effectiveMap) {
        DynamicObjectCollection effectives = setting.getDynamicObjectCollection("effective");
        // Every stored row is replaced by the map's contents.
        effectives.clear();
        DynamicObjectType type = effectives.getDynamicObjectType();
        int seq = 1;
        for (Map.Entry<String, ? extends Collection<?>> entry : effectiveMap.entrySet()) {
            // Parts: [0] sequence, [1] year id or "null", [2] applytype, [3] yearscope.
            String[] key = entry.getKey().split("@");
            List<Long> periods = toIds(entry.getValue());
            // An empty set becomes one row with period 0, the every-period row.
            if (periods.isEmpty()) {
                periods.add(0L);
            }
            for (Long period : periods) {
                DynamicObject effective = new DynamicObject(type);
                // seq runs across all groups, numbering the rows 1, 2, ... in map order.
                effective.set("seq", seq++);
                effective.set("applytype", key[2]);
                effective.set("yearscope", key[3]);
                // A "null" year is stored as 0.
                effective.set("effectiveyear", "null".equals(key[1]) ? 0L : LongUtil.toLong(key[1]));
                effective.set("effectiveperiod", period);
                effectives.add(effective);
            }
        }
    }

    /** Fills the entry from an effective map (values may be any collection of numbers, e.g. from JSON). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void loadEntitymember(IDataModel model, IPageCache pageCache, Map effectiveMap) {
        // The entry is cleared first, so rows only come from the map.
        model.deleteEntryData(ENTRY);
        Map<Integer, Set<Long>> periodIds = new HashMap<>();
        for (Object o : effectiveMap.entrySet()) {
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) o;
            // Values may be any collection (e.g. parsed JSON), so each element goes through toIds;
            // a value that is not a collection counts as every period.
            String[] key = String.valueOf(entry.getKey()).split("@");
            long yearId = "null".equals(key[1]) ? 0L : LongUtil.toLong(key[1]);
            List<Long> periods = toIds(entry.getValue() instanceof Collection ? (Collection<?>) entry.getValue() : null);
            if (periods.isEmpty()) {
                periods.add(0L);
            }
            for (Long period : periods) {
                int row = model.createNewEntryRow(ENTRY);
                model.setValue(YEARSCOPE, key[3], row);
                // Zero ids go back to null so the fields show empty.
                model.setValue(YEAR, yearId == 0L ? null : yearId, row);
                model.setValue(PERIOD, period == 0L ? null : period, row);
                // Every-period rows get no entry in the cached map.
                if (period != 0L) {
                    Set<Long> ids = new LinkedHashSet<>();
                    ids.add(period);
                    periodIds.put(row, ids);
                }
            }
        }
        // The serialized map replaces any earlier value under the same key.
        pageCache.put(PERIODIDS, ObjectSerialUtil.toByteSerialized(periodIds));
    }

    /** Fills the entry from the "effective" rows stored on the setting. */
    public static void loadEntitymember(IDataModel model, IPageCache pageCache, Object pkId, String entityName) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(pkId, entityName);
        Map<String, Set<Long>> effectiveMap = new LinkedHashMap<>();
        Map<String, String> keys = new HashMap<>();
        // A missing setting leaves the map empty, so the entry is just cleared.
        if (setting != null) {
            for (DynamicObject effective : setting.getDynamicObjectCollection("effective")) {
                Object year = effective.get("effectiveyear");
                Object period = effective.get("effectiveperiod");
                // The stored year may come back as a referenced object or a raw id; both yield the
                // id, and the period is read the same way.
                long yearId = year instanceof DynamicObject ? ((DynamicObject) year).getLong("id") : LongUtil.toLong(year);
                long periodId = period instanceof DynamicObject ? ((DynamicObject) period).getLong("id") : LongUtil.toLong(period);
                // Uses the stored applytype, where entry rows always use 1.
                String group = (yearId == 0L ? "null" : String.valueOf(yearId)) + "@" + effective.getString("applytype") + "@"
                        + effective.getString("yearscope");
                Set<Long> periods = effectiveMap.computeIfAbsent(keyOf(keys, group), k -> new LinkedHashSet<>());
                // Period 0 adds nothing, restoring the empty every-period set.
                if (periodId != 0L) {
                    periods.add(periodId);
                }
            }
        }
        loadEntitymember(model, pageCache, effectiveMap);
    }

    /** Text of the entry's rows, e.g. "FY2023:M01;所有年度:所有期间". */
    public static String buildPeriodTxt(IDataModel model, long modelId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            DynamicObject year = row.getDynamicObject(YEAR);
            DynamicObject period = row.getDynamicObject(PERIOD);
            // Rows are joined with ';', each written as year:period.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(year == null ? ResManager.loadKDString("所有年度", "EffectiveYearPeriodUtil_0", "fi-bcm-formplugin") : year.getString("name"));
            // The "起" suffix is appended only for a chosen year whose scope is not THISYEAR.
            if (year != null && !YearScopeEnum.THISYEAR.getValue().equals(row.getString(YEARSCOPE))) {
                sb.append(ResManager.loadKDString("起", "EffectiveYearPeriodUtil_1", "fi-bcm-formplugin"));
            }
            sb.append(':');
            sb.append(period == null ? ResManager.loadKDString("所有期间", "EffectiveYearPeriodUtil_2", "fi-bcm-formplugin") : period.getString("name"));
        }
        return sb.toString();
    }

    /** Year and period pick lists show the leaf members of the model. */
    public static void beforeF7Select(BeforeF7SelectEvent event, long modelId, String name, IDataModel model, IPageCache pageCache) {
        // Only list pickers carry filters to extend.
        if (!(event.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        List<QFilter> filters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();
        QFilter filter = new QFilter("model", "=", modelId);
        // Year and period are limited to leaf members; other fields are limited only by model.
        if (PERIOD.equals(name) || YEAR.equals(name)) {
            filter.and(new QFilter("isleaf", "=", true));
        }
        filters.add(filter);
    }

    /** The key of a group (yearId@applytype@yearscope): its sequence number, in the order the groups come, then the group. */
    private static String keyOf(Map<String, String> keys, String group) {
        // The new key's number is the map's size plus one before insertion, so groups A, B, A get
        // "1@A", "2@B", "1@A".
        return keys.computeIfAbsent(group, g -> (keys.size() + 1) + "@" + g);
    }

    private static List<Long> toIds(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        // Null gives an empty list, which callers treat as every period.
        if (values != null) {
            for (Object value : values) {
                ids.add(LongUtil.toLong(value));
            }
        }
        return ids;
    }
}
