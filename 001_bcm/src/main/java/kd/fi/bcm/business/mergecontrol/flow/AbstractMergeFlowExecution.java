/*
 * Runs a merge-flow operation over a set of organizations, one level at a time. doSubmit groups
 * the selected organizations by their "level" value. For each group in TreeMap order, it places
 * the group in sortOrg and runs the init, check and submit hooks, which subclasses override.
 * getOrgGroup builds the organization list from the context selection and its "includeson" mode,
 * then narrows it to the period's version tree and to members the user has permission on. The
 * hooks share mcDataMap, taskMap and checkedList within one group, while dealOrgNumber keeps its
 * contents across every group of a run.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Base flow execution, processing the orgs group by group of level
 */
public abstract class AbstractMergeFlowExecution implements IFlowExecution {

    MergeControlService mergeService = MergeControlService.getInstance();

    protected McContext ctx;

    /**
     * Merge status data keyed by organization id; init replaces it for each level group.
     */
    Map<Long, MergeData> mcDataMap = new HashMap<>();

    //the step org
    List<DynamicObject> sortOrg = new ArrayList<>();

    Map<Long, DynamicObject> taskMap = new HashMap<>();   //Map<bizid, task>

    //checked org
    List<DynamicObject> checkedList = new ArrayList<>();

    /**
     * Not cleared in this class, so a key added while processing one level group stays present for
     * later groups in the same doSubmit call.
     */
    protected Set<String> dealOrgNumber = new HashSet<>();

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        ResultBox result = ResultBox.of();
        // Groups are visited in the map's key order, which is ascending level unless a subclass
        // supplies another comparator.
        TreeMap<Integer, List<DynamicObject>> sortGroupMap = sortGroup();
        sortGroupMap.forEach((l, d) -> {
            // Assigned before init so that every hook sees only the current level's organizations.
            sortOrg = d;
            init();
            ResultBox checkResult = check();
            // submit is called even when check reported errors, so a subclass decides what to
            // write, such as only the entries check placed in checkedList.
            ResultBox saveResult = submit();
            saveResult.append(checkResult);
            //append result
            result.append(saveResult);
        });

        return result;
    }

    /**
     * The three hooks do nothing by default, so a subclass overrides only the stages it needs.
     */
    protected void init() {
    }

    protected ResultBox check() {
        return ResultBox.of();
    }

    protected ResultBox submit() {
        return ResultBox.of();
    }

    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        // Natural Integer ordering, so level 1 is processed before level 2.
        return new TreeMap<>(getOrgGroup());
    }

    protected Map<Integer, List<DynamicObject>> getOrgGroup() {
        long modelId = ctx.getModelId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        //get org list
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());
        Map<String, Object> resultMap = ctx.getDataMap();
        // "1" takes the selected organizations themselves, "2" takes the single selected
        // organization's children, and "3" takes all of its descendants.
        String includeson = (String) resultMap.get("includeson");
        List<DynamicObject> sortOrg;
        if ("1".equals(includeson)) {
            // selected org only
            sortOrg = OrgServiceHelper.getOrgList(modelId, orgIds);
        } else if ("2".equals(includeson)) {
            // selected org with children
            if (orgIds.size() > 1) {
                throw new KDBizException("Only select one org");
            }
            sortOrg = OrgServiceHelper.getOrgChildren(modelId, orgIds.get(0));
        } else if ("3".equals(includeson)) {
            // selected org with all descendants
            if (orgIds.size() > 1) {
                throw new KDBizException("Only select one org");
            }
            sortOrg = OrgServiceHelper.getAllOrgChildren(modelId, orgIds.get(0));
        } else {
            // Any other value, including a missing entry (null), rejects the whole operation.
            throw new KDBizException("Error include type");
        }

        //get the version org
        EntityVersioningUtil.filterVersionOrgTree(sortOrg, modelId, yearId, periodId);

        //filter perm org
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        // The local sortOrg here shadows the field, so filtering it leaves the shared field
        // untouched.
        sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());

        // Example: permitted organizations at levels 2, 2 and 3 become {2: [two orgs], 3: [one
        // org]}, and an empty list gives an empty map, so doSubmit returns an empty result.
        return sortOrg.stream().collect(Collectors.groupingBy(o -> o.getInt("level")));

    }


}
