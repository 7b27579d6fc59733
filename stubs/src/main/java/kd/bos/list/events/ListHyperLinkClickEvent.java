// Stand-in for the platform's ListHyperLinkClickEvent: a hyperlink cell of a list clicked (list key, column id, row index).
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private final String key;
    private final String colId;
    private final int index;

    public ListHyperLinkClickEvent(Object source, String key, String colId, int index) {
        super(source);
        this.key = key;
        this.colId = colId;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return colId;
    }

    public int getIndex() {
        return index;
    }
}
