// Stand-in for the platform's CellClickListener: what a plug-in hears when a grid cell is clicked.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
