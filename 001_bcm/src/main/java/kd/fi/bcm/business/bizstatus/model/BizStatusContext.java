package kd.fi.bcm.business.bizstatus.model;

import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * One business status query: what is asked, and whether an access has stopped the data
 * preparation of the accesses after it.
 */
public class BizStatusContext {

    private final QueryStatusCommandInfo queryCommandInfo;
    private boolean stopPreData;
    private int stopBizCode;
    private EffectCombChecker effCombChecker;

    public BizStatusContext(QueryStatusCommandInfo queryCommandInfo) {
        this.queryCommandInfo = queryCommandInfo;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }

    public boolean isStopPreData() {
        return stopPreData;
    }

    public void setStopPreData(boolean stopPreData) {
        this.stopPreData = stopPreData;
    }

    public int getStopBizCode() {
        return stopBizCode;
    }

    public void setStopBizCode(int stopBizCode) {
        this.stopBizCode = stopBizCode;
    }

    /** The effective combination rules of the queried model, built on first use. */
    public EffectCombChecker getEffCombChecker() {
        if (effCombChecker == null) {
            effCombChecker = new EffectCombChecker(MemberReader.findModelIdByNum(queryCommandInfo.getModelNumber()));
        }
        return effCombChecker;
    }
}
