package kd.fi.bcm.business;

import java.io.Serializable;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Base of the run contexts: the model, scenario, year and period the run works on, by id, with
 * their numbers looked up once.
 */
public abstract class AbstractContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private String modelNum;
    private String scenariodNum;
    private String fyNum;
    private String periodNum;

    protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
        this.scenariodNum = null;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
        this.fyNum = null;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
        this.periodNum = null;
    }

    public String getModelNum() {
        if (modelNum == null) {
            modelNum = MemberReader.findModelNumberById(modelId);
        }
        return modelNum;
    }

    public String getScenariodNum() {
        if (scenariodNum == null) {
            scenariodNum = MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
        }
        return scenariodNum;
    }

    public String getFyNum() {
        if (fyNum == null) {
            fyNum = MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if (periodNum == null) {
            periodNum = MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
        }
        return periodNum;
    }
}
