/*
 * Collects the primary keys of the records a model export needs, starting from a set of related
 * main entities and widening each bill header to its entry entities. parseExportEntityRecords
 * seeds a work queue from fetchBasicEntityPks and the subclass hook fillExtraEntityPks. It then
 * drains the queue breadth-first: each task drops null, "0" and already-seen keys, each header
 * task spawns one task per entry entity with the same keys, and what survives is merged per
 * EntityName. The quickLoad helpers read keys through the platform ORM in slices of 100000. They
 * filter by the model of the TransferContext given at construction, or by a caller-chosen
 * property.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractModelOutComponent implements IModelOutputComponent {
    protected static final Log LOG = LogFactory.getLog(AbstractModelOutComponent.class);

    /**
     * Entities that are counted first and then loaded page by page, so their key sets are built in
     * slices of 100000 rows instead of one load.
     */
    protected static final List<String> bigEntity =  Collections.unmodifiableList(Arrays.asList("bcm_reportentity_search","bcm_reportlistentity"));

    protected final TransferContext context;
    protected final EntityType rootEntityType;

    /**
     * Entities exempt from the check that an entity has a model property; outside the
     * transfer-entities path, only bcm_aggshieldruledis among them is loaded (through its rules),
     * and the rest yield an empty set.
     */
    protected static final List<String> nonModelEntity= Arrays.asList("bcm_aggshieldruledis", "bcm_extmodelfield",
            "bcm_extmodeldim", "bcm_extenddata", "bcm_extenddata_bus", "bcm_invsheetacclayout");

    protected AbstractModelOutComponent(TransferContext context) {
        this.context = context;
        // The concrete subclass must carry TransferComponent, whose entityNumber picks the root
        // entity type; without the annotation, construction fails at once.
        TransferComponent componentInfo = getClass().getAnnotation(TransferComponent.class);
        if (Objects.isNull(componentInfo)) {
            throw new IllegalStateException(String.format("class: %s not annotated with %s.", getClass(), TransferComponent.class));
        }
        this.rootEntityType = EntityMetadataCache.getDataEntityType(componentInfo.entityNumber());
    }

    @Override
    public Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> filterPks) {
        Queue<EntityPkParseTask> parseTaskQueue = new LinkedList<>();

        // 获取初始数据
        Map<EntityName, Set<Object>> basicEntityPks = fetchBasicEntityPks();
        Map<EntityName, Set<Object>> extraEntityPks = fillExtraEntityPks(filterPks, basicEntityPks);
        // putAll replaces rather than merges, so a key set from the subclass hook wins over the
        // basic set for the same EntityName.
        basicEntityPks.putAll(extraEntityPks);

        // 初始化反解析任务
        basicEntityPks.entrySet().stream()
                .filter(x -> !x.getValue().isEmpty())
                .forEach(x -> parseTaskQueue.add(new EntityPkParseTask(x.getKey(), x.getValue(), null)));

        // 反解析
        Map<EntityName, Set<Object>> processedPks = new HashMap<>(8);
        // Empty sets were skipped when seeding, which also keeps the immutable empty set returned
        // for a missing entity away from reduce, since reduce edits the set in place. Headers are
        // queued first and their entry tasks are appended behind them; the loop ends because entry
        // tasks spawn nothing further.
        while (!parseTaskQueue.isEmpty()) {
            EntityPkParseTask curTask = parseTaskQueue.poll();

            // 消除已处理过的自身和前置反解析任务的重复PK，处理可能会发生的空Task
            curTask.reduce(processedPks.get(curTask.getEntityName()));
            // reduce has removed null and "0" keys and keys this EntityName already recorded, so a
            // task whose keys were all seen before is dropped here.
            if (curTask.isBlank()) {
                continue;
            }

            // 创建分录子任务
            if (!curTask.isBillEntry()) {
                // Entry tasks receive the header's own key set object, not a copy, so every entry
                // table of a bill is queried with the header keys.
                List<EntityPkParseTask> entryTasks = spawnEntryTasks(curTask);
                entryTasks.forEach( x -> LOG.info("model_transfer_spawn_entry_task:" + x.toString()));
                parseTaskQueue.addAll(entryTasks);
            }

            // The first task for a name stores its set itself; later tasks for that name add into
            // that set. Example: header keys {1,2,0} with one entry type end as header→{1,2} and
            // header/entry→{1,2}.
            if (!processedPks.containsKey(curTask.getEntityName())) {
                processedPks.put(curTask.getEntityName(), curTask.getPks());
            } else {
                processedPks.get(curTask.getEntityName()).addAll(curTask.getPks());
            }
        }
        return processedPks;
    }

    /**
     * 如果当前任务为单据头，创建其子分录任务
     */
    private List<EntityPkParseTask> spawnEntryTasks(EntityPkParseTask entityPkParseTask) {
        // Only entity numbers starting with bcm_ are expanded: each sub-entity from
        // getAllEntities, except the one named like the header, becomes an entry task whose trace
        // points back to this task.
        String mainEntityName = entityPkParseTask.getEntityName().getMainEntityName();
        if (!entityPkParseTask.isBlank() && mainEntityName.startsWith("bcm_")) {
            Map<String, EntityType> subEntrys = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities();
            return subEntrys.entrySet().stream()
                    .filter(x -> !mainEntityName.equals(x.getKey()))
                    .map(x -> new EntityPkParseTask(new EntityName(mainEntityName, x.getKey()),
                            entityPkParseTask.getPks(), entityPkParseTask)).collect(Collectors.toList());
        }
        // Blank or non-bcm_ tasks get the shared immutable empty list; the caller only adds it to
        // the queue.
        return Collections.EMPTY_LIST;
    }

    /**
     * One header EntityName per related main entity name, each with keys loaded under the model
     * filter; a name that fails the model-property check throws out of this loop.
     */
    protected Map<EntityName, Set<Object>> fetchBasicEntityPks() {
        // 初始化基础数据
        Map<EntityName, Set<Object>> entityPksMap = new HashMap<>(16);
        List<String> relativeMainEntities = listRelativeMainEntityNames();
        relativeMainEntities.forEach(e -> {
            LOG.info("fetchBasicEntityPks method current entity: {}",e);
            entityPksMap.put(new EntityName(e), quickLoadAllPksWithModelFilter(e));
        });
        return entityPksMap;
    }

    @Deprecated
    protected Map<EntityName, Set<Object>> fetchSourceData(Set<Object> filterPks) {
        return Collections.emptyMap();
    }

    /**
     * Hook for subclasses to add key sets beyond the basic ones; the default adds nothing and
     * returns an immutable map, which the caller only reads.
     */
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        // 由子类实现
        return Collections.EMPTY_MAP;
    }

    /**
     * Returns the primary keys of entityName's records in the context model. A missing entity
     * gives an empty set; an entity without a model property that is not in nonModelEntity throws
     * KDBizException.
     */
    protected Set<Object> quickLoadAllPksWithModelFilter(String entityName) {
        if (!EntityPropertyParseHelper.isExist(entityName)) {
            // 实体不存在时不加载
            return Collections.emptySet();
        }

        boolean hasModelProp = EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("model");
        //部分实体没有模型
        boolean isShieldruledis = nonModelEntity.contains(entityName);
        if (!hasModelProp && !isShieldruledis) {
            throw new KDBizException(String.format("%s does not has model filter.", entityName));
        }
        QFilter dataFilter = new QFilter("model.id", "=", context.getModelId());
        ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
        Set<Object> result = Collections.synchronizedSet(new HashSet<>());
        //迁移分类包含影响 实体
        if (context.getTransferEntities()!=null && context.getTransferEntities().containsKey(entityName)){
            Set<Long> filterIds = context.getTransferEntities().get(entityName);
            if (CollectionUtils.isNotEmpty(filterIds)){
                BatchProcessHelper.batchConsume(new ArrayList<>(filterIds),100000, temp -> {
                    QFilter filter = new QFilter("model.id", "=", context.getModelId())
                            .and(new QFilter(pkProp.getName(), "in", temp));
                    result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), filter.toArray()))
                            .map(x -> x.getPkValue()).collect(Collectors.toSet()));
                });
            }else {
                result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), dataFilter.toArray()))
                        .map(x -> x.getPkValue())
                        .collect(Collectors.toSet()));
            }
        }else {
            // Counts the model's rows, then loads pages of 100000 with the primary key passed as
            // the sort field, so consecutive pages follow one key order.
            if (bigEntity.contains(entityName)){
                DynamicObject query = QueryServiceHelper.queryOne(entityName, "count(*) as num", dataFilter.toArray());
                BatchProcessHelper.pageConsume(query.getInt("num"), 100000,
                        index -> result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), dataFilter.toArray(),
                                pkProp.getName(), index, 100000)).map(x -> x.getPkValue()).collect(Collectors.toSet())));


            }else {
                /**
                 * 合并规则汇总按维度处理
                 */
                if(("bcm_aggshieldruledis".equals(entityName))){

                    // Keys of bcm_aggshieldruledis are reached through the model's
                    // bcm_aggshieldrule rows: their ids are collected and the records whose rule
                    // is among them are loaded; with no rules the result stays empty.
                    DynamicObjectCollection shieldRules = getAllshieldrule(dataFilter);
                    List<Long> ruleList = new ArrayList<>();
                    if (shieldRules != null && !shieldRules.isEmpty()) {
                        for (DynamicObject dyo : shieldRules) {
                            long ruleId = dyo.getLong("id");
                            ruleList.add(ruleId);
                        }
                    }
                    if(!ruleList.isEmpty()) {
                        QFilter memberFilter = new QFilter("rule", "in", ruleList);
                        result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), memberFilter.toArray())).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    }
                }else{
                    // 按模型过滤加载
                    if(!nonModelEntity.contains(entityName)){
                        // Only entities outside nonModelEntity reach this load, so the other
                        // nonModelEntity members yield nothing on this path.
                        result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), dataFilter.toArray())).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    }
                }

            }
        }
        return result;
    }



    /**
     * Loads keys of records whose filterProp value is in filterPropIds, with no model filter,
     * querying 100000 ids at a time; a missing entity yields an empty set.
     */
    protected Set<Object> quickLoadAllPks(String entityName, String filterProp, Set<Object> filterPropIds) {
        if (EntityPropertyParseHelper.isExist(entityName)) {
            // 使用 filterProp作为过滤的数据加载主键，与模型无关
            Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
            ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();

            BatchProcessHelper.batchConsume(new ArrayList<>(filterPropIds), 100000,
                    ids -> {
                        QFilter idFilter = new QFilter(filterProp, "in", ids);
                        result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), idFilter.toArray()))
                                .map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                    });
            return result;
        } else {
            // 实体不存在时不加载
            return Collections.emptySet();
        }
    }
    /**
     * Like quickLoadAllPks, but the ids are first grouped so that each group should match about
     * 100000 rows or fewer when rows spread evenly over the ids.
     */
    protected Set<Object> quickLoadAllPksOfBatch(String entityName, String filterProp, Set<Object> filterPropIds) {
        if (EntityPropertyParseHelper.isExist(entityName)) {
            // 使用 filterProp作为过滤的数据加载主键，与模型无关
            Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
            ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();

            List<Set<Object>> filterPropIdList = separateFilterPropIdsOfBatch(entityName, filterProp, filterPropIds);
            if(!filterPropIdList.isEmpty()){
                for(Set<Object> objects:filterPropIdList){
                    BatchProcessHelper.batchConsume(new ArrayList<>(objects), 100000,
                            ids -> {
                                QFilter idFilter = new QFilter(filterProp, "in", ids);
                                result.addAll(Stream.of(BusinessDataServiceHelper.load(entityName, pkProp.getName(), idFilter.toArray()))
                                        .map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
                            });
                }

            }
            return result;
        } else {
            // 实体不存在时不加载
            return Collections.emptySet();
        }
    }

    /**
     * Groups filterPropIds by the average row count per id. Example: 7 ids matching 140000 rows
     * give 140000/7+1 = 20001 rows per id and 100000/20001 = 4 ids per group, so nums = 7/4+1 = 2
     * and the groups hold 4 and 3 ids. A null input or no matching rows gives an empty list; if
     * one group would hold them all, the input set is the only group.
     */
    private List<Set<Object>> separateFilterPropIdsOfBatch(String entityName, String filterProp, Set<Object> filterPropIds) {
        List<Set<Object>> filterPropIdList = new ArrayList<>(8);
        if(filterPropIds ==null){
            return filterPropIdList;
        }
        QFilter qf = new QFilter(filterProp, "in", filterPropIds);
        // Fetches all matching primary keys once, only to learn how many rows the ids cover.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, qf.toArray(), "", -1);
        if(ids ==null || ids.size()==0) {
            return filterPropIdList;
        }
        int everyTemNums = ids.size() / (filterPropIds.size()) +1;
        // Math.max keeps the group size at least 1 when a single id averages more than 100000
        // rows.
        int temIds = Math.max(1, 100000 / everyTemNums);
        if(temIds>=filterPropIds.size()){
            filterPropIdList.add(filterPropIds);
            return filterPropIdList;
        }
        List<Object> listObject = new ArrayList<>(filterPropIds);
        Set<Object> objects = null;
        int nums = filterPropIds.size()/temIds + 1;
        for(int i=0;i< nums;i++){
            // The last group takes whatever remains, which is empty when the id count divides
            // evenly by temIds.
            if(i==nums-1){
                objects = new HashSet<>(listObject.subList(i*temIds,filterPropIds.size()));
            }
            else{
                objects = new HashSet<>(listObject.subList((i*temIds), (i+1)*temIds));
            }
            filterPropIdList.add(objects);
        }
        return filterPropIdList ;
    }


    /**
     * One unit of queued work: an EntityName with the keys still to record, plus the chain of
     * ancestor tasks, which is used only in log text.
     */
    private static class EntityPkParseTask {
        protected final EntityName entityName;
        protected final List<EntityPkParseTask> taskTraces = new ArrayList<>(8);
        protected Set<Object> pks;

        public EntityPkParseTask(EntityName entityName, Set<Object> pks, EntityPkParseTask parentTask) {
            if (Objects.isNull(entityName)) {
                throw new IllegalArgumentException();
            }
            this.entityName = entityName;
            this.pks = pks;
            if (Objects.nonNull(parentTask)) {
                // The parent goes first and then its own ancestors, so the trace runs from nearest
                // to furthest.
                taskTraces.add(parentTask);
                taskTraces.addAll(parentTask.taskTraces);
            }
            LOG.info("model_transfer spawn task with trace: " + toStringWithTrace());
        }

        public EntityName getEntityName() {
            return entityName;
        }

        public boolean isBillEntry() {
            return entityName.isBillEntry();
        }

        public Set<Object> getPks() {
            return pks;
        }

        /**
         * Removes null and "0" keys, then keys already recorded for the same EntityName; the set
         * is changed in place, and it is the same object as the header's set for spawned entry
         * tasks.
         */
        public void reduce(Set<Object> processedPKs) {
            pks.removeIf(x -> x == null || "0".equals(x.toString()));
            if (CollectionUtils.isNotEmpty(processedPKs)) {
                pks.removeAll(processedPKs);
            }
        }

        /**
         * Shows at most the first five keys, in the set's iteration order, followed by "...";
         * toStringWithTrace prints every key.
         */
        @Override
        public String toString() {
            String idString = "";
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(pks)) {
                if (pks.size() > 5) {
                    List<Object> list = new ArrayList<>(pks);
                    idString = list.subList(0, 5).stream().map(Object::toString).collect(Collectors.joining(",")) + "...";
                } else {
                    idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
                }
            }
            return String.format("EntityPkParseTask{entityName='%s', pks=%s}", entityName, idString);
        }

        public final String toStringWithTrace() {
            String idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
            return String.format("EntityPkParseTask{entityName='%s', pks=%s, traces:[%s]}", entityName, idString,
                    taskTraces.stream().map(x -> String.format("{entityName='%s', pks=%s}", x.entityName, x.pks)).collect(Collectors.joining(",")));
        }

        public boolean isBlank() {
            return CollectionUtils.isEmpty(pks);
        }
    }


    /**
     * Reads only the id column of the bcm_aggshieldrule rows that match the given model filter.
     */
    private DynamicObjectCollection getAllshieldrule(QFilter filter) {
        QFilter[] filters = {filter};
        DynamicObjectCollection shiledRuleCol = QueryServiceHelper.query(this.getClass().getName(), "bcm_aggshieldrule",
                "id" , filters ,"");
        return shiledRuleCol;
    }
}
