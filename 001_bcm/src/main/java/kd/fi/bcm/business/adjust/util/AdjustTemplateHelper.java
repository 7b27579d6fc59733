/*
 * Works out which adjustment templates are assigned to which entity organizations, and caches each
 * result in the application cache. Assignment rows from bcm_templateassignrecord come ordered by
 * template. Each template's rows are gathered into an entity-id-to-range map, which DimensionScope
 * expands against the model's Entity dimension. For the org-number-to-template lookup, except rows
 * are then subtracted from assign rows, and org ids are turned into org numbers. getAllCache wraps
 * every computation in the same sequence: read the cache, take a distributed lock, read again,
 * then compute and store. The clear methods remove those keys so that the next read rebuilds them.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @Description: 调整模板分配辅助类
 */
public class AdjustTemplateHelper {

    /**
     * 分配缓存key
     */
    private static final String LOCK_ASSIGN = "lock.";
    private static final String CACHE_HEAD = "adjPapertemp.";

    public static final String ASSIGN_CACHE = "assign";
    public static final String EXCEPT_ASSIGN_CACHE = "excassign";
    public static final String TEMPLATE_CACHE = "temp";

    private AdjustTemplateHelper(){}

    /**
     * The result is cached separately for each template type. An org with no assigned template
     * gets an empty list.
     */
    public static Collection<Long> getAssignOrgNumToTempIdCache(Long modelId,
                                                                Long scenarioId,
                                                                String orgNum,
                                                                String templatetype) {
        // 获取模板与组织关系
        Map<String, Collection<Long>> distributeMapFromCache = getAllCache(getCacheKey(ASSIGN_CACHE, modelId, scenarioId) + "." + templatetype,
                () -> getAssignOrgNumAndTempIdMap(modelId, scenarioId, templatetype),
                HashMap.class);

        // The cache value is null only when the lock could not be taken and nothing was cached
        // yet.
        if (distributeMapFromCache == null){
            return Collections.emptyList();
        }

        return distributeMapFromCache.getOrDefault(orgNum, Collections.emptyList());
    }

    /**
     * 获取组织Id与模板Id关系，同个组织会有多个模板，模板一对多组织，同样组织也可能会有多个模板生成
     * @param modelId
     * @param scenarioId
     * @param templatetype   模板类型
     * @param isExcept       是否为排除
     * @return
     */
    private static Map<Long, Set<Long>> getAssignOrgIdToTempId(Long modelId, Long scenarioId, String templatetype, String isExcept) {
        // 获取分配记录，把组织名次和组织范围类型关联，后续组织范围解析使用
        QFilter qFilter = new QFilter("model", "=", modelId);
        // A null or 0 scenario adds no scenario filter, so rows from every scenario are read.
        if (scenarioId != null && scenarioId != 0){
            qFilter.and("template.scenario", "=", scenarioId);
        }
        qFilter.and("template.templatetype", "=", templatetype);
        qFilter.and("template.status", "=", "1");
        qFilter.and("isexcept", "=", isExcept);

        DataSet assignRecords = getPaperTemplateAssign(qFilter);
        Dimension entityDimension = getEntityDimension(modelId);

        // <组织Id,模板Id集合>
        if (entityDimension != null){
            Map<Long, Set<Long>> orgIdToTempMap = new HashMap<>(32);

            final Map<Long, Integer> orgIdScopeMap = new HashMap<>(16);
            final AtomicLong currTemplateId = new AtomicLong(0);
            // Flushes the entity ranges gathered for currTemplateId: the scope is resolved to org
            // ids, and the current template is added to each of those orgs.
            Consumer<Map<Long, Integer>> consumer = (scopeMap) -> {
                DimensionScope ds = new DimensionScope(modelId.toString(), entityDimension, scopeMap);
                Set<Long> resolveScopes = ds.getResolveScopeIds();
                resolveScopes.stream().forEach((a) -> {
                    Set<Long> templateSet = orgIdToTempMap.get(a);
                    if (CollectionUtils.isEmpty(templateSet)){
                        templateSet = new HashSet<>();
                        orgIdToTempMap.put(a, templateSet);
                    }
                    templateSet.add(currTemplateId.get());
                });
            };

            assignRecords.forEachRemaining(e -> {
                if (currTemplateId.get() != e.getLong("template.id") && currTemplateId.get() != 0){
                    consumer.accept(orgIdScopeMap);

                    currTemplateId.set(e.getLong("template.id"));
                    orgIdScopeMap.clear();
                    orgIdScopeMap.put(e.getLong("entity.id"), e.getInteger("range"));
                } else {
                    orgIdScopeMap.put(e.getLong("entity.id"), e.getInteger("range"));
                    currTemplateId.set(e.getLong("template.id"));
                }
            });
            // Flushes the last template's group, which the loop never reaches.
            consumer.accept(orgIdScopeMap);
            // The DataSet is closed on both branches.
            assignRecords.close();
            return orgIdToTempMap;
        } else {
            assignRecords.close();
            return Collections.emptyMap();
        }
    }

