// Stand-in for the platform's ListCache: the rows a bill list currently shows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListCache {
    private ListSelectedRowCollection currentRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentRows;
    }

    public void setCurrentListAllRowCollection(ListSelectedRowCollection rows) {
        this.currentRows = rows;
    }
}
