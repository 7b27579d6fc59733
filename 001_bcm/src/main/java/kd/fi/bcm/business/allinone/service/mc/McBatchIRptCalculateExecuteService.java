/*
 * Runs the "EIRpt" rules in batch for every organization under the context org. It builds the full
 * org tree and picks the leaf nodes eligible for calculation. It groups those nodes by their EC
 * value so that each group runs in one multi-org call. doExecuteService fixes the order: build the
 * tree, group the nodes, then execute rules per group.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.threadlocal.ThreadLocalFactory;

/**
 * 工作流合并计算执行内部报表计算规则
 *
 */
public class McBatchIRptCalculateExecuteService extends AbstractExecuteService {
    //组织节点
    private OrgNode orgNode;

    @Override
    protected void doExecuteService() {
        ThreadLocalFactory.setThreadLocalOprt(
                String.format(ResManager.loadKDString("组织[%s]执行批量计算操作", "McBatchIRptCalculateExecuteService_0", "fi-bcm-business", new Object[0]), _ctx.getOrg().number));
        logger.startWatch();
        //初始化组织节点
        initOrgNode();
        logger.info(String.format("组织[%s]初始化耗时", _ctx.getOrg().number));
        //初始化状态
        initMcStatus();
        logger.info(String.format("组织[%s]初始化状态耗时", _ctx.getOrg().number));
        //按币别归类需要计算的组织
        HashMultimap<String, Pair<Long, String>> sort = sortOrgByCurrency();
        List<Long> orgIds = new ArrayList<>(10);
        collectOrgIDs(orgNode, orgIds);
        logger.info(String.format("组织[%s]初始化计算状态耗时", _ctx.getOrg().number));
        //执行内部报表批量计算
        sort.asMap().forEach((key, value) -> {
            PairList<Long, String> pl = new PairList<>();
            // The multimap's values are copied into a PairList, the type the batch rule call
            // takes.
            value.forEach(e -> pl.add(e));
            executeMultiOrgBizRule(Collections.singletonList("EIRpt"), key, pl);
        });
        logger.info(String.format("组织[%s]执行规则耗时", _ctx.getOrg().number));
        logger.info(String.format("组织[%s]更新计算完成状态耗时", _ctx.getOrg().number));
    }

    /**
     * Recursively adds leaves not flagged skip-merge. Any other node, including a skip-merge leaf,
     * contributes only through its children.
     */
    private void collectOrgIDs(OrgNode orgNode, List<Long> ids) {
        if (orgNode.isLeaf() && !orgNode.isSkipMerge()) {
            ids.add(Long.valueOf(orgNode.getId().toString()));
        } else {
            orgNode.getChildren().forEach(n -> collectOrgIDs(n, ids));
        }
    }

    /**
     * 初始状态,暂未实现
     */
    private void initMcStatus() {
    }

    /**
     * 按照币别归纳需要计算的组织
     */
    private HashMultimap<String, Pair<Long, String>> sortOrgByCurrency() {
        // The root is tested first so that a root that is itself a single company gets calculated;
        // otherwise the search descends through its children.
        HashMultimap<String, Pair<Long, String>> kv = HashMultimap.create();
        //根节点是一个单体公司，单体公司也要计算
        if (willCalculate(orgNode)) {
            kv.put(orgNode.getEC(), Pair.onePair((Long) orgNode.getId(), orgNode.getNumber()));
        } else {
            cycleIteratorAllChildren(orgNode, kv);
        }
        return kv;
    }

    /**
     * 是否需要计算
     */
    private boolean willCalculate(OrgNode node) {
        //只考虑叶子节点
        return node.isLeaf() && !node.isSkipMerge() &&
                (_ctx.isForceExec() || _ctx.isSkipEcRule());
    }

    /**
     * A child is taken only if willCalculate accepts it: a leaf, not skip-merge, with force-exec
     * or skip-EC-rule set in the context. Any other child is searched recursively. With both
     * context flags false nothing qualifies, the map stays empty and no rules run.
     */
    private void cycleIteratorAllChildren(OrgNode orgNode, HashMultimap<String, Pair<Long, String>> kv) {
        orgNode.getChildren().forEach(n -> {
            if (willCalculate(n)) {
                kv.put(n.getEC(), Pair.onePair((Long) n.getId(), n.getNumber()));
            } else {
                cycleIteratorAllChildren(n, kv);
            }
        });
    }

    private void initOrgNode() {
        // All levels are expanded, not just direct children, because the org may be a leaf or the
        // top of a multi-level merge.
        orgNode = OrgNode.genOrgNode(_ctx.getOrg().id, _ctx.getModel().id, _ctx.getFy().number, _ctx.getPeriod().id, _ctx.getScenario().id);
        //组织可能是叶子节点或者多层合并，展开所有的子节点
        extendAllChildren(orgNode);
    }

    private void extendAllChildren(OrgNode node) {
        OrgNode.extendAllChildren(node, _ctx.getModel().id, _ctx.getFy().number, _ctx.getPeriod().id, _ctx.getScenario().id);
    }

    @Override
    protected OrgNode getOrgNode() {
        // Returns null until initOrgNode has run in doExecuteService.
        return orgNode;
    }
}
