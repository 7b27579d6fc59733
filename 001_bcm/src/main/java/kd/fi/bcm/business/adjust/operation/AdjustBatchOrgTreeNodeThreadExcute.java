/*
 * Runs the batch-creation task for one organization unit. excute looks up the unit in the model's
 * entity dimension and returns without doing anything if it is not found. Otherwise it stores a
 * new global id in the thread cache under cache_node_prefix and runs a UnitOrgTask with the shared
 * context, parameters and log.
 */
package kd.fi.bcm.business.adjust.operation;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.task.UnitOrgTask;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class AdjustBatchOrgTreeNodeThreadExcute {
	
	private final AdjustOperationContext ctx;
	private final AdjustBatchCreateParam param;
	private final Long unitOrg;
    private final AdjRecordLog log;
	
	public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext ctx, Long unitOrg, AdjustBatchCreateParam param, AdjRecordLog log) {
		this.ctx = ctx;
		this.param = param;
		this.unitOrg = unitOrg;
		this.log = log;
	}
	
	public void excute() {
	    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), unitOrg);
        if(IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return;
        }
        ThreadCache.put("cache_node_prefix", Long.toString(GlobalIdUtil.genGlobalLongId())); //缓存一下
		UnitOrgTask task = new UnitOrgTask(ctx, param, orgNode, log);
		task.excute();
	}
}
