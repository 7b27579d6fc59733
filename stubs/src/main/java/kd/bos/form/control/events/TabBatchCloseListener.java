// Stand-in for the platform's TabBatchCloseListener: what a plug-in hears when tab pages are closed together.
package kd.bos.form.control.events;

public interface TabBatchCloseListener {
    void tabBatchClose(TabBatchCloseEvent evt);
}
