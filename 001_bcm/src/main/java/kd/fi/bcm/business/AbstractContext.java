/*
 * Holds the model, scenario, year and period of a run by id and looks up their numbers lazily
 * through MemberReader, caching each one in its field. The scenario, year and period lookups are
 * scoped by the model number, so each of them resolves getModelNum first. Setting a new scenario,
 * year or period id drops that cached number, and the next getter looks it up again. The
 * SimpleItem getters pair each id with its number, so calling them triggers any pending lookups.
 */
package kd.fi.bcm.business;

import java.io.Serializable;

import kd.fi.bcm.business.model.SimpleItem;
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
    /**
     * A null number means it has not been looked up yet; the getters below fill these fields on
     * first use.
     */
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

    /** A context given by members; their numbers are kept, so they are not looked up again. */
    protected AbstractContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        // A null member, or one without an id, gives id 0.
        this(idOf(model), idOf(scenario), idOf(fy), idOf(period));
        // A null member leaves its number null, so the getter looks it up from id 0 later.
        this.modelNum = model == null ? null : model.number;
        this.scenariodNum = scenario == null ? null : scenario.number;
        this.fyNum = fy == null ? null : fy.number;
        this.periodNum = period == null ? null : period.number;
    }

    private static long idOf(SimpleItem item) {
        if (item == null || item.id == null) {
            return 0L;
        }
        // The id may be any Number, or any object whose text parses as a long: a string "42" gives
        // 42, and non-numeric text throws NumberFormatException.
        return item.id instanceof Number ? ((Number) item.id).longValue() : Long.parseLong(item.id.toString());
    }

    public SimpleItem getModel() {
        return SimpleItem.newOne(modelId, getModelNum());
    }

    public SimpleItem getScenario() {
        return SimpleItem.newOne(scenarioId, getScenariodNum());
    }

    public SimpleItem getFy() {
        return SimpleItem.newOne(fyId, getFyNum());
    }

    public SimpleItem getPeriod() {
        return SimpleItem.newOne(periodId, getPeriodNum());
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
        // Drops the cached number so getScenariodNum looks it up again for the new id; the year
        // and period setters do the same.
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

    /**
     * The model id has no setter, so once this number is cached it never needs to be cleared.
     */
    public String getModelNum() {
        if (modelNum == null) {
            modelNum = MemberReader.findModelNumberById(modelId);
        }
        return modelNum;
    }

    public String getScenariodNum() {
        if (scenariodNum == null) {
            // The model number is resolved first because the scenario member is looked up within
            // the model.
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
