package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimension;

/** The common members of a report: view point, page and filter dimensions. */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;
    private ViewPointDimDomain viewPointDomain;
    private PageDimDomain pageDomain;
    private FilterDimDomain filterDomain;

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, FilterDimDomain filterDomain) {
        this.viewPointDomain = viewPointDomain == null ? new ViewPointDimDomain() : viewPointDomain;
        this.pageDomain = pageDomain == null ? new PageDimDomain() : pageDomain;
        this.filterDomain = filterDomain == null ? new FilterDimDomain() : filterDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public FilterDimDomain getFilterDomain() {
        return filterDomain;
    }

    /** Puts the dimension (with its chosen member) in place of the page dimension of the same number. */
    public void changePageDim(IDimension dimension) {
        pageDomain.replaceDimension(dimension);
    }

    /** Puts the dimension in place of the filter dimension of the same number; the spread counts as modified. */
    public void changeFilterDim(IDimension dimension, SpreadManager spreadManager) {
        filterDomain.replaceDimension(dimension);
        spreadManager.setModified(true);
    }
}
