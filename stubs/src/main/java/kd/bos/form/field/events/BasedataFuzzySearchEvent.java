// Stand-in for the platform's BasedataFuzzySearchEvent: the text searched and the rows found, which a listener may replace.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private final String searchText;
    private List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, String searchText, List<Object> queryData) {
        super(source);
        this.searchText = searchText;
        this.queryData = queryData;
    }

    public String getSearchText() {
        return searchText;
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
