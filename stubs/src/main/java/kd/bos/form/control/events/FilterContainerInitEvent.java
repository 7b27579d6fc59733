// Stand-in for the platform's FilterContainerInitEvent: the scheme filter columns a plug-in may add to.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class FilterContainerInitEvent extends EventObject {
    private final List<Object> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<Object> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
