// Stand-in for the platform's FilterContainer: a list's filter panel (its bill form and title); hears searches.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Container {
    private String billFormId;
    private LocaleString title;
    private final List<SearchClickListener> searchClickListeners = listeners();
    private final List<FilterContainerInitListener> initListeners = listeners();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = listeners();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
        putClientState("title", title == null ? null : title.getLocaleValue());
    }

    public void addSearchClickListener(SearchClickListener l) {
        searchClickListeners.add(l);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeF7SelectListeners.add(l);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** The panel's context: the bill form it filters and its title. */
    public Map<String, Object> getContext() {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("billFormId", billFormId);
        context.put("title", title == null ? null : title.getLocaleValue());
        return context;
    }

    /** The user searches with the panel's filter values (field key -> value) and the filters they make. */
    public void fireSearchClick(Map<String, Object> filterValues, List<QFilter> filters) {
        FilterParameter parameter = new FilterParameter();
        parameter.setQFilters(new ArrayList<>(filters));
        SearchClickEvent evt = new SearchClickEvent(this, filterValues, parameter, filters);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(evt);
        }
    }
}