    /**
     * 获取模板分配组织以及关联组织与模板Id的关系
     * @param modelId
     * @param scenarioId
     * @param templatetype   模板类型
     * @return
     */
    private static Map<String, Collection<Long>> getAssignOrgNumAndTempIdMap(Long modelId, Long scenarioId, String templatetype) {

        // "0" selects normal assignments and "1" selects exclusions.
        Map<Long, Set<Long>> assignOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "0");
        Map<Long, Set<Long>> exceptOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "1");
        // Only orgs found in both maps are changed. If org 10 is assigned {T1,T2} and excepted
        // from {T2}, it keeps {T1}; if it is excepted from both, it is dropped. Removals are
        // collected first so the map is not changed while forEach runs over it.
        if (!CollectionUtils.isEmpty(assignOrgIdToTempId) && !CollectionUtils.isEmpty(exceptOrgIdToTempId)){
            Set<Long> noOrgSet = new HashSet<>();
            assignOrgIdToTempId.forEach((k, v) -> {
                if (exceptOrgIdToTempId.containsKey(k)){
                    v.removeAll(exceptOrgIdToTempId.get(k));
                    if (v.isEmpty()){
                        noOrgSet.add(k);
                    }
                }
            });
            noOrgSet.forEach(assignOrgIdToTempId::remove);
        }

        Map<String, Collection<Long>> assignOrgNumToTempId = new HashMap<>(16);

        if (!assignOrgIdToTempId.isEmpty()){
             // Looks up the numbers of the remaining org ids. Orgs that share a number have their
             // template sets merged into one.
             DynamicObject[] orgDys = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", new QFilter[]{
                    new QFilter("id", "in", assignOrgIdToTempId.keySet().toArray())
            });

            for (DynamicObject org : orgDys){
                Collection<Long> ids = assignOrgNumToTempId.computeIfAbsent(org.getString("number"), (k) -> Sets.newHashSet());
                ids.addAll(assignOrgIdToTempId.get(org.getLong("id")));
            }
        }

        return assignOrgNumToTempId;
    }

    /**
     * Exclusions are cached under one key for all template types. Each requested template id maps
     * to its excepted org ids, or to an empty set. Duplicate ids in templateIds make toMap throw
     * IllegalStateException.
     */
    public static Map<Long, Collection<Long>> getAssignTemplateId2OrgIdWithExcept(Long modelId, Long scenarioId, Collection<Long> templateIds) {
        // <模板Id, 组织Id集合>
        Map<Long, Collection<Long>> assignTemplateId2OrgIdSet = getAllCache(getCacheKey(EXCEPT_ASSIGN_CACHE, modelId, scenarioId),
                () -> resloveTemplateId2OrgId(modelId, scenarioId, new QFilter("isexcept", "=", "1")));

        if (assignTemplateId2OrgIdSet == null){
            return Collections.emptyMap();
        }

        return templateIds.stream().collect(Collectors.toMap((k) -> k, (v) -> assignTemplateId2OrgIdSet.getOrDefault(v, Collections.emptySet())));
    }

    private static <T> T getAllCache(String cacheKey, Supplier<T> supplier){
        return getAllCache(cacheKey, supplier, Object.class);
    }
    /**
     * clazz is handed to the cache read, so values come back as that type.
     */
    private static <T> T getAllCache(String cacheKey,Supplier<T> supplier, Class clazz){
        T res = (T) AppCacheServiceHelper.get(cacheKey, clazz);

        if (res == null){

            // 加缓存分布式锁
            try(DLock lock = DLock.create(LOCK_ASSIGN + cacheKey)){
                // 枷锁后再调一次缓存数据，看是否已有缓存数据了
                if (lock.tryLock(60 * 1000) && (res = (T) AppCacheServiceHelper.get(cacheKey, clazz)) == null){
                    res = supplier.get();
                    AppCacheServiceHelper.put(cacheKey, res, 30 * 60);
                }
            }
        }

        return res;
    }

    /**
     * Builds a template-id-to-org-id map. It adds model and scenario conditions to the passed
     * filter, which changes that filter; unlike getAssignOrgIdToTempId, it always filters by
     * scenario and never by type or status.
     */
    private static Map<Long, Collection<Long>> resloveTemplateId2OrgId(Long modelId, Long scenarioId, QFilter qFilter) {

        Dimension entityDimension = getEntityDimension(modelId);

        qFilter.and("template.model", "=", modelId);
        qFilter.and("template.scenario", "=", scenarioId);
        DataSet dataSet = getPaperTemplateAssign(qFilter);

        Map<Long, Collection<Long>> tempIdToOrgIdMap = new HashMap<>(32);

        // With no Entity dimension, an empty map is returned, though the DataSet is still closed.
        if (entityDimension != null) {

            final AtomicLong currTemplateId = new AtomicLong(0);
            Consumer<Map<Long, Integer>> consumer = (orgIdScopeMap) -> {
                DimensionScope ds = new DimensionScope(modelId.toString(), entityDimension, orgIdScopeMap);
                Set<Long> resolveScopes = ds.getResolveScopeIds();

                resolveScopes.stream().forEach((a) -> {
                    tempIdToOrgIdMap.computeIfAbsent(currTemplateId.get(), (k) -> new HashSet<>()).add(a);
                });
            };
            final Map<Long, Integer> orgIdScopeMap = new HashMap<>(16);
            // The same template-change grouping as in getAssignOrgIdToTempId: each template's
            // ranges are flushed when the next template starts, and once more after the loop.
            dataSet.forEachRemaining(e -> {
                if (currTemplateId.get() != e.getLong("template.id") && currTemplateId.get() != 0) {
                    consumer.accept(orgIdScopeMap);

                    currTemplateId.set(e.getLong("template.id"));
                    orgIdScopeMap.clear();
                    orgIdScopeMap.put(e.getLong("entity.id"), e.getInteger("range"));
                } else {
                    orgIdScopeMap.put(e.getLong("entity.id"), e.getInteger("range"));
                    currTemplateId.set(e.getLong("template.id"));
                }
            });
            consumer.accept(orgIdScopeMap);
        }
        dataSet.close();
        return tempIdToOrgIdMap;
    }

    /**
     * The last argument orders rows by template, which keeps each template's rows together for the
     * grouping loops.
     */
    private static DataSet getPaperTemplateAssign(QFilter qFilter) {
        return QueryServiceHelper.queryDataSet("bcm_templateassignrecord",
                "bcm_templateassignrecord",
                "entity.id,entity.number,template.id,range,isexcept",
                qFilter.toArray(),
                "template");
    }

    private static Dimension getEntityDimension(Long modelId) {
        // Looked up at most once per model id within the current thread's cache. The result is
        // null when the model has no dimension numbered "Entity".
        return (Dimension) ThreadCache.get("templateEntityDimension" + modelId, () -> {
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id,dseq,membermodel,issysdimension,name,number,fieldmapped,shortnumber",
                    new QFilter("model", "=", modelId)
                            .and("number", "=", "Entity")
                            .toArray());
            if (dimensionDy != null) {
                Dimension dimension = new Dimension(dimensionDy);
                dimension.setSeq(dimensionDy.getInt("dseq"));
                dimension.setMembermodel(dimensionDy.getString("membermodel"));
                return dimension;
            } else {
                return null;
            }
        });
    }

    private static String getCacheKey(String sign, Long modelId, Long scenarioId){
        return CACHE_HEAD + sign + modelId + "." + scenarioId;
    }


    private static void clearDistributeMapFromCache(Long modelId,Long scenarioId,String...signs){
        if (signs != null){
            // Each sign removes its base key. The assign sign also removes the key for every
            // template catalog, because getAssignOrgNumToTempIdCache stores those keys with a type
            // suffix.
            for (String sign : signs){
                String cacheKey = getCacheKey(sign, modelId, scenarioId);
                AppCacheServiceHelper.remove(cacheKey);
                // The assign map is cached per template type.
                if (ASSIGN_CACHE.equals(sign)){
                    for (TemplateCatalogEnum catalog : TemplateCatalogEnum.values()){
                        AppCacheServiceHelper.remove(cacheKey + "." + catalog.getTemplatetype());
                    }
                }
            }
        }
    }

    /**
     * 清除分配和模板缓存
     * @param modelId  模型Id
     * @param scenarioId 场景Id
     */
    public static void clearDistributeMapFromAllCache(Long modelId,Long scenarioId){
        clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE, EXCEPT_ASSIGN_CACHE, TEMPLATE_CACHE);
    }

    /**
     * 清除模板分配缓存
     * @param modelId
     * @param scenarioId
     */
    public static void clearAssignTemplateCache(Long modelId, Long scenarioId, boolean isExcept){
        // The org-to-template map subtracts exclusions, so clearing exclusions also clears the
        // assign maps. The template list cache is not touched here.
        if (isExcept){
            clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE, EXCEPT_ASSIGN_CACHE);
        } else {
            clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE);
        }
    }
    /**
     * 获取模板缓存列表
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static List<CommonAdjustTemplateModel> getTemplateListCache(Long modelId, Long scenarioId, Collection<Long> templateIds){

        // Returns at once for null or empty ids, without reading the cache.
        if (templateIds == null || templateIds.isEmpty()){
            return Collections.emptyList();
        }

        // Caches every template of this model and scenario with status "1" and the PRTADJUST type,
        // stored as one serialized string keyed by template id.
        String cache = getAllCache(getCacheKey(TEMPLATE_CACHE, modelId, scenarioId), () -> {
            QFilter qf = new QFilter("model", "=", modelId)
                    .and("scenario", "=", scenarioId)
                    .and("status", "=", "1")
                    .and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());

            String selectFields = "id,templatecatalog,model,scenario,versionnumber,versiondescription,effectivedate,expiringdate,creator,status,templatetype,"
                    + "number,permclass,effectivescope,createtime,modifytime,group,description,versionstatus,modifier,spreadjson,data,name," +
                    "bussnesstype,linkcreatetype,balancetype,journaltype," +
                    "commembid,comdimension,comentitysign,commembentry.seq," +
                    "spreadmembid,spreaddimension,spreadentitysign,spreadmembentry.seq," +
                    "multiplecurrency,cvtbeforecurrency";

            DynamicObject[] templs = BusinessDataServiceHelper.load("bcm_papertemplate", selectFields, qf.toArray());


            Map<Long, CommonAdjustTemplateModel> templateMap = new HashMap<>(16);

            for (DynamicObject templ : templs){
                CommonAdjustTemplateModel commonAdjustTemplateModel = new CommonAdjustTemplateModel();
                commonAdjustTemplateModel.loadDynaObj2Model(templ);
                templateMap.put(templ.getLong("id"), commonAdjustTemplateModel);
            }

            return ObjectSerialUtil.toByteSerialized(templateMap);
        });

        if (cache != null){
            // <模板Id，模板>
            Map<Long, CommonAdjustTemplateModel> mapCache = (Map<Long, CommonAdjustTemplateModel>) ObjectSerialUtil.deSerializedBytes(cache);
            // An id that is not in the cached map yields a null element in the list, in the same
            // position as the id.
            return templateIds.stream().map(mapCache::get).collect(Collectors.toList());
        } else{
            return Collections.emptyList();
        }
    }
}
