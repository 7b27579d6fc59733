/*
 * Runs contribution calculation for the context's organisation, on a pool thread when started
 * through dispatchService. It marks the context as a consolidation run, builds the organisation
 * node for the model, year, period and scenario, and loads the node's direct children. It then
 * hands the node to the detail-organisation service when the node is a leaf, else to the
 * unit-organisation service.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;

/**
 * 贡献度计算：按组织在合并口径下计算贡献值（叶子组织走明细组织服务，非叶子组织走合并单位服务）
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

    @Override
    public void doDispatchService(ExecuteContext ctx) {
        ctx.setCsl(true);
        OrgNode node = OrgNode.genOrgNode(ctx.getOrg().id, ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id,
                ctx.getScenario().id);
        node.extendDirectChildren(ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id, ctx.getScenario().id);
        if (node.isLeaf()) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            new UnitOrgCslExecuteService(node).executeService(ctx);
        }
    }
}
