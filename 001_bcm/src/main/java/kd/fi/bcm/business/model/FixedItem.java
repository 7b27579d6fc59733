/*
 * Keeps the four fixed members final and leaves the organisation part mutable: either a single
 * org, set through the five-argument newOne or through setOrg, or a list. getEntity decides which
 * organisation the run uses, and getOrgId follows it. The id getters convert each item's raw id
 * with LongUtil, and the number getters read the field directly. Instances come only from newOne,
 * because the constructor is private.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.LongUtil;

/**
 * The fixed members of a run: model, scenario, year and period, with the organisations it covers.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem fy;
    private final SimpleItem period;
    /**
     * Null unless set; while it is null, getEntity falls back to orgList.
     */
    private SimpleItem org;
    /**
     * Starts empty; setOrgList replaces the whole list. setOrgList expects a non-null list,
     * because with org unset getEntity calls isEmpty on it.
     */
    private List<SimpleItem> orgList = new ArrayList<>();

    private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        return new FixedItem(model, scenario, fy, period);
    }

    /** The fixed members of a run for one organisation. */
    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        FixedItem item = new FixedItem(model, scenario, fy, period);
        item.setOrg(org);
        return item;
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    /** The organisation of the run: the one set, else the first of the list. */
    public SimpleItem getEntity() {
        // Cases: with org set, org is returned even when the list has items; with org null and an
        // empty list, the result is null; with org null and the list [A, B], the result is A.
        return org != null || orgList.isEmpty() ? org : orgList.get(0);
    }

    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public Long getModelId() {
        // The four fixed members must be non-null, since each id and number getter reads its item
        // directly.
        return LongUtil.toLong(model.id);
    }

    public Long getScenarioId() {
        return LongUtil.toLong(scenario.id);
    }

    public Long getFyId() {
        return LongUtil.toLong(fy.id);
    }

    public Long getPeriodId() {
        return LongUtil.toLong(period.id);
    }

    public Long getOrgId() {
        SimpleItem entity = getEntity();
        // Returns null, without conversion, when no organisation is set and the list is empty.
        return entity == null ? null : LongUtil.toLong(entity.id);
    }

    public String getModelNum() {
        return model.number;
    }

    public String getScenarioNum() {
        return scenario.number;
    }

    public String getFyNum() {
        return fy.number;
    }

    public String getPeriodNum() {
        return period.number;
    }
}
