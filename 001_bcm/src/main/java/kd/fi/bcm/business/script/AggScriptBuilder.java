/*
 * A named scope with (dimension, member) pairs to roll up to. A null pair list is replaced by an
 * empty one, so getAggDims never returns null. needUpdateDataStatus starts true and only changes
 * through its setter.
 */
package kd.fi.bcm.business.script;

import kd.fi.bcm.common.PairList;

/**
 * An aggregation over a scope: each dimension of the aggregation pairs is rolled up to the paired member.
 */
public class AggScriptBuilder extends ScopeBuilder {

    private static final long serialVersionUID = 1L;
    private final String scopeName;
    private final PairList<String, String> aggDims;
    private boolean needUpdateDataStatus = true;

    public AggScriptBuilder(String scopeName, PairList<String, String> aggDims) {
        this.scopeName = scopeName;
        this.aggDims = aggDims == null ? new PairList<>() : aggDims;
    }

    public String getScopeName() {
        return scopeName;
    }

    public PairList<String, String> getAggDims() {
        return aggDims;
    }

    public boolean isNeedUpdateDataStatus() {
        return needUpdateDataStatus;
    }

    public void setNeedUpdateDataStatus(boolean needUpdateDataStatus) {
        this.needUpdateDataStatus = needUpdateDataStatus;
    }
}
