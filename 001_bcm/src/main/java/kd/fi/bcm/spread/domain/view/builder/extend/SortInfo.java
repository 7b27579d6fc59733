/*
 * Pairs a field name with one of three sort orders; both are fixed at construction.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/** A sort setting of an extension area: the field and the order. */
public class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SortType {
        ASC(0), DESC(1), MEMB(2);

        /**
         * Each order's index equals its declaration position, 0 for ASC to 2 for MEMB, so
         * reordering the constants would not change the stored values.
         */
        private final int index;

        SortType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private String sortField;
    private SortType sortType;

    public SortInfo(String sortField, SortType sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }
}
