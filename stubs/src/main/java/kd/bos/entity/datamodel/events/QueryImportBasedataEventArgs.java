// Stand-in for the platform's QueryImportBasedataEventArgs: base data looked up for an import, by the searched values.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult = new HashMap<>();
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
