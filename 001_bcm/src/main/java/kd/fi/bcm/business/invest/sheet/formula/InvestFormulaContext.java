/*
 * Holds the state for evaluating investment sheet formulas on top of AbstractContext's model,
 * scenario, year and period. It carries the consolidation scheme, the merge org, a flow-row flag,
 * the spread sheet being calculated, and a lazily created scheme context and merge node.
 * addExrToWaitingPool records source→target position links in a multimap, along with the
 * calculation lines for both positions, and callers read them back through getExrWaitingParserPool
 * and getWaitingFormulaQueue. Setting the scheme or the merge org clears the cached merge node, so
 * queryMergeOrg loads it again.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class InvestFormulaContext extends AbstractContext {

    private Long cslschemeId;// 合并方案ID
    private Long mergeOrgId; // 合并层级组织（bcm_entitymembertree.id）
    private IDNumberTreeNode mergeNode = null;
    private boolean isFlowRow = false;
    private SchemeContext sctx;
    // 指向相应sheet页的引用
    private SpreadManager sm = null;
    /**
     * One source position can point to several targets, and a repeated source/target pair is
     * stored only once.
     */
    private final HashMultimap<String,String> exrWaitingParserPool = HashMultimap.create();// [source,target]
	private final Map<String,InvCalcLine> waitingFormulaQueue = new HashMap();

    /**
     * Returned directly by its getter, so callers fill and read this set in place.
     */
    private final Set<String> noNeedCalRefSet = new HashSet();

    public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public Set<String> getNoNeedCalRefSet() {
        return noNeedCalRefSet;
    }

    public void setSheet(SpreadManager sm) {
        this.sm = sm;
    }

    public SpreadManager getSheet() {
        return sm;
    }

    /**
     * Returns null until setSheet is called. After that it always reads from the first sheet of
     * the book.
     */
    public Cell getCell(int row, int col) {
        if (sm == null) return null;
        return sm.getBook().getSheet(0).getCell(row, col);
    }

    public void addExrToWaitingPool(String srcPos, String tarPos, InvCalcLine calcLine, InvCalcLine tarCalcLine){
        exrWaitingParserPool.put(srcPos, tarPos);
        // The source entry is overwritten on every call. The target keeps its first line: if two
        // sources point at target T, T keeps the tarCalcLine from the first call.
        waitingFormulaQueue.put(srcPos,calcLine);
		// 目标位置已有计算行时保留原有的
		waitingFormulaQueue.compute(tarPos, (k, v) -> {
			if (v == null) {
				return tarCalcLine;
			}
			return v;
		});
    }


    public Map<String, Collection<String>> getExrWaitingParserPool() {
        // The returned map is a live view of the multimap, so later additions show up in it.
        return exrWaitingParserPool.asMap();
    }
	public Map<String,InvCalcLine> getWaitingFormulaQueue(){
		return this.waitingFormulaQueue;
	}

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
        mergeNode = null;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
        mergeNode = null;
    }

    public boolean isFlowRow() {
        return isFlowRow;
    }

    public void setFlowRow(boolean flowRow) {
        isFlowRow = flowRow;
    }

    public IDNumberTreeNode queryMergeOrg() {
        // The cached node is reused until setCslschemeId or setMergeOrgId resets it to null.
        if (mergeNode == null) {
            // 由于是层级组织的唯一ID，直接取就好
            mergeNode = MemberReader.findEntityMemberById(getModelNum(), getMergeOrgId());
        }
        return mergeNode;
    }

    public SchemeContext getSctx() {
        // Created once with the model id and never reset by the setters.
        if (sctx == null) {
            sctx = new SchemeContext(getModelId());
        }
        return sctx;
    }
}
