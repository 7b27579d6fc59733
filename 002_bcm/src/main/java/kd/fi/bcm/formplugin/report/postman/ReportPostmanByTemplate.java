/*
 * Carries one template's reports for several organisations. Each pair's first value is an
 * organisation, so the template is fixed and the entity, the tab key's second part and the sort
 * key come from the pair.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;

/** The reports of one template for several organisations: each pair is (organisation, report). */
public class ReportPostmanByTemplate extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    /**
     * The template every tab shares; getTemplatePK and getSortViewPK return it whatever pair is
     * passed.
     */
    private final Object templatePK;

    public ReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.templatePK = templatePK;
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        // For example, template 7 with organisation 21 gives "7|21"; two pairs with the same
        // organisation share one key.
        return templatePK + "|" + p.p1;
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_TEMPLATE;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return getEntityPK(p);
    }

    @Override
    public Object getSortViewPK() {
        return templatePK;
    }
}
