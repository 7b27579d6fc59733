/*
 * Checks adjustment and elimination records before they are shared to other organizations.
 * beforeValidate reads the selected target org and the year, then loads the tree rows (id,
 * longnumber) for every share org in the context's commonSettingOrgs multimap. validateSingle runs
 * on each record in turn: for single-currency records it compares the currencies of the source and
 * target orgs, then requires audit status and a source (non-shared) entry source, and finally
 * checkGroupNum checks that each entry's entity lies under every share org set for that record.
 * Org collections fetched for each share org are cached across records.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整抵销数据共享 <br/>
 * 数据单选择组织需满足 数据单中的被投资单位都在共享组织（存在多个取共同组织交集）中已有设置 <br/>
 */
public class AdjustShareCheckValidator extends AbstractValidator {
    private String yearNum;
    /**
     * Starts at 0 and is replaced only when the context holds a non-null selected org id, so it is
     * never null after beforeValidate.
     */
    private Long selectorgid = 0L;
    /**
     * Cache from share org id to the org rows found under it, filled lazily by
     * validateShareContainsEntryOrgs and kept for the life of this validator.
     */
    private Map<Long, DynamicObjectCollection> orgid2treeCollectionMapping = Maps.newHashMap();

    @Override
    protected void beforeValidate() {
        if (getSelectOrgId() != null) {
            selectorgid = getSelectOrgId();
        }
        // Reads the year from the first record only, so the batch must not be empty; every
        // record's org lookup then uses this year.
        yearNum = getAdjustDys().get(0).getString("year.number");
        // 初始化共享组织集合
        initShareOrgToDyMap();
    }

    /**
     * 是否需要切换分录组织
     *
     * @see BusinessTypeEnum
     */
    private static boolean needChangeEntryOrg(DynamicObject oldHeaderDyn) {
        // For these business types the entry org is switched elsewhere, so checkGroupNum returns
        // true and skips the share-org containment check.
        return BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName()
                .equals(oldHeaderDyn.getString("bussnesstype"))
                || BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
                || BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
                || BusinessTypeEnum.OFFSETSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
                || BusinessTypeEnum.EADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"))
                || BusinessTypeEnum.RADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"));

    }

    /**
     * Share org id to its bcm_entitymembertree row (id, longnumber), built once in beforeValidate.
     */
    Map<Long, DynamicObject> shareOrgMap;

    private void initShareOrgToDyMap() {
        // Values of the multimap pool the share org ids of all records in the batch, so one query
        // covers them all.
        Collection<Long> shareOrgIds = commonSettingOrgs().values();
        QFilter qFilter = new QFilter("id", "in", shareOrgIds);
        DynamicObjectCollection shareOrgDyList = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber", qFilter.toArray());

        shareOrgMap = shareOrgDyList.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }


    private DynamicObjectCollection getAllVersionOrgCollection(DynamicObject shareOrgEntity) {

        //查询分录数据的所有版本
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", getModelId());
        // The scheme filter is off; only model, period and year narrow the org versions returned.
        param.setNeedSchemeFilter(false);
        param.setPeriodId(getPeriod().toString());
        param.setYearNum(yearNum);

        // 查询分录共享组织的 组织机构集合
        QFBuilder builder = new QFBuilder();
        // Matches descendants only: for a share org with longnumber "A!B", rows like "A!B!C"
        // match, but "A!B" itself does not.
        builder.add("longnumber", "like", shareOrgEntity.getString("longnumber") + "!%");
        param.setBuilder(builder);
        return param.getOrgDynamicObjectCollection();

    }

    private Boolean validateShareContainsEntryOrgs(DynamicObject entryOrg,
                                                    DynamicObject shareOrg) {
        long shareOrgId = shareOrg.getLong("id");
        // The first call for a share org runs the query; later calls for the same org, even from
        // other records, reuse the cached collection.
        DynamicObjectCollection orgCollection = orgid2treeCollectionMapping.get(shareOrgId);
        if (orgCollection == null) {  // 缓存当前 共享组织的 组织机构集合

            orgCollection = getAllVersionOrgCollection(shareOrg);
            orgid2treeCollectionMapping.put(shareOrgId, orgCollection);
        }
        String entryOrgNum = entryOrg.getString("number");
        // 验证 分录分录组织在集合中
        for (DynamicObject org : orgCollection) {
            // Compared by number rather than id, so a matching member in any returned version
            // counts.
            if (org.getString("number").equals(entryOrgNum)) {
                return true;
            }
        }
        return false;

    }

