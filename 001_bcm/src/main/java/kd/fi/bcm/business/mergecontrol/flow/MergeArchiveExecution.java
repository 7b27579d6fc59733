/*
 * Archives the merge status of organisations for one model, scenario, year and period by flagging
 * each organisation's EC status record. doSubmit runs init, check and submit in that order, and
 * they share state through fields. init builds sortOrg and loads mcDataMap, check copies the
 * organisations that pass into checkedList, and submit saves only those. When the selection holds
 * a non-leaf organisation, the whole subtree of the first selected organisation is processed, and
 * archiving becomes all-or-nothing. Messages from check are appended after the results of submit.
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
 * @Description 归档执行
 */
public class MergeArchiveExecution implements IFlowExecution {
    public static final Log logger = LogFactory.getLog(MergeArchiveExecution.class);
    protected McContext ctx;
    /**
     * Merge data per organisation id, filled by init for the organisations left in sortOrg. check
     * and submit look up entries here by the same id.
     */
    Map<Long, MergeData> mcDataMap = new HashMap<>();
    /**
     * Organisations to process, ordered by ascending level. init may replace this with a subtree,
     * which is then filtered by version and permission.
     */
    List<DynamicObject> sortOrg = new ArrayList<>();
    List<DynamicObject> checkedList = new ArrayList<>();    // 校验通过的组织

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        // ctx must be set before init, because init reads the model, scenario, year, period and
        // selection from it.
        ctx = mcContext;
        init();
        ResultBox check = check();
        // submit runs even when check returned early. checkedList then keeps its previous content
        // (empty on a new instance), so nothing is saved and only the check messages reach the
        // caller.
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
                .sorted(Comparator.comparingInt(org -> org.getInt("level"))).collect(Collectors.toList());
        boolean isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf) {
            // A non-leaf in the selection replaces the sorted list with the children of the first
            // selected id only, so the level ordering above no longer applies. Other selected ids
            // are left out, and check reports that case as ONLY_ONE.
            sortOrg = OrgServiceHelper.getAllOrgChildren(modelId, orgIds.get(0), true);
        }
        // 使用生效版本过滤
        EntityVersioningUtil.filterVersionOrgTree(sortOrg, modelId, yearId, periodId);
        // 使用合并权限进行过滤
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        // Drops organisations the current user lacks permission on in the entity member tree, so
        // they are neither checked nor archived and get no merge data loaded.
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
        // Recomputed on the filtered and possibly expanded list rather than on the original
        // selection.
        boolean isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf && ctx.getOrgList().size() > 1) {
            result.addError(MergeMessage.ONLY_ONE.getText());
            return result;
        }
        // 重新过滤
        Set<String> dealOrgNumber = new HashSet<>(sortOrg.size());
        checkedList = new ArrayList<>(sortOrg.size());
        boolean isClear = false;
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // Organisations are de-duplicated by number, so only the first occurrence is checked.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // 提交状态校验
            if (!mcStatus.getFlow().isSubmit()) {
                result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                // isClear records that at least one organisation is unsubmitted. Already archived
                // organisations only produce a notice and do not set it.
                isClear = true;
                continue;
            }
            // 归档状态校验
            if (mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }
            checkedList.add(org);
        }
        // 有一个不满足没法提交时
        if (isNotLeaf && isClear) {
            ResultBox newResult = ResultBox.of();
            newResult.addError(MergeMessage.SKIP_SUBMIT.getText());
            newResult.append(result);
            result = newResult;
            checkedList.clear();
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
            // Only the EC status record is flagged; the PC record of the same organisation is not
            // changed here.
            mcData.set("archivestatus", "D");
            mcList.add(mcData);
        }
        // All updates share one transaction. On an exception the transaction is marked for
        // rollback and the exception text is returned as an error instead of being rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                // Logs archived over considered organisations, for example 4/5 when one of five
                // was skipped by check.
                logger.debug(OpItemEnum.ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
