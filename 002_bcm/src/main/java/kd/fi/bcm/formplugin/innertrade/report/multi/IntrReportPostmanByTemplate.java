/*
 * A report postman for intertrade reports in which every tab shares one template and each tab is
 * keyed by its entity. Entity/report pairs are added through addEntityAndRptPair, and each pair's
 * p1 is read as the entity. Tab keys, the template lookup and sorting all come from the fixed
 * template plus that entity. Equality and hash use the template, year, currency, period and the
 * pair list.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ITabSort;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IntrReportPostmanByTemplate extends AbstractReportPostman {

	private static final long serialVersionUID = -8793823734746000153L;
	/**
	 * Fixed for the instance and shared by every pair, which is why getTemplatePK ignores its
	 * argument.
	 */
	private Object templatePK;
	private boolean readonly = false;

	public IntrReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK) {
		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK);
		this.templatePK = templatePK;
	}

	public IntrReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK, Object versionPK) {

		super(scenarioPK, yearPK, periodPK, currencyPK, modelPK, versionPK);
		this.templatePK = templatePK;
	}

	public void addEntityAndRptPair(Object entityPK, Object rptPK) {
		// The entity goes in p1 and the report in p2; getTabKey and getEntityPK rely on this
		// order.
		this.addPair(entityPK, rptPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// For example, templatePK 100 and a pair with entity 200 give the key "100|200".
		return templatePK.toString() + "|" + p.p1;
	}

	@Override
	public ITabSort.SortEnum getTabSort() {

		return ITabSort.SortEnum.SORT_TEMPLATE;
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

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.templatePK).append(this.getYearPK()).append(this.getCurrencyPK())
				.append(this.getPeriodPK()).append(this.getPairs().toArray()).build();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IntrReportPostmanByTemplate)) {
			return false;
		}
		IntrReportPostmanByTemplate t = (IntrReportPostmanByTemplate) o;
		return new EqualsBuilder().append(this.templatePK, t.templatePK).append(this.getYearPK(), t.getYearPK())
				.append(this.getCurrencyPK(), t.getCurrencyPK()).append(this.getPeriodPK(), t.getPeriodPK())
				.append(this.getPairs().toArray(), t.getPairs().toArray()).isEquals();
	}
}
