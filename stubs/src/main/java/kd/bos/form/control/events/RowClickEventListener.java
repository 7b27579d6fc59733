// Stand-in for the platform's RowClickEventListener: what a plug-in hears when an entry row is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
