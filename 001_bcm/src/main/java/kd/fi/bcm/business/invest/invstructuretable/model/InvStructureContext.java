/*
 * Holds the consolidation scheme id and merge-organization id alongside the model, scenario, year
 * and period kept by AbstractContext, and resolves entity members by id or number through
 * MemberReader using the model number.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class InvStructureContext extends AbstractContext {
	private Long cslschemeId;
	private Long mergeOrgId;
	private IDNumberTreeNode mergeNode=null;
	public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}
	public Long getCslschemeId() {
		return cslschemeId;
	}
	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}
	public Long getMergeOrgId() {
		return mergeOrgId;
	}
	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
	}
	public IDNumberTreeNode queryMergeOrg() {
		// The merge-org node is looked up once and then reused; changing the merge org id
		// afterwards does not clear it, so set the id before the first call.
		if(mergeNode==null){
			mergeNode = MemberReader.findEntityMemberById(getModelNum(),getMergeOrgId());
		}
		return mergeNode;
	}
	public IDNumberTreeNode queryOrg(String orgNum) {
		return MemberReader.findEntityMemberByNum(getModelNum(),orgNum);
	}
}