    private boolean checkGroupNum(DynamicObject adjust, List<DynamicObject> adjustDataList) {

        if (needChangeEntryOrg(adjust)) {
            return true;
        }

        // Share org ids set for this record; when none are set the method returns false without
        // adding an error message.
        Collection<Long> tempShareOrgIds = commonSettingOrgs().get(adjust.getLong("id"));
        if (tempShareOrgIds != null && tempShareOrgIds.size() > 0) {
            // 拿到一个分录的数据不满足，都不通过
            boolean b = tempShareOrgIds.stream().allMatch(
                    (shareOrgId) -> {
                        DynamicObject shareOrgEntity = shareOrgMap.get(shareOrgId);
                        return adjustDataList.stream().allMatch(
                                (adjustData) -> {
                                    DynamicObject entryOrg = adjustData.getDynamicObject("entity");
                                    return validateShareContainsEntryOrgs(entryOrg, shareOrgEntity);
                                }
                        );
                    }
            );

            if (b) {
                return true;
            } else {
                addErrorMessage(adjust, ResManager.loadKDString("分录中未找到符合条件的分录分组",
                        "AdjustmentShareService_11", "fi-bcm-business"));
            }
        }
        return false;

    }


    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {


        // The currency and node checks apply only to records not flagged multiplecurrency; the
        // status and source checks below apply to all records.
        if (!adjust.getBoolean("multiplecurrency")) {//单主体
            if (selectorgid != null) {//选择了组织
                long srcOrgId;
                // For a related process the source org comes from the record header; otherwise it
                // comes from the first entry's entity.
                if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {//关联流程
                    srcOrgId = adjust.getLong("entity.id");//数据单组织
                } else {
                    srcOrgId = adjustDataList.get(0).getLong("entity.id");//分录上组织
                }

                IDNumberTreeNode srcNode = MemberReader.findEntityMemberById(getModelNum(), srcOrgId);
                if (IDNumberTreeNode.NotFoundTreeNode == srcNode) {
                    addErrorMessage(adjust, ResManager.loadKDString("查询不到分录所属组织。",
                            "CslSchemeAdjustShareHelper_12", "fi-bcm-business"));
                    return;
                }

                IDNumberTreeNode tarNode = MemberReader.findEntityMemberById(getModelNum(), selectorgid);
                if (IDNumberTreeNode.NotFoundTreeNode == tarNode) {
                    addErrorMessage(adjust, ResManager.loadKDString("查询不到目标组织。",
                            "CslSchemeAdjustShareHelper_14", "fi-bcm-business"));
                    return;
                }
                String srcCurrency = srcNode.getCurrency();
                String tarCurrency = tarNode.getCurrency();

                if (srcCurrency == null || tarCurrency == null) {
                    addErrorMessage(adjust, ResManager.loadKDString("查询不到组织的默认币。",
                            "CslSchemeAdjustShareHelper_13", "fi-bcm-business"));
                    return;
                }

                String process = adjust.getString("process");

                // For RAdj the currency of each node's parent is used instead, unless the parent
                // is the root "Entity". E.g. a source whose parent uses one currency and a target
                // whose parent uses another fails the comparison below even if both leaves share a
                // currency.
                if ("RAdj".equals(process)) {
                    if (!srcNode.getParent().getNumber().equals("Entity")) {
                        srcCurrency = srcNode.getParent().getCurrency();
                    }

                    if (!tarNode.getParent().getNumber().equals("Entity")) {
                        tarCurrency = tarNode.getParent().getCurrency();
                    }
                }

                // Checked again because a parent node may have no currency even when the child had
                // one.
                if (srcCurrency == null || tarCurrency == null) {
                    addErrorMessage(adjust, ResManager.loadKDString("查询不到组织的默认币。",
                            "CslSchemeAdjustShareHelper_13", "fi-bcm-business"));
                    return;
                }

                if (!srcCurrency.equals(tarCurrency)) {
                    addErrorMessage(adjust, ResManager.loadKDString("共享组织节点的币种与被共享组织合并节点的币种不一致。",
                            "CslSchemeAdjustShareHelper_15", "fi-bcm-business"));
                    return;
                }

                // A leaf target is not a consolidation node, so DEJE and DADJ records are rejected
                // for it.
                if (tarNode.isLeaf()) {
                    if ("DEJE".equals(process) || "DADJ".equals(process)) {
                        addErrorMessage(adjust, ResManager.loadKDString("DADJ和DEJE只能在合并节点之间进行共享。",
                                "CslSchemeAdjustShareHelper_16", "fi-bcm-business"));
                        return;
                    }
                }
            }
        }

        // Only records in audit status may be shared.
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销",
                    "AdjustmentShareService_14", "fi-bcm-business"));
            return;
        }

        // Records that were themselves produced by sharing, whether SHARE or SHARE_LINKAGE, cannot
        // be shared again.
        if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {

            addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作",
                    "AdjustmentShareService_15", "fi-bcm-business"));
            return;
        }
        // Runs last, after all header checks have passed; any error is added inside checkGroupNum.
        checkGroupNum(adjust, adjustDataList);

    }

    @Override
    protected String getValidatorKey() {
        return "AdjustShareCheckValidator";
    }

    private Long getSelectOrgId() {
        // The raw context value is converted by LongUtil, so it may arrive in forms other than
        // Long.
        Object selectorgid = getCtx().getSingleUserObject("selectorgid");
        return LongUtil.toLong(selectorgid);
    }

    private Multimap<Long, Long> commonSettingOrgs() {
        // Unchecked cast: the context is expected to hold a multimap from record id to its share
        // org ids.
        return (Multimap<Long, Long>) getCtx().getSingleUserObject("commonSettingOrgs");
    }
}
