/*
 * Answers model parameter lookups from bcm_configsetting and keeps each answer as a string in a
 * map shared by the whole process, keyed by model id and parameter number, so repeated reads skip
 * the query. Boolean reads go through getStringParam and toBool, and the overload taking a model
 * number first resolves and caches the model id. Child switches are read from a separate form only
 * when the parent switch is on. Callers that change parameters must use cacheIt or remove to keep
 * the map in step, and upgradeConfig evicts the keys of the rows it adds.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * Reads the model parameters (bcm_configsetting: model, number, config) and keeps the answers cached.
 */
public class ConfigServiceHelper {

    private static final String ENTITY = "bcm_configsetting";
    private static final String HWAPP = "isHwApp";
    private static final String ADJUSTBALANCE = "adjustBalance";
    /**
     * Entries never expire; a parameter with no row is cached as "", so later reads return ""
     * without querying again until the key is removed.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private static String key(long modelId, String number) {
        return modelId + "|" + number;
    }

    private static boolean toBool(String value) {
        // Only "1" or "true" in any case, ignoring surrounding spaces, counts as on; null, "", "0"
        // or anything else is off.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    public static String getStringParam(long modelId, String number) {
        String key = key(modelId, number);
        String value = CACHE.get(key);
        if (value == null) {
            QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "config", filter.toArray());
            value = row == null ? "" : row.getString("config");
            // A row whose config is null is treated like a missing row, so the map never holds
            // null and the null check above always means "not cached yet".
            if (value == null) {
                value = "";
            }
            CACHE.put(key, value);
        }
        return value;
    }

    public static boolean getBoolParam(long modelId, String number) {
        return toBool(getStringParam(modelId, number));
    }

    public static boolean getBoolParam(String modelNumber, String number) {
        String cacheKey = ConfigServiceHelper.class.getSimpleName() + "getModelId_" + modelNumber;
        Long modelId = LocalCacheHelper.get(cacheKey, Long.class);
        // An unknown model number returns false and is not cached, so the next call queries
        // bcm_model again.
        if (modelId == null) {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", modelNumber).toArray());
            if (model == null) {
                return false;
            }
            modelId = model.getLong("id");
            LocalCacheHelper.put(cacheKey, modelId);
        }
        return getBoolParam(modelId.longValue(), number);
    }

    public static String getStringParamNoModel(String number) {
        // No model filter and no cache: the value comes from whichever row with this number the
        // query returns first.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "config", new QFilter("number", "=", number).toArray());
        return rows.isEmpty() ? "" : rows.get(0).getString("config");
    }

    public static boolean getGlobalBoolParam(String number) {
        return toBool(getStringParamNoModel(number));
    }

    public static boolean isHwApp() {
        return getGlobalBoolParam(HWAPP);
    }

    public static boolean getBoolChildParam(long modelId, String number, String childValue) {
        if (!getBoolParam(modelId, number)) {
            return false;
        }
        ConfigEnum config = ConfigEnum.getConfigDataByNumber(number);
        // A parameter with no child form is answered by the parent switch alone.
        if (config == null || config.getForm() == null) {
            return true;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        DynamicObject child = BusinessDataServiceHelper.loadSingle(config.getForm(), "entryentity.businesstypevalue,entryentity.isenable", filter.toArray());
        if (child == null) {
            return false;
        }
        for (DynamicObject row : child.getDynamicObjectCollection("entryentity")) {
            // The first entry matching childValue decides; no matching entry, or no form record
            // for the model, means off.
            if (childValue.equals(row.getString("businesstypevalue"))) {
                return row.getBoolean("isenable");
            }
        }
        return false;
    }

    public static BigDecimal getAdjustBalance(long modelId) {
        String value = getStringParam(modelId, ADJUSTBALANCE);
        // A blank value gives zero; otherwise the sign is dropped, so "-0.05" gives 0.05; text
        // that is not a number throws NumberFormatException.
        return value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim()).abs();
    }

    public static void cacheIt(long modelId, String number, boolean value) {
        // Stores "1" or "0", which toBool reads back as on or off; nothing is written to the
        // database.
        CACHE.put(key(modelId, number), value ? "1" : "0");
    }

    public static void remove(long modelId, String number) {
        CACHE.remove(key(modelId, number));
    }

    /** Adds to the model the parameter rows it lacks, each switched off. */
    public static void upgradeConfig(long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "number", new QFilter("model", "=", modelId).toArray());
        Set<String> exists = new HashSet<>();
        for (DynamicObject row : rows) {
            exists.add(row.getString("number"));
        }
        for (ConfigEnum config : ConfigEnum.values()) {
            if (exists.contains(config.getNumber())) {
                continue;
            }
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            temp.set("number", config.getNumber());
            temp.set("name", config.getNumber());
            temp.set("config", "0");
            temp.set("isenable", true);
            temp.set("model", modelId);
            temp.set("createtime", new Date());
            temp.set("modifytime", new Date());
            // Each missing parameter is saved on its own, as a switched-off row with its number as
            // its name.
            SaveServiceHelper.save(new DynamicObject[]{temp});
            // Evicts the "" that an earlier read of the then missing row may have cached, so the
            // next read picks up the new "0".
            CACHE.remove(key(modelId, config.getNumber()));
        }
    }
}
