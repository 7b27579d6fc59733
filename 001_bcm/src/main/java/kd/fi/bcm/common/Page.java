package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One page of records: its number, its size and the total number of records. */
public class Page<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int page;
    private final int pageSize;
    private final long total;
    private List<T> records = new ArrayList<>();

    public Page(int page, int pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }

    /** Number of records on this page. */
    public int getSize() {
        return records.size();
    }
}
