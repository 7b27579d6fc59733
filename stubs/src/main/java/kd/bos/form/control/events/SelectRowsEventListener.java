// Stand-in for the platform's SelectRowsEventListener: what a plug-in hears when a grid's row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
