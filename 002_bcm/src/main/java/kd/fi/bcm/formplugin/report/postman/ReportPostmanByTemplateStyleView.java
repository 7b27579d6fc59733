/*
 * Carries a single template to be shown as a style view. Each constructor adds its one pair (the
 * template, with no report). Every method ignores the pair it is given: it answers with the
 * template, or with null for the entity.
 */
package kd.fi.bcm.formplugin.report.postman;

import kd.fi.bcm.common.Pair;

/** A template shown on its own, as the style of its reports, without an organisation (and without a period unless given). */
public class ReportPostmanByTemplateStyleView extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    private final Object templatePK;

    /**
     * Scenario, year, period and currency stay null here; only the model and the template are
     * known.
     */
    public ReportPostmanByTemplateStyleView(Object modelPK, Object templatePK) {
        super(null, null, null, null, modelPK);
        this.templatePK = templatePK;
        // The pair's first value duplicates templatePK, so callers reading either one get the same
        // template.
        addPair(templatePK, null);
    }

    public ReportPostmanByTemplateStyleView(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.templatePK = templatePK;
        addPair(templatePK, null);
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        // The key is the bare template id with no "|" part; for example, template 7 gives "7".
        return String.valueOf(templatePK);
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_TEMPLATE;
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> p) {
        // No organisation goes with a style view, so callers get null as the entity of the tab.
        return null;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return templatePK;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return templatePK;
    }

    @Override
    public Object getSortViewPK() {
        return templatePK;
    }
}
