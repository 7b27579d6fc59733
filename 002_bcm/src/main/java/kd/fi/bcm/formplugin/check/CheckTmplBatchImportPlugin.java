/*
 * Imports check-template rows of type bcm_checktmpl in batches: for each row, `save` calls
 * `validateBillData`. That method checks the model, scenario, code and name against existing
 * templates and the import mode, then `buildDynInfo` and `setEntryentity` fill the template and
 * its entry rows. Lookups resolve through per-import maps that `getModeId` fills the first time it
 * sees a model, so every member, dimension and catalog lookup depends on the model having been
 * resolved first for that row. `beforeSave` resets those maps and the in-file duplicate sets. All
 * rows that pass are saved together in one transaction at the end of `save`.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * Row results are collected as `BillResult` maps, and the `ApiResult` reports success only when
 * every row passed. Rows that pass are still saved when other rows fail.
 */
public class CheckTmplBatchImportPlugin extends BatchImportPlugin {

    private static final Log logger = LogFactory.getLog(CheckTmplBatchImportPlugin.class);

    /**
     * Entry fields are handled in this order. `detailscope` comes before `elimdetailscope`, so the
     * first `validateDetailscope` call for a row runs while only `detailscope` has been
     * null-checked; that is why `validateDetailscope` checks `elimdetailscope` for null itself.
     */
    private static final String[] staticFields = new String[]{"datasort", "multigaap", "changetype", "mycompany", "elim_changetype", "diffitem", "detailscope", "elimdetailscope"};

    //要求多选范围必须配置必填维度
    private static Set<String> fieldmappeds = new HashSet<>(Arrays.asList("dim1", "dim2", "dim3", "dim4",
            "dim5", "dim6"));

