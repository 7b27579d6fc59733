/*
 * Turns on the CM006 dynamic-computing setting for a model and brings the OLAP cube in line with
 * the member tables. The setting methods take a distributed lock, then create or update the
 * model's bcm_configsetting row. After that they either re-sync the cube through updateModel or
 * refresh the caches. updateModel walks every dimension through repairModelByDim, which loads
 * active members and hands them to repairModelByScope. That method rewrites storage types,
 * rebuilds each parent's aggregation factors from its children, and refreshes the entity and
 * process shield rules. repairModelByParents runs the same repair, limited to chosen parents and
 * their subtrees or direct children.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DynamicComputingServiceHelper {

    private static final Log LOG = LogFactory.getLog(DynamicComputingServiceHelper.class);

    private static final String[] members = {"CC", "ADJ", "PC", "IRpt", "CS"};

    private static final String[] memberss = {"EntityInput", "EntityInputTraDif", "TraDif", "ADJE"};

    /**
     * 获取当前用户id
     */
    public static long getUserId() {
        // The request context holds the user id as a string, so a non-numeric value throws
        // NumberFormatException here.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 锁定并且更新模型
     */
    public static void lockUpgradeModel(long modelId) {
        // The lock key is the class name plus the model id, so calls for the same model exclude
        // each other while other models proceed. lockUpgradeModelForChangeCM006 builds the
        // identical key, so the two methods also block each other.
        DLock lock = DLock.create(DynamicComputingServiceHelper.class.getSimpleName() + modelId);
        try {
            // tryLock does not wait: if another caller holds the lock, the whole body is skipped
            // and the method returns without any change.
            if (lock.tryLock()) {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                QFilter configQf = new QFilter("number", "=", "CM006");
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting","number, model, config", new QFilter[]{filter,configQf});
                // When the model has no CM006 row, a new one is created already enabled, with
                // config 1 and both timestamps set to now.
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", "CM006");
                    temp.set("name", LanguageUtil.getValue(ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_1", "fi-bcm-business"), "DynamicComputingServiceHelper_1", "fi-bcm-business"));
                    temp.set("config", 1);
                    temp.set("description", LanguageUtil.getValue(ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_1", "fi-bcm-business"), "DynamicComputingServiceHelper_1", "fi-bcm-business"));
                    temp.set("model", modelId);
                    temp.set("modifier", getUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {temp});
                } else {
                    // An existing row is only switched on; its modifier and modify time are left
                    // as they were.
                    config.set("config", true);
                    SaveServiceHelper.save(new DynamicObject[] {config});
                }
                // The setting is saved first, so the cube re-sync that follows (and its
                // entity-parent repair) reads CM006 as enabled.
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                updateModel(modelId, model.getString("number"));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新bcm_configsetting
     */
    public static void lockUpgradeModelForChangeCM006(long modelId) {
        DLock lock = DLock.create(DynamicComputingServiceHelper.class.getSimpleName() + modelId);
        try {
            if (lock.tryLock()) {
                QFilter modelQf = new QFilter("model", QCP.equals, modelId);
                QFilter configQf = new QFilter("number", "=", "CM006");
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting","number, model, config, modifier, modifytime", new QFilter[]{modelQf,configQf});
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", "CM006");
                    temp.set("name", LanguageUtil.getValue(ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_1", "fi-bcm-business"), "DynamicComputingServiceHelper_1", "fi-bcm-business"));
                    temp.set("config", 1);
                    temp.set("description", LanguageUtil.getValue(ResManager.loadKDString("是否启用动态计算", "DynamicComputingServiceHelper_1", "fi-bcm-business"), "DynamicComputingServiceHelper_1", "fi-bcm-business"));
                    temp.set("model", modelId);
                    temp.set("modifier", getUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {temp});
                } else {
                    // Unlike lockUpgradeModel, this path stamps the modifier and time and does not
                    // re-sync the cube; it only writes the new value into both caches.
                    config.set("config", 1);
                    config.set("modifier", getUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {config});
                }
                //更新缓存
                ConfigServiceHelper.cacheIt(modelId, ConfigEnum.CM006.getNumber(), true);

                //更新缓存localcache
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                String modelCUBE = model.getString("number");
                // For a model numbered "M1" the key is "ConfigServiceHelpergetBoolParam_M1CM006",
                // so a local-cache lookup under that key now reads true without a database read.
                String configCacheKey = ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + modelCUBE + "CM006";
                LocalCacheHelper.put(configCacheKey, true);
            }
        } finally {
            lock.unlock();
        }

    }


    /**
     * Isenable配置修改
     */
    public static void enableModelCM006(long modelId) {
        // The lock key carries no model id, so enabling CM006 for one model blocks the same call
        // for every other model until it finishes.
        DLock lock = DLock.create(DynamicComputingServiceHelper.class.getSimpleName() + "_Enable");
        try {
            if (lock.tryLock()) {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                filter.and("number", QCP.equals, ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting","number, model, config, isenable, modifier, modifytime", new QFilter[]{filter});
                // When no CM006 row exists, nothing is created; only an existing row gets isenable
                // "1" and a fresh modifier and time.
                if (config != null) {
                    config.set("isenable", "1");
                    config.set("modifier", getUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {config});
                }
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * 更新模型下所有维度的事实
     */
    public static void syncModel(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        updateModel(modelId, model.getString("number"));
    }

    /**
     * 全量模型更新事实
     */
    @Deprecated
    public static void upgradeAllModel() {
        // Only models whose report type is CM or RPT are re-synced.
        QFilter appfilter = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.CM.getOIndex())
            .or(new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex()));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[] {appfilter});
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            String modelNum = model.getString("number");
            updateModel(modelId, modelNum);
        }
    }

    /**
     * 更新模型
     */
    public static void updateModel(long modelId, String modelNum) {

        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform", new QFilter("model", QCP.equals, modelId).toArray());
        // Every dimension is repaired in full mode (isAll true). The time each dimension takes is
        // logged, and the callback returns null because it must yield a value.
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            long tick = System.currentTimeMillis();
            String dimNum = dimObj.getString("number");
            DynamicComputingServiceHelper.repairModelByDim(modelNum, dimNum, true);
            LOG.info(String.format("update_model with dimension: %s %s cost time: %s", modelNum, dimNum, System.currentTimeMillis() - tick));
            return null;
        }, 500);
    }

    /**
     * 修复事实：存储类型2、4的成员存储方式变成存储型，5变成动态计算
     *
     * @param isAll 是否全量更新
     */
    public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, DynamicObjectCollection memCollection) {
        //共享型成员不需要修复存储方式。
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(16);
        //key: 父成员的id;value为子成员集合
        Map<Long, List<DynamicObject>> parentChildrenMap = new HashMap<>(16);
        //非共享型的所有成员的id和编码的对照关系。<id, number>
        Map<Long, String> idNumberMap = new HashMap<>(16);

        // One pass over the members builds three maps: storage changes by number, children grouped
        // by parent id, and id to number for non-shared members.
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            long id = dyn.getLong("id");
            long pid = dyn.getLong("parent.id");
            // A parent id of 0 marks a root, which is never a child. Shared members are still
            // filed under their parent here, so they count toward that parent's factors.
            if (pid != 0) {
                parentChildrenMap.computeIfAbsent(pid, k -> new ArrayList<>(10)).add(dyn);
            }
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                String number = dyn.getString("number");
                boolean isleaf = dyn.getBoolean("isleaf");
                if(isAll){
                    // 全量时每个非共享成员都建立事实条目
                    parentChildrenMap.computeIfAbsent(id, k -> new ArrayList<>(10));
                }
                // In partial mode only non-leaf members get a storage change. Types 2 and 4 become
                // Stored, 5 becomes DynamicCalc, and any other type is left out of the map.
                if(isAll || !isleaf){
                    // 非叶子节点需补存储方式
                    if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
                        storageMap.put(number, MemberStorageTypes.Stored);
                    } else if (storageType.equalsIgnoreCase("5")) {
                        storageMap.put(number, MemberStorageTypes.DynamicCalc);
                    }
                }
                idNumberMap.put(id, number);
            }
        }
        // Storage types are changed before the factors are rebuilt, and both changes use the same
        // member set.
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);

        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
        //键值对转换为Map<成员的编码,事实List>
        for (Map.Entry<Long, List<DynamicObject>> entry : parentChildrenMap.entrySet()) {
            Long key = entry.getKey();
            // A parent id with no number is skipped. That happens when the parent is shared or is
            // not in memCollection, for example a parent id 7 whose own row was not loaded.
            String number = idNumberMap.get(key);
            if (number != null) {
                List<DynamicObject> children = entry.getValue();
                List<DynamicObject> distinctChildren = new ArrayList<>(10);
                // 同一父成员下按编码去重子成员
                List<String> distinctChildrenNumber = new ArrayList<>(10);
                // Duplicate child numbers under one parent keep only the first row. Children A, B,
                // A give factors A and B, each with the aggoprt of its first row.
                for (DynamicObject child : children) {
                    if (!distinctChildrenNumber.contains(child.getString("number"))) {
                        distinctChildren.add(child);
                        distinctChildrenNumber.add(child.getString("number"));
                    }
                }
                List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
                for (DynamicObject child : distinctChildren) {
                    int aggoprt = child.getInt("aggoprt");
                    String cNumber = child.getString("number");
                    AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(cNumber, aggoprt);
                    factorList.add(aggFactorMetadataItem);
                }
                aggMap.put(number, factorList);
            }
        }

        //批量修复事实
        OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);

        //启用动态计算时修复主体的父级事实
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum)
                && ConfigServiceHelper.getBoolParam(modelNum, "CM006")) {
            OlapServiceHelper.repairEntityWithParentFactor(modelNum, memCollection.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
        }
        //刷新过程维度的屏蔽规则
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) || DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)) {
            OlapServiceHelper.setProcessShieldRule(modelNum);
        }
        // This runs after every dimension's repair, whichever dimension was passed in.
        DimProcessEntity.aggEIRptAndEAdj(modelNum);
    }

    /**
     * 根据成员修复事实
     *
     * @param isAll    是否全量更新
     * @param parents  修改父成员集合
     */

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {
        // The dimension number is mapped to its member entity, and every query below reads from
        // that entity.
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        DynamicObjectCollection memCollection = null;
        // Full mode repairs whole subtrees: it reads the parents' long numbers, then loads every
        // active member of the model whose long number starts with any of them.
        if (isAll) {
            memCollection = QueryServiceHelper.query(entityname, "longnumber", new QFilter[] {
                new QFilter("id", "in", parents),
                new QFilter("status", "!=", "A")});
            QFilter af = new QFilter("model.number", "=", modelNum).and(new QFilter("status", "!=", "A"));
            // When none of the parents is found, the empty long-number result is passed on as it
            // is, and repairModelByScope finds no members to work on.
            if (memCollection != null && memCollection.size() > 0) {
                // The first parent's prefix seeds the OR chain and is added again in the loop,
                // which only repeats one condition. A prefix P matches the member P and every long
                // number that starts with P.
                QFilter nb = new QFilter("longnumber", QCP.like, memCollection.get(0).getString("longnumber") + "%");
                memCollection.forEach(m ->
                    nb.or(new QFilter("longnumber", QCP.like, m.getString("longnumber") + "%")));
                memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype",
                        new QFilter[] {af, nb});
            }
        }else{
            // Partial mode loads only the given parents and their direct children that are not in
            // status A.
            memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[] {
                 new QFilter("id","in", parents).or(new QFilter("parent","in", parents)),
                 new QFilter("status", "!=", "A")});
        }
        if(!isAll) {
            // Partial mode replaces the stored isleaf flag: every loaded child is marked leaf and
            // every requested parent non-leaf. As a result, only the parents get storage changes
            // in repairModelByScope.
            memCollection.forEach(e->{if(!parents.contains(e.getLong("id"))) { e.set("isleaf",1); } });
            memCollection.forEach(e->{
                if(parents.contains(e.getLong("id"))) {
                    e.set("isleaf",0);
                }
            });
        }
        if (memCollection != null)
            DynamicComputingServiceHelper.repairModelByScope(modelNum, dimNum, isAll, memCollection);
    }


    /**
     * 修复维度下所有成员事实
     * @param isAll 是否全量更新
     */
    public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
        // The dimension number is mapped to its member entity. Dimensions stored in
        // bcm_structofextend are left untouched.
        String memberform = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        if("bcm_structofextend".equals(memberform)){
            return;
        }
        // Only members of this model and dimension whose status is not "A" are repaired.
        DynamicObjectCollection memCollection = QueryServiceHelper.query(memberform, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter("model.number", "=", modelNum).and(new QFilter("dimension.number", "=", dimNum)).and(new QFilter("status", "!=", "A")).toArray());
        repairModelByScope(modelNum, dimNum, isAll, memCollection);
        // 年份维度同步成员屏蔽规则
        if (DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)) {
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id",
                    new QFilter[]{new QFilter("model.number", QCP.equals, modelNum), new QFilter("number", QCP.equals, DimEntityNumEnum.YEAR.getNumber())});
            long modelId = dimensionDy.getLong("model.id");
            long dimensionId = dimensionDy.getLong("id");
            syncMemberShieldRule(modelId, dimensionId, memCollection);
        }
    }


    /**
     * 存储型和非共享型成员更新屏蔽规则关联
     * @param members 维度成员
     */
    private static void syncMemberShieldRule(long modelId, long dimensionId, DynamicObjectCollection members){
        if( CollectionUtils.isEmpty(members))
            return;

        // Only members of the storage or non-shared storage types get their shield rule synced.
        members.stream().filter(x-> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))
                || StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype")))
                .forEach(x->{
                    // An empty rule string means the member has no shield rule, so no link is
                    // saved for it.
                    String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId, x.get("id"));
                    if(StringUtils.isNotEmpty(shieldDim)){
                        // A builder is created for each member. getShieldRule resolves the rule id
                        // for this dimension and rule string, and save links the member to that
                        // rule.
                        ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                        long srid = srb.getShieldRule(dimensionId, shieldDim);
                        srb.save(dimensionId, x.getLong("id"), srid);
                    }
                });

    }

}
