/*
 * Stages organization and base-data records in bcm_basedataimport, then turns the staged rows into
 * dimension members. createTempData loads the given records by id, filters them, and upserts one
 * staging row per record with execstatus reset to 0. importBaseData runs under a distributed lock
 * and takes up to 1000 rows at execstatus 0 whose type appears in the model mapping. It marks them
 * -1, hands each row to DimensionMemberHelper once per matching model entry, then marks them 1 and
 * publishes a dimension-member cache clear. Both paths read the model-to-config mapping through
 * getOrLoadMapping, which is cached under BD_CACHE_KEY.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * description: 组织、基础资料导入
 * 处理逻辑
 * 新增：新增基础资料时生成一条数据，状态【未执行】
 * 变更：已有数据时覆盖原数据，状态重置为【未执行】
 */
public class BaseDataImportHelper {
    /**
     * Entity number of the source records; used to load them and written into each staging row's
     * type field.
     */
    private String entityNumber;
    /**
     * Copied as-is onto every staging row that createTempData writes.
     */
    private String operation;
    /**
     * Primary keys as strings; createTempData converts each with LongUtil.toLong before loading.
     */
    private List<String> businessKeys;
    /**
     * Organization entity number; only this type gets the fisaccounting check and the simplename
     * copy.
     */
    private final static String BOS_ORG = "bos_org";
    /**
     * 维度-基础资料缓存key
     */
    public static final String BD_CACHE_KEY = "dim-basedata-mapping";

    /**
     * Leaves businessKeys null, so createTempData needs the three-argument constructor;
     * importBaseData reads no fields and works with either.
     */
    public BaseDataImportHelper() {
    }

    public BaseDataImportHelper(String entityNumber, String operation, List<String> businessKeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businessKeys = businessKeys;
    }

