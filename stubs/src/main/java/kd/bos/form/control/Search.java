// Stand-in for the platform's Search: a search box whose entered text reaches its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> enterListeners = listeners();

    public Search() {
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        putClientState("searchKey", searchKey);
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters text and presses enter (for the host), searching in the given fields if any. */
    public void fireSearch(String text, String... fieldNames) {
        searchKey = text;
        List<Map<String, Object>> searchFields = new ArrayList<>();
        if (fieldNames.length > 0) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("fieldName", Arrays.asList(fieldNames));
            field.put("value", Collections.singletonList(text));
            searchFields.add(field);
        }
        SearchEnterEvent evt = new SearchEnterEvent(this, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
