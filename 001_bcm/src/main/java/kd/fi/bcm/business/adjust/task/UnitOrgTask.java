/*
 * Runs the detail generation task for each organisation chosen by scope, one after another, with
 * the same context, parameters and log.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Generates the automatic entries of a selected organisation: with scope 1 the organisation
 * alone, otherwise every organisation under it as well, lower levels first.
 */
public class UnitOrgTask extends AbstractOrgTask {

    public UnitOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, IDNumberTreeNode orgNode, AdjRecordLog log) {
        super(ctx, param, orgNode, log);
    }

    @Override
    public void excute() {
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        // Scope 1 means the selected organisation alone; any other value collects its whole
        // subtree.
        if (getParam().getScope() == 1) {
            nodes.add(getOrgNode());
        } else {
            collectBottomUp(getOrgNode(), nodes);
        }
        for (IDNumberTreeNode node : nodes) {
            new DetailOrgTask(getCtx(), getParam(), node, getLog()).excute();
        }
    }

    /**
     * Post-order walk: a node's children come before the node itself. For example, A with children
     * B (whose child is C) and D gives C, B, D, A.
     */
    private static void collectBottomUp(IDNumberTreeNode node, List<IDNumberTreeNode> nodes) {
        for (IDNumberTreeNode child : node.getChildren()) {
            collectBottomUp(child, nodes);
        }
        nodes.add(node);
    }
}
