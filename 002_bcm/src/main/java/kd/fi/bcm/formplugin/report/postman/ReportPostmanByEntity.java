/*
 * Carries the reports of one organisation to a report page. Each pair's first value is a template,
 * so the organisation is fixed and the template, the tab key's second part and the sort key all
 * come from the pair.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;

/** The reports of one organisation: each pair is (template, report). */
public class ReportPostmanByEntity extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    /**
     * The one organisation every tab of this postman shares; getEntityPK returns it whatever pair
     * is passed.
     */
    private final Object entityPK;

    public ReportPostmanByEntity(Object entityPK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.entityPK = entityPK;
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        // For example, organisation 12 with template 34 gives "12|34", so pairs naming the same
        // template get the same key.
        return entityPK + "|" + p.p1;
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_ENTITY;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        return entityPK;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return getTemplatePK(p);
    }

    @Override
    public Object getSortViewPK() {
        return entityPK;
    }
}
