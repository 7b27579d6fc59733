// Stand-in for the platform's CellClickEvent: the clicked cell (row and field) of a grid.
package kd.bos.form.control.events;

public class CellClickEvent extends RowClickEvent {
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source, row);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
