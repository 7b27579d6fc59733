/*
 * Decides which organisations of a consolidation model take part in merging, manages
 * per-organisation merge data source settings, and passes merge, calculate and check-up runs to
 * the shared MergeControlService. Most lookups filter the merge-structure table
 * bcm_mergestructinfo by model, scenario, year and period, and read its (orgnumber, orgpnumber,
 * ismerge) rows. Those rows are then joined with the entity member tree. Where no row exists, the
 * default is to merge, unless the effective storage type of the parent is a label set; a shared
 * parent takes the storage type of the member it copies. Results are memoised either in
 * GlobalCacheServiceHelper, keyed by model|scenario|year|period, or per thread in ThreadCache.
 * Callers must use the key format each method uses: "parent!child" in getOrgsIsMerge and
 * getNoMergeByNumberNew, "parent_child" in isValidateMDData.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeConstant;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.sql.MDDataChecker;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no per-call state: all methods are static, and the only fields are the service singleton
 * and the fixed NOT_MERGE_PROCESSES set.
 */
public class MergeControlHelper {
    /**
     * 合并后台服务
     */
    private final static MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * 调整方案里搜索需要处理的组织,此处做了优化，跟bcm_entitymembertree表和bcm_mergestructinfo表一起判断isMerge字段 查出需要处理的组织
     * @param modelId  模型
     * @param scenarioId  场景
     * @param fyId 财年
     * @param periodId 期间
     * @param orgNum 组织
     * @param isContainSelf 是否包含自身
     * @return
     */
    public static DynamicObjectCollection searchNeedDealOrgs(Object modelId, Object scenarioId, Object fyId, Object periodId, String orgNum, Boolean isContainSelf) {
        // Collects the organisation's own nodes (when requested), followed by every ancestor that
        // can be reached upward through merging parent links.
        DynamicObjectCollection result = new DynamicObjectCollection();
        // 已处理过的组织
        Set<String> handledOrgNum = new HashSet<>();
        // 根据模型，查询所有组织
        QFilter qcs = new QFilter("model", QCP.equals, modelId);
        // Leaves out the dimension root (longnumber "Entity"), so the upward walk ends below it.
        qcs.and("longnumber", QCP.not_equals, "Entity");
        // Only members whose consolidation scheme is enabled count. loadFromCache returns a map,
        // and only its values are used.
        qcs.and("cslscheme.isenable", QCP.equals, true);
        Collection<DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number, isleaf, level," +
                "parent.number", new QFilter[]{qcs}).values();
        // One number can appear at several places in the tree, so each entry holds every node
        // carrying that number. Recursion looks up parents by number through this map.
        Map<String, List<DynamicObject>> numberListMap = orgs.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
        //合并结构查询条件
        QFilter qFilter1 = new QFilter("model", QCP.equals, modelId);
        QFilter qFilter2 = new QFilter("scenario", QCP.equals, scenarioId);
        QFilter qFilter3 = new QFilter("year", QCP.equals, fyId);
        QFilter qFilter4 = new QFilter("period", QCP.equals, periodId);
        // Row key is the child number, column key is the parent number. Each (child, parent) edge
        // can therefore be looked up directly during recursion.
        Table<String, String, Boolean> isMergeMap = HashBasedTable.create();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        query.forEach(dynamicObject -> {
            // When two rows share the same child and parent, the later row replaces the earlier
            // one in the table.
            isMergeMap.put(dynamicObject.getString("orgnumber"), dynamicObject.getString("orgpnumber"), dynamicObject.getBoolean("ismerge"));
        });
        // 根据组织编码，查询. list: 有可能一个编码对应多个组织
        List<DynamicObject> list = numberListMap.get(orgNum);
        // isContainSelf is unboxed here, so it must not be null. list is null when orgNum is not
        // among the loaded members.
        if (isContainSelf && Objects.nonNull(list)) {
            result.addAll(list);
        }
        // A null list gives an empty set back. The set passed in is filled and returned. Its
        // HashSet iteration decides the order in which parents are appended.
        result.addAll(getMergeParents(list, new HashSet<>(), isMergeMap, numberListMap, handledOrgNum));
        return result;
    }

    /**
     * 递归获取所有合并的父组织
     * @param list : 当前组织
     * @param result ： 结果集
     * @param isMergeMap ： 合并结构是否合并
     * @param numberListMap ：组织List缓存
     * @param handledOrgNum : 已处理过的组织
     * @return
     */
    private static Set<DynamicObject> getMergeParents(List<DynamicObject> list, Set<DynamicObject> result, Table<String, String, Boolean> isMergeMap, Map<String, List<DynamicObject>> numberListMap, Set<String> handledOrgNum) {
        // Every node in one list shares a single number: the first call groups by number, and
        // later calls receive the nodes of one parent number. So marking list.get(0) marks the
        // whole group.
        if (CollectionUtils.isNotEmpty(list)) {
            // 把当前组织，加入处理过的缓存中
            handledOrgNum.add(list.get(0).getString("number"));
            // 遍历当前组织
            for (DynamicObject childOrg : list) {
                String orgNum = childOrg.getString("number");
                // A missing edge counts as merging, so only an explicit ismerge=false row stops
                // the walk. For example, node A under B with no row goes on to B's nodes; a false
                // row for (A, B) ends that branch.
                String parentNum = childOrg.getString("parent.number");
                // 如果组织合并结构说明不合并，那就不需要去处理父组织了
                if (isMergeMap.get(orgNum, parentNum) == null || isMergeMap.get(orgNum, parentNum)) {
                    // 查出所有合并的父级组织
                    List<DynamicObject> parents = numberListMap.get(parentNum);
                    List<DynamicObject> filterParents = new ArrayList<>();
                    // 去重
                    if (CollectionUtils.isNotEmpty(parents)) {
                        for (DynamicObject parentOrg : parents) {
                            // Skipping numbers already handled prevents revisiting and endless
                            // loops when the same number appears under several parents or along
                            // several paths.
                            if (!handledOrgNum.contains(parentOrg.getString("number"))) {
                                filterParents.add(parentOrg);
                            }
                        }
                        // 递归上级组织
                        if (CollectionUtils.isNotEmpty(filterParents)) {
                            result.addAll(filterParents);
                            // The recursive call marks parentNum as handled before it goes further
                            // up. It shares the same result and handled sets, so each number is
                            // expanded at most once.
                            getMergeParents(filterParents, result, isMergeMap, numberListMap, handledOrgNum);
                        }
                    }
                }
            }
        }
        // Returns the same set object that was passed in, now holding all merging ancestors found.
        return result;
    }

    /**
     * 按单位组织取不合并
     *
     * @param modelId    模型
     * @param scenarioId 场景
     * @param yearNum    财年编码
     * @param periodId   期间
     * @param parentId   父组织
     * @return Map<String, Boolean> key=orgNumber value= 是否合并
     */
    public static Map<String, Boolean> getCancelMergeDataByUnitOrg(Object modelId, Object scenarioId, String yearNum, Object periodId, Object parentId) {
        // 先查询合并结构
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(parentId.toString()), "bcm_entitymembertree", "number, storagetype, copyfrom.storagetype");
        // The parent's number selects the structure rows. Its storage type is only read on the
        // fallback path.
        String parentNumber = parent.getString("number");
        // The map is keyed by child organisation number. Each child missing from it gets no entry,
        // so callers must decide how to treat absent children.
        Map<String, Boolean> isMerge = new HashMap<>(16);
        QFBuilder qf = new QFBuilder("model", QCP.equals, Long.parseLong(modelId.toString()));
        qf.add("scenario", QCP.equals, Long.parseLong(scenarioId.toString()));
        qf.add("year.number", QCP.equals, yearNum);
        qf.add("period", QCP.equals, Long.parseLong(periodId.toString()));
        // Restricting to this parent number returns only settings for its direct children.
        qf.add("orgpnumber", QCP.equals, parentNumber);
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber, ismerge", qf.toArray());
        // The default is applied only when the parent has no rows at all. If even one row exists,
        // children without rows stay absent from the map.
        if (data.isEmpty()) {
            // 没有维护合并结构时，判断当前父组织是否为标签集，若父组织为标签集，则默认所有子组织不参与合并，即不勾选，默认表头打勾。
            // 否则，默认所有都参与合并，默认打钩。
            String parentStoragetype = parent.getString("storagetype");
            // A shared member has no storage type of its own that counts here, so the type of the
            // member it copies is used.
            if (parentStoragetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
                parentStoragetype = parent.getString("copyfrom.storagetype");
            }
            boolean isLabel = parentStoragetype.equals(StorageTypeEnum.LABEL.getOIndex());
            // Direct children come from the cached member tree (getChildren, not all descendants).
            // Each one gets !isLabel: all false under a label set, all true otherwise.
            List<IDNumberTreeNode> children = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), Long.parseLong(parentId.toString()))
                    .getChildren();
            for (IDNumberTreeNode child : children) {
                isMerge.put(child.getNumber(), !isLabel);
            }
        } else {
            data.forEach(d -> {
                // Explicit rows are copied as they are. A child with two rows under this parent
                // keeps whichever row is iterated last.
                isMerge.put(d.getString("orgnumber"), d.getBoolean("ismerge"));
            });
        }
        return isMerge;
    }

    /**
     * 按模型查询 合并模型不参与合并的组织列表，KEY 组织编码 value 合并父组织
     *
     * @param modelId   模型
     * @param scenarioId   场景
     * @param yearId 财年
     * @param periodId 期间
     * @return 所有 不参与合并的组织
     */
    public static HashMultimap<String, Pair<String, String>> getCancelMergeDataByModel(long modelId, long scenarioId, long yearId, long periodId) {

        // Example: ids 1, 2, 3, 4 give the key "notmerg-|1|2|3|4", so each
        // model/scenario/year/period combination has its own cached entry.
        String cacheKey = Joiner.on("|").join("notmerg-", modelId, scenarioId, yearId, periodId);
        // The loader builds the whole multimap from the structure rows and the member tree when
        // the key must be loaded.
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
            // Key is the organisation number; each value is a (organisation, parent) pair. One
            // organisation can be excluded under several parents, and HashMultimap drops duplicate
            // pairs.
            HashMultimap<String, Pair<String, String>> notMergeMap = HashMultimap.create();
            // 合并结构
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, modelId);
            qf.add("scenario", QCP.equals, scenarioId);
            qf.add("year", QCP.equals, yearId);
            qf.add("period", QCP.equals, periodId);
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber, ismerge", qf.toArray());
            Set<String> mergeMap = new HashSet<>();
            data.forEach(d -> {
                if (d.getBoolean("ismerge")) {
                    // Explicit merge rows are kept as "parent_child" keys. They let a child under
                    // a label set opt back into merging below.
                    mergeMap.add(d.getString("orgpnumber") + "_" + d.getString("orgnumber"));
                } else {
                    // An explicit not-merge row is recorded whatever the parent's storage type is.
                    notMergeMap.put(d.getString("orgnumber"), Pair.onePair(d.getString("orgnumber"), d.getString("orgpnumber")));
                }
            });
            // The consumer visits members of the entity dimension. It skips the not-found
            // placeholder and the dimension root itself.
            MemberReader.findMemberByConsumer(MemberReader.findModelNumberById(modelId), PresetConstant.ENTITY_DIM, node -> {
                if (IDNumberTreeNode.NotFoundTreeNode != node && !PresetConstant.ENTITY_DIM.equals(node.getNumber())) {
                    // 标签集下未在合并结构中设置为合并的子组织都不参与合并
                    if (node.getStorageType() == StorageTypeEnum.LABEL) {
                        node.getChildren().forEach(c -> {
                            // Under a label-set parent, a child without an explicit merge row is
                            // added as not merging. A child excluded both here and by an explicit
                            // false row ends up with one pair, because HashMultimap keeps a single
                            // copy.
                            if (!mergeMap.contains(c.getVirtualEntityForSearch())) {
                                notMergeMap.put(c.getNumber(), Pair.onePair(c.getNumber(), c.getParent().getNumber()));
                            }
                        });
                    }
                }
            });
            return notMergeMap;
        });
    }

    /**
     * 不合并的计算流程
     */
    final static Set<String> NOT_MERGE_PROCESSES = Sets.newHashSet("CCTotal", "CC", "PRPT", "ARPT");

    /**
     * 校验维度数据是否为正常数据
     *
     * @param modelNum 模型标识
     * @param row      数据行
     * @param checker  检测器
     * @return true: 正常数据, false: 异常的旧版数据
     */
    public static boolean isValidateMDData(String modelNum, Row row, MDDataChecker checker) {
        // Each dimension value is resolved through the checker, with the row's own column value
        // passed as the default.
        String process = checker.getOrDefault(PresetConstant.PROCESS_DIM, row.getString(PresetConstant.PROCESS_DIM));
        String entity = checker.getOrDefault(PresetConstant.ENTITY_DIM, row.getString(PresetConstant.ENTITY_DIM));
        String fy = checker.getOrDefault(PresetConstant.FY_DIM, row.getString(PresetConstant.FY_DIM));
        // 为空数据不校验
        if (StringUtils.isEmpty(process) || StringUtils.isEmpty(entity) || StringUtils.isEmpty(fy)) {
            // If process, entity or fiscal year is empty, no check can be made, so the row is
            // accepted.
            return true;
        }
        // 流程与组织类型（单组织/合并单元）不匹配 为异常数据
        if (!((OrgRelaProcessMembPool.isRelaProcess(process) && entity.contains("_")) || (!OrgRelaProcessMembPool.isRelaProcess(process) && !entity.contains("_")))) {
            // Reached when process and entity form disagree. A process for which isRelaProcess is
            // true needs an entity containing "_", and any other process needs one without it. For
            // example, a relation process with entity "A", or a non-relation process with "P_A",
            // returns false.
            return false;
        }
        // 非合并计算 的流程
        if (NOT_MERGE_PROCESSES.contains(process)) {
            // 单组织 正常数据
            if (!entity.contains("_")) {
                // A plain organisation (no "_") under these processes is always accepted.
                return true;
            }
            String period = checker.getOrDefault(PresetConstant.PERIOD_DIM, row.getString(PresetConstant.PERIOD_DIM));
            String scene = checker.getOrDefault(PresetConstant.SCENE_DIM, row.getString(PresetConstant.SCENE_DIM));
            // Member ids are memoised per thread. The keys include modelNum and the member number,
            // so different models and members never share an entry.
            long modelId = ThreadCache.get("mid:" + modelNum, () -> MemberReader.findModelIdByNum(modelNum));
            long fyId = ThreadCache.get("fyid:" + modelNum + "|" + fy, () -> MemberReader.findFyMemberByNum(modelNum, fy).getId());
            long periodId = ThreadCache.get("periodid:" + modelNum + "|" + period, () -> MemberReader.findPeriodMemberByNum(modelNum, period).getId());
            long sceneId = ThreadCache.get("sceneid:" + modelNum + "|" + scene, () -> MemberReader.findScenaMemberByNum(modelNum, scene).getId());
            // 构建不需要合并的组织数据
            Set<String> notMergeOrgs = ThreadCache.get(Joiner.on("|").join("nomerge-set", modelNum, fy, period, scene), () -> {
                // Built once per thread for each (model, fy, period, scene) combination. Later
                // rows of the same slice reuse the set.
                Set<String> set = new HashSet<>(10);
                // Each (organisation, parent) pair is joined as p2_p1, i.e. "parent_child". For
                // example, pair (A, P) becomes "P_A", the same form as a merge-unit entity value.
                MergeControlHelper.getCancelMergeDataByModel(modelId, sceneId, fyId, periodId).asMap().values().forEach(pl -> {
                    // 需要排除的组织数据
                    pl.forEach(p -> set.add(Joiner.on("_").join(p.p2, p.p1)));
                });
                return set;
            });
            // A merge-unit entity such as "P_A" is accepted unless A is set not to merge under P
            // for this slice.
            return !notMergeOrgs.contains(entity);
        }
        // Processes outside NOT_MERGE_PROCESSES that passed the shape check are accepted.
        return true;
    }

    /**
     * 判断是否不合并数据
     *
     * @param modelId    模型
     * @param scenarioId 场景
     * @param yearNum    财年
     * @param periodId   期间
     * @param org        组织
     * @return true: 不合并 false: 合并
     */
    public static boolean isCancelMergeData(Object modelId, Object scenarioId, String yearNum, Object periodId, OrgNode org) {
        // 合并结构
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, scenarioId);
        qf.add("year.number", QCP.equals, yearNum);
        qf.add("period", QCP.equals, periodId);
        // Both the parent number and the organisation number are matched, so only the exact
        // (parent, child) edge is looked up.
        qf.add("orgpnumber", QCP.equals, org.getParent());
        qf.add("orgnumber", QCP.equals, org.getNumber());
        // queryOne returns a single row's ismerge, or null when the edge has no structure row.
        DynamicObject mergeInfo = QueryServiceHelper.queryOne("bcm_mergestructinfo", "ismerge", qf.toArray());
        if (mergeInfo == null) {
            // 没有维护合并结构时，判断当前父组织是否为标签集，若父组织为标签集，则默认所有子组织不参与合并，即不勾选，默认表头打勾。
            // 否则，默认所有都参与合并，默认打钩。
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(org.getParentId().toString()), "bcm_entitymembertree", "number, storagetype, copyfrom.storagetype");
            String parentStoragetype = parent.getString("storagetype");
            if (parentStoragetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
                parentStoragetype = parent.getString("copyfrom.storagetype");
            }
            return parentStoragetype.equals(StorageTypeEnum.LABEL.getOIndex());
        } else {
            // An explicit row is inverted: ismerge true means the method returns false.
            return !mergeInfo.getBoolean("ismerge");
        }
    }

    /**
     * 获取合并数据源设置，无设置默认报表合并
     *
     * @param modelId    模型ID
     * @param scenarioId 场景ID
     * @param yearId     财年ID
     * @param periodId   期间ID
     * @param orgNums    组织编码
     * @return
     */
    public static Map<String, MergeDataSourceEnum> getMergeDataSet(Object modelId, Object scenarioId, Object yearId, Object periodId, Set<String> orgNums) {
        // Every requested number starts with SIRpt as its default. Stored settings then overwrite
        // it.
        Set<Long> ids = new HashSet<>(orgNums.size());
        Map<String, MergeDataSourceEnum> result = new HashMap<>(orgNums.size());
        for (String orgNum : orgNums) {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum);
            // Settings are stored against the base tree node. A shared member is therefore
            // resolved to its base node id before the query.
            ids.add(node.getBaseTreeNode().getId());
            result.put(orgNum, MergeDataSourceEnum.SIRpt);
        }
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, scenarioId).add("year", QCP.equals, yearId).add("period", QCP.equals, periodId).add("org", QCP.in, ids);
        BusinessDataServiceHelper.loadFromCache("bcm_mergesetentity", "org.number, mergedatasource", qf.toArray()).values().forEach(e -> {
            // Each stored setting is keyed by its org's number, and the enum is resolved from the
            // stored index text.
            result.put(e.getString("org.number"), MergeDataSourceEnum.getValueByIndex(e.getString("mergedatasource")));
        });
        return result;
    }

    /**
     * 获取合并数据源设置，无设置默认报表合并
     *
     * @param modelId    模型ID
     * @param scenarioId 场景ID
     * @param yearId     财年ID
     * @param periodId   期间ID
     * @param orgId      组织ID
     * @return
     */
    public static MergeDataSourceEnum getMergeDataSet(Object modelId, Object scenarioId, Object yearId, Object periodId, Object orgId) {
        // orgId is replaced by the base tree node id, so a shared member reads the setting of its
        // base member.
        IDNumberTreeNode node = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), Long.valueOf(orgId.toString()));
        orgId = node.getBaseTreeNode().getId();
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, scenarioId).add("year", QCP.equals, yearId).add("period", QCP.equals, periodId).add("org", QCP.equals, orgId);
        DynamicObject mergeset = BusinessDataServiceHelper.loadSingleFromCache("bcm_mergesetentity", "mergedatasource", qf.toArray());
        if (mergeset != null) {
            return MergeDataSourceEnum.getValueByIndex(mergeset.getString("mergedatasource"));
        }
        // Without a stored row, the setting defaults to SIRpt, the same default the set-based
        // overload uses.
        return MergeDataSourceEnum.SIRpt;
    }


    /**
     * 保存合并数据源设置
     *
     * @param modelId    模型
     * @param scenarioId 场景
     * @param yearId     财年
     * @param periodId   期间
     * @param data       组织数据
     * @return
     */
    public static Object[] saveMergeDataSet(long modelId, long scenarioId, long yearId, long periodId, Map<Long, String> data) {
        // Empty input returns an empty array without any query, delete or save.
        if (data.size() == 0) return new Object[0];
        QFilter qf = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        qf.and("scenario", QCP.equals, scenarioId).and("year", QCP.equals, yearId).and("period", QCP.equals, periodId);
        QFBuilder qfHas = new QFBuilder();
        // 组织ID要转成维度成员
        Map<Long, Long> source2tarOrgId = TreeStructureServiceHelper.getEntityBaseMemberIds(data.keySet());
        Map<Long, String> newData = new HashMap<>(data.size());
        data.forEach((k, v) -> {
            newData.put(source2tarOrgId.get(k), v);
        });
        data = newData;
        qfHas.add(qf).add("org", QCP.in, data.keySet());
        // Existing settings for the same model, scenario, year, period and organisations are
        // compared with the new values below.
        Map<Object, DynamicObject> hasSetData = BusinessDataServiceHelper.loadFromCache("bcm_mergesetentity", "org.id, mergedatasource", qfHas.toArray());
        // 取出所有已设置的组织
        Map<Long, String> orgIdMergeSets = new HashMap<>();
        hasSetData.values().forEach(d -> {
            orgIdMergeSets.put(d.getLong("org.id"), d.getString("mergedatasource"));
        });
        // 差异组织
        List<Long> changedOrgIds = new ArrayList<>();

        // 修改合并数据来源源类型，修改为合并数据来源时，涉及的组织都应该修改初始数据采集状态
        List<Long> noInitMcStatus = new ArrayList<>();
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            Long key = entry.getKey();
            // 取已设置的差异数据或取对比设置数据
            if (orgIdMergeSets.get(key) == null || !orgIdMergeSets.get(key).equals(entry.getValue())) {
                // An organisation counts as changed when it has no stored row, or when its stored
                // source differs from the new one.
                changedOrgIds.add(key);
            }
            // A new SIRpt row for an organisation with no stored row matches the read default.
            // Such an organisation therefore neither filters others out nor adds its parents to
            // the status update.
            if (!orgIdMergeSets.containsKey(key) && MergeDataSourceEnum.SIRpt.getIndex().equals(data.get(key))) {
                noInitMcStatus.add(key);
            }
        }
        // longnumber 有包含 关系的只处理子级
        Map<Object, DynamicObject> orgDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, longnumber", new QFBuilder("id", "in", changedOrgIds).toArray());
        // filterOut collects the longnumbers of changed organisations that are ancestors of
        // another changed organisation.
        Set<String> filterOut = new HashSet<>();
        // When nothing changed, no status update, delete or save takes place, and an empty array
        // is returned.
        if (CollectionUtils.isNotEmpty(changedOrgIds)) {
            for (DynamicObject di : orgDys.values()) {
                String longNumberi = di.getString("longnumber");
                if (filterOut.contains(longNumberi) || noInitMcStatus.contains(di.getLong("id")))
                    continue;
                for (DynamicObject dj : orgDys.values()) {
                    String longNumberj = dj.getString("longnumber");
                    if (filterOut.contains(longNumberj) || longNumberi.equals(longNumberj) || noInitMcStatus.contains(dj.getLong("id")))
                        continue;
                    // j 为 i 的上级时，过滤掉 j
                    if (longNumberi.startsWith(longNumberj) && longNumberi.replace(longNumberj, "").startsWith("!")) {
                        // j is treated as an ancestor of i when i starts with j and the rest
                        // begins with "!". For example, j = "E!A" and i = "E!A!B" leaves "!B", so
                        // j is filtered; the sibling "E!AB" leaves "B" and is kept.
                        filterOut.add(longNumberj);
                    }
                }
            }
            List<DynamicObject> mergeDataSets = new ArrayList<>(changedOrgIds.size());
            // The same modifier and timestamp go on every new setting row of this save.
            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            // 需要清除状态的父级组织
            Set<Long> orgIds = new HashSet<>(changedOrgIds);
            for (Long orgId : changedOrgIds) {
                DynamicObject mergeDataSet = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                mergeDataSet.set("model", modelId);
                mergeDataSet.set("scenario", scenarioId);
                mergeDataSet.set("year", yearId);
                mergeDataSet.set("period", periodId);
                mergeDataSet.set("org", orgId);
                mergeDataSet.set("mergedatasource", data.get(orgId));
                mergeDataSet.set("modifier", userId);
                mergeDataSet.set("modifytime", now);
                mergeDataSets.add(mergeDataSet);
                // Each changed organisation gets a new row. Filtered ancestors need no own parent
                // lookup, because their descendant's ancestor chain already contains them.
                DynamicObject dy = orgDys.get(orgId);
                // 取父级组织更新状态
                if (dy == null || filterOut.contains(dy.getString("longnumber")) || noInitMcStatus.contains(orgId))
                    continue;
                // Returns the organisation itself (isInclude true) and its intermediate ancestors.
                // All of them join orgIds for the status reset.
                DynamicObjectCollection orgs = getOrgParents(modelId, dy.getString("longnumber"), true);
                orgIds.addAll(orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
            }
            // 状态更新
            MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, yearId, periodId, orgIds);
            // Old rows of the changed organisations are deleted first, then the new rows are
            // saved. Each organisation keeps exactly one setting row for the slice, and the save
            // result is returned.
            DeleteServiceHelper.delete("bcm_mergesetentity", new QFBuilder().add(qf).add("org", QCP.in, changedOrgIds).toArray());
            return SaveServiceHelper.save(mergeDataSets.toArray(new DynamicObject[0]));
        }
        return new Object[0];
    }


    /**
     * 获取组织父级所有节点
     *
     * @param modelId
     * @param longnumber
     * @param isInclude
     * @return
     */
    public static DynamicObjectCollection getOrgParents(Object modelId, String longnumber, boolean isInclude) {
        // Splits the longnumber on "!". The first segment, the top level, is never queried alone.
        String[] orgNumbers = longnumber.split("!");
        List<String> list = new ArrayList<>(orgNumbers.length);
        // 去掉顶层
        String tmpStr = orgNumbers[0];
        // The loop stops before the last segment, the organisation itself. For example, "E!A!B!C"
        // yields "E!A" and "E!A!B", and "E!A" alone yields nothing.
        for (int i = 1; i < orgNumbers.length - 1; i++) {
            tmpStr = tmpStr.concat("!").concat(orgNumbers[i]);
            list.add(tmpStr);
        }
        if (isInclude) {
            // With isInclude, the full longnumber is added, so the organisation itself is returned
            // too.
            list.add(longnumber);
        }
        QFilter qcs = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        qcs.and("longnumber", QCP.in, list.toArray());
        // The root member "Entity" is kept out of the result even if it appears in the list.
        qcs.and("longnumber", QCP.not_equals, "Entity");
        return QueryServiceHelper.query("bcm_entitymembertree", "id, number, isleaf, level", new QFilter[]{qcs});
    }

    /**
     * 保存校核进度信息
     * @param ctx 执行上下文
     */
    public static DynamicObject saveCheckUpProgressInfo(ExecuteContext ctx) {
        SimpleItem modelSI = ctx.getModel();
        SimpleItem scenarioSI = ctx.getScenario();
        SimpleItem yearSI = ctx.getFy();
        SimpleItem periodSI = ctx.getPeriod();
        SimpleItem orgSI = ctx.getOrg();
        // The model and organisation ids are cast to long for the child lookup.
        long modelId = (long)modelSI.getId();
        long orgId = (long)orgSI.getId();


        // 校核相关的信息不仅在本组织，还要查找其所有子级
        DynamicObjectCollection orgChildren = OrgServiceHelper.getAllOrgChildren(modelId, orgId);
        // 过滤不存于当前财年期间的版本化组织
        EntityVersioningUtil.filterVersionOrgTree(orgChildren, modelSI.id, yearSI.number, periodSI.id);
        int leafCount = 0;
        int subOrgCount = 0;
        // Leaf and non-leaf organisations of the filtered subtree are counted separately. Both
        // counts are stored on the progress record.
        for (DynamicObject org : orgChildren) {
            if (org.getBoolean("isleaf")) {
                leafCount++;
            } else {
                subOrgCount++;
            }
        }
        Date now = TimeServiceHelper.now();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");

        //bcm_merge_progress f7_canceluserid cancelmessage ftaskname istire 默认值，不显示
        obj.set("userid", ctx.getUserId());
        obj.set("orgid", orgSI.id);
        // The status and task type mark the record as a check-up progress entry.
        obj.set("fstatus", 1);
        obj.set("tasktype", MergeTaskTypeEnum.CheckUp.getCode());
        obj.set("issueid", modelSI.id);
        obj.set("scenarioid", scenarioSI.id);
        obj.set("yearid", yearSI.id);
        obj.set("periodid", periodSI.id);
        obj.set("orgleafcount", leafCount);
        obj.set("orgsubcount", subOrgCount);
        obj.set("begintime", now);
        // The record is saved straight away. The saved object is returned so the caller can track
        // or update progress.
        SaveServiceHelper.save(new DynamicObject[] {obj});

        return obj;
    }

    /**
     * 得到所有参与合并类型的科目号码
     *
     * @param modelId 模型
     * @return 所有号码
     */
    public static List<String> getMergeAccounts(Object modelId) {
        // The account list is memoised per model. Wrapping it in a new ArrayList gives each caller
        // its own copy, so edits never reach the cached list.
        return new ArrayList<>((Collection<String>) GlobalCacheServiceHelper.getOrLoadNode("mergeAcct#" + modelId, () -> {
            QFilter qfilter = new QFilter("model", QCP.equals, modelId);
            qfilter.and("isparticipmerge", QCP.equals, Boolean.TRUE);
            // Only accounts that take part in merging and have the STORAGE storage type are
            // included.
            qfilter.and("storagetype", QCP.equals, StorageTypeEnum.STORAGE.index);
            DynamicObjectCollection mergeAccounts = QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter[] {qfilter});
            List<String> accountList = new ArrayList<>(mergeAccounts.size());
            mergeAccounts.forEach(m -> accountList.add(m.getString("number")));
            return accountList;
        }));
    }

    /**
     * 校核
     *
     * @param containsChild 是否包含下级
     * @param autoCalFlag   是否自动刷新
     * @param model         模型
     * @param org           组织
     * @param fy            财年
     * @param period        期间
     * @param scenario      场景
     * @param processId     进度id
     * @param logInfo       生命周期日志
     * @return
     */
    public static Set<String> checkUpChk(boolean containsChild, String autoCalFlag, SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario, long processId, AppLogInfo logInfo) {
        // Model, scenario, year and period are bundled into one FixedItem, and the rest is passed
        // unchanged to the service.
        FixedItem fixedItem = FixedItem.newOne(model, scenario, fy, period);
        return mergeService.checkUpChk(fixedItem, org, containsChild, autoCalFlag, processId, logInfo);
    }


    /***
     * 根据编码，查询本次不合并组织
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return：合并父组织号码!组织号码
     */
    public static Set<String> getNoMergeByNumberNew(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgpnumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, modelId);
        qfBuilder.add("scenario", QCP.equals, scenarioId);
        qfBuilder.add("year", QCP.equals, yearId);
        qfBuilder.add("period", QCP.equals, periodId);
        //只查不合并的，合并的bcm_entitymembertree中查询
        qfBuilder.add("ismerge", QCP.in, "0");
        // A null orgpnumber means every parent in the slice is searched.
        if (orgpnumber != null) {
            qfBuilder.add("orgpnumber", QCP.equals, orgpnumber);
        }
        // 查询不合并组织
        DynamicObjectCollection orgnumber = QueryServiceHelper.query(
                "bcm_mergestructinfo", "orgpnumber,orgnumber", qfBuilder.toArray());
        Set<String> numSet = new HashSet<>(orgnumber.size());
        for (DynamicObject dyn : orgnumber) {
            // Example: parent "P" with child "A" gives "P!A", the same key form getOrgsIsMerge
            // uses.
            numSet.add(dyn.getString("orgpnumber") + "!" + dyn.getString("orgnumber"));
        }
        return numSet;
    }


    /**
     * Returns the numbers of organisations below the given longnumber that do not merge, plus
     * their in-version descendants. Numbers that still merge somewhere else in the subtree are
     * left out.
     */
    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgLongNumber) {
        // Cached per thread under "model|scenario|year|period|longnumber". A null longnumber
        // caches and returns an empty set.
        return (Set<String>) ThreadCache.get(modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber, () -> {
            Set<String> notMergeOrgNumSet = new HashSet<>(16);
            if (orgLongNumber != null) {
                QFBuilder orgFilter = new QFBuilder("model", QCP.equals, modelId);
                //查询当前组织的所有下级
                orgFilter.add("longnumber", QCP.like, orgLongNumber + "!%");
                orgFilter.and("status", QCP.not_equals, "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree", MergeConstant.getOrgSelectFields(), orgFilter.toArray());
                // The fiscal year number is needed by the version filter, which works by year
                // number.
                String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
                EntityVersioningUtil.filterVersionOrgTree(orgCollection, modelId, yearNum, periodId);
                // Ids of organisations valid in this version. Descendants found through the member
                // tree are checked against this set.
                Set<Long> orgIdVersionSet = orgCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection noMergeOrgList = OrgServiceHelper.getNoMergeOrgList(orgCollection, LongUtil.toLong(modelId), LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId));
                Set<Long> noMergeOrgIdSet = noMergeOrgList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                String modelNumber = MemberReader.findModelNumberById(modelId);
                Set<Long> noMergeChildrenOrgId = new HashSet<>(16);
                // Collects in-version descendants of every non-merging, non-leaf organisation. A
                // number outside these subtrees can then be recognised as still merging.
                for (Long orgId : noMergeOrgIdSet) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                    if (!orgNode.isLeaf()) {
                        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                        for (IDNumberTreeNode child : allChildren) {
                            //不合并子组织的集合中，只需要在版本中的组织
                            if (orgIdVersionSet.contains(child.getId())) {
                                noMergeChildrenOrgId.add(child.getId());
                            }
                        }
                    }
                }
                Set<String> noMergeOrgNumberSet = noMergeOrgList.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
                Set<String> mergeOrgNumberSet = new HashSet<>(16);
                Map<String, List<DynamicObject>> orgNumGroupMap = orgCollection.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
                for (Map.Entry<String, List<DynamicObject>> entry : orgNumGroupMap.entrySet()) {
                    // Only numbers that occur at more than one place in the subtree need special
                    // handling.
                    if (entry.getValue().size() > 1) {
                        //组织编码在不合并集合中
                        if (noMergeOrgNumberSet.contains(entry.getKey())) {
                            Set<Long> commonNumberOrgId = entry.getValue().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                            // Keeps the ids of same-number nodes that are not themselves
                            // non-merging.
                            commonNumberOrgId.removeAll(noMergeOrgIdSet);
                            //只保留其中合并的，之后都不合并
                            //比如，a 下有a3,a4,a5,a6，a2下又有a3,a4,a5..，所以a3有不同组织，需要都进行计算
                            if (!commonNumberOrgId.isEmpty()) {
                                //从不合并集合中，移除组织编码一样的
                                noMergeOrgList.removeAll(entry.getValue());
                            }
                        } else {
                            Set<Long> commonNumberOrgId = entry.getValue().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                            // For a number that is never directly non-merging, the nodes inside
                            // non-merging subtrees are ignored.
                            commonNumberOrgId.removeAll(noMergeChildrenOrgId);
                            if (!commonNumberOrgId.isEmpty()) {
                                // If any node with this number lies outside all non-merging
                                // subtrees, the number is protected from being added as a
                                // descendant below. For example, X under excluded P1 and also
                                // under P2 stays merging.
                                mergeOrgNumberSet.add(entry.getKey());
                            }
                        }
                    }
                }
                // Each remaining non-merging organisation adds its own number and its in-version
                // descendants, except protected numbers.
                for (DynamicObject org : noMergeOrgList) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, org.getLong("id"));
                    notMergeOrgNumSet.add(orgNode.getNumber());
                    if (!orgNode.isLeaf()) {
                        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                        for (IDNumberTreeNode child : allChildren) {
                            //只需要在版本中的组织，且不在合并组织集合中的子组织
                            if (orgIdVersionSet.contains(child.getId()) && !mergeOrgNumberSet.contains(child.getNumber())) {
                                notMergeOrgNumSet.add(child.getNumber());
                            }
                        }
                    }
                }
            }
            return notMergeOrgNumSet;
        });
    }

    /***
     * 根据编码，查询本次不合并组织
     *
     * @param modelId
     * @param scenarioId
     * @return：合并父组织!组织
     */
    public static Set<String> getNoMergeByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Passing null for the parent returns not-merge edges under every parent, as
        // "parent!child" keys.
        return getNoMergeByNumberNew(modelId, scenarioId, yearId, periodId, null);
    }

    /**
     *
     * 得到所有组织是否合并
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return Map: key 合并父组织编码!组织编码，value  组织是否参与合并
     */
    public static Map<String, Boolean> getOrgsIsMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        // An explicit list is computed fresh each time. A null list means all organisations, and
        // that result is cached per model|scenario|year|period.
        if (orgNumbers != null) {
            return getOrgsIsMergeImlp(modelId, scenarioId, yearId, periodId, orgNumbers);
        }
        String cacheKey = Joiner.on("|").join("orgsIsMerge-", modelId, scenarioId, yearId, periodId);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
            return getOrgsIsMergeImlp(modelId, scenarioId, yearId, periodId, null);
        });
    }

    private static Map<String, Boolean> getOrgsIsMergeImlp(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        // isAllOrg decides whether versioned organisations are filtered. Only the
        // all-organisations path applies the year/period version filter.
        boolean isAllOrg = false;
        if (orgNumbers == null) {
            isAllOrg = true;
            // Excludes the root, shared members and members whose isexchangerate is not "0". Each
            // organisation number is counted once through its own member.
            QFilter[] qfilter = new QFBuilder("model", QCP.equals, modelId)
                    .add("number", QCP.not_equals, "Entity")
                    .add("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.getOIndex())
                    .add("isexchangerate", QCP.equals, "0")
                    .toArray();
            orgNumbers = QueryServiceHelper.query("bcm_entitymembertree", "number", qfilter).stream().map(org -> org.getString("number")).collect(Collectors.toList());
        }
        QFilter qfilter = new QFilter("model", QCP.equals, modelId).and("scenario", QCP.equals, scenarioId).and("year", QCP.equals, yearId)
                .and("period", QCP.equals, periodId).and("orgnumber", QCP.in, orgNumbers);
        HashMap<String, Boolean> map = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qfilter.toArray());
        query.forEach(dynamicObject -> {
            // Explicit rows become "parent!child" entries. For example, a false row for A under P
            // gives "P!A" → false.
            map.put(dynamicObject.getString("orgpnumber") + "!" + dynamicObject.getString("orgnumber"), dynamicObject.getBoolean("ismerge"));
        });
        // 关于 在表 entitymember中存在，但在表mergestructureinfo中不存在的，需要补齐数据
        Map<String, String> orgParent2Storagetype = new HashMap<>();
        // Tree nodes are loaded for the same numbers, with parent number and parent storage type,
        // so pairs missing from the structure table can be filled in.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number, parent.storagetype", new QFBuilder("model", QCP.equals, modelId).add("number", QCP.in, orgNumbers).and("status", QCP.not_equals, "A").toArray());
        // 过滤不存于当前财年期间的版本化组织
        if (isAllOrg) {
            EntityVersioningUtil.filterVersionOrgTree(orgs, modelId.longValue(), yearId.longValue(), periodId.longValue());
        }
        // 获取所有需要校验的父级组织的存储类型,存储类型为标签集的，默认都为不合并
        orgs.forEach(o -> {
            // Skips the root, nodes whose parent has no storage type, and nodes under a share
            // parent. None of these get a default entry.
            if (o.getString("number").equals("Entity")
                    || o.getString("parent.storagetype") == null
                    || o.getString("parent.storagetype").equals(StorageTypeEnum.SHARE.getOIndex())) {
                return;
            }
            orgParent2Storagetype.put(o.getString("parent.number") + "!" + o.getString("number"), o.getString("parent.storagetype"));
        });
        // 若不合并组织中不包含对应父组织，则判断当前组织的父组织是否为标签集
        orgParent2Storagetype.forEach((key, v) -> {
            // Only label-set parents without an explicit row get a default of false. Other missing
            // pairs stay absent, and isMerge treats absent pairs as merging.
            if (!map.containsKey(key) && v.equals(StorageTypeEnum.LABEL.getOIndex())) {
                map.put(key, false);
            }
        });
        return map;
    }

    public static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
        // An absent key counts as merging. For example, with {"P!A": false}, "P!A" gives false and
        // "P!B" gives true.
        return isMergeMap.get(key) == null || isMergeMap.get(key);
    }

    /**
     * 执行合并
     *
     * @param fixedItem
     * @param condition
     * @return
     */
    public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
        // The merge runs only when the pre-check succeeds. A failed check result is returned
        // untouched.
        ResultBox result = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
        if (result.isSuccess()) {
            Long mergeProgressId = mergeService.execAllMerge(fixedItem, condition);
            // The progress id, when the service returns one, is placed in the result data so the
            // caller can follow the run.
            if (null != mergeProgressId) {
                result.setData(mergeProgressId);
            }
        }

        return result;
    }

    public static ResultBox execCalculate(FixedItem fixedItem, MergeCondition condition) {
        // Calculation runs only after a successful check. The result carries no extra data.
        ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (result.isSuccess()) {
            mergeService.executeCalculate(fixedItem, condition);
        }

        return result;
    }

    /**
     * 获取合并主表信息
     */
    public static String getSelectStr() {
        // Comma-separated field list for queries on the merge main table, ending with the model,
        // year, period and scenario references.
        return "mergedatasource, ybcarried, datacollect, calculatestatus, flowstatus, articulationchksta, pccalculatestatus, pcflowstatus, pcarticulationchksta, ratiomerge, adjust, offset, mergecontribution, rptsum, adjustsum, offsetsum, mergesum, begintime, endtime,model,year,period,scenario";
    }

    public static DynamicObjectCollection getLastDynamicObjects(List<Pair<Long, List<Long>>> ids, DynamicObjectCollection selfMC) {
        DynamicObjectCollection selfMCs;
        // With a single year/period pair the given collection is returned unchanged. Otherwise it
        // is filtered using the merge column names.
        if (ids.size() == 1) {
            selfMCs = selfMC;
        } else {
            selfMCs = getDynamicObjects(ids, selfMC, true);
        }
        return selfMCs;
    }

    public static DynamicObjectCollection getDynamicObjects(List<Pair<Long, List<Long>>> ids, DynamicObjectCollection dynamicObjectCollection, boolean isMerge) {
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        // Field names depend on isMerge: "fyear"/"period" by default, "year.id"/"period.id" for
        // merge table rows.
        String yearColumn = "fyear";
        String periodColumn = "period";
        if (isMerge) {
            yearColumn = "year.id";
            periodColumn = "period.id";
        }
        String finalYearColumn = yearColumn;
        String finalPeriodColumn = periodColumn;
        ids.forEach(id -> {
            // Keeps rows whose year equals the pair's year id and whose period is in its period
            // list. A row matching several pairs is added once per pair, and output follows the
            // pair order.
            List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getLong(finalYearColumn) == id.p1 && id.p2.contains(dynamicObject.getLong(finalPeriodColumn))).collect(Collectors.toList());
            dynamicCollection.addAll(dynamicObjects);
        });
        return dynamicCollection;
    }

    /**
     * 根据财年和期间，获取号码，为后续的查询数据做准备
     *
     * @param yearIds
     * @param periodIds
     * @param year
     * @param period
     * @return
     */
    public static List<Pair<Long, List<Long>>> getFYAndPeriodFilter(DynamicObjectCollection yearIds, DynamicObjectCollection periodIds, String year, Date period) {
        // Today's date is compared with the given year and period date to decide which fiscal year
        // and period ids to return.
        int currentYear = LocalDate.now().getYear();
        int currentMonth = LocalDate.now().getMonth().getValue();
        int currentDay = LocalDate.now().getDayOfMonth();
        // year must be a numeric string; anything else makes parseInt throw NumberFormatException.
        int yearInt = Integer.parseInt(year);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(period);
        // Calendar months start at 0, so 1 is added to match the 1-based expmonth values.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        List<Pair<Long, List<Long>>> fYAndPeriodIds = new ArrayList<>(16);
        if (currentYear == yearInt) {
            // Year members are expected to be numbered "FY" followed by digits, and substring(2)
            // gives the year. Since yearInt equals currentYear here, only the current year
            // qualifies.
            List<Long> effectFYIds = yearIds.stream().filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) >= yearInt && Integer.parseInt(dynamicObject.getString("number").substring(2)) <= currentYear)
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // A period is kept when expmonth lies between the given month and the current month,
            // and expday is at least both the given day and the current day. For example, given
            // month 3 day 31 and today month 6 day 15, periods ending on day 31 of months 3 to 6
            // qualify.
            List<Long> effectPeriodIds = periodIds.stream().
                    filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expday")) >= day)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expday")) >= currentDay)
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // Returns null rather than an empty list when no year or no period qualifies. Callers
            // must check for null.
            if (effectFYIds.isEmpty() || effectPeriodIds.isEmpty()) {
                return null;
            }
            // Only the first fiscal year id in ascending order is paired with the periods.
            fYAndPeriodIds.add(Pair.onePair(effectFYIds.get(0), effectPeriodIds));
        } else if (currentYear > yearInt) {
            // For a past year, the first pair holds that year with periods from the given month
            // and day onward.
            List<Long> effectFYIds = yearIds.stream().filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) == yearInt)
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            List<Long> effectPeriodIds = periodIds.stream().filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expday")) >= day)
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            if (!effectFYIds.isEmpty() && !effectPeriodIds.isEmpty()) {
                fYAndPeriodIds.add(Pair.onePair(effectFYIds.get(0), effectPeriodIds));
            }
            // The second pair holds the current year, with periods up to the current month whose
            // expday is at least today's day.
            List<Long> effectFYIds1 = yearIds.stream().filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) == currentYear)
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            List<Long> effectPeriodIds1 = periodIds.stream()
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expday")) >= currentDay)
                    .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            if (!effectFYIds1.isEmpty() && !effectPeriodIds1.isEmpty()) {
                fYAndPeriodIds.add(Pair.onePair(effectFYIds1.get(0), effectPeriodIds1));
            }
            // Years strictly between the given and the current year get every period, one pair
            // each, appended in ascending order after the two pairs above.
            if (currentYear - yearInt > 1) {
                List<Long> effectFYIds2 = yearIds.stream().filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                        .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) > yearInt && Integer.parseInt(dynamicObject.getString("number").substring(2)) < currentYear)
                        .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                        .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                List<Long> effectPeriodIds2 = periodIds.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                if (!effectFYIds2.isEmpty() && !effectPeriodIds2.isEmpty()) {
                    effectFYIds2.forEach(id -> {
                        fYAndPeriodIds.add(Pair.onePair(id, effectPeriodIds2));
                    });
                }
            }
        } else {
            // A year after the current one gives null.
            return null;
        }
        return fYAndPeriodIds;

    }

}
