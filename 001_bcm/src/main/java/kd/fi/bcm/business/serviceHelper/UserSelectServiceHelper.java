/*
 * Reads and writes each user's saved dimension selection (model, entity, year, period, scenario,
 * currency, version, consolidation scheme) in bcm_userselect, filtered by modifier, application
 * and form id, where a single space marks the record not tied to any form. Reads go through
 * queryUserSelect, which takes the newest row by modifydate and blanks its period when that period
 * no longer sits under the chosen scenario in the model's scene member tree.
 * transformDynamicObjectToUserSelect then turns the row into a UserSelectModel. saveUserSelect
 * loads or creates the matching row, copies the non-empty model values onto it, merges config JSON
 * and entry rows, stamps modifier and time, and saves. A separate group of methods keeps a
 * selected entity in the app cache.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectEntryModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.util.LongUtil;

public class UserSelectServiceHelper {

    /**
     * Default select list used by saveUserSelect, with entry and config fields appended, and
     * returned by getDefaultFileds for every form other than bcm_report_list; it names model,
     * scenario and period, so queries using it run the period check in queryUserSelect.
     */
    public static final String defaultFileds = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel," +
            "formid,version,cslscheme,dmmodel";

    public static UserSelectModel getUserSelect(String userId, String selectFileds, ApplicationTypeEnum application) {
        // Looked up in ThreadCache under userId + app number + the hash of the field list, with
        // the query as the supplier for that key; the formid filter of a single space selects the
        // form-independent record, and Long.valueOf throws NumberFormatException for a non-numeric
        // userId.
        DynamicObject dynamicObjec = (DynamicObject) ThreadCache.get(userId + application.getAppnum() + selectFileds.hashCode(), () ->
                queryUserSelect(selectFileds, new QFilter[]{new QFilter("modifier", "=", Long.valueOf(userId)), new QFilter("application", "=", application.index),
                        new QFilter("modifydate", "is not null", null), new QFilter("formid", "=", " ")}));
        // A null row yields an empty UserSelectModel rather than null.
        return transformDynamicObjectToUserSelect(dynamicObjec);
    }

    public static String getDefaultFileds(String formID) {
        // The report list form gets the default fields plus dimension, dimension member model and
        // isleaf of period, currency, scenario, year and entity; formID must not be null, since
        // equals is called on it.
        if (formID.equals("bcm_report_list")) {
            return "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel," +
                    "formid,version,cslscheme," + "period.dimension," + "period.dimension.membermodel," + "period.isleaf," +
                    "currency.dimension," + "currency.dimension.membermodel," + "currency.isleaf," + "scenario.dimension," + "scenario.dimension.membermodel," + "scenario.isleaf," +
                    "year.dimension," + "year.dimension.membermodel," + "year.isleaf," + "entity.dimension," + "entity.dimension.membermodel," + "entity.isleaf";
        } else {
            return defaultFileds;
        }
    }

    public static UserSelectModel getUserSelectByForm(String userId, String selectFileds, ApplicationTypeEnum application, String form) {
        // An empty form falls back to the form-independent, thread-cached lookup; a named form is
        // queried directly on each call.
        if (StringUtils.isEmpty(form)) {
            return getUserSelect(userId, selectFileds, application);
        }
        DynamicObject dynamicObjec = queryUserSelect(selectFileds, new QFilter[]{new QFilter("modifier", "=", Long.valueOf(userId)),
                new QFilter("application", "=", application.index), new QFilter("modifydate", "is not null", null), new QFilter("formid", "=", form)});
        return transformDynamicObjectToUserSelect(dynamicObjec);
    }

    /**
     * 通过界面获取用户选择的维度信息
     */
    public static List<UserSelectEntryModel> getUserSelectEntryByForm(IFormView formView, Long userId) {
        // Loads the full data entity with only the entry fields, filtered by user, the application
        // derived from the view and the blank form id; unlike the other reads it sets no
        // modifydate condition.
        DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect", "userselectentry.data,userselectentry.type,userselectentry.id",
                new QFilter[]{new QFilter("modifier", "=", userId), new QFilter("application", "=", ModelUtil.queryApp(formView).index),
                        new QFilter("formid", "=", " ")});
        // Returns null, not an empty list, when the user has no record, so callers must
        // null-check.
        if( null == userSelect ){
            return null;
        }
        DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");
        return dynamicObjectCol2UserSelectEntry( userSelectEntry );
    }

    private static List<UserSelectEntryModel> dynamicObjectCol2UserSelectEntry(DynamicObjectCollection userSelectEntry) {
        // Maps each entry row to a model carrying its row id, raw data string and the enum looked
        // up from the integer type column.
        return userSelectEntry.stream().map( entry -> {
            UserSelectEntryModel userSelectEntryModel = new UserSelectEntryModel();
            userSelectEntryModel.setEntityId(entry.getString("id"));
            userSelectEntryModel.setData(entry.getString("data"));
            userSelectEntryModel.setType(UserSelectEntryTypeEnum.getUserSelectEntryTypeEnumByType(entry.getInt("type")));
            return userSelectEntryModel;
        }).collect(Collectors.toList());
    }


    /**
     * Returns an empty model for a null row or when the row's model id no longer exists in
     * bcm_model, so a selection pointing at a missing model is ignored.
     */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject) {
        UserSelectModel userSelect = new UserSelectModel();
        if (dynamicObject == null) {
            return userSelect;
        }
        if (!QueryServiceHelper.exists("bcm_model", dynamicObject.getString("model"))) {
            return userSelect;
        }
        userSelect.setId(dynamicObject.getString("id"));
        userSelect.setModel(dynamicObject.getString("model"));
        userSelect.setOrg(dynamicObject.getString("entity"));
        userSelect.setCurrency(dynamicObject.getString("currency"));
        userSelect.setModifier(dynamicObject.getString("modifier"));
        userSelect.setPeriod(dynamicObject.getString("period"));
        userSelect.setScene(dynamicObject.getString("scenario"));
        userSelect.setYear(dynamicObject.getString("year"));
        userSelect.setVersion(dynamicObject.getString("version"));
        // Application is stored as its index string and mapped back to the enum here.
        userSelect.setApplication(ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
        userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
        userSelect.setFormid(dynamicObject.getString("formid"));
        userSelect.setCslScheme(dynamicObject.getString("cslscheme"));
        // Both flags are stored as strings and only "1" reads as true, so null or "0" give false.
        userSelect.setIsSummury("1".equals(dynamicObject.getString("issummury")));
        userSelect.setAdjustListType("1".equals(dynamicObject.getString("isadjustlisttype")));

        return userSelect;
    }

    public static DynamicObject getUserSelectDynamicObject(String userId, String selectFileds, ApplicationTypeEnum application) {
        // Same cache key and filters as getUserSelect, but returns the raw row so callers can read
        // fields UserSelectModel does not carry; because the key is shared, a call to either in
        // the same thread can supply the other's cached row.
        DynamicObject dynamicObjec = (DynamicObject) ThreadCache.get(userId + application.getAppnum() + selectFileds.hashCode(), () -> {
            return queryUserSelect(selectFileds, new QFilter[]{new QFilter("modifier", "=", Long.valueOf(userId)), new QFilter("application", "=", application.index),
                    new QFilter("modifydate", "is not null", null), new QFilter("formid", "=", " ")});
        });
        return dynamicObjec;
    }

    public static DynamicObject queryUserSelect(String selectFileds, QFilter[] qFilters) {
        // Sorting by modifydate descending with a limit of one returns only the most recently
        // saved matching record.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userselect", selectFileds,
                qFilters, "modifydate desc", 1);
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        // 校验取得的最新Period在当前方案中是否存在,如果不存在，则滞空
        if (selectFileds.contains("model") && selectFileds.contains("scenario") && selectFileds.contains("period")) {
            long modelId = doc.get(0).getLong("model");
            long scenarioId = doc.get(0).getLong("scenario");
            long periodId = doc.get(0).getLong("period");
            // A zero id means the row holds no scenario or period, so there is nothing to validate
            // and the row is returned unchanged.
            if (scenarioId == 0 || periodId == 0) {
                // 最近一次的查询不支持维度的记录信息,则返回
            } else {
                QFilter filter1 = new QFilter("model", "=", modelId);
                QFilter filter2 = new QFilter("sceneperiod.id", "=", scenarioId);
                QFilter filter3 = new QFilter("sceneperiod.fbasedataid", "=", periodId);
                // Example: scenario 100 and period 200 under model 1 keep the period only if
                // bcm_scenemembertree has a row with model 1, sceneperiod.id 100 and
                // sceneperiod.fbasedataid 200; otherwise period is set to null on the returned
                // row.
                if (!QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{filter1, filter2, filter3})) {
                    doc.get(0).set("period", null);
                }
            }
        }
        return doc.get(0);
    }

    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters) {
        // Returns all matching rows with no period check and no ordering; the overload below adds
        // an order-by string.
        return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters);
    }

    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters, String orderby) {
        return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters, orderby);
    }

    public static void saveUserSelect(UserSelectModel userSelectModel) {
        // A null model or empty modifier skips the save entirely, since the modifier is part of
        // the lookup.
        if (userSelectModel == null || StringUtils.isEmpty(userSelectModel.getModifier())) {
            return;
        }

        DynamicObject userSelectObject = null;
        DynamicObject userSelect = null;
        // Looks up the existing record by form id, model, modifier and application; Long.parseLong
        // throws for a non-numeric modifier, which lands in the catch below.
        try {
            // A blank form id is matched as a single space, the value the form-independent reads
            // filter on.
            QFilter qf = new QFilter("formid", "=", " ");
            if (StringUtils.isNotEmpty(userSelectModel.getFormid())) {
                qf = new QFilter("formid", "=", userSelectModel.getFormid());
            }
            //由于此处需要获取，config字段,所以这里的单据体字段只选择了几个常用的字段
            userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect", defaultFileds +
                            ",userselectentry.data,userselectentry.type,config",
                    new QFilter[]{qf, new QFilter("model", "=", LongUtil.toLong(userSelectModel.getModel())),
                            new QFilter("modifier", "=", Long.valueOf(Long.parseLong(userSelectModel.getModifier()))), new QFilter("application", "=", userSelectModel.getApplication().index)});
        } catch (Exception e) {
            // On any load failure, logs debug details of the bcm_userselect and bcm_model data
            // object types, then rethrows the cause wrapped in a RuntimeException.
            DebugHelper.debugDataObjectType(new String[]{"bcm_userselect", "bcm_model"});
            throw new RuntimeException(e);
        }
        // No existing record means a new one is created; every later set applies to the object
        // chosen here.
        if (userSelect == null) {
            userSelectObject = BusinessDataServiceHelper.newDynamicObject("bcm_userselect");
        } else {
            userSelectObject = userSelect;
        }

        if (Objects.nonNull(userSelectModel.getModel())) {
            userSelectObject.set("model", userSelectModel.getModel());
        }
        // When only the model is remembered, dimensions, entries and summary flags stay as stored;
        // inside the block each dimension is written only when non-empty, so a blank value keeps
        // the stored one.
        if (!userSelectModel.isOnlyModel()) {
            if (StringUtils.isNotEmpty(userSelectModel.getOrg())) {
                userSelectObject.set("entity", userSelectModel.getOrg());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getYear())) {
                userSelectObject.set("year", userSelectModel.getYear());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getScene())) {
                userSelectObject.set("scenario", userSelectModel.getScene());
            }
            // Period is written as a bcm_periodmembertree reference carrying only the id;
            // isSPConfig forces the write even when the period is empty, replacing the stored
            // period with a reference built from that empty value.
            if (StringUtils.isNotEmpty(userSelectModel.getPeriod()) || userSelectModel.isSPConfig()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
                dynamicObject.set("id", userSelectModel.getPeriod());
                userSelectObject.set("period", dynamicObject);
            }
            if (StringUtils.isNotEmpty(userSelectModel.getCurrency())) {
                userSelectObject.set("currency", userSelectModel.getCurrency());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getVersion())) {
                userSelectObject.set("version", userSelectModel.getVersion());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getCslScheme())) {
                userSelectObject.set("cslscheme", userSelectModel.getCslScheme());
            }
            // 单据体维度值处理
            if (null != userSelectModel.getUserSelectEntryModel()) {
                // Entry rows are merged only into a loaded record's collection; for a newly
                // created record nothing is written to userselectentry here.
                if (userSelect != null) {
                    DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");
                    clearAndSetUserSelectEntry(userSelectEntry, userSelectModel);
                    userSelectObject.set("userselectentry", userSelectEntry);
                }
            } else {
                // A null entry list replaces the entries with an empty collection.
                userSelectObject.set("userselectentry", new DynamicObjectCollection());
            }
            userSelectObject.set("isSummury", userSelectModel.isSummury() ? "1" : "0");
            userSelectObject.set("isadjustlisttype", userSelectModel.isAdjustListType() ? "1" : "0");
        }
        // dmmodel, like the fields below, is written whether or not onlymodel is set.
        if (StringUtils.isNotEmpty(userSelectModel.getDmmodel())) {
            userSelectObject.set("dmmodel", userSelectModel.getDmmodel());
        }
        // Modifier, a fresh modifydate, application, onlymodel and formid are stamped on every
        // save; the reads require a non-null modifydate and take the newest.
        userSelectObject.set("modifier", userSelectModel.getModifier());
        userSelectObject.set("modifydate", TimeServiceHelper.now());
        userSelectObject.set("application", userSelectModel.getApplication().index);
        userSelectObject.set("onlymodel", userSelectModel.isOnlyModel() ? "1" : "0");
        userSelectObject.set("formid", userSelectModel.getFormid());
        // 更新缓存方式的config字段的值
        if (userSelectModel.getConfig() != null && !userSelectModel.getConfig().isEmpty()) {
            JSONObject configObj = new JSONObject();
            String configStr = userSelectObject.getString("config");
            if (StringUtils.isNotBlank(configStr)) {
                configObj = JSONObject.parseObject(configStr);
            }
            configObj.putAll(userSelectModel.getConfig());
            userSelectObject.set("config", configObj.toJSONString());
        }
        // One save persists the header fields together with the merged entry collection.
        SaveServiceHelper.save(new DynamicObject[]{userSelectObject});
    }

    /**
     * 清空原有的单据体值，并且设置新的值
     * @param userSelectEntry 查出来的单据体集合
     */
    private static void clearAndSetUserSelectEntry(DynamicObjectCollection userSelectEntry, UserSelectModel userSelectModel) {
        // 根据类型分组
        Map<UserSelectEntryTypeEnum, List<UserSelectEntryModel>> entryMapGroupByType = userSelectModel.getUserSelectEntryModel().stream().collect(
                Collectors.groupingBy(UserSelectEntryModel::getType));
        // For each type present in the new entries, every stored row of that type is removed and
        // the new ones appended; e.g. stored rows of types 1 and 2 plus new type-1 entries keep
        // the type-2 rows and replace the type-1 rows.
        entryMapGroupByType.keySet().forEach( type -> {
            userSelectEntry.removeIf(e -> type.getType().equals(e.getInt("type")));
            List<UserSelectEntryModel> userSelectEntryModels = entryMapGroupByType.get(type);
            userSelectEntryModels.forEach( u -> {
                // addNew appends to the same collection that saveUserSelect then sets back on the
                // record.
                DynamicObject dynamicObject = userSelectEntry.addNew();
                dynamicObject.set("data", u.getData());
                dynamicObject.set("type", u.getType().getType());
            });
        });
    }

    public static Object getEntity(Long userId, Long modelId) {
        // Reads the entity id held in the app cache under a key built from the two ids.
        return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
    }

    public static Object getEntity(Long userId, Long modelId, Function<IFormView,Object> function, IFormView formView) {
        // The function reads the entity from the form view first and the cache is used only when
        // it yields null; a non-null result is returned as its String form, while the cached value
        // is returned as stored.
        Object result = function.apply(formView);
        if (result == null) {
            return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
        }
        return String.valueOf(result);
    }

    public static void setEntity(Long userId, Long modelId, Object id) {
        // Stores the id under the same key format that getEntity reads.
        AppCacheServiceHelper.put(getEntityKey(userId, modelId), id);
    }


    private static String getEntityKey(Long modelId, Long userId) {
        // The key is SelectedEntity_ plus both ids joined by underscores, e.g.
        // SelectedEntity_10_20 for a first argument of 10 and a second of 20.
        return String.format("SelectedEntity_%s_%s", modelId, userId);
    }

    public static DynamicObject getUserSelectDynamicObject(String modelid, String userId, String selectFileds, ApplicationTypeEnum application) {
        // This lookup also filters by model and is not thread-cached; it goes through
        // queryUserSelect, so the period check applies when the field list names model, scenario
        // and period.
        DynamicObject dynamicObjec = queryUserSelect(selectFileds, new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelid)),
                new QFilter("modifier", "=", LongUtil.toLong(userId)),
                new QFilter("modifydate", "is not null", null), new QFilter("application", "=", application.index), new QFilter("formid", "=", " ")});
        return dynamicObjec == null ? null : dynamicObjec;
    }

}
