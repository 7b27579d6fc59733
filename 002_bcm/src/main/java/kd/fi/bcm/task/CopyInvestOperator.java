/*
 * Copies investment data from an offset source year and period into the plan's current year and
 * period for one merge organisation. doOperation resolves that organisation, narrows it by
 * permission and effectiveness, then calls calSrcYearAndPeriod. calSrcYearAndPeriod fills the
 * srcYear and srcPeriod fields and checks write permission on them, and it must run before the
 * parameter map is built. The map and the organisation go to InvestServiceHelper.PeriodCopy, whose
 * status/header/detail tuple decides the return value and the warning shown.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 *  期间投资复制任务
 */
public class CopyInvestOperator extends Operator {

    /**
     * These hold the source fiscal year and period ids. They are set only by calSrcYearAndPeriod
     * and read afterwards in doOperation.
     */
    private Long srcYear;
    private Long srcPeriod;


    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        checkPermission(getModelId(), "bcm_invrelation_search", "4730fc9f000020ae");
        DynamicObject param = getExecParams(operator);
        calYearAndPeriod(param);
        Long orgId = AdjustmentServiceHelper.transformDimid(param, "mergeentity");
        IDNumberTreeNode node = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);
        // The lookup returns the NotFoundTreeNode sentinel rather than null, so it is compared by
        // identity.
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0]));
        }

        Set<Long> orgList = Sets.newHashSet(orgId);
        dealNoPermOrg(orgList);
        getEffectiveEntity(orgList);
        // The set is tested after both calls, so if the organisation is removed there, the task
        // ends with false and no warning.
        if (orgList.isEmpty()) {
            return false;
        }
        // The offsets are applied relative to the plan's current year and period.
        calSrcYearAndPeriod(param.getInt("yearoffset"), param.getInt("periodoffset"));
        // 组装参数
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("yearId", srcYear);
        returnData.put("periodId", srcPeriod);
        returnData.put("copyway", param.getString("effectiverange"));

                // 逗号分隔
        List<String> mergeset = Arrays.asList(param.getString("mergeset").split(","));
        // Each flag is true when its mapping string appears among the comma-separated mergeset
        // values. For example, a mergeset holding only the merge-node string gives mergenode true
        // and the other two false.
        returnData.put("mergenode", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        returnData.put("mergestruct", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        returnData.put("investref", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bcm_entitymembertree");
        Tuple tuple = InvestServiceHelper.PeriodCopy(returnData, orgObj,getModelId(),getScenarioId(),getYearId(),getPeriodId());
        Boolean resultStatus = (Boolean)tuple.p1;
        String header = (String)tuple.p2;
        String detail = (String)tuple.p3;
        // A blank header means success whatever the status is. Otherwise a false status reports
        // that the source period has no data. A true status with a header reports the detail text,
        // and still returns false.
        if (StringUtils.isBlank(header)) {
            getWarningMsg().add(ResManager.loadKDString("复制成功。", "InvRelationSearchPlugin_28", "fi-bcm-business", new Object[0]));
            return true;
        }else if (!resultStatus){
            getWarningMsg().add(ResManager.loadKDString("所选复制自的财年期间未设置数据。", "InvRelationSearchPlugin_27", "fi-bcm-business", new Object[0]));
            return false;
        }
        getWarningMsg().add(detail);
        return false;

    }


    /**
     * 获取源 年/月 计算复制自的起点期间
     *
     * @param yearOffset
     * @param periodOffset
     */
    private void calSrcYearAndPeriod(int yearOffset, int periodOffset) {
        kd.bos.dataentity.Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(getModelId(), scenarioMemberEnum, getYearId(), getPeriodId()
                , yearOffset, periodOffset);
        // A zero in either item means the offset year or period was not found, and that aborts the
        // task.
        if (newPeriod.item1 != 0 && newPeriod.item2 != 0) {
            srcYear = newPeriod.item1;
            srcPeriod = newPeriod.item2;
        } else {
            throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", "fi-bcm-formplugin", new Object[0]));
        }

        // For models in the user's limited-model list, the source-member write checks below are
        // skipped.
        if (MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            return;
        }
        //财年
        Long fyDimensionId = MemberReader.getDimensionIdByNum(getModelId(), "Year");
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_fymembertree", fyDimensionId, getModelId());
        // Members missing from the permission map default to read-write. Only an explicit
        // non-read-write value for the source year throws.
        if (PermEnum.READWRITE.getValue() != permMap.getOrDefault(srcYear, PermEnum.READWRITE.getValue())) {
            throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "Operator_7", "fi-bcm-formplugin", new Object[0]));
        }
        Long periodDimensionId = MemberReader.getDimensionIdByNum(getModelId(), "Period");
        permMap = MemberPermHelper.getMemberPermission("bcm_periodmembertree", periodDimensionId, getModelId());
        // The same default applies to the source period: absent means read-write.
        if (PermEnum.READWRITE.getValue() != permMap.getOrDefault(srcPeriod, PermEnum.READWRITE.getValue())) {
            throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "Operator_8", "fi-bcm-formplugin", new Object[0]));
        }



    }
}
