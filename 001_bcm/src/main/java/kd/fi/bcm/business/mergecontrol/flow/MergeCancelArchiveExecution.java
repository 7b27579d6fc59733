/*
 * Clears the archive flag on organisations' EC merge status records for one model, scenario, year
 * and period. doSubmit runs init, check and submit in order, sharing sortOrg, mcDataMap,
 * checkedList and isNotLeaf as fields. init collects the selected organisations, highest level
 * first, or the subtree of the first selected one when any selected organisation is a non-leaf.
 * check keeps only archived organisations, and submit saves them in one transaction. Unlike
 * archiving, an organisation that fails the check in a subtree does not stop the others.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * @Description 取消归档执行
 */
public class MergeCancelArchiveExecution implements IFlowExecution {
    public static final Log logger = LogFactory.getLog(MergeCancelArchiveExecution.class);
    protected McContext ctx;
    Map<Long, MergeData> mcDataMap = new HashMap<>();
    List<DynamicObject> sortOrg = new ArrayList<>();
    List<DynamicObject> checkedList = new ArrayList<>();
    /**
     * Set by init from the selected organisations before any subtree expansion; check reuses this
     * value instead of recomputing it.
     */
    boolean isNotLeaf = false;

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        ctx = mcContext;
        init();
        ResultBox check = check();
        // submit runs even after an early return from check, and then saves only what checkedList
        // already holds, nothing on a new instance.
        ResultBox result = submit();
        result.append(check);
        return result;
    }

    public void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());
        sortOrg = OrgServiceHelper.getOrgList(modelId, orgIds).stream()
                .sorted(Comparator.comparingInt((DynamicObject org) -> org.getInt("level")).reversed()).collect(Collectors.toList());
        isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf) {
            // Replaces the sorted list with the children of the first selected id only, so the
            // descending order above no longer applies and other selected ids are left out.
            sortOrg = OrgServiceHelper.getAllOrgChildren(modelId, orgIds.get(0), true);
        }
        // 使用生效版本过滤
        EntityVersioningUtil.filterVersionOrgTree(sortOrg, modelId, yearId, periodId);
        // 使用合并权限进行过滤
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());
        List<Long> sorgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        mcDataMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, sorgIds);
    }

    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        // Blocks subtree processing when more than one organisation was selected; the user is told
        // to pick only one.
        if (isNotLeaf && ctx.getOrgList().size() > 1) {
            result.addError(MergeMessage.ONLY_ONE.getText());
            return result;
        }
        // 重新过滤
        Set<String> dealOrgNumber = new HashSet<>(sortOrg.size());
        checkedList = new ArrayList<>(sortOrg.size());
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // 去重
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // 归档状态校验
            if (!mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.NOT_ARCHIVE.getText(), orgNumber));
                continue;
            }
            checkedList.add(org);
        }
        return result;
    }


    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData = mergeData.getEcData();
            // Sets archivestatus to an empty value, replacing the D written by archiving. Only the
            // EC record is touched.
            mcData.set("archivestatus", "");
            mcList.add(mcData);
        }
        // One transaction for all updates. On an exception it is marked for rollback, and the
        // exception text is returned as an error.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                // Logs the count of cleared organisations over considered ones, for example 2/3.
                logger.debug(OpItemEnum.CANCEL_ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
