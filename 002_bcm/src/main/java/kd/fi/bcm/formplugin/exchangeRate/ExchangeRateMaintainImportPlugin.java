/*
 * Imports exchange-rate rows into bcm_exchagerate and writes each saved rate into the OLAP cube.
 * For each row, beforeImportData resolves the model, scene, fiscal year, period, rate entity
 * scheme, source and target members into instance fields and rejects rows whose key already holds
 * a triangle rate or a rate derived from another row. importData then chooses overridenew,
 * override or addNew from the "importtype" option; each runs inside a required transaction and
 * ends in saveImportData. saveImportData saves the row, optionally saves a reciprocal row, posts
 * the rates to OLAP and writes an operation log. Every later step reads the fields set by the
 * validation, so validation must run first for the same row; successIdSet carries ids across rows
 * for the whole life of the plugin instance.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 汇率导入
 *
 */
public class ExchangeRateMaintainImportPlugin implements IImportPlugin,IOperationLog {

    /* 初始化日志对象 */
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());
    /**
     * Fixed rate properties posted to OLAP for each saved row; getAllrateColumns appends the
     * numbers of the model's user-defined rate accounts before saveOlap loops over them.
     */
    private String[] rateColumns4Olap = { "beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine" };

    /**
     * Row context set by invalidate and overwritten on every row; getUniqueFilters, getNextEseq,
     * getDynamicObject, saveOlap and writeLog all read these strings, so they always describe the
     * row that was validated last.
     */
    private String modelId;
    private String modelNumber;
    private String sceneId;
    private String sceneNumber;
    private String fyId;
    private String fyNumber;
    private String periodId;
    private String periodNumber;
    private String entityId;
    private String entityNumber;
    private String sourceId;
    /**
     * Full process-member row (id, number, name) for the source currency; saveImportData puts it
     * on the saved entity for OLAP, writeImportLog reads its name and getMutualDynamicObject reads
     * its number.
     */
    private DynamicObject source;
    private String targetId;

    /**
     * Currency-member row (id, number, name) for the target currency, used like source: on the
     * saved entity for OLAP, by name in the log and by number when building the reverse rate.
     */
    private DynamicObject target;

    /**
     * String ids of rows saved by saveImportData during this plugin instance. A row whose fromid
     * is in this set was derived from a rate saved earlier in the same import, so it is accepted
     * rather than rejected. Example: saving USD to CNY with mutual true creates id 100 plus a
     * reverse row with fromid 100; a later CNY to USD row finds "100" here and passes.
     */
    private Set<String> successIdSet = new HashSet<>(16);

    /**
     * Returns the verdict of invalidate; on failure exactly one message has been appended to
     * importlogs and false is returned.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return invalidate(data,importlogs);
    }

    /**
     * Checks run in a fixed order because every lookup after the model is filtered by modelId; the
     * method returns at the first failure, so the fields set before that point already hold the
     * new row's values.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("model");
        if (modelJson == null || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空", "ExchangeRateMaintainImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // The model is matched by shownumber from the import data, while the stored modelNumber
        // field takes the model's number column.
        String modelNumber = modelJson.getString("shownumber");

        // queryOne yields null when no model has this shownumber, which leads to the error below.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,shownumber,number", new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "ExchangeRateMaintainImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.modelId = model.getString("id");
        this.modelNumber = model.getString("number");

        JSONObject sceneJson = (JSONObject) data.get("scene");
        if (sceneJson == null || sceneJson.isEmpty()) {
            String msg = ResManager.loadKDString("场景不能为空", "ExchangeRateMaintainImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String sceneNumber = (String) sceneJson.get("number");
        // Scene, fiscal year, period and the other members are matched by number within this model
        // only, so the same number in another model does not match.
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("number", "=", sceneNumber).toArray());
        if (scene == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "ExchangeRateMaintainImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.sceneId = scene.getString("id");
        this.sceneNumber = scene.getString("number");

        JSONObject fyJson = (JSONObject) data.get("fy");
        if (fyJson == null || fyJson.isEmpty()) {
            String msg = ResManager.loadKDString("财年不能为空", "ExchangeRateMaintainImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String fyNumber = (String) fyJson.get("number");
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("number", "=", fyNumber).toArray());
        if (fy == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的财年编码", "ExchangeRateMaintainImportPlugin_5", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.fyId = fy.getString("id");
        this.fyNumber = fy.getString("number");

        JSONObject periodJson = (JSONObject) data.get("period");
        if (periodJson == null || periodJson.isEmpty()) {
            String msg = ResManager.loadKDString("期间不能为空", "ExchangeRateMaintainImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String periodNumber = (String) periodJson.get("number");
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("number", "=", periodNumber).toArray());
        if (period == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的期间编码", "ExchangeRateMaintainImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.periodId = period.getString("id");
        this.periodNumber = period.getString("number");

        JSONObject entityJson = (JSONObject) data.get("entity");
        if (entityJson == null || entityJson.isEmpty()) {
            String msg = ResManager.loadKDString("组织方案不能为空", "ExchangeRateMaintainImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String entityNumber = (String) entityJson.get("number");
        // The entity lookup also requires isexchangerate = true, so only entity-scheme members
        // flagged for exchange rates are accepted.
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("isexchangerate", "=", true).and("number", "=", entityNumber).toArray());
        if (entity == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的组织方案编码", "ExchangeRateMaintainImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.entityId = entity.getString("id");
        this.entityNumber = entity.getString("number");

        JSONObject sourceJson = (JSONObject) data.get("source");
        if (sourceJson == null || sourceJson.isEmpty()) {
            String msg = ResManager.loadKDString("原币不能为空", "ExchangeRateMaintainImportPlugin_10", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String sourceNumber = (String) sourceJson.get("number");
        // Source is resolved in the process member tree while target is resolved in the currency
        // member tree; getMutualDynamicObject swaps these two trees for the reverse row.
        source = QueryServiceHelper.queryOne("bcm_processmembertree", "id,number,name", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("number", "=", sourceNumber).toArray());
        if (source == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的原币编码", "ExchangeRateMaintainImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.sourceId = source.getString("id");

        JSONObject targetJson = (JSONObject) data.get("target");
        if (targetJson == null || targetJson.isEmpty()) {
            String msg = ResManager.loadKDString("目标币不能为空", "ExchangeRateMaintainImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        String targetNumber = (String) targetJson.get("number");
        target = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)).and("number", "=", targetNumber).toArray());
        if (target == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的目标币编码", "ExchangeRateMaintainImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        this.targetId = target.getString("id");

        // Looks up an existing rate with the same seven-field key; if none exists, both checks
        // below are skipped and the row passes.
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid,triangle", getUniqueFilters());
        // 不能导入是三角汇率或互算汇率的数据
        if (rate!=null && !StringUtil.isEmptyString(rate.getString("triangle"))) {
            String msg = ResManager.loadKDString("系统中存在汇率为三角汇率，不允许导入","ExchangeRateMaintainImportPlugin_25",  "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // 互算汇率的互算得到字段是有值的
        if (rate!=null&&rate.getLong("fromid")!=0&&!successIdSet.contains(rate.getString("fromid"))) {
            String msg = ResManager.loadKDString("系统中存在汇率为互算得到，不允许导入。","ExchangeRateMaintainImportPlugin_25",  "fi-bcm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        return true;
    }


    /**
     * Dispatches on the "importtype" option: "overridenew" updates or inserts, "override" updates
     * only, "new" inserts only; any other value returns null without a log entry.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return null;

        }
    }

    /**
     * Update-or-insert. An existing row entered directly (fromid "0") is deleted together with its
     * derived rows and saved again. An existing row derived from a rate saved in this import is
     * reported as success by id. A row derived from elsewhere takes neither branch, since
     * invalidate already rejects it.
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // CM009 is read here only for the new-row branch; updateBeginYearRateByCM009 reads it
        // again for the replace branch.
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM009");
        List<Object> success = new ArrayList<>(10);
        // TX.required puts the delete and the saves for this row in one transaction, so
        // markRollback below undoes them together.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject object = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid", getUniqueFilters());
                if (object != null) {
                    // The replace steps must run in this order: deleteRepeatData returns the old
                    // row, updateBeginYearRateByCM009 copies its begin-of-year values into data,
                    // and only then does saveImportData build the new row from data.
                    String fromid = object.getString("fromid");
                    // 本体系数据
                    if ("0".equals(fromid)) {
                        // 删除重复数据，并将该条数据返回，用于回显 开始汇率 开始平均汇率 开始自定义汇率
                        DynamicObject dynamicObject = deleteRepeatData();
                        // 不更新开始汇率， 开始平均汇率  和 开始自定义汇率
                        updateBeginYearRateByCM009(data, dynamicObject);
                        saveImportData(data, success);
                    } else if(successIdSet.contains(fromid)) {
                        // No new save here: the existing derived row's id is returned as this
                        // row's result.
                        success.add(object.get("id"));
                    }

                } else {
                    // With CM009 false and no previous row to copy from, the file's beginyear,
                    // boyaveragerate and boyuserdefinedrate are replaced by null before saving;
                    // only keys present in data are touched.
                    if(!isUpdateRate){
                        if(data.containsKey("beginyear")){
                            data.put("beginyear", null);
                        }
                        if(data.containsKey("boyaveragerate")){
                            data.put("boyaveragerate", null);
                        }
                        if(data.containsKey("boyuserdefinedrate")){
                            data.put("boyuserdefinedrate", null);
                        }
                    }
                    saveImportData(data, success);
                }
            } catch (Exception e) {
                log.error("导入 更新并新增数据", e);
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                tx.markRollback();
            }
        }
        return success;
    }


    /**
     * Update-only import: replaces an existing row as overridenew does, but when no row matches
     * the key it logs a failure and saves nothing.
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject object = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid", getUniqueFilters());
                if (object != null) {
                    String fromid =  object.getString("fromid");
                    if("0".equals(fromid)){
                        // 本体系数据
                        DynamicObject dynamicObject = deleteRepeatData();
                        updateBeginYearRateByCM009(data, dynamicObject);
                        saveImportData(data,success);
                    }else if(successIdSet.contains(fromid)){
                        // 互算得到
                        success.add(object.get("id"));
                    }
                } else {
                    // Missing key: this message is the only outcome, and the returned success list
                    // stays empty.
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "ExchangeRateMaintainImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                log.error("导入 更新数据", e);
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                tx.markRollback();
            }
        }
        return success;
    }

    /**
     * When CM009 is false and an old row exists, copies the old row's three begin-of-year rates
     * into data so the re-saved row keeps them instead of the file's values. Only keys already in
     * data are overwritten. With a null old row or CM009 true, data is left unchanged.
     */
    private void updateBeginYearRateByCM009(Map<String, Object> data, DynamicObject dynamicObject) {
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM009");
        // 不更新开始汇率， 开始平均汇率  和 开始自定义汇
        if (!isUpdateRate &&  dynamicObject!=null) {
            if (data.containsKey("beginyear")) {
                data.put("beginyear", dynamicObject.getBigDecimal("beginyear"));
            }
            if (data.containsKey("boyaveragerate")) {
                data.put("boyaveragerate", dynamicObject.getBigDecimal("boyaveragerate"));
            }
            if (data.containsKey("boyuserdefinedrate")) {
                data.put("boyuserdefinedrate", dynamicObject.getBigDecimal("boyuserdefinedrate"));
            }
        }
    }

    /**
     * As in the override paths, an exception here is logged and the transaction is marked for
     * rollback.
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);
        try (TXHandle tx = TX.required()) {
            try {
            DynamicObject object = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid", getUniqueFilters());
            // No row with this key: insert, applying the same CM009 blanking of begin-of-year
            // values as overridenew.
            if (object == null) {
                boolean isUpdateRate = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM009");
                if(!isUpdateRate){
                    if(data.containsKey("beginyear")){
                        data.put("beginyear", null);
                    }
                    if(data.containsKey("boyaveragerate")){
                        data.put("boyaveragerate", null);
                    }
                    if(data.containsKey("boyuserdefinedrate")){
                        data.put("boyuserdefinedrate", null);
                    }
                }
                saveImportData(data, success);
            } else if("0".equals(object.get("fromid"))  || !successIdSet.contains(object.getString("fromid"))) {
                String msg = ResManager.loadKDString("本条数据已存在，无法新增", "ExchangeRateMaintainImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            } else{
                success.add(object.get("id"));
            }
            } catch (Exception e) {
                log.error("导入 新增数据", e);
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
                tx.markRollback();
            }
        }
        return success;
    }

    /**
     * Saves the row, records its id, saves the reverse row when requested, then posts the rates to
     * OLAP and logs. The reverse row is built after the save because its fromid is taken from the
     * saved row's id.
     */
    private void saveImportData(Map<String, Object> data, List<Object> success) {
        DynamicObject dynamicObject = getDynamicObject(data);
        // save returns the stored objects; the first element carries the id that goes into both
        // success and successIdSet.
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        success.add(result[0].get("id"));
        successIdSet.add(result[0].getString("id"));

        // A missing or null "mutual" value counts as false, so no reverse row is created.
        boolean mutual = Optional.ofNullable(data.get("mutual")).map(d -> (boolean) d).orElse(false);
        if (mutual) {
            DynamicObject mutualDynamicObject = getMutualDynamicObject(dynamicObject);
            SaveServiceHelper.save(new DynamicObject[]{ mutualDynamicObject });
        }

        // Replaces the id values with the member rows loaded in invalidate; this happens after the
        // save so the stored row keeps the ids.
        dynamicObject.set("source", source);
        dynamicObject.set("target", target);
        // 保存olap数据。会使用source和target
        saveOlap(dynamicObject);
        writeImportLog(data);
    }

    /**
     * 写入日志
     */
    private void writeImportLog(Map<String, Object> data) {
        StringBuilder sb = new StringBuilder();
        String sourceName = source.getString("name");
        String targetName = target.getString("name");
        sb.append(ResManager.loadKDString("导入：","ExchangeRateMaintainImportPlugin_16",  "fi-bcm-formplugin", new Object[0]))
                .append(ResManager.loadKDString("原币 ","ExchangeRateMaintainImportPlugin_17",  "fi-bcm-formplugin", new Object[0])).append(sourceName)
                .append(ResManager.loadKDString(" -> 目标币 ","ExchangeRateMaintainImportPlugin_18",  "fi-bcm-formplugin", new Object[0])).append(targetName).append('，');
        // 期末汇率 平均汇率 自定义汇率 精度
        String  periodend = data.getOrDefault("periodend", "").toString();
        sb.append(ResManager.loadKDString("期末汇率","ExchangeRateMaintainImportPlugin_19",  "fi-bcm-formplugin", new Object[0])).append(" ").append(periodend).append("，");

        String  average = data.getOrDefault("average", "").toString();
        sb.append(ResManager.loadKDString("平均汇率","ExchangeRateMaintainImportPlugin_20",  "fi-bcm-formplugin", new Object[0])).append(" ").append(average).append("，");

        String  userdefine = data.getOrDefault("userdefine", "").toString();
        sb.append(ResManager.loadKDString("自定义汇率","ExchangeRateMaintainImportPlugin_21",  "fi-bcm-formplugin", new Object[0])).append(" ").append(userdefine).append("，");

        String  precision = data.getOrDefault("precision", "").toString();
        sb.append(ResManager.loadKDString("精度","ExchangeRateMaintainImportPlugin_22",  "fi-bcm-formplugin", new Object[0])).append(" ").append(precision).append(ResManager.loadKDString("，成功","ExchangeRateMaintainImportPlugin_23",  "fi-bcm-formplugin", new Object[0]));
        writeLog(ResManager.loadKDString("导入","ExchangeRateMaintainImportPlugin_24",  "fi-bcm-formplugin", new Object[0]), sb.toString());
    }

    /**
     * Deletes the rows in the same model, scene, year, period and entity whose fromId is the given
     * id, which are the reverse rows created from that rate. Source and target are not filtered
     * because a reverse row has them swapped.
     */
    private void deleteMutualData(Long fromId){
        QFilter[] filters = new QFilter[] { new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)),
            new QFilter("scene", "=", ConvertUtil.convertStrToLong(sceneId)), new QFilter("fy", "=", ConvertUtil.convertStrToLong(fyId)),
            new QFilter("period", "=", ConvertUtil.convertStrToLong(periodId)), new QFilter("entity", "=", ConvertUtil.convertStrToLong(entityId)),
            new QFilter("fromId", "=", fromId)};
        DeleteServiceHelper.delete("bcm_exchagerate", filters);

    }

    /**
     * Loads the row with this key, including its begin-of-year rates, deletes its derived reverse
     * rows when it is marked mutual, then deletes the row itself. It returns the loaded copy, or
     * null when no row exists, so callers can reuse the old begin-of-year values.
     */
    private DynamicObject deleteRepeatData() {
        QFilter[] filters = getUniqueFilters();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_exchagerate","id,mutual,beginyear,boyaveragerate,boyuserdefinedrate", filters);
        if (dynamicObject!=null) {
            // 删除重复的互算得数据
            if (dynamicObject.getBoolean("mutual")){
                deleteMutualData(dynamicObject.getLong("id"));
            }
            // 删除重复的本体系数据
            DeleteServiceHelper.delete("bcm_exchagerate", filters);
            return dynamicObject;
        }
        return dynamicObject;

    }

    /**
     * The seven-field key of one exchange rate (model, scene, year, period, entity, source,
     * target), built from the string ids set in invalidate; the validation, all three import paths
     * and deleteRepeatData use it.
     */
    private QFilter[] getUniqueFilters() {
        return new QFilter[] { new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)),
            new QFilter("scene", "=", ConvertUtil.convertStrToLong(sceneId)), new QFilter("fy", "=", ConvertUtil.convertStrToLong(fyId)),
            new QFilter("period", "=", ConvertUtil.convertStrToLong(periodId)), new QFilter("entity", "=", ConvertUtil.convertStrToLong(entityId)),
            // 这两个都是基础资料了
            new QFilter("source", "=", ConvertUtil.convertStrToLong(sourceId)), new QFilter("target", "=", ConvertUtil.convertStrToLong(targetId)) };
    }

    /**
     * Builds one member for each dimension the model uses, fixing every non-rate dimension to its
     * preset None or default member. It then writes each rate column of the single saved row
     * through saveExchangeRate4Rows, one call per property.
     */
    private void saveOlap(DynamicObject dynamicObject) {

        List<Pair<String, String>> pairs = new ArrayList<>(10);
        // 场景 年 期间 组织方案
        pairs.add(Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), sceneNumber));
        pairs.add(Pair.onePair(DimTypesEnum.YEAR.getNumber(), fyNumber));
        pairs.add(Pair.onePair(DimTypesEnum.PERIOD.getNumber(), periodNumber));
        pairs.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), entityNumber));
        // 审计调整 变动类型 内部公司
        if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(modelId))) {
            pairs.add(Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(modelNumber)) {
            pairs.add(Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance"));
        }
        pairs.add(Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone"));

        // 准则维
        QFilter modelFilter = new QFilter("id", "=", ConvertUtil.convertStrToLong(modelId));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim", new QFilter[] { modelFilter });
        // Models with multiple rules use the preset rule member at index 1 of
        // PresetConstant.RULE_MEMS.
        if (model.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        if (model.getBoolean("isspptdatasort")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
            pairs.add(rule);
        }
        if (DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(modelId))) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
            pairs.add(rule);
        }

        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
        // Project, business partner and multi-book dimensions are added only for RPT, UNRPT and
        // PUB models; each gets the member formed as the dimension's short number followed by
        // "None".
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
            String defineddim = model.getString("defineddim"); // {1、2、3}，1：项目，2：业务伙伴，3：多账簿
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(), SysDimensionEnum.Project.getShortnumber() + "None"));
            }
            if (defineddim.contains("2")) {
                pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(), SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(), SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }

        // For every user-defined dimension, the query below finds its None member: a system member
        // at level 2 whose number ends with "None".
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(Long.valueOf(modelId));
        Set<Long> dimIDs = new HashSet<>(16);
        userDefines.forEach(u -> dimIDs.add(u.getLong("id")));

        // 查出自定义维的none维度成员及其维度id
        QFilter dimFilter = new QFilter("dimension", "in", dimIDs);
        QFilter modelFilter4Define = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter levelFilter = new QFilter("level", "=", 2);
        QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=", 1);
        QFilter numberFilter = new QFilter("number", "like", "%None");
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension,number", new QFilter[] { modelFilter4Define, dimFilter, numberFilter, levelFilter, isSysFilter });
        // Maps dimension id to None-member number; if one dimension had several matches, the last
        // one read would win, and a dimension with no match gets a null member in its pair.
        Map<Long, String> dimMap = new HashMap<>(16);
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            dimMap.put(dimID, number);
        }

        userDefines.forEach(u -> {
            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });

        // Holds the fixed columns plus the lower-cased user-defined rate account numbers, so each
        // of those accounts is also written to OLAP.
        List<String> allRateColumnsOlap = getAllrateColumns(rateColumns4Olap);
        // 直接将行数据组织好
        List<DynamicObject> rows = new ArrayList<>(10);
        rows.add(dynamicObject);

        for (String property : allRateColumnsOlap) {
            ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, rows, property, modelNumber,false);
        }
    }

    /**
     * Returns the given columns followed by the lower-cased numbers of the model's user-defined
     * rate accounts; a null array is treated as empty. Example: an account "UserdefinedRate1" adds
     * "userdefinedrate1" after the six fixed columns.
     */
    private List<String> getAllrateColumns(String[] rateColumns) {
        DynamicObject[] defineDyc = getUserdefinedrateAccount();
        List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
        if (defineDyc != null && defineDyc.length > 0) {
            allRateColumns.addAll(Stream.of(defineDyc).map(item -> item.getString("number").toLowerCase(Locale.ENGLISH)).collect(Collectors.toList()));
        }
        return allRateColumns;
    }

    /**
     * Loads the accounts under parent ExchangeRate whose number starts with UserdefinedRate or
     * BOYUserdefinedRate, leaving out the two preset accounts with exactly those numbers; returns
     * null while modelId is unset.
     */
    private DynamicObject[] getUserdefinedrateAccount() {
        if (modelId == null) {
            return null;
        } else {
            QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
            List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
            QFilter notPresetf = new QFilter("number", "not in", notInNumber);
            QFilter numf = new QFilter("number", "like", "UserdefinedRate%").or(QFilter.of("number like ?", "BOYUserdefinedRate%"));
            QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
            return BusinessDataServiceHelper.load("bcm_accountmembertree", "id,name,number", new QFilter[] { filter1, notPresetf, numf, pnumf });
        }
    }

    /**
     * Builds a new bcm_exchagerate entity from the row context fields and the import data, stamps
     * the current user and time, and assigns the next eseq in the model, scene, year, period and
     * entity group.
     */
    private DynamicObject getDynamicObject(Map<String, Object> data) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        dynamicObject.set("model", this.modelId);
        dynamicObject.set("scene", this.sceneId);
        dynamicObject.set("fy", this.fyId);
        dynamicObject.set("period", this.periodId);
        dynamicObject.set("entity", this.entityId);
        dynamicObject.set("source", this.sourceId);
        dynamicObject.set("target", this.targetId);
        dynamicObject.set("beginyear", data.get("beginyear"));
        dynamicObject.set("boyaveragerate", data.get("boyaveragerate"));
        dynamicObject.set("boyuserdefinedrate", data.get("boyuserdefinedrate"));
        dynamicObject.set("periodend", data.get("periodend"));
        dynamicObject.set("average", data.get("average"));
        dynamicObject.set("userdefine", data.get("userdefine"));
        // Each rate is read back through getBigDecimal and rescaled to 15 decimals with HALF_UP.
        // Example: 6.1234567890123456 is stored as 6.123456789012346.
        dynamicObject.set("beginyear", dynamicObject.getBigDecimal("beginyear").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("boyaveragerate", dynamicObject.getBigDecimal("boyaveragerate").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("boyuserdefinedrate", dynamicObject.getBigDecimal("boyuserdefinedrate").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("periodend", dynamicObject.getBigDecimal("periodend").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("average", dynamicObject.getBigDecimal("average").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("userdefine", dynamicObject.getBigDecimal("userdefine").setScale(15, RoundingMode.HALF_UP));
        dynamicObject.set("precision", data.get("precision"));
        dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        dynamicObject.set("eseq", getNextEseq());
        dynamicObject.set("mutual", data.get("mutual"));
        return dynamicObject;
    }

    /**
     * Loads the rows of the same model, scene, year, period and entity sorted by eseq and returns
     * the last value plus one, or 0 for an empty group. Example: existing eseq values 0, 1 and 4
     * give 5.
     */
    private int getNextEseq() {
        QFilter[] filters = { new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)),
                new QFilter("scene", "=", ConvertUtil.convertStrToLong(sceneId)), new QFilter("fy", "=", ConvertUtil.convertStrToLong(fyId)),
                new QFilter("period", "=", ConvertUtil.convertStrToLong(periodId)), new QFilter("entity", "=", ConvertUtil.convertStrToLong(entityId)) };

        DynamicObject[] lastDynamicObjects = BusinessDataServiceHelper.load("bcm_exchagerate", "id,eseq", filters, "eseq");

        if (lastDynamicObjects != null && lastDynamicObjects.length > 0) {
            int eseq = (Integer) lastDynamicObjects[lastDynamicObjects.length - 1].get("eseq");
            return eseq + 1;
        }
        return 0;
    }

    /**
     * Builds the reverse rate. Its source is the process member numbered like the original target,
     * and its target is the currency member numbered like the original source. Each rate becomes
     * its reciprocal at the row's precision. mutual is true and fromid is the original id, which
     * is how invalidate, deleteMutualData and the import paths recognise derived rows.
     */
    private DynamicObject getMutualDynamicObject(DynamicObject dynamicObject) {
        DynamicObject mutualDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        mutualDynamicObject.set("model", dynamicObject.get("model"));
        mutualDynamicObject.set("scene", dynamicObject.get("scene"));
        mutualDynamicObject.set("fy", dynamicObject.get("fy"));
        mutualDynamicObject.set("period", dynamicObject.get("period"));
        mutualDynamicObject.set("entity", dynamicObject.get("entity"));
        DynamicObject sourceDynamicObject = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)),
                        new QFilter("number", "=", this.target.getString("number")) });
        mutualDynamicObject.set("source", sourceDynamicObject);
        DynamicObject targetDynamicObject = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId)),
                        new QFilter("number", "=", this.source.getString("number")) });
        mutualDynamicObject.set("target", targetDynamicObject);
        int precision = dynamicObject.getInt("precision");
        mutualDynamicObject.set("precision", precision);
        mutualDynamicObject.set("beginyear", getReciprocal(dynamicObject.getBigDecimal("beginyear"), precision));
        mutualDynamicObject.set("boyaveragerate", getReciprocal(dynamicObject.getBigDecimal("boyaveragerate"), precision));
        mutualDynamicObject.set("boyuserdefinedrate", getReciprocal(dynamicObject.getBigDecimal("boyuserdefinedrate"), precision));
        mutualDynamicObject.set("periodend", getReciprocal(dynamicObject.getBigDecimal("periodend"), precision));
        mutualDynamicObject.set("average", getReciprocal(dynamicObject.getBigDecimal("average"), precision));
        mutualDynamicObject.set("userdefine", getReciprocal(dynamicObject.getBigDecimal("userdefine"), precision));
        mutualDynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        mutualDynamicObject.set("modifytime", TimeServiceHelper.now());
        mutualDynamicObject.set("eseq", getNextEseq());
        mutualDynamicObject.set("mutual", true);
        mutualDynamicObject.set("fromid", dynamicObject.getLong("id"));
        return mutualDynamicObject;
    }

    /**
     * Returns 1/rate rounded HALF_UP to precision decimals, and zero at that scale when the rate
     * is zero instead of dividing. Example: rate 8 at precision 2 gives 0.125, rounded to 0.13;
     * rate 0 at precision 4 gives 0.0000.
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision) : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
    }

    @Override
    public String getBizEntityNumber() {
        return null;
    }

    @Override
    public String getBizAppId() {
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.parseLong(modelId), this.getBizEntityNumber());
        logInfo.setBizObjID("bcm_exchangerate_maintain");
        logService.addLog(logInfo);
    }
}
