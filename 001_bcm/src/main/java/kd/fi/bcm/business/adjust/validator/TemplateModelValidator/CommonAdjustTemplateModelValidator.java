/*
 * Filters a list of common adjustment templates in place so that only usable templates and entries
 * remain, logging each rejection reason against the template number. The caller sets the context
 * and the list, then calls validate. Validate first batch-loads org numbers, merge flow status,
 * optional period-open status, the model-owner flag and the template permission class. It then
 * drops templates that fail the permission, org-scope or entry checks. Rejected orgs leave each
 * template's org scope and rejected entries leave its entry list, and a template with nothing left
 * in either is removed.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.DebugLogCollector;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class CommonAdjustTemplateModelValidator implements IValidator<List<CommonAdjustTemplateModel>> {

    /**
     * True when the user's limited model list contains the context model; owners skip the template
     * permission check, and permClass is then never loaded.
     */
    private boolean isModelOwner = false;
    private AdjustOperationContext ctx;
    private List<CommonAdjustTemplateModel> checkDataList;
    /**
     * Org id to org number for every merge node and scope org across all templates, filled in
     * beforeValidate and cleared in afterValidate; 100 is only the initial capacity.
     */
    private final Map<Long, String> orgIdMap = new HashMap<>(100);
    /**
     * Status per org id, read for archive, flow and period checks; org2MC is filled by the same
     * batch call and read by checkPhaseSubmitGrpStatus.
     */
    private Map<Long, McStatus> mcStatusMap = null;
    /**
     * Org numbers returned by the entrystatus period check; stays null when CM012 is off, and
     * checkPeriodStatus treats null as open for every org.
     */
    private Set<String> periodStatusOpenOrgNum;
    private Map<Long, McStatus> org2MC;
    /**
     * Template ids the user may use, taken from key "3" of the permission map, or an empty list
     * when that key is absent.
     */
    private List<Long> permClass;
    /**
     * May be null, in which case addLog drops every message.
     */
    private final DebugLogCollector debugLogCollector;

    public CommonAdjustTemplateModelValidator(DebugLogCollector debugLogCollector) {
        this.debugLogCollector = debugLogCollector;
    }

    private void addLog(String tmpNum, String logInfo) {
        if (debugLogCollector != null) {
            debugLogCollector.addDebugLog(tmpNum, logInfo);
        }
    }

    /**
     * Must run before any check, because the checks read the maps filled here. The merge node and
     * every scope org go into orgIdMap so that one batch call covers all templates, and orgs
     * shared between templates are stored once.
     */
    private void beforeValidate() {
        checkDataList.forEach(tmp -> {
            orgIdMap.put(tmp.getMergeNode().getId(), tmp.getMergeNode().getNumber());
            tmp.getOrgScope().forEach(org -> {
                orgIdMap.put(org, MemberReader.findEntityMemberById(ctx.getModelNum(), org).getNumber());
            });
        });
        mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        // The period-open lookup runs only when model parameter CM012 is true, and only the key
        // set of its result, the open org numbers, is kept.
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            periodStatusOpenOrgNum = PeriodSettingHelper.batchCheckPeriodStatus(ctx.getModelId(), new HashSet<>(orgIdMap.values()), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus").keySet();
        }
        org2MC = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        // Both values go through the context's per-user cache, so they are shared across templates
        // and orgs instead of being queried for each one.
        isModelOwner = getFromCache("isModelOwner", () -> MemberPermHelper.getLimitedModelListByUser().contains(ctx.getModelId()));
        if (!isModelOwner) {
            permClass = getFromCache("permclass", () -> {
                List<Long> permClass = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", Long.toString(ctx.getModelId()), RequestContext.getOrCreate().getUserId()).get("3");
                //多个模板多个组织时会导致反复查询权限,缓存相关权限结果
                if (permClass == null) {
                    permClass = Collections.EMPTY_LIST;
                }
                return permClass;
            });
        }
    }

    /**
     * Reads a value by key from the context's user object cache, passing the loader that computes
     * it.
     */
    public <T> T getFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return ctx.getUsetObjectFromCache(key, loader);
    }

    @Override
    public void validate() {
        // With a null or empty list nothing is loaded and the list is left untouched.
        if (CollectionUtils.isEmpty(checkDataList)) {
            return;
        }
        beforeValidate();
        // 遍历所有付值模板
        checkDataList.removeIf(tmp -> {
            if (!checkTemplateModel(tmp)) {
                return true;
            }
            tmp.getEntries().removeIf(entry -> !checkTemplateEntry(tmp, entry));
            if (tmp.getEntries().isEmpty()) {
                addLog(tmp.getNumber(), ResManager.loadKDString("无可用明细分录。", "CommonAdjustTemplateModelValidator_0", "fi-bcm-business", new Object[0]));
                return true;
            }
            return false;
        });
        // Reached only on the non-empty path, after every template has been checked.
        afterValidate();
    }

    /**
     * Returns false to drop the template. When the process is a relation process, the merge node's
     * status stands in for each scope org's own status.
     */
    private boolean checkTemplateModel(CommonAdjustTemplateModel tmp) {
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess());
        // 检测模板权限
        if (!isModelOwner) {
            // Templates with a null permission class are open to every user; the others need their
            // id in permClass.
            if ((tmp.getPermClass() != null) && !permClass.contains(tmp.getId())) {
                addLog(tmp.getNumber(), ResManager.loadKDString("模板无权", "CommonAdjustTemplateModelValidator_16", "fi-bcm-business", new Object[0]));
                return false;
            }
        }
        //检测智能合并状态
        if (hasMerge && !checkPhaseSubmitGrpStatus(tmp, tmp.getMergeNode().getId()) ) {
            addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s在智能合并中对应的状态不是处理中", "CommonAdjustTemplateModelValidator_6", "fi-bcm-business", new Object[0]), tmp.getMergeNode().getNumber()));
        }
        // 过滤不存在、无权、已归档、已提交或期间未开启的组织
        tmp.getOrgScope().removeIf(org -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), org);
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s不存在", "CommonAdjustTemplateModelValidator_1", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                return true;
            }
            if (!checkDimMemPermNew("Entity", org)) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s无权或者只读", "CommonAdjustTemplateModelValidator_2", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                return true;
            }
            // Example: with hasMerge, merge node 10 and scope orgs 21 and 22, both orgs read the
            // status of 10, so if 10 is archived both are removed. When no status is found, the
            // archive, flow, period and phase checks are all skipped and the org stays.
            McStatus mc = mcStatusMap.get(hasMerge ? tmp.getMergeNode().getId() : org);
            if (mc != null) {
                if (mc.getArchive().isArchive()) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s已归档", "CommonAdjustTemplateModelValidator_3", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                    return true;
                }
                // 规则处理器需要获取已提交组织，归并处理器需按新规则不能提交数据
                if (mc.getFlow().isSubmit()) {
                }
                if(!checkFlowStatus(mc,tmp,org)){
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s已提交", "CommonAdjustTemplateModelValidator_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                    return true;
                }
                if (!checkPeriodStatus(org)) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s期间管理未开启", "CommonAdjustTemplateModelValidator_5", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                    return true;
                }
                if(!hasMerge && !checkPhaseSubmitGrpStatus(tmp,org) ){
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("组织%s在智能合并中对应的状态不是处理中", "CommonAdjustTemplateModelValidator_6", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                    return true;
                }

            }
            return false;
        });

        // An empty scope rejects the template, whether it started empty or was emptied by the
        // filter above.
        if (tmp.getOrgScope().isEmpty()) {
            addLog(tmp.getNumber(), ResManager.loadKDString("可用组织范围为空", "CommonAdjustTemplateModelValidator_7", "fi-bcm-business", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * True when period checking is off (null set) or the org's number is in the open set; the
     * number comes from orgIdMap, which holds every scope org.
     */
    private boolean checkPeriodStatus(long org) {
        return periodStatusOpenOrgNum == null || periodStatusOpenOrgNum.contains(orgIdMap.get(org));
    }

    /**
     * Submission blocks only two cases: a relation process listed in submitProcessList checks the
     * main flow, and "RAdj" checks pcFlow. Every other process passes.
     */
    private boolean checkFlowStatus(McStatus mc,CommonAdjustTemplateModel tmp,long org){
        if(OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess()) && AdjustCheckDataSysToMDDValidator.submitProcessList.contains(tmp.getProcess())){
            //跨实体合并提交
            return !mc.getFlow().isSubmit();
        }else if("RAdj".equals(tmp.getProcess())){
            return !mc.getPcFlow().isSubmit();
        }else{
            return true;
        }
    }

    /**
     * "RAdj" always passes. Otherwise the check fails only when the org has a status and its main
     * flow is submitted, so an org with no status passes.
     */
    private boolean checkPhaseSubmitGrpStatus(CommonAdjustTemplateModel tmp,long orgId){
        String process =tmp.getProcess();
        if("RAdj".equals(process)){
            return true;
        }
        McStatus mcstatus = org2MC.get(orgId);
        if(mcstatus != null ){
            if(mcstatus.getFlow().isSubmit()){
                return false;
            }
        }
        return true;
    }

    private boolean checkTemplateEntry(CommonAdjustTemplateModel tmp, CommonTemplateEntry entry) {

        // Maps each common dimension number to its member id, rebuilt for every entry.
        // Collectors.toMap throws IllegalStateException if two common entries share a dimension
        // number.
        Map<String, Long> comDimMap = tmp.getCommDimensionEntries()
                .stream()
                .collect(Collectors.toMap(com -> com.getDimension().getNumber(), p -> p.getMember().getId()));

        // 检测明细科目是否合规
        long accId = (long) entry.getRowData().getOrDefault("Account", 0L);
        // The account node is used only for its number in the validity message; when the row has
        // no Account, id 0 is looked up.
        IDNumberTreeNode accNode = MemberReader.findMemberById(tmp.getModelId(), "bcm_accountmembertree", accId);
        IDNumberTreeNode dimTree = null;
        // 校验当前维度成员是否都满足当前科目的维度属性, 如自定义维度非科目所属，会过滤掉该维度下所有成员
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, ctx.getModelId());
        // 遍历所有维度，此维度既有通用维度也有行数据的维度
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            // Entity, Scenario, Year and Period are skipped; the entity side has already been
            // checked through the org scope.
            if ("Entity".equals(dim.getNumber()) || "Scenario".equals(dim.getNumber())
                    || "Year".equals(dim.getNumber()) || "Period".equals(dim.getNumber())) {
                continue;
            }
            // A row value wins over the template's common value, and 0 is used when neither has
            // one. Example: a row with no Currency on a template whose common Currency is 5 checks
            // member 5.
            long memId = (long) entry.getRowData().getOrDefault(dim.getNumber(), comDimMap.getOrDefault(dim.getNumber(), 0L));

            dimTree = MemberReader.findMemberById(ctx.getModelNum(), dim.getEntity(), memId);
            //分录维度成员不存在
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("%s成员不存在", "CommonAdjustTemplateModelValidator_8", "fi-bcm-business", new Object[0]), dim.getName()));
                return false;
            }
            // Only leaf (detail) members may hold adjustment data.
            if (!dimTree.isLeaf()) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s成员%2$s(%3$s)不能为非明细", "CommonAdjustTemplateModelValidator_9", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getNumber(), dimTree.getName()));
                return false;
            }
            if (!checkDimMemPermNew(dim.getNumber(), memId)) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s下%2$s成员无权", "CommonAdjustTemplateModelValidator_10", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
                return false;
            }
            Set<Long> accDimVal = accountDimValMap.get(dim.getNumber());
            if (accDimVal != null && !accDimVal.contains(memId)) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s下%2$s成员不满足科目(%3$s)的有效性", "CommonAdjustTemplateModelValidator_11", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName(), accNode.getNumber()));
                return false;
            }
            // Label-storage members are rejected.
            if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                addLog(tmp.getNumber(), String.format(ResManager.loadKDString("维度%1$s下%2$s成员存储类型为标签成员", "CommonAdjustTemplateModelValidator_12", "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
                return false;
            }
            // 检测参与调整的科目数据类型不能为文本/日期/枚举
            if ("Account".equals(dim.getNumber())) {
                DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                if ((DataTypeEnum.TXT == accountType) || (DataTypeEnum.DATETP == accountType) || (DataTypeEnum.ENUMTP == accountType)) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员数据类型为文本，日期，枚举成员", "CommonAdjustTemplateModelValidator_13", "fi-bcm-business", new Object[0]), dimTree.getName()));
                    return false;
                }

                if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员不存在借贷方向", "CommonAdjustTemplateModelValidator_14", "fi-bcm-business", new Object[0]), dimTree.getName()));
                    return false;
                }

                if ((boolean) dimTree.getProperty("iscaltype")) {
                    addLog(tmp.getNumber(), String.format(ResManager.loadKDString("科目下%s成员为计算类科目", "CommonAdjustTemplateModelValidator_15", "fi-bcm-business", new Object[0]), dimTree.getName()));
                    return false;
                }
            }
        }
        return true;
    }


    @Deprecated
    private boolean checkDimMemPerm(String dimNum, Long memeid) {
        if (AdjustCheckPermValidator.noCheckDimSet.contains(dimNum)) {
            return true;
        }
        Dimension dim = ctx.getSctx().getDimensionByNumber(dimNum);
        Map<Long, Integer> dimPermCache = ctx.getUsetObjectFromCache("permmap_" + dimNum, () -> {
            // 模型管理员，权限返回空，表示有全部成员权限
            if (MemberPermHelper.getLimitedModelListByUser().contains(ctx.getModelId())) {
                return Collections.EMPTY_MAP;
            }
            return MemberPermHelper.getMemberPermission(dim.getMembermodel(), dim.getId(), ctx.getModelId());
        });
        // 返回空表示有全部成员权限
        return dimPermCache == null || PermEnum.READWRITE.getValue() == dimPermCache.getOrDefault(memeid, PermEnum.READWRITE.getValue());
    }

    /**
     * Dimensions in noCheckDimSet and model owners pass. Any other member must appear in the
     * user's write-permission id set for that dimension.
     */
    private boolean checkDimMemPermNew(String dimNum, Long memeid) {
        if (AdjustCheckPermValidator.noCheckDimSet.contains(dimNum)) {
            return true;
        }
        Dimension dim = ctx.getSctx().getDimensionByNumber(dimNum);
        if (MemberPermHelper.getLimitedModelListByUser().contains(ctx.getModelId())) {
            return true;
        }

        Set<Long> dimPermCache = MemberPermHelper.getWritePermissionIds(dim.getMembermodel(), dim.getId(), ctx.getModelId());
        return dimPermCache.contains(memeid);
    }

    /**
     * Clears the batch-loaded maps and the org map. isModelOwner and permClass keep their values.
     */
    private void afterValidate() {
        mcStatusMap = null;
        periodStatusOpenOrgNum = null;
        org2MC = null;
        orgIdMap.clear();
    }

    @Override
    public void setCheckData(List<CommonAdjustTemplateModel> checkDataList) {
        this.checkDataList = checkDataList;
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The validation result, log and warning-flag setters ignore their input, and isOnlyWarning
     * always reports false.
     */
    @Override
    public void setValidateResult(OperationResult op) {

    }

    @Override
    public void setAdjLog(AdjRecordLog log) {

    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {

    }

    @Override
    public Boolean isOnlyWarning() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isContinueValidate(List<CommonAdjustTemplateModel> checkData) {
        // Validation continues only for a non-null, non-empty list.
        if (checkData == null || checkData.size() < 1) {
            return false;
        }
        return true;
    }
}
