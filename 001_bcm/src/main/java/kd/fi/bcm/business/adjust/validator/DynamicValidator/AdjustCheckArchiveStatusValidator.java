/*
 * Blocks adjustments that touch an organisation archived in smart consolidation. beforeValidate
 * takes an organisation id from each adjustment's default-currency detail rows. That id is the
 * merge member when the process is a rela process, falling back to the adjustment's entity, and
 * otherwise the row's entity. It then fetches the statuses of all these organisations in one batch
 * call. validateSingle gathers the numbers of an adjustment's archived organisations into a single
 * error, and afterValidate clears both maps for the next batch.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 整合调整校验实现：校验组织在智能合并中是否已归档
 * 
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {
	
	private Map<Long, McStatus> mcStatusMap = null;
	/**
	 * A set multimap, so an organisation repeated across rows of one adjustment is stored once.
	 */
	private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();

	@Override
	protected void beforeValidate() {
		Set<Long> orgIdSet = new HashSet<>(100);
		this.iterator((adjust, adjustDataList) -> {
			boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
			adjustDataList.forEach(adjustData -> {
				if (adjustData.getBoolean("isdefaultcurrency")) {
					Long orgId = 0L;
					if (hasMerge) {
						orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
						if (orgId == null || orgId.longValue() == 0L) {
							orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
						}
					} else {
						orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
					}
					
					// Rows with no organisation id are skipped; return leaves only this row's
					// lambda.
					if (orgId == null || orgId.longValue() == 0L)
						return;
					
					adjustId2OrgId.put(adjust.getLong("id"),orgId);
					orgIdSet.add(orgId);
				}
			});
		});
		
		// Statuses are read for the scenario, year and period taken from the batch's first record.
		mcStatusMap = McStatus.batchGetMcStatus(this.getModelId(), orgIdSet, this.getScene(), this.getYear(), this.getPeriod());
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());
		// MutliMap<调整单Id，组织Id> 这里考虑无纸化，合并等场景下，adjust的entity维度，不一定是默认本位币币别对应的组织。
		Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
		orgIdSet.forEach(orgId -> {
			if (mcStatusMap.containsKey(orgId) && mcStatusMap.get(orgId).getArchive().isArchive()) {
				IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(this.getModelNum(), orgId);
				isArchiveSet.add(orgTree.getNumber());
			}
		});
		if (isArchiveSet.size() > 0) {
			this.addErrorMessage(adjust,
					String.format("%1$s%2$s%3$s", ResManager.loadKDString("当前操作失败，失败原因：", "AdjustCheckArchiveStatusValidator_1", "fi-bcm-business"),
							isArchiveSet.toString(), ResManager.loadKDString("组织在智能合并中已归档。", "AdjustCheckArchiveStatusValidator_2", "fi-bcm-business")));
		}
	}

	@Override
	protected void afterValidate() {
		super.afterValidate();
		this.mcStatusMap.clear();
		this.adjustId2OrgId.clear();
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckArchiveStatusValidator";
	}

}
