package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * What a report page is asked to open: the common scenario, year, period, currency and model of
 * its reports, and one pair per report tab (the sort side's other key and the report, null for a
 * report not saved yet), with the report list rows they came from.
 */
public abstract class AbstractReportPostman implements ITabSort, Serializable {
    private static final long serialVersionUID = 1L;
    private Object scenarioPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object modelPK;
    private Object versionPK;
    private final List<Pair<Object, Object>> pairs = new ArrayList<>();
    private final List<Object> reportListIds = new ArrayList<>();

    protected AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
    }

    protected AbstractReportPostman(Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK, Object versionPK) {
        this(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.versionPK = versionPK;
    }

    /** The key of the tab of that pair. */
    public abstract String getTabKey(Pair<Object, Object> p);

    public abstract Object getEntityPK(Pair<Object, Object> p);

    public abstract Object getTemplatePK(Pair<Object, Object> p);

    /** The key the tabs are ordered by. */
    public abstract Object querySortPrimaryPK(Pair<Object, Object> p);

    /** The key all tabs share: the organisation or the template. */
    public abstract Object getSortViewPK();

    public boolean isSortByEntity() {
        return getTabSort() == SortEnum.SORT_ENTITY;
    }

    /** The entity of what the tabs are ordered by (querySortPrimaryPK): templates when all tabs share one organisation, else organisations. */
    public String getFormEntityNumber() {
        return isSortByEntity() ? "bcm_templateentity" : "bcm_entitymembertree";
    }

    public void addPair(Object p1, Object reportPK) {
        pairs.add(new Pair<>(p1, reportPK));
    }

    public List<Pair<Object, Object>> getPairs() {
        return pairs;
    }

    public void addReportListId(Object id) {
        reportListIds.add(id);
    }

    public List<Object> getReportListId() {
        return reportListIds;
    }

    public Object getScenarioPK() {
        return scenarioPK;
    }

    public Object getYearPK() {
        return yearPK;
    }

    public void setYearPK(Object yearPK) {
        this.yearPK = yearPK;
    }

    public Object getPeriodPK() {
        return periodPK;
    }

    public void setPeriodPK(Object periodPK) {
        this.periodPK = periodPK;
    }

    public Object getCurrencyPK() {
        return currencyPK;
    }

    public Object getModelPK() {
        return modelPK;
    }

    public Object getVersionPK() {
        return versionPK;
    }
}