    /**
     * 整理待导入维度成员基础数据
     */
    public void createTempData() {
        // The mapping is still loaded before the empty check below, so an empty key list only
        // skips the record load.
        Object[] pkArray = new Object[this.businessKeys.size()];
        for (int i = 0; i < businessKeys.size(); i++) {
            pkArray[i] = LongUtil.toLong(businessKeys.get(i));
        }
        //维度成员映射关系
        Map<Long, BaseDataConfig> mappings = getOrLoadMapping();
        //维度成员映射基础资料类型
        Set<String> baseDataType = getBaseDataType(mappings);
        // Returns early when no keys were given or when no enabled mapping configures any
        // base-data type at all.
        if (pkArray.length == 0 || baseDataType.isEmpty()) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArray, dataEntityType);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            //查不到基础资料, 不生成业务数据
            return;
        }
        List<DynamicObject> newObjects = new ArrayList<>(dynamicObjects.length);
        // Each loaded record is filtered, matched to an existing staging row or given a new one,
        // and collected into newObjects for a single save.
        IntStream.range(0, dynamicObjects.length).forEach(
                index -> {
                    //获取到的当前基础资料状态
                    String status = dynamicObjects[index].getString("status");
                    String enable = dynamicObjects[index].getString("enable");
                    // 如果组织没有勾选启用会计核算，不加入维度导入
                    if (BOS_ORG.equalsIgnoreCase(this.entityNumber) && !dynamicObjects[index].getBoolean("fisaccounting")) {
                        // Organizations without fisaccounting are skipped, so no staging row is
                        // created or reset for them.
                        return;
                    }
                    // Rejects records whose status is not C or whose enable is not 1; a null value
                    // in either field passes.
                    if (!isValid(status, enable)) {
                        return;
                    }
                    //查询数据------根据基础资料id查询是否已存在待导入基础资料信息
                    Long baseDataId = dynamicObjects[index].getLong("id");
                    // Keying on both basedataid and type gives the same id under two entity types
                    // separate staging rows.
                    QFilter idFilter = new QFilter("basedataid", "=", baseDataId);
                    QFilter typeFilter = new QFilter("type", "=", this.entityNumber);

                    //返回与指定属性标签的查询条件相匹配的第一个动态对象。
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport",
                            "id,type,number,name,simplename,basedataid,operation,status,enable,source,execstatus,creator,modifier,createtime,modifytime,isintercompany",
                            new QFilter[]{idFilter, typeFilter});
                    // createtime and creator are set only on new rows, so an update keeps the
                    // originals; modifier and modifytime below are refreshed on every pass.
                    if (Objects.isNull(dynamicObject)) {
                        //创建数据记录
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_basedataimport");
                        dynamicObject.set("createtime", TimeServiceHelper.now());
                        dynamicObject.set("creator", RequestContext.get().getUserId());
                    }
                    dynamicObject.set("type", this.entityNumber);
                    dynamicObject.set("number", dynamicObjects[index].getString("number"));
                    dynamicObject.set("name", dynamicObjects[index].getString("name"));
                    // Only organizations write simplename; for other types an existing row keeps
                    // its old value.
                    if (BOS_ORG.equalsIgnoreCase(this.entityNumber)) {
                        dynamicObject.set("simplename", dynamicObjects[index].getString("simplename"));
                    }
                    dynamicObject.set("basedataid", dynamicObjects[index].getLong("id"));
                    dynamicObject.set("operation", this.operation);
                    dynamicObject.set("status", dynamicObjects[index].getString("status"));
                    dynamicObject.set("enable", dynamicObjects[index].getString("enable"));
                    dynamicObject.set("modifier", RequestContext.get().getUserId());
                    dynamicObject.set("modifytime", TimeServiceHelper.now());
                    dynamicObject.set("source", "0");
                    //设置导入执行状态-未执行
                    dynamicObject.set("execstatus", 0);
                    //是否内部单位，按照内部公司字段判断
                    String isInternal = "0";
                    // 客户、供应商
                    if ("bd_customer".equals(entityNumber) || "bd_supplier".equals(entityNumber)) {
                        // 是否内部单位
                        if (dynamicObjects[index].get("internal_company") != null) {
                            // Any non-null internal_company on a customer or supplier counts as
                            // internal; all other entity types stay at 0.
                            isInternal = "1";
                        }
                    }
                    dynamicObject.set("isintercompany", isInternal);
                    newObjects.add(dynamicObject);
                });
        // One batch save covers both inserts and updates; nothing is saved when every record was
        // filtered out.
        if (!newObjects.isEmpty()) {
            //直接保存
            SaveServiceHelper.save(newObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 基础资料导入为维度成员
     */
    public void importBaseData() {
        // With fastMode and tryLock, a concurrent caller returns at once instead of waiting;
        // try-with-resources closes the lock on every exit path, including exceptions.
        try (DLock lock = DLock.create("BaseDataImportHelper_importBaseData").fastMode();) {
            if (!lock.tryLock()) {
                return;
            }
            Map<Long, BaseDataConfig> mappings = getOrLoadMapping();
            Set<String> baseDataType = getBaseDataType(mappings);
            // With no mapped type there is nothing to import, and the staged rows stay at
            // execstatus 0.
            if (baseDataType.isEmpty()) {
                return;
            }
            String selectFields = "id,type,number,name,simplename,basedataid,execstatus,isintercompany";
            //查询条件
            QFilter filter = new QFilter("execstatus", "=", 0);
            filter.and(new QFilter("type", "in", baseDataType));
            // At most 1000 pending rows per run, newest createtime first; older rows wait for
            // later runs.
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_basedataimport", selectFields, new QFilter[]{filter},
                    "createtime desc", 1000);
            if (docs == null || docs.isEmpty()) {
                return;
            }
            Set<Long> ids = new HashSet<>(docs.size());
            // Rows are flagged -1 before processing, so a later run's execstatus = 0 query skips
            // them; ids is filled here and reused by updateToFinished.
            updateToPending(docs, ids);
            // Every model's config is checked against every row. A type mapped in several models,
            // or to several entries in one model, yields one saveOrUpdateDim per model and entry.
            // Example: bd_customer mapped in model 10 with two entries and in model 20 with one
            // gives three calls.
            mappings.forEach((k, v) -> {
                docs.forEach(doc -> {
                    String type = doc.getString("type");
                    if (v.getBaseDataType().contains(type)) {
                        Set<BaseDataConfig.ConfigEntry> entries = v.getTypeDim().get(type);
                        entries.forEach(dim -> {
                            new DimensionMemberHelper(k, dim, doc).saveOrUpdateDim();
                        });
                    }
                });
            });

            // Only rows still at -1 become 1; an exception from saveOrUpdateDim skips this,
            // leaving the rows at -1.
            updateToFinished(ids);
            // Clears dimension-member caches by type, so lookups see the members just written.
            MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.DimMemberCache);
        }
    }

    /**
     * 从缓存获取（无缓存时加载）模型与基础资料分配配置的映射
     */
    public static Map<Long, BaseDataConfig> getOrLoadMapping() {
        // The loader below runs when the cache has no value for BD_CACHE_KEY; it reads only
        // enabled bcm_bdmapping bills.
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey(BD_CACHE_KEY, () -> {
            Map<Long, BaseDataConfig> mapping = new HashMap<>(16);
            String selectFields = "id,model,entryentity.dimension,entryentity.config,entryentity.cslscheme,entryentity.member";
            // 启用
            QFilter filter = new QFilter("status", "=", "1");
            //根据查询条件加载基础资料关联维度:分配关系配置
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_bdmapping",
                    selectFields, new QFilter[]{filter});
            // Each bill adds its entry rows to the config of its model.
            IntStream.range(0, dynamicObjects.length).forEach(i -> {
                DynamicObject dynamicObject = dynamicObjects[i];
                //主数据ID即模型id
                long modelId = dynamicObject.getLong("model.id");
                //当前分录信息:分配类型维度、基础资料、维度成员/科目、分类方案
                DynamicObjectCollection entryDoc = (DynamicObjectCollection) dynamicObject.get("entryentity");
                // getOrDefault followed by put merges two bills for the same model into one
                // BaseDataConfig instead of replacing it.
                BaseDataConfig config = mapping.getOrDefault(modelId, new BaseDataConfig());
                mapping.put(modelId, config);
                // Each entry row becomes a ConfigEntry keyed by its base-data type number.
                // Example: rows (bd_customer, dimension 5) and (bd_supplier, dimension 5) in model
                // 10 give that model's config two type keys.
                IntStream.range(0, entryDoc.size()).forEach(j -> {
                    // 基础资料类型
                    String number = entryDoc.get(j).getString("config.number");
                    //获取配置项目
                    long cslscheme = entryDoc.get(j).getLong("cslscheme.id");
                    long dimension = entryDoc.get(j).getLong("dimension.id");
                    String member = entryDoc.get(j).getString("member");
                    //定义Entry-配置实体:基础资料类型、分类方案、维度id,维度成员
                    BaseDataConfig.ConfigEntry entry = new BaseDataConfig.ConfigEntry(number, dimension, cslscheme, member);
                    //放入当前对象
                    config.addEntry(number, entry);
                });
            });
            return Collections.unmodifiableMap(mapping);
        });
    }

    /**
     * 源数据状态非审核或未启用的排除掉，其它为需要导入的
     *
     * @param status :基础资料状态
     * @param enable :基础资料启用状态
     */
    private boolean isValid(String status, String enable) {
        // A null status or enable counts as valid. Example: status C with enable 1 returns true,
        // and status B returns false.
        if (status != null && !"C".equals(status)) {
            return false;
        }
        if (enable != null && !"1".equals(enable)) {
            return false;
        }
        return true;
    }

    /**
     * 获取分类方案
     *
     * @param modelId   : 模型id
     * @param dimension : 维度id
     * @param type      : 基础资料类型
     */
    private Long getScheme(long modelId, long dimension, String type) {
        if (!"bos_org".equals(type)) {
            return 0L;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entryentity.dimension.id", "=", dimension));

        filter.and(new QFilter("status", "=", "1"));
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "id,entryentity.dimension,cslscheme",
                new QFilter[]{filter});
        if (Objects.isNull(dyn)) {
            return 0L;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) dyn.get("entryentity");
        if (doc.isEmpty()) {
            return 0L;
        }
        for (DynamicObject d : doc) {
            if (d.getLong("dimension.id") == dimension) {
                return d.getLong("cslscheme.id");
            }
        }
        return 0L;
    }

    /**
     * 更新执行状态为已执行
     *
     * @param ids :id集合
     */
    private void updateToFinished(Set<Long> ids) {
        // Reloads by id and by execstatus -1, so only rows still marked in progress are set; ids
        // is non-empty because importBaseData returns early on an empty query.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("execstatus", "=", -1));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_basedataimport", "id,execstatus",
                new QFilter[]{filter});
        IntStream.range(0, dynamicObjects.length).forEach(i -> dynamicObjects[i].set("execstatus", 1));
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * 更新执行状态为执行中
     *
     * @param docs :数据集合
     * @param ids  : id集合
     */
    private Set<Long> updateToPending(DynamicObjectCollection docs, Set<Long> ids) {
        // Fills the caller's set with the queried ids, then reloads those rows through
        // BusinessDataServiceHelper so SaveServiceHelper.update can write execstatus.
        IntStream.range(0, docs.size()).forEach(i -> {
            DynamicObject dynamicObject = docs.get(i);
            ids.add(dynamicObject.getLong("id"));
        });
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_basedataimport", "id,execstatus",
                new QFilter[]{idFilter});
        IntStream.range(0, dynamicObjects.length).forEach(i -> dynamicObjects[i].set("execstatus", -1));
        SaveServiceHelper.update(dynamicObjects);
        // Returns the same set it was given; the caller ignores the return value and keeps its own
        // reference.
        return ids;
    }

    /**
     * 获取基础资料类型
     *
     * @param mappings :抽取基础资料模型对象集合
     */
    private Set<String> getBaseDataType(Map<Long, BaseDataConfig> mappings) {
        // Union of the base-data types across all models; a null or empty mapping yields an empty
        // mutable set.
        if (mappings == null || mappings.isEmpty()) {
            return Sets.newHashSet();
        }
        Set<String> baseDataType = new HashSet<>(16);
        mappings.values().forEach(c -> baseDataType.addAll(c.getBaseDataType()));
        return baseDataType;
    }

}
