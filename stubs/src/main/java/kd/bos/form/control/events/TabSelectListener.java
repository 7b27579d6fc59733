// Stand-in for the platform's TabSelectListener: what a plug-in hears when a tab page is selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