    /**
     * Accepted `diffmode` values; any other non-empty value is rejected as an unknown handling
     * mode.
     */
    private static Set<String> diffModes = new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));

    //审计线索范围
    private static Set<String> atScops = new HashSet<>(Arrays.asList("10", "90"));

    /**
     * Maps an entry of the comma-separated check configuration to its stored code: Account and
     * AuditTrail map directly, while custom dimensions go through their `fieldmapped` value. For
     * example, a dimension mapped to dim2 becomes "2".
     */
    private static final  Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("Account", "0")
            .put("dim1", "1")
            .put("dim2", "2")
            .put("dim3", "3")
            .put("dim4", "4")
            .put("dim5", "5")
            .put("dim6", "6")
            .put("AuditTrail", "7")
            .build();

    //以体系和编码作为唯一校验的key值
    private static final String NUMBER = "model,number";

    /**
     * Returned by `getBatchImportSize`, so the framework hands rows to `save` in groups of at most
     * this many.
     */
    public static final int BATCH_SIZE = 1000;

    private static final String CACHE_TEMPLATECATALOG_MAP = "templatecatalog_map";
    private static final String CACHE_MODEL_MAP = "model_map";
    private static final String CACHE_DIM_MAP = "dim_map";
    private static final String CACHE_MEMBER_MAP = "member_map";
    private static final String CACHE_PROPERTYMEMBER_MAP = "propertymember_map";
    /**
     * Holds five maps keyed by the CACHE_* constants, created by `initCache`. `getCache` returns
     * null for a key that `initCache` has not yet stored, so `beforeSave` must run before any
     * lookup.
     */
    private Map<String, Object> cache = new HashMap<>(16);


    /**
     * Stores or replaces a cache entry; most callers put back the same map they read, which leaves
     * the content unchanged.
     */
    public <T> void addCache(String key, T v) {
        cache.put(key, v);
    }


    /**
     * Unchecked cast: the caller must ask for the exact type that was stored under the key, or a
     * ClassCastException surfaces at the use site.
     */
    public <T> T getCache(String key) {
        return (T) cache.get(key);
    }

    /**
     * Creates empty maps for model ids, catalog ids, dimension lists, member maps and
     * custom-property-value member maps. The member maps are nested as model id string, then
     * dimension number, then member number.
     */
    private void initCache() {
        addCache(CACHE_MODEL_MAP, new HashMap<String, Long>(16));
        addCache(CACHE_TEMPLATECATALOG_MAP, new HashMap<String, Long>(16));
        addCache(CACHE_DIM_MAP, new HashMap<String, DynamicObjectCollection>(16));
        Map<String, Map<String, DynamicObject>> memberModelMap = new HashMap<>(16);
        addCache(CACHE_MEMBER_MAP, memberModelMap);
        Map<String, Map<String, DynamicObject>> proMembModelMap = new HashMap<>(16);
        addCache(CACHE_PROPERTYMEMBER_MAP, proMembModelMap);

    }

    /**
     * Trimmed template names already accepted by `buildDynInfo` since the last `beforeSave`; a
     * second row with the same name is rejected even though neither row is saved yet.
     */
    private Set<String> existNameSet = new HashSet<>(16);

    /**
     * Template codes already accepted since the last `beforeSave`, used the same way as the name
     * set to catch duplicates inside the imported file.
     */
    private Set<String> existNumberSet = new HashSet<>(16);

    /**
     * Batch size for the forced batching enabled below.
     */
    @Override
    protected int getBatchImportSize() {
        return BATCH_SIZE;
    }

    /**
     * Forces batched import so that `save` receives row groups of at most `BATCH_SIZE`.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Composite key of model and code, matching the uniqueness rule that `getUniqueFilters`
     * queries with.
     */
    public String getDefaultKeyFields() {
        return NUMBER;
    }

    /**
     * Runs before `save`. It rebuilds the lookup caches and clears both duplicate sets, so cached
     * data and in-file duplicate detection cover only rows since this call.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initCache();
        existNameSet = new HashSet<>(16);
        existNumberSet = new HashSet<>(16);
    }

    /**
     * Validates each row, reports each one at a zero-based index within this call, and collects
     * built templates in `needSaveData`. Templates are persisted only after the whole loop.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        final ImportOperateType importType = ImportHelper.getImportType(ctx);
        final List<Map<String, Object>> datas = new ArrayList<>(16);
        // Running AND of every row's outcome; a single failed row makes the overall result
        // unsuccessful.
        Boolean b = Boolean.TRUE;
        List<DynamicObject> needSaveData = new ArrayList<>(16);
        BillResult item = new BillResult();
        int dataIndex = 0;
        // A row only reaches `needSaveData` when validation and building both succeed, so `res.p1`
        // and inclusion in the save list agree.
        for (ImportBillData rowdata : rowdatas) {
            Pair<Boolean, String> res = validateBillData(rowdata, importType, needSaveData);
            b = b && res.p1;
            item.setData(rowdata.getData());
            item.setIndex(dataIndex++);
            item.setSucess(res.p1);
            item.setMessage(res.p2);
            datas.add(item.toMap());
        }
        // Skips opening a transaction when no row passed validation.
        if(needSaveData.size() > 0){
            // All collected templates are saved in one call inside one transaction, so a failure
            // while saving discards every row of this call, not just the faulty one.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[]{}));
                } catch (Exception e) {
                    // Marks the transaction for rollback before rethrowing, so the
                    // try-with-resources close does not commit the partial save.
                    tx.markRollback();
                    throw e;
                }
            }
        }
        // `setSuccess` carries the combined flag, while per-row messages travel in `datas` for the
        // import log.
        final ApiResult result = new ApiResult();
        result.setSuccess(b);
        result.setData(datas);
        return result;
    }

    /**
     * Checks run in a fixed order and the first failure returns that row's message: model,
     * scenario, non-empty code of at most 30 characters, then non-empty name of at most 50
     * characters. The import mode then decides whether to create a template or load the existing
     * one with the same code. Field filling and entry validation are delegated to `buildDynInfo`,
     * and the object is queued only if that succeeds.
     */
    private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType, List<DynamicObject> needSaveData) {
        JSONObject data = rowdata.getData();
        JSONObject modelJson = (JSONObject) data.get("model");
        Pair<Boolean, String> buildRes;
        // Model must be resolved first, because `getModeId` is what loads the dimension, member
        // and catalog caches every later lookup uses.
        if (modelJson != null && !modelJson.isEmpty()) {
            // Looks up the model by its `shownumber`; null means that number is absent or no model
            // has it.
            Long modelId = getModeId(modelJson);
            if (modelId == null) {
                String msg = ResManager.loadKDString("系统中不存在导入的体系编码。","CheckTmplBatchImportPlugin_1", "fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            }
            // The scenario is resolved only from the member cache of this model, so a scenario
            // code that exists elsewhere still fails here.
            JSONObject scenJson = (JSONObject) data.get("scenario");
            if (scenJson != null && !scenJson.isEmpty()) {
                DynamicObject scene = getMemberByNumCache(modelId, "Scenario",
                        scenJson.getString("number"),false);
                if (scene == null) {
                    String msg = ResManager.loadKDString("系统中不存在导入的情景编码。","CheckTmplBatchImportPlugin_3", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                Long scenId = scene.getLong("id");

                if (StringUtils.isEmpty(data.getString("number"))) {
                    String msg = ResManager.loadKDString("模板编码不能为空。","CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                // Length limit of 30 characters on the raw code; for example a 31-character code
                // is rejected before any query is made.
                if(data.getString("number").length()>30){
                    String msg = ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]","CheckTmplBatchImportPlugin_33", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                // The name may arrive as a locale map or as plain text; both become one trimmed
                // string, the same way `buildDynInfo` and `getUniqueFilters` do it.
                Object name = data.get("name");
                String nameStr ="";
                if (name == null) {
                    String msg = ResManager.loadKDString("模板名称不能为空。","CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                // A map is converted through `LocaleString.fromMap`, and its string form is what
                // gets length-checked and stored.
                if ( name instanceof Map){
                    nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
                }else {
                    nameStr = name.toString().trim();
                }

                // The 50-character limit is checked on the trimmed text, and the empty check
                // follows, so a name made only of spaces ends up empty and is rejected.
                if(nameStr.length()>50) {
                    String msg = ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]","CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                if (nameStr.length() == 0 ) {
                    String msg = ResManager.loadKDString("模板名称不能为空。","CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin");
                    return Pair.onePair(Boolean.FALSE, msg);
                }

                // Two lookups restricted to the same model: one by trimmed name, one by code.
                // Their ids decide below whether the row is a clash, an update or a new record.
                DynamicObject sameNameTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                        getUniqueFilters(data, modelId, "name"));
                DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                        getUniqueFilters(data, modelId, "number"));

                DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");
                // NEW mode: the code and then the name must both be unused in this model; only a
                // fresh object gets `createtime`.
                if (ImportOperateType.NEW == importType) {
                    if (sameNumTmpl != null) {
                        String msg = ResManager.loadKDString("导入的模板编码已存在，新增数据失败。","CheckTmplBatchImportPlugin_4", "fi-bcm-formplugin");
                        return Pair.onePair(Boolean.FALSE, msg);
                    } else if (sameNameTmpl != null) {
                        String msg = ResManager.loadKDString("导入的模板名称已存在，新增数据失败。","CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin");
                        return Pair.onePair(Boolean.FALSE, msg);
                    }

                    newTmpl.set("createtime", TimeServiceHelper.now());
                } else if (ImportOperateType.OVERRIDE == importType) {
                    // OVERRIDE mode requires an existing template with this code. The name may
                    // exist only on that same template, otherwise another template already owns
                    // it.
                    if (sameNumTmpl == null) {
                        String msg = ResManager.loadKDString("导入的模板编码不存在，更新数据失败。","CheckTmplBatchImportPlugin_48", "fi-bcm-formplugin");
                        return Pair.onePair(Boolean.FALSE, msg);
                    } else if (sameNameTmpl != null) {
                        if (sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                            String msg = ResManager.loadKDString("导入的模板名称已存在，更新数据失败。","CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin");
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                    }
                    // Replaces the fresh object with the stored template, so `buildDynInfo`
                    // overwrites its fields and keeps its original `createtime`.
                    newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
                } else if (ImportOperateType.OVERRIDENEW == importType) {
                    // OVERRIDENEW mode: an existing code means update (after the same name-owner
                    // check as OVERRIDE); an unused code means insert, unless another template
                    // already has the name. Any other import type leaves the fresh object without
                    // `createtime`.
                    if (sameNumTmpl != null) {
                        // number校验通过，name也相同视为同一条数据进行更新
                        if (sameNameTmpl != null) {
                            if (sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                                String msg = ResManager.loadKDString("导入的模板名称已存在，更新数据失败。","CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin");
                                return Pair.onePair(Boolean.FALSE, msg);
                            }
                        }
                        // Loads the full existing template so its entry collection can be cleared
                        // and rebuilt by `setEntryentity`.
                        newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
                    } else if (sameNameTmpl != null) {
                        String msg = ResManager.loadKDString("导入的模板名称已存在，新增数据失败。","CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin");
                        return Pair.onePair(Boolean.FALSE, msg);
                    } else {
                        newTmpl.set("createtime", TimeServiceHelper.now());
                    }
                }

                // Default success, replaced by whatever `buildDynInfo` returns or by the failure
                // set in a catch below.
                buildRes = Pair.onePair(Boolean.TRUE, "");
                // Entry validation reports bad signs, scopes and members by throwing
                // `KDBizException`, so those are turned into a row failure here instead of
                // stopping the whole batch.
                try {
                    buildRes = buildDynInfo(data, newTmpl, modelId, scenId);
                } catch (KDBizException kdBizException) {
                    buildRes = Pair.onePair(Boolean.FALSE, kdBizException.getMessage());
                } catch (Exception exception) {
                    // Unexpected exceptions, such as a `NumberFormatException` from a non-numeric
                    // scope or a cast failure on malformed JSON, become a formatted failure
                    // message, and their cause is logged.
                    buildRes = Pair.onePair(Boolean.FALSE, String.format(ResManager.loadKDString("导入失败：%s","CheckTmplBatchImportPlugin_6", "fi-bcm-formplugin"), exception));
                    logger.error(exception.getCause());
                }

                // Only fully built templates are queued, and `save` persists them together.
                if (buildRes.p1) {
                    // 保存至dynObjList，最后统一save
                    needSaveData.add(newTmpl);
                }
            } else {
                String msg = ResManager.loadKDString("情景不能为空。","CheckTmplBatchImportPlugin_2", "fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            }
        } else {
            String msg = ResManager.loadKDString("体系不能为空。","CheckTmplBatchImportPlugin_0", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }
        return buildRes;
    }

    /**
     * Fills the template header in order, stopping at the first invalid field: model, name and
     * code (rejecting in-file duplicates), scenario, required catalog, optional periods,
     * `issingledc`, `diffmode`, optional check configuration, `balance`, `islinkage`, description,
     * `isenable` and audit fields. It then hands off to `setEntryentity` and returns that result.
     */
    private Pair<Boolean, String> buildDynInfo(JSONObject data, DynamicObject dyn, Long modelId, Long scenId) {

        dyn.set("model", modelId);

        // Same name normalization as `validateBillData`; `name` is known to be non-null here
        // because that method already returned on null.
        Object name  = data.get("name");
        String nameStr = "";

        if ( name instanceof Map){
            nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
        }else{
            nameStr = name.toString().trim();
        }

        // In-file duplicate checks on name and then code. The `%S` conversion prints the value in
        // upper case inside the message.
        if(existNameSet.contains(nameStr)){
            String msg = String.format(ResManager.loadKDString("导入文件里模板名称 %S 重复。","CheckTmplBatchImportPlugin_42", "fi-bcm-formplugin"), nameStr);
            return Pair.onePair(Boolean.FALSE, msg);
        }

        if(existNumberSet.contains(data.getString("number"))){
            String msg = String.format(ResManager.loadKDString("导入文件里模板编码 %S 重复。","CheckTmplBatchImportPlugin_43", "fi-bcm-formplugin"), data.getString("number"));
            return Pair.onePair(Boolean.FALSE, msg);
        }

        // The code is stored exactly as read from the row, without trimming; only the name is
        // trimmed.
        dyn.set("name", nameStr);

        dyn.set("number", data.get("number"));

        // Name and code are recorded as soon as both pass the duplicate check, so a later row
        // reusing them is rejected even if this row fails a later check below.
        existNameSet.add(nameStr);
        existNumberSet.add(data.getString("number"));

        dyn.set("scenario", scenId);
        // 模板分类
        if (data.get("templatecatalog") != null) {
            // Catalog ids are cached under model id concatenated with the catalog code. For
            // example, model 12 and catalog "A1" use key "12A1".
            Long templatecatalogId = getEntityIdByNum((JSONObject) data.get("templatecatalog"), modelId, CACHE_TEMPLATECATALOG_MAP);
            if (templatecatalogId == null) {
                String msg = ResManager.loadKDString("模板分类编码不存在。","CheckTmplBatchImportPlugin_8", "fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            }
            dyn.set("templatecatalog", templatecatalogId);
        } else {
            String msg = ResManager.loadKDString("模板分类不能为空。","CheckTmplBatchImportPlugin_7", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        // Periods are optional; `setPeriod` silently drops period codes not found in the cache.
        if (data.get("period") != null) {
            setPeriod(dyn, (JSONObject) data.get("period"), modelId);
        }

        // `issingledc` must be exactly "0" or "1"; an empty value gets a different message than an
        // unknown one.
        if (StringUtils.isEmpty(data.getString("issingledc"))) {
            String msg = ResManager.loadKDString("差额算法不能为空。","CheckTmplBatchImportPlugin_32", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (!"0".equals(data.getString("issingledc")) && !"1".equals(data.getString("issingledc"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的差额算法。","CheckTmplBatchImportPlugin_35", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        dyn.set("issingledc", data.get("issingledc"));

        // `diffmode` must be one of "1" to "7", as listed in `diffModes`.
        if (StringUtils.isEmpty(data.getString("diffmode"))) {
            String msg = ResManager.loadKDString("差异处理方式不能为空。","CheckTmplBatchImportPlugin_29", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (!diffModes.contains(data.getString("diffmode"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的差异处理方式。","CheckTmplBatchImportPlugin_36", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        dyn.set("diffmode", data.get("diffmode"));

        // The 30-character limit applies to the whole comma-joined text, not to each entry, before
        // `getCheckConfig` converts the entries.
        if (data.get("checkconfignumber") != null) {
            if(data.get("checkconfignumber").toString().length()>30){
                String msg = ResManager.loadKDString("字段“对账配置”输入长度超出限定范围[0,30]","CheckTmplBatchImportPlugin_41", "fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);

            }
            // Entries are split on commas; empty pieces from a doubled comma are skipped inside
            // `getCheckConfig`.
            getCheckConfig(dyn, data.get("checkconfignumber").toString().split(","), modelId);
        }

        // `balance` is only checked for presence; any non-empty value is stored as is.
        if (StringUtils.isEmpty(data.getString("balance"))) {
            String msg = ResManager.loadKDString("对账模式不能为空。","CheckTmplBatchImportPlugin_30", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        dyn.set("balance", data.get("balance"));

        // `islinkage` accepts only "0", "1" or "2".
        if (StringUtils.isEmpty(data.getString("islinkage"))) {
            String msg = ResManager.loadKDString("是否联动不能为空。","CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (!"0".equals(data.getString("islinkage")) &&
                !"1".equals(data.getString("islinkage")) &&
                !"2".equals(data.getString("islinkage"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的联动方式。","CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        dyn.set("islinkage", data.get("islinkage"));

        // Only the zh_CN text of the description map is kept. A missing description or zh_CN text becomes "".
        String description = null == data.get("description") ? "" : (String) ((Map) data.get("description")).get("zh_CN");
        if (description == null) {
            description = "";
        }
        // Limit of 500 characters applied to the zh_CN text chosen above.
        if(description.length()>500){
            String msg = ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,500]","CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }
        // `isenable` must be "1" or "0"; a missing value fails here as well, since null matches
        // neither.
        String isenable = data.getString("isenable");
        if(! ("1".equals(isenable) || "0".equals(isenable))){
            String msg = ResManager.loadKDString("字段“是否启用”请填写“启用”或“禁用”。","CheckTmplBatchImportPlugin_47", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        dyn.set("isenable", isenable);

        dyn.set("description", description);

        // Creating org and modifier come from the current request context, and these are set on
        // every row, including updated templates.
        dyn.set("createorg", RequestContext.get().getOrgId());

        dyn.set("modifier", RequestContext.get().getUserId());
        // Header fields are complete here; the template is valid only if its entry rows also pass
        // `setEntryentity`.
        dyn.set("modifytime", TimeServiceHelper.now());
        // entryentity

        return setEntryentity(data, dyn, modelId, scenId);

    }

    /**
     * Rebuilds the entry rows from the JSON array. Each row's fields are resolved in
     * `staticFields` order, and each row's `detailscope`/`elimdetailscope` become sub-rows after
     * `validateDetailscope` passes. Finally, the diff-item flags across all rows are checked: at
     * least one diff item, at least one non-diff item, and at most two diff items.
     */
    private Pair<Boolean, String> setEntryentity(JSONObject data, DynamicObject dyn, Long modelId, Long scenId) {
        Pair<Boolean, String> buildRes;
        // Existing entries are cleared first, so an updated template ends up with exactly the
        // imported rows and no leftovers.
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        entryentity.clear();

        // An absent or empty entry array fails the whole template.
        if (data.containsKey("entryentity") && !((JSONArray) data.get("entryentity")).isEmpty()) {
            JSONArray entryentityJsonArr = (JSONArray) data.get("entryentity");

            // Each JSON element is cast to `JSONObject`; any other element type throws, which
            // `validateBillData` reports as an import failure.
            for (Object rowObject : entryentityJsonArr) {
                final JSONObject rowJSONObject = (JSONObject) rowObject;
                final DynamicObject newEntryObj = entryentity.addNew();
                // A field whose dimension does not exist in the model matches no branch and is
                // skipped, so for such a model datasort, multigaap and change type are neither
                // required nor stored.
                for (String field : staticFields) {
                    Object fieldValue = rowJSONObject.get(field);
                    // When the model has the data-sort dimension, a member is required and must
                    // resolve in the member cache; the stored value is the member id.
                    if (field.equals("datasort") &&
                            isExistDimension(modelId, DimTypesEnum.DATASORT.getNumber())) {
                        if (fieldValue == null ) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s","CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin"), DimTypesEnum.DATASORT.getName());
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        // The value is expected to be a JSON object with a `number` key, which is
                        // looked up as a member of that dimension.
                        DynamicObject datasortObj = getMemberByNumCache(modelId, DimTypesEnum.DATASORT.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (datasortObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在","CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin"), DimTypesEnum.DATASORT.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        newEntryObj.set(field, datasortObj.getLong("id"));
                    } else if (field.equals("multigaap") &&
                            isExistDimension(modelId, DimTypesEnum.MULTIGAAP.getNumber())) {
                        if (fieldValue == null ) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s","CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin"), DimTypesEnum.MULTIGAAP.getName());
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        DynamicObject multigaapObj = getMemberByNumCache(modelId, DimTypesEnum.MULTIGAAP.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (multigaapObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在","CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin"), DimTypesEnum.MULTIGAAP.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        newEntryObj.set(field, multigaapObj.getLong("id"));
                    } else if (field.equals("mycompany") &&
                            isExistDimension(modelId, DimTypesEnum.MYCOMPANY.getNumber())) {
                        // `mycompany` is optional: a missing value, or a code that does not
                        // resolve, is simply not stored and causes no error.
                        if (fieldValue != null) {
                            DynamicObject mycompangObj = getMemberByNumCache(modelId, DimTypesEnum.MYCOMPANY.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                            if (mycompangObj != null) {
                                newEntryObj.set(field, mycompangObj.getLong("id"));
                            }
                        }
                    } else if ((field.equals("changetype") || field.equals("elim_changetype")) &&
                            isExistDimension(modelId, DimTypesEnum.CHANGETYPE.getNumber())) {
                        // `changetype` and `elim_changetype` share this branch and both resolve
                        // against the change-type dimension, so both are required when that
                        // dimension exists.
                        if (fieldValue == null ) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s","CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin"), DimTypesEnum.CHANGETYPE.getName());
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        DynamicObject changeTypeObj = getMemberByNumCache(modelId, DimTypesEnum.CHANGETYPE.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (changeTypeObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在","CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin"), DimTypesEnum.CHANGETYPE.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        newEntryObj.set(field, changeTypeObj.getLong("id"));
                    } else if (field.equals("diffitem")) {
                        // `diffitem` is required and must be a JSON boolean; the cast fails for
                        // other types, such as a string.
                        if (fieldValue == null ) {
                            String msg = ResManager.loadKDString("差额项不能为空。","CheckTmplBatchImportPlugin_45", "fi-bcm-formplugin");
                            return Pair.onePair(Boolean.FALSE, msg);
                        }
                        // The diff-item flag is read again later from `rowJSONObject` by
                        // `validateDetailscope` and from the entries for the count checks.
                        newEntryObj.set(field, (Boolean) fieldValue);

                    } else if (field.equals("detailscope") || field.equals("elimdetailscope")) {
                        // Handles both scope fields; a missing array gives a message naming the
                        // check scope or the elimination scope, depending on the field.
                        if (fieldValue == null ) {
                            String msg = ResManager.loadKDString("请填写单据体对账多选范围","CheckTmplBatchImportPlugin_13", "fi-bcm-formplugin");
                            String msg2 = ResManager.loadKDString("请填写单据体抵销多选范围","CheckTmplBatchImportPlugin_14", "fi-bcm-formplugin");

                            return Pair.onePair(Boolean.FALSE, field.equals("detailscope") ? msg : msg2);
                        }

                        // Dimension list of this model, loaded by `cacheModeInfo`, is indexed by
                        // number, keeping the first row if two dimensions share a number.
                        Map<String, DynamicObjectCollection> dimCache = getCache(CACHE_DIM_MAP);
                        DynamicObjectCollection dims = dimCache.get(modelId.toString());

                        // Both sub-collections are fetched so each scope item goes to its own
                        // collection below.
                        Map<String, DynamicObject> dimMap = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), v -> v, (o1, o2) -> o1));
                        DynamicObjectCollection details = newEntryObj.getDynamicObjectCollection("detailscope");
                        DynamicObjectCollection elimdetails = newEntryObj.getDynamicObjectCollection("elimdetailscope");

                        // Validation covers both scope arrays of the row and runs on each of the
                        // two scope fields, that is twice per row, with the same result both
                        // times.
                        Pair<Boolean, String> r = validateDetailscope(modelId, rowJSONObject, dimMap);
                        if (!r.p1) {
                            return r;
                        }

                        // Each scope item becomes a sub-row; an unknown dimension, a bad sign or
                        // an unresolved member throws `KDBizException` out of
                        // `createDetailScopeEntry`.
                        for (Object item : (JSONArray) fieldValue) {
                            if (field.equals("detailscope")) {
                                createDetailScopeEntry(details, item, modelId, "", dimMap);
                            } else {
                                createDetailScopeEntry(elimdetails, item, modelId, "elim", dimMap);
                            }
                        }

                    }
                }
            }

            // Counts entries flagged as diff item. For example, three rows flagged true, false and
            // true pass, while rows flagged true, true and true fail on the second check.
            List<DynamicObject> diffitems = entryentity.stream().filter(e -> e.getBoolean("diffitem")).collect(Collectors.toList());

            // The three rules are checked in order: no diff item, then no regular item, then more
            // than two diff items.
            if (diffitems.isEmpty()) {
                String msg = ResManager.loadKDString("模板缺少“差额项”。","CheckTmplBatchImportPlugin_15", "fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (entryentity.stream().allMatch(e -> e.getBoolean("diffitem"))) {
                String msg = ResManager.loadKDString("模板缺少非“差额项”。","CheckTmplBatchImportPlugin_16","fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (diffitems.size() > 2){
                String msg = ResManager.loadKDString("“差额项”最多导入2项。","CheckTmplBatchImportPlugin_17","fi-bcm-formplugin");
                return Pair.onePair(Boolean.FALSE, msg);
            }
            buildRes = Pair.onePair(Boolean.TRUE, "");
        } else {
            String msg = ResManager.loadKDString("请填写完整单据体信息。","CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }
        return buildRes;
    }

    /**
     * Checks one entry row's two scope arrays dimension by dimension, always requiring each
     * dimension on both sides. Account members are filtered to storage-type, leaf, offset-enabled
     * members, and the elimination side must resolve to either a single member or as many members
     * as the check side. AuditTrail, when the model has it, must resolve to leaf elimination
     * members under the same count rule. InterCompany follows the count rule, and dimensions
     * mapped to dim1–dim6 must only be present.
     */
    private Pair<Boolean, String> validateDetailscope(Long modelId, JSONObject rowJSONObject, Map<String, DynamicObject> dimMap) {
        Boolean isDiffitem = rowJSONObject.getBoolean("diffitem");
        JSONArray detailscope = rowJSONObject.getJSONArray("detailscope");
        JSONArray elimdetailscope = rowJSONObject.getJSONArray("elimdetailscope");
        // Missing `elimdetailscope` is caught here because `setEntryentity` checks the elimination
        // field only after this method has run for `detailscope`.
        if (elimdetailscope == null) {
            String msg = ResManager.loadKDString("请填写单据体抵销多选范围","CheckTmplBatchImportPlugin_14", "fi-bcm-formplugin");
            return Pair.onePair(Boolean.FALSE, msg);
        }
        // Selects the scope items whose dimension number is the Account number; check items are
        // keyed by `dimension` and elimination items by `elimdimension`.
        List<Object> accountDetailscope = detailscope.stream().filter(o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
        List<Object> accountElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

        if (accountDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。","CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (accountElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。","CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        }
        // Expands the Account scope items into concrete members through `convertToMember`, which
        // throws on a bad sign or scope and can produce duplicates across overlapping items.
        List<DynamicObject> accountMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountDetailscope, "");
        List<DynamicObject> accountElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountElimDetailscope, "elim");
        // Only stored, leaf members with the offset flag count. `isaccountoffset` is available
        // because `getSysDimensionMember` selects it for the Account dimension only.
        Set<DynamicObject> filteredAccountMem = accountMembers.stream().filter(e -> StorageTypeEnum.STORAGE.getOIndex().equals(e.getString("storagetype")))
                .filter(e -> e.getBoolean("isleaf"))
                .filter(e -> e.getBoolean("accountpart.isaccountoffset")).collect(Collectors.toSet());
        Set<DynamicObject> filteredAccountElimMem = accountElimMembers.stream().filter(e -> StorageTypeEnum.STORAGE.getOIndex().equals(e.getString("storagetype")))
                .filter(e -> e.getBoolean("isleaf"))
                .filter(e -> e.getBoolean("accountpart.isaccountoffset")).collect(Collectors.toSet());
        // After filtering, both sides must be non-empty. The elimination side must hold one member
        // or as many as the check side; for example, 3 check members pass with 1 or 3 elimination
        // members but not with 2. For a diff item, each side must resolve to exactly one member.
        if (filteredAccountMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的存储类明细成员。", "CheckTmplBatchImportPlugin_20", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (filteredAccountElimMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的存储类明细成员。","CheckTmplBatchImportPlugin_21", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (filteredAccountElimMem.size() != 1 && filteredAccountMem.size() != filteredAccountElimMem.size()) {
            String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员","CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getName(), DimTypesEnum.ACCOUNT.getName(), ResManager.loadKDString("明细","CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (isDiffitem && (filteredAccountMem.size() > 1 || filteredAccountElimMem.size() > 1)) {
            String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。","CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin"), DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(Boolean.FALSE, msg);
        }

        // Audit-trail rules apply only when the model has that dimension; otherwise audit-trail
        // scope items are neither required nor expanded here.
        if (isExistDimension(modelId, DimTypesEnum.AUDITTRIAL.getNumber())) {

            // AuditTrail must appear on both sides; `convertToMember` additionally restricts its
            // scope values to "10" or "90".
            List<Object> auditTrailDetailscope = detailscope.stream().filter(o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
            List<Object> auditTrailElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

            if (auditTrailDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。","CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (auditTrailElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。","CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(Boolean.FALSE, msg);
            }

            // Unlike Account, audit-trail members are not filtered by storage type, but every
            // elimination member must be a leaf.
            List<DynamicObject> auditTrailMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailDetailscope, "");
            List<DynamicObject> auditTrailElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailElimDetailscope, "elim");

            // The count rule uses the unfiltered lists, and for a diff item only the elimination
            // side is limited to one member.
            if (auditTrailElimMembers.stream().anyMatch(e -> !e.getBoolean("isleaf"))) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围审计线索维度只能填写明细成员","CheckTmplBatchImportPlugin_25", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (auditTrailMembers.size() != auditTrailElimMembers.size() && auditTrailElimMembers.size() != 1) {
                String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员", "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getName(), DimTypesEnum.AUDITTRIAL.getName(), ResManager.loadKDString("明细", "CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (isDiffitem && auditTrailElimMembers.size() > 1) {
                String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。","CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin"), DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(Boolean.FALSE, msg);
            }
        }

        // InterCompany must appear on both sides; there is no leaf or storage filter, only the
        // same count rule.
        List<Object> icDetailscope = detailscope.stream().filter(o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
        List<Object> icElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

        if (icDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。","CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin"), DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        } else if (icElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。","CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin"), DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(Boolean.FALSE, msg);
        }

        // Counts are of expanded members, so one scope item with a wide range on the check side
        // can still match a single elimination member.
        List<DynamicObject> icMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.INTERCOMPANY.getNumber()), icDetailscope, "");
        List<DynamicObject> icElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.INTERCOMPANY.getNumber()), icElimDetailscope, "elim");

        // Example: 4 check members pass with 4 or 1 elimination members, but fail with 2.
        if (icMembers.size() != icElimMembers.size() && icElimMembers.size() != 1) {
            String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员", "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin"), DimTypesEnum.INTERCOMPANY.getName(), DimTypesEnum.INTERCOMPANY.getName(), DimTypesEnum.INTERCOMPANY.getName(), "");
            return Pair.onePair(Boolean.FALSE, msg);
        }

        // Collects the numbers of dimensions mapped to dim1–dim6; each must have at least one item
        // in both scope arrays, but their members are not expanded or counted here.
        Set<String> cusdimNumbers = dimMap.values().stream().filter(dim -> fieldmappeds.contains(dim.getString("fieldmapped"))).map(dim -> dim.getString("number")).collect(Collectors.toSet());
        for (String cusDimNum : cusdimNumbers) {
            List<Object> custDimDetailscope = detailscope.stream().filter(o -> cusDimNum.equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
            List<Object> custDimElimDetailscope = elimdetailscope.stream().filter(o -> cusDimNum.equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());
            if (custDimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。","CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin"), cusDimNum);
                return Pair.onePair(Boolean.FALSE, msg);
            } else if (custDimElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。","CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin"), cusDimNum);
                return Pair.onePair(Boolean.FALSE, msg);
            }
        }
        return Pair.onePair(Boolean.TRUE, "");
    }

    /**
     * Expands scope items into member objects. For each item it reads the scope and the
     * `@@`-separated sign, resolves the member (falling back to custom property values), and
     * enumerates the range through `MembRangeItem`. Only enumerated numbers that resolve in the
     * regular member cache are kept. The `elim` prefix selects the key names, for example
     * `elimscope` and `elimsign`.
     */
    private List<DynamicObject> convertToMember(Long modelId, DynamicObject dim, List<Object> detailItems, String elim) {
        List<DynamicObject> result = new ArrayList<>(16);
        Set<String> memberNums = new HashSet<>(16);
        for (Object item : detailItems) {
            //审计线索维度只允许指定的成员范围
            String dimNum = (String) ((Map) ((Map) item).get(elim + "dimension")).get("number");

            // Becomes true only when the member was found among custom property values, which
            // changes how `MembRangeItem` interprets the id.
            boolean isCust = false;

            // Scope is kept as a string for the audit-trail check and then parsed as an integer
            // for the range, so a non-numeric value throws.
            String scope = (String) ((Map) item).get(elim + "scope");

            // For the audit-trail dimension, only scope values "10" and "90" are accepted; any
            // other dimension accepts any numeric scope.
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) && !atScops.contains(scope)) {
                throw new KDBizException(ResManager.loadKDString("审计线索的成员范围只能选10或90。", "CheckTmplBatchImportPlugin_46", "fi-bcm-formplugin"));
            }

            // The sign text must split on "@@" into at least two parts; the part after the first
            // "@@" is the member code, and the part before is checked for the elimination side.
            String[] Signs = ((Map) item).get(elim + "sign").toString().split("@@");

            // For example, text without "@@" yields one part and fails here with the raw value in
            // the message.
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) item).get(elim + "sign")));
            }

            String signum = Signs[1];
            // Elimination signs must have a first part that starts with "elim"; check-side signs
            // have no prefix rule.
            if ("elim".equals(elim) && !Signs[0].startsWith(elim)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) item).get(elim + "sign")));
            }

            // Regular members are tried first; the dimension passed in, not the number read from
            // the item, decides which member map is searched.
            DynamicObject member = getMemberByNumCache(modelId, dim.getString("number"), signum, false);
            // 兼容自定义属性值成员
            if (member == null) {
                // Fallback for codes carrying a prefix and ":": only the text between the first
                // and second ":" is kept, so "P:V1" becomes "V1" and is then searched among custom
                // property values.
                signum = signum.contains(":") ? signum.split(":")[1] : signum;
                member = getMemberByNumCache(modelId, dim.getString("number"), signum, true);
                isCust = true;
            }
            // Neither lookup found the member, so the item is reported with its raw sign text.
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            // Reused per item: clearing it ensures each item's expansion starts empty, while
            // `result` keeps accumulating across items.
            memberNums.clear();
            // Enumerates the members that the scope selects relative to the resolved member and
            // collects their numbers; this relies on the dimension's member entity name from the
            // dimension cache.
            new MembRangeItem(dim.getString("membermodel"), member.getLong("id"), signum, Integer.parseInt(scope), isCust, modelId).matchItems(e -> memberNums.add(e.getNumber()));

            // Each enumerated number is mapped back to a cached member; numbers not in the regular
            // cache, including copies skipped by `getSysDimensionMember`, are dropped silently.
            for (String memNum : memberNums) {
                DynamicObject dy = getMemberByNumCache(modelId, dim.getString("number"), memNum, false);
                if (dy != null) {
                    result.add(dy);
                }
            }
        }

        return result;

    }

    /**
     * Adds one scope sub-row to `details`. It stores the scope, the sign prefix, the resolved
     * member id and a dimension reference holding only the id. An unknown dimension, a malformed
     * sign or an unresolved member throws `KDBizException`, which `validateBillData` turns into
     * the row's message.
     */
    private void createDetailScopeEntry(DynamicObjectCollection details, Object json, Long modelId, String elim, Map<String, DynamicObject> dimMap) {
        String dimNum = (String) ((Map) ((Map) json).get(elim + "dimension")).get("number");
        // The dimension is looked up by number in the model's dimension map built by
        // `setEntryentity`.
        DynamicObject dimension = dimMap.get(dimNum);

        // A dimension number not in this model throws an error showing the sign text, not the
        // dimension.
        if (dimension != null) {
            DynamicObject newEntryDetailObj = details.addNew();
            newEntryDetailObj.set(elim + "scope", ((Map) json).get(elim + "scope"));
            // 写入对账成员和明细成员
            String[] Signs = ((Map) json).get(elim + "sign").toString().split("@@");
            // Same sign split as `convertToMember`: part 0 is stored as the sign and part 1 is
            // resolved as the member code.
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) json).get(elim + "sign")));
            }
            // Unlike `convertToMember`, no "elim" prefix check is made here; that check already
            // ran during `validateDetailscope`.
            String sign = Signs[0];
            String signum = Signs[1];

            newEntryDetailObj.set(elim + "sign", sign);

            // Same two-step lookup as `convertToMember`: a regular member first, then a custom
            // property value with any "prefix:" part removed.
            DynamicObject member = getMemberByNumCache(modelId, dimNum, signum, false);
            if (member == null) {
                //兼容成员编码拼接自定义属性值
                signum = signum.contains(":") ? signum.split(":")[1] : signum;
                // Only the member id is stored, so for a custom property value this is the
                // property value's id, without any flag marking it as such.
                member = getMemberByNumCache(modelId, dimNum, signum, true);
            }
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) json).get(elim + "sign")));
            }

            // Stores the id in `memberid` (or `elimmemberid`), separate from the sign stored
            // above.
            newEntryDetailObj.set(elim + "memberid", member.getLong("id"));

            // A new `bcm_dimension` object carrying only the id acts as a reference to the
            // existing dimension row.
            DynamicObject dimdy = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            dimdy.set("id", dimension.getLong("id"));
            newEntryDetailObj.set(elim + "dimension", dimdy);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s", "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin"), elim + "sign", ((Map) json).get(elim + "sign")));
        }
    }

    /**
     * Appends one period entry per comma-separated code that resolves among the model's Period
     * members. Unknown codes are skipped without an error, so "P1,XX,P2" stores two periods if
     * only XX is unknown.
     */
    private void setPeriod(DynamicObject dyn, JSONObject period, Long modelId) {
        DynamicObjectCollection periodCol = dyn.getDynamicObjectCollection("period");
        // `number` is read as text and split on commas; a missing `number` key throws, which
        // `validateBillData` reports as a failure.
        String[] numbers = period.get("number").toString().split(",");
        for (String num : numbers) {
            DynamicObject periodObj = getMemberByNumCache(modelId, "Period", num, false);
            // Only the base-data id is set on the multi-select entry, using the `fbasedataid_id`
            // column.
            if (periodObj != null) {
                DynamicObject perioddyn = periodCol.addNew();
                perioddyn.set("fbasedataid_id", periodObj.getLong("id"));
            }
        }
    }


    /**
     * Resolves a model by `shownumber`, using the cache first. On the first query hit it also
     * loads all of that model's lookup data via `cacheModeInfo`, so later rows of the same model
     * pay no extra queries.
     */
    private Long getModeId(JSONObject modelJson) {
        // Without `shownumber` the model is treated as missing, even if other keys such as `id`
        // are present.
        if (modelJson.containsKey("shownumber") && modelJson.get("shownumber") != null) {
            String modelNumber = (String) modelJson.get("shownumber");
            Map<String, Long> modeCache = getCache(CACHE_MODEL_MAP);
            Long aLong = modeCache.get(modelNumber);
            // A cache hit means `cacheModeInfo` already ran for this model since the last
            // `beforeSave`.
            if (aLong != null) {
                return aLong;
            } else {
                // Queries by `shownumber` only; if several models share that number, `queryOne`
                // decides which one is taken.
                DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                        new QFilter("shownumber", "=", modelNumber).toArray());
                if (model != null) {
                    modeCache.put(modelNumber, model.getLong("id"));
                    addCache(CACHE_MODEL_MAP, modeCache);
                    // Preloads dimensions, catalogs, members and property values; every later
                    // lookup for this model reads only from these caches.
                    cacheModeInfo(model.getLong("id"));
                    return  model.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * 从缓存中按维度编码和成员编码取维度成员
     * @param modelId
     * @param isCus
     * @return
     */
    private DynamicObject getMemberByNumCache(Long modelId, String dimNum, String memberNum, boolean isCus) {
        // Custom property values and regular members are kept in separate caches, so the caller
        // picks which kind to search.
        Map<String, Map<String, Map<String, DynamicObject>>> memberCache;
        // 兼容自定义属性值成员
        if (isCus) {
            memberCache = getCache(CACHE_PROPERTYMEMBER_MAP);
        } else {
            memberCache = getCache(CACHE_MEMBER_MAP);
        }

        // Returns null when the model was never loaded, the dimension is unknown (including
        // Entity, which is never cached) or the code is absent.
        Map<String, Map<String, DynamicObject>> mapMap = memberCache.get(modelId.toString());
        if (mapMap != null) {
            Map<String, DynamicObject> dynamicObjectMap = mapMap.get(dimNum);
            if (dynamicObjectMap != null) {
                return dynamicObjectMap.get(memberNum);
            }
        }
        return null;
    }

    /**
     * Loads everything one model needs and stores it under the model id string. It caches the
     * dimension list, catalog ids keyed by id plus code, regular members per dimension except
     * Entity, and custom property values grouped by dimension number and then by code.
     */
    private void cacheModeInfo(long modelId) {
        Map<String, DynamicObjectCollection> dimCache = getCache(CACHE_DIM_MAP);
        // These four columns feed `dimMap`, the `fieldmapped` checks and `membermodel`, which
        // `getSysDimensionMember` and `MembRangeItem` use as the member entity name.
        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,membermodel", new QFilter("model", "=", modelId).toArray());
        dimCache.put(modelId + "", dim);
        addCache(CACHE_DIM_MAP, dimCache);

        // Key is model id concatenated with catalog code; `getEntityIdByNum` builds the same key.
        Map<String, Long> templateCatalogCache = getCache(CACHE_TEMPLATECATALOG_MAP);
        QFBuilder filters = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_checktmplcatalog", "id,number",
                filters.toArray());
        for (DynamicObject catalog : collection) {
            // If two catalogs share a code in the model, the one read last keeps the key.
            templateCatalogCache.put(modelId + catalog.getString("number"), catalog.getLong("id"));
        }
        addCache(CACHE_TEMPLATECATALOG_MAP, templateCatalogCache);

        // Maps dimension number to member entity name for every dimension except Entity, so Entity
        // members are never loaded or resolvable here.
        Map<String, Map<String, Map<String, DynamicObject>>> memberCache = getCache(CACHE_MEMBER_MAP);
        Map<String, String> map = new HashMap<>(16);
        dim.forEach(p -> {
            if (!"Entity".equals(p.getString("number"))) {
                map.put(p.getString("number"), p.getString("membermodel"));
            }
        });
        // One query per remaining dimension; the result is keyed by dimension number and then by
        // member code.
        Map<String, Map<String, DynamicObject>> memberMap = getSysDimensionMember(modelId, map);
        memberCache.put(modelId + "", memberMap);
        addCache(CACHE_MEMBER_MAP, memberCache);
        // 兼容自定义属性值成员缓存
        Map<String, Map<String, Map<String, DynamicObject>>> propertyMemberCache = getCache(CACHE_PROPERTYMEMBER_MAP);
        // Custom property values of the model are loaded in one query and grouped by the number of
        // their dimension.
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,dimension.number", qFilter.toArray());
        // Rows with no dimension number are discarded, since they cannot be grouped.
        Map<String, List<DynamicObject>> listMap = dynamicObjects.stream().filter(e -> e.getString("dimension.number") != null).collect(Collectors.groupingBy(e -> e.getString("dimension.number")));
        Map<String, Map<String, DynamicObject>> cachePropertyMem = new HashMap<>(16);
        // Within a dimension, the first value with a given code wins when codes repeat.
        listMap.forEach((key, list) -> cachePropertyMem.put(key, list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e, (o1, o2) -> o1))));
        propertyMemberCache.put(modelId +  "", cachePropertyMem);
        addCache(CACHE_PROPERTYMEMBER_MAP, propertyMemberCache);
    }

    /**
     * Converts configuration entries into codes and stores them comma-joined in `checkconfig`.
     * Account and AuditTrail map directly, while any other entry must match a dimension number
     * with a non-empty `fieldmapped`. For example, "Account,CD1" with CD1 mapped to dim2 stores
     * "0,2", and an unknown entry adds nothing.
     */
    private void getCheckConfig(DynamicObject dyn, String[] checkconfig, Long modelId) {

        // Uses the dimension list cached by `cacheModeInfo`; if none is cached, `checkconfig` is
        // left unchanged.
        Map<String, DynamicObjectCollection> dimCache = getCache(CACHE_DIM_MAP);
        DynamicObjectCollection dim = dimCache.get(modelId.toString());
        if (dim != null) {
            List<String> list = new ArrayList<>(16);
            // Entries keep their input order and are not deduplicated, so "Account,Account" stores
            // "0,0".
            for (String e : checkconfig) {
                if (StringUtils.isNotEmpty(e)){
                    // Account and AuditTrail are matched by fixed name rather than through the
                    // dimension list.
                    if ("Account".equals(e)) {
                        list.add(checkconfigs.get(e));
                    } else if ("AuditTrail".equals(e)) {
                        list.add(checkconfigs.get(e));
                    } else {
                        // Finds the `fieldmapped` value of the dimension whose number equals the
                        // entry; dimensions without a mapping are never matched.
                        List<String> collect = dim.stream().filter(n -> StringUtils.isNotEmpty(n.getString("fieldmapped"))).filter(n -> n.getString("number").equals(e)).map(n -> n.getString("fieldmapped")).collect(Collectors.toList());
                        // Only the first match is used and translated through `checkconfigs`; no
                        // match contributes an empty list.
                        list.addAll(collect.size() == 0 ? collect : Collections.singleton(checkconfigs.get(collect.get(0))));
                    }
                }
            }
            // Written even when `list` is empty, which stores an empty string.
            dyn.set("checkconfig", Joiner.on(",").join(list));
        }
    }

    /**
     * Looks up an id in the given cache under model id plus code. It returns null when `number` is
     * missing or null, or when the key is not cached.
     */
    private Long getEntityIdByNum(JSONObject dataJson, Long modelId, String cacheKey) {
        if (dataJson.containsKey("number") && dataJson.get("number") != null) {
            String number = (String) dataJson.get("number");
            Map<String, Long> cacheMap = getCache(cacheKey);
            // The key is the same concatenation that `cacheModeInfo` uses, for example "12" + "A1"
            // = "12A1".
            if (cacheMap.containsKey(modelId.toString() + number)) {
                return cacheMap.get(modelId.toString() + number);
            }
        }
        return null;
    }

    /**
     * Builds uniqueness filters within one model: by code when `type` is "number", otherwise by
     * trimmed name. These feed the two `queryOne` lookups in `validateBillData`.
     */
    private QFilter[] getUniqueFilters(JSONObject data, Long modelId, String type) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Built on both paths but used only for the code filter.
        QFilter numQf = new QFilter("number", "=", data.get("number"));
        if ("number".equals(type)) {
            return new QFilter[]{modelFilter, numQf};
        } else {

            // Name is normalized exactly as in `validateBillData`, so the query compares against
            // the same text that will be stored.
            Object name = data.get("name");
            String nameStr ="";
            if ( name instanceof Map){
                nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
            }else{
               nameStr = name.toString().trim();
            }

            QFilter nameQf = new QFilter("name", "=", nameStr);
            return new QFilter[]{modelFilter, nameQf};
        }
    }

    /**
     * For each dimension number and member entity name, loads that model's members. It keeps only
     * rows whose `copyfrom` is 0 and indexes them by code.
     */
    private Map<String, Map<String, DynamicObject>> getSysDimensionMember(Long modelid, Map<String, String> dimNumbers) {

        Map<String, Map<String, DynamicObject>> map = new HashMap<>(16);

        QFilter qf = new QFilter("model", "=", modelid);
        QFilter[] qfs = {qf};

        // One query per dimension; the entity name comes from the dimension's `membermodel`.
        for (Map.Entry<String, String> entry : dimNumbers.entrySet()) {
            String selectFields = "id, number,copyfrom,isleaf,storagetype";

            // Only Account members get the offset flag and debit/credit direction columns, which
            // the Account filter in `validateDetailscope` reads.
            if (entry.getKey().equals("Account")) {
                selectFields += ",accountpart.isaccountoffset,drcrdirect";
            }

            // Every dimension is filtered only by model.
            DynamicObjectCollection dcs = QueryServiceHelper.query(entry.getValue(), selectFields, qfs);
            Map<String, DynamicObject> numbers = new HashMap<>(16);
            dcs.forEach(p -> {
                // Rows with non-zero `copyfrom` are excluded, so those members cannot be resolved
                // by code; among kept rows with the same code, the last one read wins.
                if (p.getInt("copyfrom") == 0) {
                    numbers.put(p.getString("number"), p);
                }
            });
            map.put(entry.getKey(), numbers);
        }
        return map;
    }

    /**
     * Resolves the model's number from its id via `MemberReader`, then asks whether that model has
     * the dimension with the given number.
     */
    private boolean isExistDimension(Long modelId, String dimNum) {
        return MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), dimNum);

    }
}
